/*
 * Shows a single picture, chosen by an id passed in the fragment arguments, sized to fill the
 * container it is placed in. The id goes from newInstance into the argument bundle and is read
 * back in onCreate. In onCreateView, a present id builds an image listener, requests a preview
 * sized to the container's measured width and height, and on Lollipop and later names the
 * shared-element transition after the id. The loading indicator stays up until the final image is
 * set, and is hidden at once when there is no id.
 */
package com.ralvavan.afdptemplatenextgen.detail.issue.picturepager;

import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.utils.TransitionUtils;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * {@link Fragment} that displays a full screen picture
 */

public class FullScreenPictureItemFragment extends Fragment {

    private static final int DEFAULT_MARGIN = 20;

    /**
     * Stays null when the fragment was created without arguments, which sends onCreateView down
     * the no-picture branch.
     */
    private String _pictureId;

    /**
     * Measured size of the container, captured in onCreateView and used as the requested image
     * size in loadPicture.
     */
    private int _height;
    private int _width;

    private ControllerListener<ImageInfo> _controllerListener;

    private CacheSimpleDraweeView _cover;
    private View _loadingIndicator;

    public FullScreenPictureItemFragment() {
        // Required empty public constructor
    }

    /**
     * A null or empty id sets no arguments at all, so onCreate never reads a key and the fragment
     * shows only an empty view.
     */
    public static FullScreenPictureItemFragment newInstance(String pictureId) {
        FullScreenPictureItemFragment fragment = new FullScreenPictureItemFragment();

        if (!TextUtils.isEmpty(pictureId)) {
            Bundle args = new Bundle();
            args.putString("currentPictureId", pictureId);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are null when newInstance got an empty id, hence both checks.
        if (args != null && args.containsKey("currentPictureId")) {
            _pictureId = args.getString("currentPictureId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be non-null here; if it has not been measured yet, both values are
        // zero and the preview is requested at 0 x 0.
        _width = container.getMeasuredWidth();
        _height = container.getMeasuredHeight();

        View rootView = inflater.inflate(R.layout.fragment_full_screen_picture_item, container, false);
        _cover = (CacheSimpleDraweeView) rootView.findViewById(R.id.picture);
        _loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        if (!TextUtils.isEmpty(_pictureId)) {
            // The listener must exist before loadPicture attaches it to the view; the transition
            // is set up after the image request is made.
            createCoverControllerListener();
            loadPicture();
            setupTransition();
        } else {
           _loadingIndicator.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void createCoverControllerListener() {
        _controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                // Hides the loading indicator once the final image, cached or requested, has been
                // set on the view.
                _loadingIndicator.setVisibility(View.GONE);
            }
        };
    }

    private void loadPicture() {
        final Point coverSize = new Point(_width, _height);
        // Yields both a cached URL and a URL to request, scaled with FIT into the container size.
        final CoverURL coverURL = IssueKioskUtils.getIssuePreviewUrlsCachedAndNotCached(getActivity(), _pictureId, coverSize, Kyashu.ScaleType.FIT);
        _cover.setControllerListener(_controllerListener);
        _cover.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
    }

    private void setupTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared-element transitions match views by name, so the view that starts the
            // transition must use this same picture id as its name.
            _cover.setTransitionName(_pictureId);
            TransitionUtils.startPostponedTransitionOnViewAvailable(_cover);
        }
    }
}
