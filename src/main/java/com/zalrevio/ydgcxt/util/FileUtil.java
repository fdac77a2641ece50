package com.zalrevio.ydgcxt.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrevio.ydgcxt.file.FileChooseActivity;
import com.zalrevio.ydgcxt.file.FileChooseAdapter;
import com.zalrevio.ydgcxt.file.FileChooseBean;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件路径、文件信息和手机文档扫描
 */
public class FileUtil {

    /**
     * localResourceId = "file://" + 文件绝对路径，去掉前缀就是路径（前端拿到的 id 与本地文件一一对应）
     */
    private static final String LOCAL_ID_PREFIX = "file://";

    /**
     * 扫描的文档扩展名，即 FileChooseActivity.mapFileType 认识的扩展名
     */
    private static final String[] DOC_EXTENSIONS = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pps", "ppsx",
            "pdf", "txt", "dwt", "dwg", "dws", "dxf", "zip", "rar"};
    /**
     * 分类：mapFileType 的结果和分类行显示的名称，按此顺序排列
     */
    private static final String[] CATOGRY_TYPES = {"doc", "xls", "ppt", "pdf", "txt", "cad", "zip"};
    /**
     * CATOGRY_NAMES[i] labels CATOGRY_TYPES[i], so the two arrays need the same length and order.
     */
    private static final String[] CATOGRY_NAMES = {"Word", "Excel", "PPT", "PDF", "TXT", "CAD", "ZIP"};

    /**
     * 外部存储上的应用目录（数据库导出 dadabase.zip 放在这里）
     */
    public static String getExternalStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and then the
        // internal files directory is used instead.
        return dir != null ? dir.getAbsolutePath() : getInternalStoragePath(context);
    }

    /**
     * 应用内部的 files 目录，它的上级目录下有 databases
     */
    public static String getInternalStoragePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 下载文件的根目录
     */
    public static String getStoragePath(Context context) {
        return getExternalStoragePath(context) + File.separator + "download";
    }

    public static String localIdToPath(String localResourceId) {
        if (localResourceId == null || !localResourceId.startsWith(LOCAL_ID_PREFIX)) {
            return null;
        }
        return localResourceId.substring(LOCAL_ID_PREFIX.length());
    }

    public static String pathToLocalId(String path) {
        if (TextUtils.isEmpty(path)) {
            // An empty path gives the empty string rather than a bare prefix, so localIdToPath of
            // the result returns null.
            return "";
        }
        return LOCAL_ID_PREFIX + path;
    }

    public static boolean isFileExists(String path) {
        // isFile is false for directories as well as for missing files.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static FILE_INFO getFileInfo(String path) {
        File file = new File(path);
        FILE_INFO info = new FILE_INFO();
        info.fileName = file.getName();
        // A name without a dot gets an empty extension, and a name such as .bashrc gets bashrc.
        int dot = info.fileName.lastIndexOf('.');
        info.fileExt = dot >= 0 ? info.fileName.substring(dot + 1) : "";
        // length is 0 for a file that does not exist.
        info.fileSize = file.length();
        return info;
    }

    /**
     * 文件大小转成 B、KB、MB、GB
     */
    public static String FormetFileSize(long bytes) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Thresholds are strict: 1023 stays 1023B with no decimals, 1536 gives 1.50KB, and exactly
        // 1048576 gives 1.00MB.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return df.format(bytes / 1024.0) + "KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            return df.format(bytes / (1024.0 * 1024)) + "MB";
        }
        return df.format(bytes / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 从媒体库查出手机上的文档（QQ、微信接收目录先由 MediaScanner 扫进媒体库），按类型分组，
     * 分类行和文件行一起存入 MySoftDataManager。耗时，在后台线程调用；调用方随后发 GET_FILE_ACTION 广播。
     */
    public static void getSpecificTypeOfFile(Context context) {
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[DOC_EXTENSIONS.length];
        // Builds one DATA LIKE ? clause per extension, joined by OR, with arguments such as %.pdf,
        // so matching is by path suffix; SQLite LIKE ignores ASCII case, so .PDF also matches.
        for (int i = 0; i < DOC_EXTENSIONS.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Files.FileColumns.DATA).append(" LIKE ?");
            selectionArgs[i] = "%." + DOC_EXTENSIONS[i];
        }

        // Holds one bucket per category, index-aligned with CATOGRY_TYPES.
        List<List<File>> groups = new ArrayList<>();
        for (int i = 0; i < CATOGRY_TYPES.length; i++) {
            groups.add(new ArrayList<File>());
        }
        Cursor cursor = null;
        try {
            // Results come newest-modified first, and that order is kept within each bucket.
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns.DATA}, selection.toString(), selectionArgs,
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                // Media store rows can outlive their files; rows whose file no longer exists are
                // skipped.
                if (!file.isFile()) {
                    continue;
                }
                String name = file.getName();
                // The LIKE filter guarantees the path ends in a dot and an extension, so the text
                // after the last dot is the extension; a type with no matching category is
                // silently dropped.
                String fileType = FileChooseActivity.mapFileType(name.substring(name.lastIndexOf('.') + 1));
                for (int i = 0; i < CATOGRY_TYPES.length; i++) {
                    if (CATOGRY_TYPES[i].equals(fileType)) {
                        groups.get(i).add(file);
                    }
                }
            }
        } catch (SecurityException e) {
            // 没有存储权限
            LogUtil.i(FileUtil.class, e);
        } finally {
            // Closing the cursor in finally releases it even when the query or a read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // If the query failed or found nothing, every bucket is empty and an empty list replaces
        // the earlier data.
        ArrayList<FileChooseBean> datas = new ArrayList<>();
        for (int i = 0; i < CATOGRY_TYPES.length; i++) {
            // Empty categories get no header row.
            if (groups.get(i).isEmpty()) {
                continue;
            }
            // Header rows carry only the display name; file rows carry the File and its category
            // type.
            datas.add(new FileChooseBean(FileChooseAdapter.GroupType.CATOGRY.value(), CATOGRY_NAMES[i], null, null));
            for (File file : groups.get(i)) {
                datas.add(new FileChooseBean(FileChooseAdapter.GroupType.FILE.value(), null, file, CATOGRY_TYPES[i]));
            }
        }
        LogUtil.i(FileUtil.class, "getSpecificTypeOfFile found " + datas.size() + " rows");
        // The whole list is swapped in at once, so readers never see it half-built.
        MySoftDataManager.getInstance().setFileDatas(datas);
    }

    /**
     * Plain holder filled by getFileInfo.
     */
    public static class FILE_INFO {
        public String fileName;
        public String fileExt;
        public long fileSize;
    }
}
