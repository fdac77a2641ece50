/*
 * Tests MFile's downloadFile and openFile against a local HTTP server started per test. Paths
 * under /docs/ return 200 and every other path returns 404, always with the same 11-byte body.
 * download follows a download's repeated answers to its final one, and open sends openFile and
 * parses the payload. tearDown stops the server so its port is freed.
 */
package com.zalrevio.ydgcxt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MFileTest {

    private HttpServer server;
    private String base;
    private BridgeTestSupport app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "report body".getBytes("UTF-8");
            // "report body" is 11 bytes, which is the size later expected for the downloaded file.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/docs/") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = new BridgeTestSupport();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Skips kept progress answers up to the one that ends the download (progress 100 or an error). */
    private JSONObject download(String url, boolean ok) throws Exception {
        // interval is sent with the request, and progress answers follow on the same callback id.
        String id = app.exec("MFile", "downloadFile", "[{\"url\":\"" + url + "\",\"interval\":1000}]");
        while (true) {
            BridgeTestSupport.Answer a = app.next(id, 10000);
            JSONObject result = new JSONObject(a.payload);
            // The loop ends on the first error or on progress 100; that answer's ok must match the
            // expected outcome.
            if (!a.ok || result.getJSONObject("data").getInt("progress") == 100) {
                assertEquals(ok, a.ok);
                return result;
            }
        }
    }

    private JSONObject open(String localResourceId) throws Exception {
        return new JSONObject(app.call("MFile", "openFile", "[{\"localResourceId\":\"" + localResourceId + "\"}]").payload);
    }

    @Test
    public void downloadedFileOpensInAnotherApp() throws Exception {
        // The localResourceId from the finished download is what openFile takes.
        String id = download(base + "/docs/report.pdf", true).getJSONObject("data").getString("localResourceId");
        assertEquals(0, open(id).getInt("code"));

        Intent view = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The read grant lets the receiving app open the content uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The MIME type follows the .pdf extension.
        assertEquals("application/pdf", view.getType());
        // the content uri handed over resolves to the downloaded file
        try (Cursor c = app.activity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("report.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 11 is the body length served by the server.
            assertEquals(11, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void failedDownloadAnswersStatusAndOpenAnswersItsErrors() throws Exception {
        String url = base + "/gone/report.pdf";
        assertEquals(404, download(url, false).getInt("code"));
        // A failed download leaves no file at the path MUpload derives from the url.
        assertFalse(new File(MUpload.appendFilePath(url)).exists());

        File pdf = new File(FileUtil.getStoragePath(app.activity), "report.pdf");
        pdf.getParentFile().mkdirs();
        pdf.createNewFile();
        // An id for a file that does not exist answers -2.
        assertEquals(-2, open(FileUtil.pathToLocalId(pdf.getPath() + ".old")).getInt("code"));
        // From here a start with no matching activity fails, so opening an existing file with no
        // viewer answers -3.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertEquals(-3, open(FileUtil.pathToLocalId(pdf.getPath())).getInt("code"));
    }
}
