package com.ralvavan.storekit.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.view.StoreModelUtils;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StoreKitViewUtil {

    public static final float DEFAULT_RATIO = 0.8F;

    public static final int WIDTH_TYPE = 10;
    public static final int HEIGHT_TYPE = 11;

    public final static int SHARE_APP_TYPE = 0;
    public final static int SHARE_ISSUE_TYPE = 1;


    /**
     * Generate uri
     *
     * @param resources the resources
     * @param drawableId the id of the drawable resource
     * @return the uri
     */
    public static Uri getUriForResource(Resources resources, int drawableId){
        String uriString = getUriStringForResource(resources, drawableId);
        return Uri.parse(uriString);
    }

    /**
     * Generate uri like Uri.Builder.build().toString()
     *
     * @param resources the resources
     * @param drawableId the id of the drawable resource
     * @return the uri
     */
    public static String getUriStringForResource(Resources resources, int drawableId){
        return "res://" + resources.getResourcePackageName(drawableId) + File.separator + drawableId;
    }

    /**
     * Return the dimension (width or height screen) determined by percent
     *
     * @param activity the current Activity
     * @param dimensionType the dimension (width or height screen)
     * @param percent the percent value
     * @param margin the margin to apply
     * @return the dimension of screen width, height or the static if it occurs
     */
    public static int getPercentScreen(Context activity, int dimensionType, int percent, int margin) {
        //Getting device width/height
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height;
        int width;

        if (HEIGHT_TYPE == dimensionType)
            height = size.y - (margin * 2);
        else
            height = size.x - (margin * 2);

        width = height;

        return HEIGHT_TYPE == dimensionType ? (int) ((height / 100f) * percent) : (int) ((width / 100f) * percent);
    }

    public static void shareByViewType(@NonNull Context ctx, @Nullable Issue issue, @NonNull int viewType, String urlImage){
        String title = "";
        String issueTitle = "";
        if (issue != null) {
            title = issue.getTitle() == null ? "" : issue.getTitle().getName();
            issueTitle = issue.getName();
        }

        String shareType = shareByViewType(ctx,title,issueTitle,viewType, urlImage);
        trackShareInformationEvent(issue,shareType);
    }


    public static String shareByViewType(@NonNull Context ctx, @Nullable String title, @Nullable String issueTitle, @NonNull int viewType, String urlImage){

        final PackageManager pm = ctx.getPackageManager();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        final List<LabeledIntent> intentList = new ArrayList<>();

        String appName = ctx.getResources().getString(R.string.afsmt_app_name);
        String shareType = "gmail";

        for (int i = 0; i < matches.size(); i++) {
            ResolveInfo info = matches.get(i);
            String packageName = info.activityInfo.packageName;
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
            intent.setType("text/plain");

            if (packageName.contains("android.email") || packageName.contains("android.gm")){
                //Ignoring e-mail applications. There is a special section for this later
                if (packageName.contains("android.email")) {
                    shareType = "email";
                } else {
                    shareType = "gmail";
                }
                continue;
            }else if (packageName.contains("twitter")) {
                shareType = "twitter";

                if (viewType == SHARE_APP_TYPE)
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),ctx.getResources().getString(R.string.app_share_twitter), appName, urlImage));
                else
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),ctx.getResources().getString(R.string.issue_detail_share_twitter), title, issueTitle, urlImage));
            }else if (packageName.contains("facebook")) {
                shareType = "facebook";

                if (viewType == SHARE_APP_TYPE)
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),ctx.getResources().getString(R.string.app_share_facebook), appName, urlImage));
                else
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),ctx.getResources().getString(R.string.issue_detail_share_facebook), title, issueTitle, urlImage));

            }else{
                if (viewType == SHARE_APP_TYPE)
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), ctx.getResources().getString(R.string.app_share_facebook), appName, urlImage));
                else
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),ctx.getResources().getString(R.string.issue_detail_share_facebook), title, issueTitle, urlImage));
            }
            intentList.add(new LabeledIntent(intent, packageName, info.loadLabel(pm), info.icon));
        }

        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")); // only email apps should handle this
        if (viewType == SHARE_APP_TYPE)
            email.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), ctx.getResources().getString(R.string.share_app_mail_subject_label), appName));
        else
            email.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), ctx.getResources().getString(R.string.share_issue_mail_subject_label), title));

        if (viewType == SHARE_APP_TYPE)
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(Locale.getDefault(), ctx.getResources().getString(R.string.app_share_mail), appName, urlImage)));
        else
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(Locale.getDefault(), ctx.getResources().getString(R.string.issue_detail_share_mail), title, issueTitle, urlImage)));


        // show intent chooser dialog
        Intent openInChooser = Intent.createChooser(email, ctx.getResources().getString(R.string.share_intent_title));
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intentList.toArray(new LabeledIntent[intentList.size()]));

        ctx.startActivity(openInChooser);
        return shareType;
    }


    public static void shareIssueType(Context ctx, Issue issue) {
        if (issue != null) {
            shareByViewType(ctx, issue, SHARE_ISSUE_TYPE, buildIssueSharingUrl(ctx, issue.getId()));
        }
    }

    public static void shareIssueType(@NonNull final Context ctx, @NonNull String issueId) {
        if (!TextUtils.isEmpty(issueId)) {
            IssueManagerInterface issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();

            issueManager.retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {

                private IssueKiosk _lastResult = null;

                @Override
                public void callback(@Nullable IssueKiosk issueKiosk, int outputFlags, @NonNull ConnectionError cnxError) {
                    if (ConnectionError.isSuccess(cnxError))
                        _lastResult = issueKiosk;

                    // share only once the result no longer comes from the cache
                    if ((outputFlags & 0x10000) == 0 && _lastResult != null) {
                        shareByViewType(ctx, _lastResult, SHARE_ISSUE_TYPE, buildIssueSharingUrl(ctx, _lastResult.getId()));
                    }
                }
            });
        }
    }

    /**
     * Notify the share type
     *
     * @param issue the {@link Issue} shared
     * @param shareType the share type  "gmail", "email", "facebook" or "twitter"
     */
    public static void trackShareInformationEvent(Issue issue, String shareType) {
        ISKTracking skTrackingStore = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();

        ISKTracking.StoreEvent eventInformation = skTrackingStore.createKioskElementEvent().setIssueRef(issue)
                .setTitleRef((issue != null ? issue.getTitle() : null)).setMetadata(shareType).setType(22);

        skTrackingStore.onTrackEvent(eventInformation);
    }

    /**
     * Generate the issue detail http sharing link. Generate like : &lt;host&gt;/&lt;bundleId&gt;/&lt;issueId&gt;
     *
     * @param ctx the context the retrieve resources.
     * @param issueId the selected issue id to share.
     * @return the url string.
     */
    public static String buildIssueSharingUrl(@NonNull Context ctx, @NonNull String issueId) {
        return StoreKitApplication.getInstance().getSocialSharingData().getIssueBaseUrl() + "/" + ctx.getPackageName() + "/" + issueId;
    }

    /**
     * Returns the Physical data cover width/height in finale basket metada
     *
     * @param metadata element PhysicalData "cover" in metada
     * @return The ratio of the cover
     */
    public static float getRatioDimensions(HashMap<String, Object> metadata) {
        HashMap<String, Object> physicalData = CollectionsUtils.optHashMapFromMap(metadata, "physicalData", new HashMap<String, Object>());
        HashMap<String, Object> cover = CollectionsUtils.optHashMapFromMap(physicalData, "cover", new HashMap<String, Object>());

        int coverHeight = CollectionsUtils.optIntFromMap(cover, "height", 0);
        int coverWidth = CollectionsUtils.optIntFromMap(cover, "width", 0);

        float ratio = DEFAULT_RATIO;

        if (coverHeight != 0 && coverWidth != 0)
            ratio = (float) coverWidth / (float) coverHeight;

        return ratio;
    }

    /**
     * Returns the Physical data portrait/landscape header in finale basket metada
     *
     * @param context the context
     * @param metadata element PhysicalData "header" in metada
     * @return The height in portait/landscape mode
     */
    public static int parseHeights(Context context, HashMap<String, Object> metadata) {
        HashMap<String, Object> physicalData = CollectionsUtils.optHashMapFromMap(metadata, "physicalData", new HashMap<String, Object>());
        HashMap<String, Object> header = CollectionsUtils.optHashMapFromMap(physicalData, "header", new HashMap<String, Object>());

        return StoreModelUtils.parseHeights(context, header);
    }


    public static void changeTheme(Context context, @Nullable Palette palette){
        //Handling Colors
        if (context instanceof StoreKitPalette.StoreKitPaletteInterface){
            StoreKitPalette.StoreKitPaletteInterface paletteManagerInterface = (StoreKitPalette.StoreKitPaletteInterface) context;

            Resources resources = context.getResources();

            int darkColor;
            int lightColor;

            if (palette != null) {
                darkColor = palette.getDarkMutedColor(palette.getDarkVibrantColor(resources.getColor(R.color.app_solid_primary_color)));
                lightColor = palette.getLightMutedColor(palette.getLightVibrantColor(resources.getColor(R.color.app_solid_primary_color)));
            } else {
                //If palette is null, we return the current colors
                darkColor = paletteManagerInterface.getStoreKitPalette().getDarkColor(resources.getColor(R.color.app_solid_primary_color));
                lightColor = paletteManagerInterface.getStoreKitPalette().getLightColor(resources.getColor(R.color.app_solid_primary_color));
            }

            paletteManagerInterface.getStoreKitPalette().setDarkColor(darkColor);
            paletteManagerInterface.getStoreKitPalette().setLightColor(lightColor);

            paletteManagerInterface.getStoreKitPalette().notifyPaletteListener(palette);
        }
    }

    /**
     * Method called by {@link com.facebook.imagepipeline.request.BasePostprocessor#process(android.graphics.Bitmap, PlatformBitmapFactory)}
     * we make a copy of the original bitmap and modify it by blurring the image.
     *
     * @param context       a context
     * @param source        a source bitmap of the main view
     * @param bitmapFactory a bitmap factory on which we create bitmaps (depending on runtime Android version)
     * @return a blurred bitmap
     */
    public static CloseableReference<Bitmap> postProcessorActionBlur(Context context, Bitmap source, PlatformBitmapFactory bitmapFactory) {
        return postProcessorActionBlur(context, source, bitmapFactory, 20);
    }

    /**
     * Method called by {@link com.facebook.imagepipeline.request.BasePostprocessor#process(android.graphics.Bitmap, PlatformBitmapFactory)}
     * we make a copy of the original bitmap and modify it by blurring the image.
     *
     * @param context       a context
     * @param source        a source bitmap of the main view
     * @param bitmapFactory a bitmap factory on which we create bitmaps (depending on runtime Android version)
     * @param blurRadius    the blur radius
     * @return a blurred bitmap
     */
    public static CloseableReference<Bitmap> postProcessorActionBlur(Context context, Bitmap source, PlatformBitmapFactory bitmapFactory, int blurRadius) {
        CloseableReference<Bitmap> sourceReference = null;
        try {
            sourceReference = bitmapFactory.createBitmap(source.getWidth(),
                    source.getHeight());

            Bitmap bitmap = sourceReference.get();
            BitmapUtils.fastblur(context, source, bitmap, blurRadius);
            return CloseableReference.cloneOrNull(sourceReference);
        } catch (Exception e) {
            Log.d("IssueDetail", "Exception while blurring bitmap");
            e.printStackTrace();
        } finally {
            CloseableReference.closeSafely(sourceReference);
        }
        return null;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static Point getGridItemSizeFromHeight(Context context, int maxHeightDesired, int layoutWidthWithoutPadding, float imgRatio) {
        Point dimension = new Point();
        int totalTVHeight = StoreKitCellView.getTextViewTotalHeight(context);

        if (maxHeightDesired > 0) {

            float width = (maxHeightDesired - totalTVHeight) * imgRatio;

            int nbCol = Math.max(1, (int) Math.floor(layoutWidthWithoutPadding / width));

            dimension.x = layoutWidthWithoutPadding / nbCol;
            dimension.y = Math.round(((float) layoutWidthWithoutPadding / (float) nbCol / imgRatio)
                    + totalTVHeight);

            // add border size
            dimension.y += getBorderSize(context);
        }
        return dimension;
    }

    /**
     * To display list of StoreModel into a Grid Style widget (RecyclerView) we need to know the item size.
     *
     * @param context                    a context instance
     * @param columnNumber               the column number to display
     * @param layoutWidthWithoutPadding  the layout width, should be minus padding
     * @param metadataRatioImageDetail   the image ratio
     * @return a point size
     */
    public static Point getGridItemSizeFromWidth(Context context,
                                                 int columnNumber, int layoutWidthWithoutPadding, float metadataRatioImageDetail) {

        Point dimension = new Point();
        if (columnNumber > 0) {

            int totalTVHeight = StoreKitCellView.getTextViewTotalHeight(context);
            // get width
            dimension.x = layoutWidthWithoutPadding / columnNumber;

            // calculate height
            dimension.y = Math.round(((float) layoutWidthWithoutPadding / (float) columnNumber / metadataRatioImageDetail)
                    + totalTVHeight);

            //add border size
            dimension.y += getBorderSize(context);
        }

        return dimension;
    }

    public static int getBorderSize(Context context) {
        // add border size
        return context.getResources().getDimensionPixelOffset(R.dimen.cellview_cardCornerRadius)
                + context.getResources().getDimensionPixelOffset(R.dimen.cellview_cardElevation)
                + (context.getResources().getDimensionPixelOffset(R.dimen.storekit_detailview_category_grid_interspace) * 2);
    }

    public static void removeActivityFromTransitionManager(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Class transitionManagerClass = TransitionManager.class;
            try {
                Field runningTransitionsField = transitionManagerClass.getDeclaredField("sRunningTransitions");
                runningTransitionsField.setAccessible(true);

                ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions =
                        (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>) runningTransitionsField.get(transitionManagerClass);

                if (runningTransitions.get() == null || runningTransitions.get().get() == null) {
                    return;
                }

                ArrayMap<ViewGroup, ArrayList<Transition>> transitions = runningTransitions.get().get();
                View decorView = activity.getWindow().getDecorView();


                if (transitions.containsKey(decorView)) {
                    transitions.remove(decorView);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show an indeterminate progress bar.
     * Inflate/Find the progress bar in view hierarchy (see sk_progressbar R.layout.)
     * Then change ProgressBar color, or toggle its visibility if it already exists.
     *
     * @param root where we add progress bar
     * @param show true if progress bar is visible
     * @return the inflated or found view.
     */
    public static View setProgressBar(ViewGroup root, boolean show) {
        View progressContainer = root.findViewById(R.id.sk_progressBar_container);

        if (progressContainer == null && show) {

            LayoutInflater inflater = LayoutInflater.from(root.getContext());
            progressContainer = inflater.inflate(R.layout.sk_progressbar, root, false);
            root.addView(progressContainer);

            ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.sk_progressBar);
            TextView progressText = (TextView) root.findViewById(R.id.sk_progressBar_text);

            int black = root.getResources().getColor(R.color.black_light_translucent);
            int white = root.getResources().getColor(R.color.white_translucent);

            Drawable bg = root.getBackground();
            if (bg instanceof ColorDrawable) {
                int colorBg = ColorUtils.setAlphaComponent(((ColorDrawable) bg).getColor(), 255);
                double contrast = ColorUtils.calculateContrast(black, colorBg);

                if (contrast < 2.6) {
                    progressText.setTextColor(white);
                    progressBar.getIndeterminateDrawable().setColorFilter(white, PorterDuff.Mode.MULTIPLY);
                } else {
                    progressText.setTextColor(black);
                    progressBar.getIndeterminateDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
                }
            } else {
                progressText.setTextColor(black);
                progressBar.getIndeterminateDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
            }

        } else if (progressContainer != null) {
            progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        return progressContainer;
    }
}
