package com.ralvavan.utils.zave;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.tasks.DownloadFileTask;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads issue sources ("zaves") into one directory per zave id. A single-part zave is one file; a multi-part
 * zave is a first file, readable on its own, followed by its parts. The listeners hear the progress and the
 * outcome on the main thread. A zave is downloaded once its directory holds the completion marker.
 */
public class ZaveDownloadManager {

    private static final String LOG_TAG = ZaveDownloadManager.class.getSimpleName();
    private static final String ZAVES_DIRECTORY = "zaves";
    private static final String COMPLETED_MARKER = ".completed";
    private static final String FIRST_PART_MARKER = ".firstpart";

    /**
     * How a source is split.
     */
    public enum ZaveType {
        SINGLEPART,
        MULTIPART
    }

    /**
     * Progress and outcome of the downloads; tags are the userInfo given to getZave.
     */
    public interface ZaveDownloadManagerListener {
        /** @param globalProgress percentage of the whole zave, firstPartProgress of its first part */
        void onProgressChanged(String zaveId, HashMap<String, Object> tags, int globalProgress, int firstPartProgress);

        /** The first part can be read; hasMultiplePart tells whether parts follow. */
        void onFirstPartCompleted(String zaveId, HashMap<String, Object> tags, boolean hasMultiplePart);

        void onCompleted(String zaveId, HashMap<String, Object> tags);

        void onCanceled(String zaveId, HashMap<String, Object> tags);

        void onExceptionOccurred(String zaveId, HashMap<String, Object> tags, Exception e);
    }

    private static ZaveDownloadManager sInstance;

    private final Context _context;
    private final File _rootDirectory;
    private final CopyOnWriteArrayList<ZaveDownloadManagerListener> _listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ZaveDownload> _downloads = new ConcurrentHashMap<>();

    public static synchronized ZaveDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ZaveDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private ZaveDownloadManager(Context context) {
        _context = context;
        File base = context.getExternalFilesDir(null);
        _rootDirectory = new File(base != null ? base : context.getFilesDir(), ZAVES_DIRECTORY);
    }

    public void addListener(ZaveDownloadManagerListener listener) {
        _listeners.addIfAbsent(listener);
    }

    public void removeListener(ZaveDownloadManagerListener listener) {
        _listeners.remove(listener);
    }

    /** @return the directory the zave is downloaded into */
    public String getFinalDestPath(String zaveId) {
        return new File(_rootDirectory, zaveId).getAbsolutePath();
    }

    public boolean isDownloaded(String zaveId) {
        return isDownloaded(zaveId, getFinalDestPath(zaveId));
    }

    /** @return whether the zave downloaded into path is complete */
    public boolean isDownloaded(String zaveId, String path) {
        return path != null && new File(path, COMPLETED_MARKER).exists();
    }

    /** @return whether the first part of the zave can be read */
    public boolean isFirstPartDownloaded(String zaveId) {
        return isDownloaded(zaveId) || new File(getFinalDestPath(zaveId), FIRST_PART_MARKER).exists();
    }

    public int getGlobalProgress(String zaveId) {
        ZaveDownload download = _downloads.get(zaveId);
        return download != null ? download._globalProgress : isDownloaded(zaveId) ? 100 : 0;
    }

    public int getFirstPartProgress(String zaveId) {
        ZaveDownload download = _downloads.get(zaveId);
        return download != null ? download._firstPartProgress : isFirstPartDownloaded(zaveId) ? 100 : 0;
    }

    /** @return the running download task of the zave, null when it is not downloading */
    @Nullable
    public Task<?, ?, ?> getTaskFromZaveId(String zaveId) {
        ZaveDownload download = _downloads.get(zaveId);
        return download != null ? download._currentTask : null;
    }

    /** @return the id of the running download task of the zave, -1 when it is not downloading */
    public long getDownloadTaskIdForZaveId(String zaveId) {
        Task<?, ?, ?> task = getTaskFromZaveId(zaveId);
        return task != null ? task.getId() : -1;
    }

    /**
     * Start downloading the zave, unless it is downloading already (a downloaded zave is reported completed).
     * @param url the source file, the first part of a multi-part zave
     * @param drm the source's DRM tag; the content is stored as it is served
     * @param taskInfo what the download is about, may be null
     * @param destFileName the file name of the source in the zave directory, null for the URL's last segment
     * @param listener a listener for this download only, may be null
     * @param parts the files that follow the first one in a multi-part zave
     * @param userInfo given back to the listeners as tags
     */
    public void getZave(Context context, @NonNull final String zaveId, @NonNull String url, @Nullable String drm,
                        @Nullable TaskInfo taskInfo, @NonNull ZaveType zaveType, @Nullable String destFileName,
                        @Nullable ZaveDownloadManagerListener listener, @Nullable List<ZavePart> parts,
                        @Nullable HashMap<String, Object> userInfo) {
        if (_downloads.containsKey(zaveId)) {
            return;
        }
        HashMap<String, Object> tags = userInfo != null ? userInfo : new HashMap<String, Object>();
        List<ZavePart> followingParts = zaveType == ZaveType.MULTIPART && parts != null ? parts : new ArrayList<ZavePart>();
        ZaveDownload download = new ZaveDownload(zaveId, tags, listener, 1 + followingParts.size(), zaveType == ZaveType.MULTIPART);
        if (isDownloaded(zaveId)) {
            download.completed();
            return;
        }
        String directory = getFinalDestPath(zaveId);
        FileUtils.deleteDirectory(directory);

        DownloadFileTask head = new DownloadFileTask(url, directory, destFileName, taskInfo);
        head.setListener(download);
        Task<?, ?, ?> last = head;
        for (ZavePart part : followingParts) {
            DownloadFileTask partTask = new DownloadFileTask(part.getUrl(), directory, part.getName(), taskInfo);
            partTask.setListener(download);
            last = last.then(partTask);
        }
        download._currentTask = head;
        _downloads.put(zaveId, download);
        TasksManagerProxy.getInstance(_context).execute(head);
    }

    /**
     * The state of one zave download, fed by its tasks on the main thread.
     */
    private class ZaveDownload implements Task.TaskListener<Integer, File> {
        final String _zaveId;
        final HashMap<String, Object> _tags;
        final ZaveDownloadManagerListener _ownListener;
        final int _fileCount;
        final boolean _multiPart;
        int _filesDone;
        int _globalProgress;
        int _firstPartProgress;
        Task<?, ?, ?> _currentTask;

        ZaveDownload(String zaveId, HashMap<String, Object> tags, @Nullable ZaveDownloadManagerListener ownListener,
                     int fileCount, boolean multiPart) {
            _zaveId = zaveId;
            _tags = tags;
            _ownListener = ownListener;
            _fileCount = fileCount;
            _multiPart = multiPart;
        }

        private List<ZaveDownloadManagerListener> listeners() {
            List<ZaveDownloadManagerListener> listeners = new ArrayList<>(_listeners);
            if (_ownListener != null) {
                listeners.add(_ownListener);
            }
            return listeners;
        }

        @Override
        public void onTaskProgress(Task<?, Integer, File> task, Integer percent) {
            if (_filesDone == 0) {
                _firstPartProgress = percent;
            }
            _globalProgress = (_filesDone * 100 + percent) / _fileCount;
            for (ZaveDownloadManagerListener listener : listeners()) {
                listener.onProgressChanged(_zaveId, _tags, _globalProgress, _firstPartProgress);
            }
        }

        @Override
        public void onTaskCompleted(Task<?, Integer, File> task, File directory) {
            _filesDone++;
            if (_filesDone == 1) {
                _firstPartProgress = 100;
                touch(FIRST_PART_MARKER);
                for (ZaveDownloadManagerListener listener : listeners()) {
                    listener.onFirstPartCompleted(_zaveId, _tags, _multiPart);
                }
            }
            if (_filesDone < _fileCount) {
                _currentTask = task.getNext();
                return;
            }
            touch(COMPLETED_MARKER);
            completed();
        }

        @Override
        public void onTaskCancelled(Task<?, Integer, File> task) {
            if (_downloads.remove(_zaveId) != null) {
                FileUtils.deleteDirectory(getFinalDestPath(_zaveId));
                for (ZaveDownloadManagerListener listener : listeners()) {
                    listener.onCanceled(_zaveId, _tags);
                }
            }
        }

        @Override
        public void onTaskFailed(Task<?, Integer, File> task, Exception e) {
            if (_downloads.remove(_zaveId) != null) {
                Log.w(LOG_TAG, "Download of " + _zaveId + " failed", e);
                FileUtils.deleteDirectory(getFinalDestPath(_zaveId));
                for (ZaveDownloadManagerListener listener : listeners()) {
                    listener.onExceptionOccurred(_zaveId, _tags, e);
                }
            }
        }

        void completed() {
            _downloads.remove(_zaveId);
            _globalProgress = 100;
            _firstPartProgress = 100;
            for (ZaveDownloadManagerListener listener : listeners()) {
                listener.onCompleted(_zaveId, _tags);
            }
        }

        private void touch(String marker) {
            try {
                new File(getFinalDestPath(_zaveId), marker).createNewFile();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Cannot mark " + _zaveId + " " + marker, e);
            }
        }
    }
}
