/*
 * Counts the files under the given paths, asks the media scanner service to scan each one, and
 * calls one completion listener when the last scan reports back. scanFile walks the directory
 * trees to set mTotalFileCount, then connects. ScannerClient's connected callback walks the trees
 * again and submits each file, and each onScanCompleted lowers the counter until it reaches zero,
 * which disconnects and notifies the listener. When there is nothing to scan, the listener runs at
 * once on the calling thread.
 */
package com.zalrevio.ydgcxt.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zalrevio.ydgcxt.util.LogUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanner {

    private static final String TAG = MediaScanner.class.getSimpleName();

    private MediaScannerConnection mConn = null;

    private ScannerClient mClient = null;

    private File[] mFiles;

    private OnScanCompletedListener mListener;
    /**
     * Number of file scans still outstanding; atomic because it is raised on the calling thread
     * and lowered from the scanner's callbacks.
     */
    private AtomicInteger mTotalFileCount = new AtomicInteger(0);

    public MediaScanner(Context context) {

        if (mClient == null) {
            mClient = new ScannerClient();
        }
        if (mConn == null) {
            mConn = new MediaScannerConnection(context, mClient);
        }
    }

    /**
     * @param file     要扫描的文件
     * @param listener 扫描完成回调
     */
    public void scanFile(File[] file, OnScanCompletedListener listener) {
        mListener = listener;
        if (file != null && file.length > 0) {
            for (int i = 0; i < file.length; i++) {
                File f = file[i];
                calculateCount(f);
            }
            // If the trees held no files, for example two empty folders, the listener runs at once
            // and no connection is made.
            if (mTotalFileCount.get() <= 0) {
                if (listener != null) {
                    listener.onScanCompleted();
                }
            } else {
                mFiles = file;
                mConn.connect();
            }
        } else {
            if (listener != null) {
                listener.onScanCompleted();
            }
        }
        LogUtil.i(TAG, " fileCount=" + mTotalFileCount.get());
    }

    /**
     * 计算文件个数
     */
    private void calculateCount(File file) {
        // Counts regular files only; a missing path is neither a file nor a listable directory, so
        // it adds nothing.
        if (file.isFile()) {
            mTotalFileCount.incrementAndGet();
        } else {
            File[] files = file.listFiles();

            if (files != null) {
                for (File f : file.listFiles()) {
                    calculateCount(f);
                }
            }
        }
    }

    class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

        @Override
        public void onMediaScannerConnected() {
            LogUtil.i(TAG, "onMediaScannerConnected");
            if (mFiles == null || mFiles.length < 1) {
                return;
            }

            for (int i = 0; i < mFiles.length; i++) {
                scan(mFiles[i]);
            }

        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            int fileCount = mTotalFileCount.decrementAndGet();
            // Counted down once per scanned file; at zero, for example after the third callback
            // for three files, the connection is closed and the listener called.
            if (fileCount < 1) {
                mConn.disconnect();
                if (mListener != null) {
                    mListener.onScanCompleted();
                }
            }
            LogUtil.i(TAG, "onScanCompleted  path=" + path + " fileCount=" + fileCount);
        }

        /**
         * 扫描文件
         */
        private void scan(File file) {
            // Walks the tree the same way as calculateCount, so the number of submitted scans
            // matches the count it will be decremented from.
            if (file.isFile()) {
                LogUtil.i(TAG, "scan " + file.getAbsolutePath());
                mConn.scanFile(file.getAbsolutePath(), null);
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : file.listFiles()) {
                        scan(f);
                    }
                }
            }
        }
    }

    public interface OnScanCompletedListener {
        void onScanCompleted();
    }
}
