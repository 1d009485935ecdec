package com.ralvavan.tasks;

import android.support.annotation.Nullable;

import com.ralvavan.framework.utils.net.IHttpDownloadUtils;
import com.ralvavan.framework.utils.net.OkHttpDownloadUtils;

import java.io.File;

/**
 * Downloads one URL into a directory; the progress is the percentage written (published when it changes).
 * The result is the directory.
 */
public class DownloadFileTask extends Task<String, Integer, File> {

    private final String _directoryPath;
    private final String _fileName;
    private final OkHttpDownloadUtils _downloader = new OkHttpDownloadUtils();

    /**
     * @param fileName the name of the file in the directory, null for the last segment of the URL
     */
    public DownloadFileTask(String url, String directoryPath, @Nullable String fileName, @Nullable TaskInfo taskInfo) {
        super(url, taskInfo);
        _directoryPath = directoryPath;
        _fileName = fileName;
    }

    @Override
    protected File doInBackground(String url) throws Exception {
        _downloader.addProgressListener(new IHttpDownloadUtils.ProgressListener() {
            private int _lastPercent = -1;

            @Override
            public void onProgress(long loadedBytes, long totalBytes) {
                int percent = totalBytes > 0 ? (int) (loadedBytes * 100 / totalBytes) : -1;
                if (percent != _lastPercent && percent >= 0) {
                    _lastPercent = percent;
                    publishProgress(percent);
                }
            }
        });
        _downloader.downloadFile(url, _directoryPath, _fileName);
        return new File(_directoryPath);
    }

    @Override
    protected void onCancelRequested() {
        _downloader.cancel();
    }
}
