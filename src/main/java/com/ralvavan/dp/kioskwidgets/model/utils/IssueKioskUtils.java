package com.ralvavan.dp.kioskwidgets.model.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers of the {@link IssueKiosk}: zave ids, best source, binding to the download state, cover URLs.
 */
public class IssueKioskUtils {

    /** Ratio between the size of a requested image and the one looked up in the cache first */
    private static final int CACHED_IMAGE_RATIO = 4;

    private IssueKioskUtils() {
    }

    /**
     * @return the id of the zave (the downloaded content) of the source of the issue
     */
    public static String getZaveId(Issue issue, String sourceId) {
        return issue.getId() + "_" + sourceId;
    }

    /**
     * @return the source of the issue of the type, the one to read or download
     */
    public static SourceKiosk getBestSource(Context context, IssueKiosk issue, SourceInfo.SourceType sourceType) {
        return issue.getSourceKiosk(sourceType);
    }

    public static void asyncBindIssue(Context context, IssueKiosk issue) {
        asyncBindIssue(context, Collections.singletonList(issue));
    }

    /**
     * Reads in the background the download state of the sources of the issues from the ZaveDownloadManager,
     * then marks them bound and notifies their observers.
     */
    public static void asyncBindIssue(Context context, List<IssueKiosk> issues) {
        final Context appContext = context.getApplicationContext();
        final List<IssueKiosk> issuesToBind = new ArrayList<>(issues);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ZaveDownloadManager dlManager = ZaveDownloadManager.getInstance(appContext);
                for (IssueKiosk issue : issuesToBind) {
                    for (SourceKiosk source : issue.getSourcesKiosk().values()) {
                        bindSource(dlManager, issue, source);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (IssueKiosk issue : issuesToBind) {
                    issue.setBinded(true);
                    issue.notifyObservers();
                }
            }
        }.execute();
    }

    private static void bindSource(ZaveDownloadManager dlManager, IssueKiosk issue, SourceKiosk source) {
        String zaveId = getZaveId(issue, source.getId());
        if (dlManager.isDownloaded(zaveId)) {
            source.setDownloaded(true);
            source.setReadable(true);
            source.setDownloading(false);
            source.setGlobalDownloadProgress(100);
            source.setFirstPartDownloadProgress(100);
        } else {
            boolean downloading = dlManager.getTaskFromZaveId(zaveId) != null;
            source.setDownloaded(false);
            source.setDownloading(downloading);
            source.setReadable(source.getKind() == SourceInfo.SourceKind.MULTI_PART && dlManager.isFirstPartDownloaded(zaveId));
            source.setGlobalDownloadProgress(downloading ? dlManager.getGlobalProgress(zaveId) : 0);
            source.setFirstPartDownloadProgress(downloading ? dlManager.getFirstPartProgress(zaveId) : 0);
        }
    }

    public static CoverURL getCoverURLFromBestSource(Context context, IssueKiosk issue, Point size) {
        return getCoverURLFromBestSource(context, issue, size, true);
    }

    /**
     * @param withCachedURL whether a smaller image, likely in the cache already, is given to show first
     * @return the URLs of the cover of the issue at the size
     */
    public static CoverURL getCoverURLFromBestSource(Context context, IssueKiosk issue, Point size, boolean withCachedURL) {
        String coverId = issue.getCoverId();
        if (TextUtils.isEmpty(coverId)) {
            return new CoverURL(null, null);
        }
        KioskKitController kkController = KioskKitController.getInstance(context);
        String cachedURL = withCachedURL ? kkController.getImageUrl(coverId, getCachedSize(size)) : null;
        return new CoverURL(cachedURL, kkController.getImageUrl(coverId, size));
    }

    /**
     * @return the URLs of the preview picture at the size
     */
    public static CoverURL getIssuePreviewUrlsCachedAndNotCached(FragmentActivity activity, String pictureId, Point size, Kyashu.ScaleType scaleType) {
        if (TextUtils.isEmpty(pictureId)) {
            return new CoverURL(null, null);
        }
        KioskKitController kkController = KioskKitController.getInstance(activity);
        return new CoverURL(kkController.getImageUrl(pictureId, getCachedSize(size), scaleType),
                kkController.getImageUrl(pictureId, size, scaleType));
    }

    private static Point getCachedSize(Point size) {
        return new Point(size.x / CACHED_IMAGE_RATIO, size.y / CACHED_IMAGE_RATIO);
    }
}
