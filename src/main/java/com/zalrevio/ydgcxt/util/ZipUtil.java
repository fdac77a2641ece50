package com.zalrevio.ydgcxt.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	/**
	 * Returns true only when the archive has at least one entry and every entry is processed; an
	 * archive with no entries yields false, and I/O exceptions propagate to the caller.
	 */
	public static boolean unzip(String zipFile, String targetRootPath) throws Exception {
		boolean result = false;

		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry zipEntry;
		String szName = "";

		LogUtil.i(ZipUtil.class, "开始解压目录 " + zipFile + "---->" + targetRootPath);
		// 目标根目录的规范路径，用于拦截越出该目录的条目
		String rootPath = new File(targetRootPath).getCanonicalPath() + File.separator;
		zipEntry = inZip.getNextEntry();
		if (zipEntry != null) {
			while (zipEntry != null) {
				// 获取文件名
				szName = zipEntry.getName();
				LogUtil.i(ZipUtil.class, "szName :" + szName);

				// Canonical paths are compared against rootPath with its trailing separator, so an
				// entry like "../x" is skipped, and so is one resolving to /data/www2/a when the
				// root is /data/www/, because "/data/www2/a" does not start with "/data/www/".
				if (!new File(targetRootPath + File.separator + szName).getCanonicalPath().startsWith(rootPath)) {
					// 跳过路径越出目标目录的条目
					zipEntry = inZip.getNextEntry();
					continue;
				}

				if (zipEntry.isDirectory()) {
					// 获取文件夹名
					szName = szName.substring(0, szName.length() - 1);
					// 创建文件夹
					File folder = new File(targetRootPath + File.separator + szName);
					folder.mkdirs();

				} else {
					File file = new File(targetRootPath + File.separator + szName);
					// Parent folders are created first because a file entry can come before its
					// directory entry, or without one.
					if (file != null && file.getParentFile() != null) {
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
					}
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);

					// 解压文件流
					int len;
					byte[] buffer = new byte[1024];
					// read returns -1 at the end of the current entry rather than the whole
					// archive, so this loop copies exactly one file.
					while ((len = inZip.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
				}
				// getNextEntry closes the current entry and returns null after the last one, which
				// ends the loop.
				zipEntry = inZip.getNextEntry();
			}

			LogUtil.i(ZipUtil.class, "解压完成");
			result = true;
		}
		inZip.close();
		return result;
	}

	public static void copyAssetsZip2Release(Context context){
		// 开始从assets中复制www.zip
		LogUtil.i(ZipUtil.class, "开始从assets中复制www.zip");
		String tempPath = context.getFilesDir().getPath() + File.separator + "www.zip";
		try {
			InputStream is = context.getAssets().open("www.zip");
			FileOutputStream fos = new FileOutputStream(new File(tempPath));
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
				fos.write(buffer, 0, byteCount);
			}
			fos.flush();// 刷新缓冲区
			is.close();
			fos.close();
		} catch (Exception e) {
			LogUtil.i(ZipUtil.class, "e=" + e);
			// A partial or stale copy must not be released
			new File(tempPath).delete();
		}
		// 从assets中复制www.zip完成
		LogUtil.i(ZipUtil.class, "从assets中复制www.zip完成");

		File tempFile = new File(tempPath);
		// The file's existence decides whether unzip runs; a failed copy was deleted above, so
		// nothing gets released.
		if (tempFile != null && tempFile.exists()) {
			LogUtil.i(ZipUtil.class, "www.zip是否复制成功？：" + tempFile.exists());
			try {
				// The boolean from unzip is ignored, and failures are only logged.
				ZipUtil.unzip(tempPath, WWWUtil.RELEASE_WWW_PATH);
			} catch (Exception e) {
				LogUtil.i(ZipUtil.class, "e=" + e);
			}
		} else {
			LogUtil.i(ZipUtil.class, "www.zip是否复制成功？：" + "false");
		}
	}

	/**
	 * 将目录压缩：源目录-->目标文件
	 * @param folderPath 源目录路径
	 * @param zipFilePath 目标文件路径
	 * @return boolean 成功/失败
	 */
    public static boolean zipDir(String folderPath, String zipFilePath) {
        // Zips only the direct files of folderPath, each named "<folder>/<child>"; subfolders are
        // skipped. If folderPath is not a directory, an empty archive is still written and true
        // returned. Any exception gives false.
        boolean result = false;
        // A null or empty path returns false before any file is opened.
        if (TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(zipFilePath)) {
            return result;
        }
        File folder = new File(folderPath);
        File zipFile = new File(zipFilePath);
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            if (folder != null && folder.isDirectory()) {
                File[] lists = folder.listFiles();
                for (int i = 0; i < lists.length; i++) {
                    if (lists[i].isDirectory()) {
                        continue;
                    }
                    InputStream in = new FileInputStream(lists[i]);
                    // The entry name takes the folder's own name as its prefix, so /a/logs/x.txt
                    // is stored as "logs/x.txt".
                    out.putNextEntry(new ZipEntry(folder.getName() + File.separator + lists[i].getName()));
                    int byteCount = 0;
                    byte[] b = new byte[1024];
                    while ((byteCount = in.read(b)) != -1) {
                        out.write(b, 0, byteCount);
                    }
                    in.close();
                }
            }

            // Closing the stream writes the zip's central directory, so the archive is only
            // complete after this line.
            out.close();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
}
