package com.zalrevio.ydgcxt.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.orm.SugarRecord;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.db.BusinessEntity;
import com.zalrevio.ydgcxt.db.FileUploadEntity;
import com.zalrevio.ydgcxt.db.PhotoUploadEntity;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.UploadServerStub;

/** MUpload saveData / uploadData / downloadPic / syncUploadData against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private BridgeTestSupport app;
    private UploadServerStub server;
    private File serverDir;
    private String photoId;
    private String fileId;

    @Before
    public void setUp() throws Exception {
        app = new BridgeTestSupport();
        serverDir = Files.createTempDirectory("upload-server").toFile();
        // The port is not fixed; tests build URLs from server.getPort().
        server = new UploadServerStub(0, serverDir);
        server.start();
        // The address is static, so tearDown clears it to keep one test's server out of the next.
        UploadHttp.serverAddress = "127.0.0.1:" + server.getPort();
        photoId = localFile("p1.jpg", "photo-bytes");
        fileId = localFile("a.txt", "file-bytes");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        UploadHttp.serverAddress = null;
    }

    private String localFile(String name, String content) throws Exception {
        File f = new File(app.activity.getFilesDir(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return "file://" + f.getAbsolutePath();
    }

    private void save(String bizData) throws Exception {
        // bizData goes in as raw JSON, not a string; the second photo names a file that does not
        // exist, and the test expects it not to be stored.
        String args = "[{\"bizId\":\"b1\",\"tenantId\":\"t1\",\"bizData\":" + bizData
                + ",\"photos\":[{\"localResourceId\":\"" + photoId + "\",\"picId\":\"p1\",\"isOriginal\":true},"
                + "{\"localResourceId\":\"file:///nowhere.jpg\",\"picId\":\"p2\"}],"
                + "\"files\":[{\"localResourceId\":\"" + fileId + "\",\"fileId\":\"f1\",\"fileName\":\"a.txt\"}]}]";
        BridgeTestSupport.Answer a = app.call("MUpload", "saveData", args);
        // ok alone is not enough: the payload must also carry code 0. The answer is the failure
        // message.
        assertTrue(String.valueOf(a), a.ok && a.payload.contains("\"code\":0"));
    }

    private static long count(Class<?> cls) {
        return SugarRecord.count(cls);
    }

    /** Runs each service started so far as Android would, until it stops itself; returns their class names. */
    private static List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Each intent is taken off the application's queue, so services started by a service run
        // here are picked up by later passes. The loop ends when none is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            names.add(cls.getSimpleName());
            ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // Each service gets up to 20 seconds; its stop is polled every 20 ms while the main
            // thread waits.
            long end = System.currentTimeMillis() + 20000;
            while (!shadowOf(c.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Fails naming the service class if it has not stopped by the deadline.
            assertTrue(cls + " stopped itself", shadowOf(c.get()).isStoppedBySelf());
            c.destroy();
        }
        return names;
    }

    private String serverLog(String kind) throws Exception {
        // The server keeps one text file per kind of upload: business, photo or file.
        return new String(Files.readAllBytes(new File(serverDir, kind + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveTwiceWithSameIdsKeepsOneRowEachAndAFailedStoreAnswersError() throws Exception {
        // Saving twice with the same bizId, picId and fileId replaces the rows instead of adding
        // more, and the second bizData wins.
        save("{\"v\":1}");
        save("{\"v\":2}");
        assertEquals(1, count(BusinessEntity.class));
        assertEquals(1, count(PhotoUploadEntity.class)); // the missing photo is not stored
        assertEquals(1, count(FileUploadEntity.class));
        assertEquals("{\"v\":2}", SugarRecord.first(BusinessEntity.class).bizData);

        // With the photo table gone, even a record with no photos fails to save and answers code
        // -1.
        SugarRecord.executeQuery("DROP TABLE PHOTO_UPLOAD_ENTITY");
        BridgeTestSupport.Answer a = app.call("MUpload", "saveData", "[{\"bizId\":\"b2\",\"tenantId\":\"t1\",\"bizData\":{}}]");
        assertFalse(a.ok);
        assertEquals(-1, new JSONObject(a.payload).getInt("code"));
    }

    @Test
    public void backgroundUploadSendsEverythingAndEmptiesTables() throws Exception {
        save("{\"v\":1}");
        // An empty argument array is enough to start the upload.
        app.exec("MUpload", "uploadData", "[]");
        // business first: its photo and file have no URL yet, so it waits for the next run
        assertEquals(List.of("BusinessUploadService", "PhotoUploadService", "FileUploadService"), runStartedServices());
        assertEquals(1, count(BusinessEntity.class));
        // After the first pass the photo row has the server's URL, under /files/ on the server's
        // port.
        String photoUrl = SugarRecord.first(PhotoUploadEntity.class).ossUrl;
        assertTrue(photoUrl, photoUrl.startsWith("http://127.0.0.1:" + server.getPort() + "/files/"));

        // The second pass sends the business record with that photo URL, then all three tables are
        // empty.
        app.exec("MUpload", "uploadData", "[]");
        runStartedServices();
        assertEquals(0, count(BusinessEntity.class) + count(PhotoUploadEntity.class) + count(FileUploadEntity.class));
        JSONObject biz = new JSONObject(serverLog("business").trim());
        assertEquals("b1", biz.getString("bizId"));
        assertEquals(photoUrl, new JSONArray(biz.getString("photos")).getJSONObject(0).getString("url"));
        assertTrue(serverLog("photo").contains("\"picId\":\"p1\""));
        assertTrue(serverLog("file").contains("\"fileId\":\"f1\""));
        // Two stored files, the photo and the text file; the missing photo is never sent.
        assertEquals(2, new File(serverDir, "files").list().length);
    }

    @Test
    public void downloadPicAnswersEachPictureEmptyIdWhenFailed() throws Exception {
        // A file put in the server's files directory is served under /files/, the base used below.
        Files.write(new File(serverDir, "files/pic.png").toPath(), new byte[]{1, 2, 3});
        String base = "http://127.0.0.1:" + server.getPort() + "/files/";
        BridgeTestSupport.Answer a = app.call("MUpload", "downloadPic",
                "[[{\"url\":\"" + base + "pic.png\",\"picId\":\"a\"},{\"url\":\"" + base + "gone.png\",\"picId\":\"b\"}]]");
        // The answer's data array keeps the order of the requested pictures.
        JSONArray data = new JSONObject(a.payload).getJSONArray("data");
        String localId = data.getJSONObject(0).getString("localResourceId");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(localId.substring("file://".length())).toPath()));
        assertEquals("b", data.getJSONObject(1).getString("picId"));
        // A failed download keeps its picId with an empty localResourceId, instead of being
        // dropped.
        assertEquals("", data.getJSONObject(1).getString("localResourceId"));

        // An empty picture list answers code -1.
        a = app.call("MUpload", "downloadPic", "[[]]");
        assertEquals(-1, new JSONObject(a.payload).getInt("code"));
    }

    @Test
    public void syncUploadReportsProgressThenUrl() throws Exception {
        // interval 1000 makes the call answer more than once: progress answers kept open, then a
        // final one.
        String id = app.exec("MUpload", "syncUploadData", "[{\"tenantId\":\"t1\",\"interval\":1000,"
                + "\"file\":{\"localResourceId\":\"" + fileId + "\",\"fileId\":\"f9\",\"fileName\":\"b.txt\"}}]");
        BridgeTestSupport.Answer a = app.next(id, 20000);
        assertTrue(String.valueOf(a), a.ok && a.keep);
        assertTrue(new JSONObject(a.payload).getJSONObject("data").getInt("progress") < 100);
        // last skips any further kept answers and returns the first one not kept.
        a = app.last(id, 20000);
        JSONObject data = new JSONObject(a.payload).getJSONObject("data");
        assertEquals(100, data.getInt("progress"));
        // The server's URL ends with an underscore plus the file name.
        assertTrue(data.getString("url").endsWith("_b.txt"));
        assertTrue(serverLog("file").contains("\"fileId\":\"f9\""));

        // A photo whose file does not exist is refused with an error message.
        a = app.call("MUpload", "syncUploadData", "[{\"tenantId\":\"t1\",\"photo\":{\"localResourceId\":\"file:///nowhere.jpg\"}}]");
        assertTrue(!a.ok && a.payload.contains("找不到localId"));
    }

    /**
     * A bare BaseActivity subclass, so the test can start a BaseActivity before sending the
     * connectivity broadcast.
     */
    static class PlainActivity extends BaseActivity {
    }

    @Test
    public void noNetworkAnswersErrorAndReturningNetworkRestartsUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, syncUploadData fails at once with an error message.
        shadowOf(cm).setActiveNetworkInfo(null);
        BridgeTestSupport.Answer a = app.call("MUpload", "syncUploadData",
                "[{\"tenantId\":\"t1\",\"photo\":{\"localResourceId\":\"" + photoId + "\",\"picId\":\"p1\"}}]");
        assertTrue(!a.ok && a.payload.contains("网络连接不可用"));

        Robolectric.buildActivity(PlainActivity.class).setup();
        // No upload service starts while the network is absent.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(cm).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches its receivers only when the main looper runs; after that an upload
        // service has started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
