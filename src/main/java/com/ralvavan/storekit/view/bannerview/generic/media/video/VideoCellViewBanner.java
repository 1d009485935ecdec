/*
 * Plays a video banner: updateModel turns a video element into a cell item and hands it to
 * cellViewUpdated. On first use, cellViewUpdated builds the VideoView and its MediaController,
 * then loads the URI, seeks to the kept position and starts playback only while the banner is
 * marked visible. setViewVisible starts or pauses the video as the banner shows or hides.
 * _position only changes through setCurrentState or a reset, so call setCurrentState before a
 * rebind for playback to resume where it stopped. The overridden start and pause of the VideoView
 * pass each change to the VideoStateListener, when one is set.
 */
package com.ralvavan.storekit.view.bannerview.generic.media.video;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.VideoCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.GenericCellView;
import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;

/**
 * A banner playing a video (not from a public provider) in a video view with a media controller.
 * It plays while the banner is visible and goes back to where it was when the banner is shown again.
 */
public class VideoCellViewBanner extends GenericCellView<VideoCellViewModel> {

    private CellViewItem<VideoCellViewModel> _cellViewItem;
    private VideoView _videoView;
    private MediaController _mediaController;
    private VideoStateListener _videoStateListener;
    /**
     * Whether the banner is on screen; cellViewUpdated reads it to decide whether a freshly bound
     * video starts at once.
     */
    private boolean _viewVisible;
    /**
     * Position in milliseconds, as returned by getCurrentPosition, to seek to on the next bind; it
     * is reset to 0 when the media source changes.
     */
    private int _position;

    public VideoCellViewBanner(Context context) {
        super(context);
    }

    public void setVideoStateListener(VideoStateListener videoStateListener) {
        _videoStateListener = videoStateListener;
    }

    public void updateModel(StoreElementVideoBannerInterface video) {
        // A null element tears the banner down: the VideoView is removed and dropped, so the next
        // non-null element builds a new one.
        if (video == null) {
            _cellViewItem = null;
            _position = 0;
            removeAllViews();
            _videoView = null;
            return;
        }
        CellViewItem<VideoCellViewModel> item = new CellViewItem<VideoCellViewModel>(video.getId(),
                new VideoCellViewModel(FeaturedItemInfo.FeaturedItemLinkType.none, null, video.getReference(), true, null),
                FeaturedItemInfo.FeaturedItemMediaType.video, null);
        // The position is kept only when the same media source is bound again. String.valueOf
        // turns a null source into "null" instead of throwing, so two null sources count as equal.
        // Example: after setCurrentState stored 12000, rebinding the same video seeks back to 12
        // s, while another video seeks to 0.
        if (_cellViewItem == null || _cellViewItem.getData() == null
                || !String.valueOf(item.getData().getMediaSrc()).equals(String.valueOf(_cellViewItem.getData().getMediaSrc()))) {
            _position = 0;
        }
        cellViewUpdated(item);
    }

    public CellViewItem<VideoCellViewModel> getCellViewItem() {
        return _cellViewItem;
    }

    @Override
    public void cellViewUpdated(CellViewItem<VideoCellViewModel> cellViewItem) {
        _cellViewItem = cellViewItem;
        if (cellViewItem == null || cellViewItem.getData() == null) {
            return;
        }
        if (_videoView == null) {
            // Subclassed so that every start or pause reaches the listener, whether it comes from
            // setViewVisible or from the media controller's buttons.
            _videoView = new VideoView(getContext()) {
                @Override
                public void start() {
                    super.start();
                    if (_videoStateListener != null) {
                        _videoStateListener.onStart();
                    }
                }

                @Override
                public void pause() {
                    super.pause();
                    if (_videoStateListener != null) {
                        _videoStateListener.onPause();
                    }
                }
            };
            _mediaController = new MediaController(getContext());
            _mediaController.setAnchorView(_videoView);
            _videoView.setMediaController(_mediaController);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(_videoView, params);
        }
        // Runs on each bind, even when the source is unchanged, so the video is reloaded and then
        // sought to the kept position.
        _videoView.setVideoURI(Uri.parse(cellViewItem.getData().getMediaSrc()));
        _videoView.seekTo(_position);
        if (_viewVisible) {
            _videoView.start();
        }
    }

    @Override
    public void cellViewUpdatedTemp(CellViewItem<VideoCellViewModel> cellViewItem) {
        cellViewUpdated(cellViewItem);
    }

    /**
     * Keep the position reached, to go back to it.
     */
    public void setCurrentState() {
        if (_videoView != null) {
            _position = _videoView.getCurrentPosition();
        }
    }

    public void hideMediaController() {
        if (_mediaController != null) {
            _mediaController.hide();
        }
    }

    /**
     * @param visible true to play the video, false to pause it
     */
    public void setViewVisible(boolean visible) {
        _viewVisible = visible;
        if (_videoView != null) {
            if (visible) {
                _videoView.start();
            } else if (_videoView.isPlaying()) {
                _videoView.pause();
            }
        }
    }
}
