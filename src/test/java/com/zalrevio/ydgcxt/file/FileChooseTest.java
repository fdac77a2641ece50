/*
 * Robolectric tests of the file chooser, run in two ways. In the first, storage permission is
 * granted and the test polls the shared list in MySoftDataManager until the scan of the QQ receive
 * folder has filled it. In the second, chooseFile is sent through the bridge, the chooser activity
 * is built from the captured intent, two rows are picked and the JSON answer is checked.
 * FakeMediaStore is registered under the "media" authority before BridgeTestSupport is built. It
 * serves media queries from an in-memory SQLite table.
 */
package com.zalrevio.ydgcxt.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooseTest {

    /** The device's media store: scan_file records a file, queries run on those rows. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, one per provider instance, so
         * rows vanish with the provider that each test sets up.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Only these two columns exist, so a projection naming any other column fails in
            // SQLite; date_modified holds seconds.
            db.execSQL("CREATE TABLE files (_data TEXT, date_modified INTEGER)");
            return true;
        }

        void add(String path) {
            // lastModified is in milliseconds and is divided to seconds, e.g. 5250 ms becomes 5; a
            // path with no file yields 0.
            db.execSQL("INSERT INTO files VALUES (?, ?)", new Object[]{path, new File(path).lastModified() / 1000});
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any call method counts as a scan: arg is taken as the path and recorded.
            add(arg);
            return new Bundle();
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            // The uri is ignored, so every media uri reads this one table; projection, selection,
            // arguments and sort order go to SQLite unchanged, with no grouping.
            return db.query("files", p, s, a, null, null, order);
        }

        /**
         * The remaining abstract operations do nothing, so only call and query change or read
         * data.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The content is the name's UTF-8 bytes, so the length is known, e.g. "b.xlsx" gives a 6-byte
     * file.
     */
    static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void grantedStoragePermissionScansQqFolderIntoTheFileList() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // The folder constant is private and static, so it is opened by reflection and read with a
        // null instance.
        Field qqPath = FileChooseActivity.class.getDeclaredField("QQ_RECEIVE_PATH");
        qqPath.setAccessible(true);
        File qq = new File((String) qqPath.get(null));
        File doc = write(qq, "plan.docx");
        // The jpg sits in the same folder, yet the list is expected to hold only two rows, a
        // "Word" header and plan.docx.
        write(qq, "photo.jpg");
        // Starts from an empty list so that rows from an earlier run don't satisfy the wait below.
        MySoftDataManager.getInstance().setFileDatas(new ArrayList<FileChooseBean>());
        BridgeTestSupport app = new BridgeTestSupport();

        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        // The shadow grant comes first, so a permission check inside the result handler also sees
        // it as granted.
        shadowOf(app.activity.getApplication()).grantPermissions(read);
        app.activity.onRequestPermissionsResult(1, new String[]{read}, new int[]{PackageManager.PERMISSION_GRANTED});

        List<FileChooseBean> rows = null;
        // The scan fills the list off the test thread; polling lasts up to 500 × 20 ms = 10 s for
        // exactly two rows, and a timeout surfaces as a failed assertion.
        for (int i = 0; i < 500 && (rows == null || rows.size() != 2); i++) {
            Thread.sleep(20);
            rows = MySoftDataManager.getInstance().getFileDatas();
        }
        assertEquals("Word", rows.get(0).getCatogryName());
        assertEquals(doc, rows.get(1).getFile());
        // A .docx file is typed "doc".
        assertEquals("doc", rows.get(1).getFileType());
    }

    @Test
    public void twoFilesChosenOnTheScreenComeBackThroughChooseFile() throws Exception {
        // Here files are indexed directly with add instead of through a scan call.
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        File pdf = write(dir, "a.pdf");
        File xls = write(dir, "b.xlsx");
        store.add(pdf.getPath());
        store.add(xls.getPath());
        // c.txt is indexed and listed but never picked.
        store.add(write(dir, "c.txt").getPath());
        BridgeTestSupport app = new BridgeTestSupport();

        // exec returns the callback id that next reads the answer from later.
        String id = app.exec("MFile", "chooseFile", "[]");
        app.collect();
        // The chooser is only recorded as started, so the test builds it itself from the captured
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        FileChooseActivity chooser = Robolectric.buildActivity(FileChooseActivity.class, started.intent).setup().get();
        RecyclerView list = chooser.findViewById(ResourceUtils.id(chooser, "fileList"));
        // Excel, b.xlsx, PDF, a.pdf, TXT, c.txt
        for (int i = 0; i < 500 && list.findViewHolderForAdapterPosition(5) == null; i++) {
            // Waits up to 10 s, idling the main looper each round, until the sixth row (position
            // 5) is bound.
            Thread.sleep(20);
            shadowOf(chooser.getMainLooper()).idle();
        }
        // Positions 1 and 3 are the file rows b.xlsx and a.pdf; 0 and 2 are category headers.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        chooser.findViewById(ResourceUtils.id(chooser, "btn_confirm")).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser was built apart from the bridge activity, so its result code and intent are
        // handed back by hand.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());

        JSONArray files = new JSONObject(app.next(id, 10000).payload).getJSONArray("data");
        assertEquals(2, files.length());
        JSONObject first = files.getJSONObject(0);
        // Files come back in the order picked, which here is also list order: xlsx, then pdf.
        assertEquals(FileUtil.pathToLocalId(xls.getPath()), first.getString("localResourceId"));
        assertEquals("b.xlsx", first.getString("fileName"));
        assertEquals("xlsx", first.getString("fileExt"));
        // fileSize is the byte length, 6 for "b.xlsx" as written by write.
        assertEquals(xls.length(), first.getLong("fileSize"));
        assertEquals(FileUtil.pathToLocalId(pdf.getPath()), files.getJSONObject(1).getString("localResourceId"));
    }
}
