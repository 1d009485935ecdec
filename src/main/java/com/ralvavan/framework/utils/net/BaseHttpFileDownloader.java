/*
 * Downloads a file into a directory. downloadFile checks the directory and the file name, then
 * takes the stream from the subclass's openInputStream. It copies the stream into a ".part" file
 * while reporting progress and watching the cancel flag, then renames that file to the final name.
 * openInputStream is expected to set _lengthOfFile, which the space check and the progress reports
 * read.
 */
package com.ralvavan.framework.utils.net;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.framework.utils.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the stream given by {@link #openInputStream(String)} into a file, reporting the progress to its
 * listeners. The file is written under a temporary name and renamed once complete.
 */
public abstract class BaseHttpFileDownloader implements IHttpDownloadUtils {

    private static final int BUFFER_SIZE = 8192;

    protected final AtomicBoolean _cancel = new AtomicBoolean(false);
    /**
     * Not assigned here; a subclass must supply the list before listeners are added or a download
     * runs.
     */
    protected List<ProgressListener> _progressListeners;
    protected long _lengthOfFile;
    protected long _totalLoadedBytes;

    @Override
    public void addProgressListener(@NonNull ProgressListener listener) {
        _progressListeners.add(listener);
    }

    @Override
    public void downloadFile(@NonNull String fileURL, @NonNull String directoryPath, @Nullable String destFileName)
            throws Exception {
        File directory = new File(directoryPath);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directoryPath);
        }
        String fileName = TextUtils.isEmpty(destFileName)
                ? new File(Uri.parse(fileURL).getLastPathSegment()).getName() : destFileName;
        // Only a name taken from the URL is checked; an empty name, "." and ".." are refused.
        if (TextUtils.isEmpty(destFileName)
                && (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName))) {
            throw new IOException("Invalid file name in " + fileURL);
        }
        File destFile = new File(directory, fileName);
        File partFile = new File(directory, fileName + ".part");

        InputStream input = openInputStream(fileURL);
        OutputStream output = null;
        try {
            long available = directory.getUsableSpace();
            // Free space is checked only when the length is known, that is above zero.
            if (_lengthOfFile > 0 && _lengthOfFile > available) {
                throw new NotEnoughSpaceDiskException(_lengthOfFile, available);
            }
            output = new FileOutputStream(partFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Cancellation is checked after each read and again after the loop, so a cancel
                // during the last read still fails the download.
                if (_cancel.get()) {
                    throw new CancellationException("Download cancelled: " + fileURL);
                }
                output.write(buffer, 0, count);
                _totalLoadedBytes += count;
                for (ProgressListener listener : _progressListeners) {
                    listener.onProgress(_totalLoadedBytes, _lengthOfFile > 0 ? _lengthOfFile : -1);
                }
            }
            if (_cancel.get()) {
                throw new CancellationException("Download cancelled: " + fileURL);
            }
            // Closing before the rename puts every byte in the part file; nulling output stops the
            // finally block from closing it twice.
            output.close();
            output = null;
            // Reads as (the destination exists and cannot be deleted) or the rename fails; the
            // rename is only tried once any old file is gone.
            if (destFile.exists() && !destFile.delete() || !partFile.renameTo(destFile)) {
                throw new IOException("Cannot write " + destFile);
            }
        } finally {
            FileUtils.closeQuietly(input);
            FileUtils.closeQuietly(output);
            // After a successful rename the part file is gone, so this removes only partial data
            // left by an error or a cancel.
            if (partFile.exists()) {
                partFile.delete();
            }
        }
    }
}
