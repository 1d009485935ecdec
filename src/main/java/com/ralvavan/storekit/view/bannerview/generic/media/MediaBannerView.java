/*
 * Shows a store banner element either as embedded web content or as a native video player, and
 * reports video plays to the tracking controller. updateModel passes the element to
 * updateWebCellView and then to updateVideoCellView. Each of the two creates its child view on
 * first use and loads the element, or empties and hides its child when the element is not its
 * kind. HTML_WEB elements and VIDEO elements with a public provider go to the web child. Other
 * VIDEO elements go to the video child. Play events come from the video child's start callback or
 * from the first touch on a public-provider video.
 */
package com.ralvavan.storekit.view.bannerview.generic.media;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementBannerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementMediaBannerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.view.bannerview.generic.BaseBannerView;
import com.ralvavan.storekit.view.bannerview.generic.media.htmlweb.WebCellViewBanner;
import com.ralvavan.storekit.view.bannerview.generic.media.video.VideoCellViewBanner;
import com.ralvavan.storekit.view.bannerview.generic.media.video.VideoStateListener;

/**
 * View used to display a web content item or a video item.
 */
public class MediaBannerView<T extends StoreElementBannerInterface> extends BaseBannerView<T> {

    /**
     * Created on first use by updateWebCellView and added hidden. The same instance is reused for
     * later models.
     */
    protected WebCellViewBanner _webCellViewBanner;
    /**
     * Stays null until a VIDEO element without a public provider arrives, so every use below
     * checks it for null first.
     */
    protected VideoCellViewBanner _videoCellViewBanner;

    /**
     * Makes trackOnYoutubePlayEvent report at most once while the view is attached.
     * onDetachedFromWindow clears it so a reattached view can report again.
     */
    private boolean _eventTracked = false;
    /**
     * Constructor.
     * @param context
     */
    public MediaBannerView(Context context) {
        super(context);
    }

    /**
     * Initialize the webviewcell.
     * @param webStoreElementBanner model to initialize the view
     */
    public void updateWebCellView(StoreElementBannerInterface webStoreElementBanner) {
        // The cast assumes that any element of type VIDEO implements
        // StoreElementVideoBannerInterface; if one does not, a ClassCastException is thrown. For
        // VIDEO elements, this test is the exact opposite of the one in updateVideoCellView, so a
        // video goes to only one of the two children.
        if((webStoreElementBanner.getType() == StoreElementType.HTML_WEB) || (webStoreElementBanner.getType() == StoreElementType.VIDEO && ((StoreElementVideoBannerInterface)webStoreElementBanner).isProviderPublic())) {
            if(_webCellViewBanner == null) {
                _webCellViewBanner = new WebCellViewBanner(getContext());
                _webCellViewBanner.setVisibility(GONE);
                addView(_webCellViewBanner);
            }
            _webCellViewBanner.updateModel((StoreElementMediaBannerInterface) webStoreElementBanner);
        } else {
            // not the good type
            if (_webCellViewBanner != null) {
                _webCellViewBanner.updateModel(null);
                _webCellViewBanner.setVisibility(GONE);
            }
        }
    }

    /**
     * Initialize the videocell view.
     * @param videoStoreElementBanner model to initialize the view
     */
    public void updateVideoCellView(StoreElementBannerInterface videoStoreElementBanner) {
        // Only VIDEO elements whose provider is not public reach the native player;
        // public-provider videos go through the web child instead.
        if((videoStoreElementBanner.getType() == StoreElementType.VIDEO) && !((StoreElementVideoBannerInterface)videoStoreElementBanner).isProviderPublic()) {
            if(_videoCellViewBanner == null) {
                _videoCellViewBanner = new VideoCellViewBanner(getContext());
                addView(_videoCellViewBanner);
            }
            // A new listener replaces the old one on every update.
            _videoCellViewBanner.setVideoStateListener(createVideoStateListener());
            _videoCellViewBanner.setVisibility(VISIBLE);
            // For autoplay elements, the player is made visible before the model is loaded into
            // it.
            if(((StoreElementVideoBannerInterface) videoStoreElementBanner).isAutoPlay()) {
                setVideoViewVisible(true);
            }
            _videoCellViewBanner.updateModel((StoreElementVideoBannerInterface) videoStoreElementBanner);
        } else {
            if (_videoCellViewBanner != null) {
                _videoCellViewBanner.updateModel(null);
                _videoCellViewBanner.setVisibility(GONE);
            }
        }
    }

    private VideoStateListener createVideoStateListener() {
        VideoStateListener videoStateListener = new VideoStateListener() {

            @Override
            public void onStart() {
                // _storeElement is read when the player starts, not when the listener is built, so
                // the element shown at that moment is reported. This path has no once-only guard,
                // unlike trackOnYoutubePlayEvent.
                trackOnPlayEvent(_storeElement);
            }

            @Override
            public void onPause() {
            }
        };
        return videoStateListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture counts, and super's result is returned unchanged, so
        // touches still reach the children.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            trackOnYoutubePlayEvent(_storeElement);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void updateModel(T storeElement) {
        super.updateModel(storeElement);

        updateWebCellView(storeElement);

        // Runs after the web update; between them the two hide whichever child does not match, so
        // the element ends up in at most one child.
        updateVideoCellView(storeElement);
    }

    @Override
    public void animateItemInRecyclerView(int recyclerViewHeight, int dx, int dy) {
        super.animateItemInRecyclerView(recyclerViewHeight, dx, dy);
        // If the player already has children, it only refreshes its state and hides its
        // controller. Otherwise it is rebuilt by passing its current item back to cellViewUpdated.
        if (_videoCellViewBanner != null) {
            if(_videoCellViewBanner.getChildCount() > 0) {
                _videoCellViewBanner.setCurrentState();
                _videoCellViewBanner.hideMediaController();
            } else {
                _videoCellViewBanner.cellViewUpdated(_videoCellViewBanner.getCellViewItem());
            }
        }
    }

    public void setVideoViewVisible(boolean isVisible) {
        if (_videoCellViewBanner != null) {
            _videoCellViewBanner.setViewVisible(isVisible);
        }
    }

    protected void trackOnYoutubePlayEvent(StoreElementBannerInterface storeElement) {
        if(storeElement != null) {
            // Reports only VIDEO elements with a public provider, and only once per attachment.
            if(storeElement != null && storeElement.getType() == StoreElementType.VIDEO && ((StoreElementVideoBannerInterface)storeElement).isProviderPublic() && !_eventTracked) {
                _eventTracked = true;
                trackOnPlayEvent(storeElement);
            }

        }
    }

    public void trackOnPlayEvent(StoreElementBannerInterface storeElement) {
        if(storeElement.getType() == StoreElementType.VIDEO) {
            // The tracking controller is looked up through the application singleton on every
            // call, not cached.
            ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();

            ISKTracking.StoreEvent event;

            // The element's reference is sent as the video URL and its id as the video id.
            event = storeTrackingInterface.createStoreVideoEvent().setVideoName("").setVideoUrl(storeElement.getReference()).setVideoId(storeElement.getId()).setType(8);

            // track the play event.
            storeTrackingInterface.onTrackEvent(event);
        }
    }

    @Override
    public void updateStoreElementViewSize() {
        // Only resizable video elements get a height derived from the screen width. For example, a
        // 1080 px screen with 640x360 content gives 1080*360/640 = 607 px, because integer
        // division drops the .5. Content width 0 gives height 0 instead of dividing by zero.
        if (_storeElement != null && _storeElement instanceof StoreElementVideoBannerInterface && ((StoreElementVideoBannerInterface) _storeElement).isResizable()) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, _storeElement.getContent().getWidth() == 0 ? 0 : screenWidth * _storeElement.getContent().getHeight() / _storeElement.getContent().getWidth());
            setLayoutParams(params);
        } else {
            super.updateStoreElementViewSize();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the next attachment report a touch-started play again.
        _eventTracked = false;
    }
}
