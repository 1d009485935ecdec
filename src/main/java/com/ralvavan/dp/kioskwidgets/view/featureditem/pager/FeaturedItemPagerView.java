/*
 * Pages through a list of cell items, showing each as a web cell or an image in a ViewPager that
 * fills the frame, with a row of dots at the bottom centre when there is more than one item.
 * loadBannerItems copies the items, builds a new adapter and new dots, and returns to the page
 * last saved in a static map under this pager's unique id. The page-change listener saves each
 * newly selected page in that map, updates the dots and passes every parallax-capable page its
 * offset while scrolling. Automatic paging runs through one runnable on a main-thread handler; it
 * only runs while attached, animated, with a positive interval and more than one item. setUniqueId
 * must come before loadBannerItems for the page to be restored.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem.pager;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.WebCellViewModel;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.cellview.WebCellView;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemParallaxedListener;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CustomSimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages through the featured items: a web page or an image each, a dot per page, and an automatic
 * move to the next page every interval (in seconds) when animated.
 */
public class FeaturedItemPagerView extends FrameLayout {

    /** Page shown by each pager, by unique id, kept when the pager view is built again */
    private static final Map<String, Integer> sCurrentPages = new HashMap<>();

    private final boolean _isAnimated;
    private final int _intervalSeconds;
    private final StateListDrawable _pageIndicatorDrawable;
    private final Drawable _placeHolderDrawable;
    private final ViewPager _viewPager;
    private final LinearLayout _indicatorLayout;
    /**
     * Bound to the main looper so the runnable moves the pager on the UI thread, whichever thread
     * built this view.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Read live by the adapter and the runnable, so loadBannerItems replaces its contents and then
     * sets a new adapter rather than editing it behind the current one.
     */
    private final List<CellViewItem> _items = new ArrayList<>();
    /**
     * Stays null until setUniqueId is called; while null, pages are neither saved nor restored.
     */
    private String _uniqueId;

    /**
     * Moves one page forward and wraps around: with 3 items, page 2 goes to (2 + 1) % 3 = 0. It
     * posts itself again on each run, so the loop lasts until scheduleNextPage's conditions fail
     * or the view detaches.
     */
    private final Runnable _nextPageRunnable = new Runnable() {
        @Override
        public void run() {
            // Also keeps the modulo from dividing by zero when the list is empty.
            if (_items.size() > 1) {
                _viewPager.setCurrentItem((_viewPager.getCurrentItem() + 1) % _items.size(), true);
            }
            scheduleNextPage();
        }
    };

    /**
     * pageIndicatorDrawable needs a constant state, since each dot is built from it when there are
     * two items or more; placeHolderDrawable may be null.
     */
    public FeaturedItemPagerView(Context context, boolean isAnimated, int intervalSeconds, StateListDrawable pageIndicatorDrawable, Drawable placeHolderDrawable) {
        super(context);
        _isAnimated = isAnimated;
        _intervalSeconds = intervalSeconds;
        _pageIndicatorDrawable = pageIndicatorDrawable;
        _placeHolderDrawable = placeHolderDrawable;

        _viewPager = new ViewPager(context);
        addView(_viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _indicatorLayout = new LinearLayout(context);
        _indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Added after the pager so the dots are drawn on top of the pages.
        addView(_indicatorLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        _viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (int i = 0; i < _viewPager.getChildCount(); i++) {
                    View child = _viewPager.getChildAt(i);
                    if (child instanceof FeaturedItemParallaxedListener) {
                        // Distance of the page's left edge from the visible area, in page widths:
                        // width 1000, left 2000, scrollX 1500 gives 0.5. Math.max keeps the width
                        // at least 1 before layout, when it is still 0.
                        float offset = (child.getLeft() - _viewPager.getScrollX()) / (float) Math.max(1, _viewPager.getWidth());
                        ((FeaturedItemParallaxedListener) child).parallaxeFeaturedItemInPager(_viewPager, offset);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (_uniqueId != null) {
                    // The last selected page wins, so a pager built again with the same id resumes
                    // there.
                    sCurrentPages.put(_uniqueId, position);
                }
                updateIndicator(position);
            }
        });
    }

    public void setUniqueId(String uniqueId) {
        _uniqueId = uniqueId;
    }

    /**
     * Shows the items, from the page this pager showed last.
     */
    public void loadBannerItems(List<CellViewItem> items) {
        // Copies the items; a null list leaves the pager empty, with no dots and no timer.
        _items.clear();
        if (items != null) {
            _items.addAll(items);
        }
        _viewPager.setAdapter(new FeaturedItemPagerAdapter());

        _indicatorLayout.removeAllViews();
        // A single page gets no dots at all.
        if (_items.size() > 1) {
            for (int i = 0; i < _items.size(); i++) {
                ImageView dot = new ImageView(getContext());
                // Each dot gets its own drawable, so selecting one dot changes the state of that
                // dot only.
                dot.setImageDrawable(_pageIndicatorDrawable.getConstantState().newDrawable());
                _indicatorLayout.addView(dot);
            }
        }

        Integer page = _uniqueId != null ? sCurrentPages.get(_uniqueId) : null;
        // A saved page past the end of the new list falls back to the first: saved 4 with 3 items
        // gives 0.
        int current = (page != null && page < _items.size()) ? page : 0;
        // Jumps without animation when restoring.
        _viewPager.setCurrentItem(current, false);
        // Called directly so the dots match the page whether or not the pager reports a selection.
        updateIndicator(current);
        // Restarts the countdown from the restored page.
        scheduleNextPage();
    }

    private void updateIndicator(int position) {
        // Marks only the dot at the position as selected; with no dots nothing changes.
        for (int i = 0; i < _indicatorLayout.getChildCount(); i++) {
            _indicatorLayout.getChildAt(i).setSelected(i == position);
        }
    }

    private void scheduleNextPage() {
        // Removing first keeps at most one pending run, so each call restarts the full interval.
        _handler.removeCallbacks(_nextPageRunnable);
        // Before the view is attached nothing is posted; onAttachedToWindow schedules it then.
        if (_isAnimated && _intervalSeconds > 0 && _items.size() > 1 && isAttachedToWindow()) {
            // The long literal keeps the product in long arithmetic: 5 seconds gives 5000 ms.
            _handler.postDelayed(_nextPageRunnable, _intervalSeconds * 1000L);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextPage();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so no page move runs for a detached view.
        _handler.removeCallbacks(_nextPageRunnable);
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("unchecked")
    private View createItemView(final CellViewItem item) {
        // Web items get a WebCellView; the unchecked cast relies on web items carrying a
        // WebCellViewModel.
        if (item.getMediaType() == FeaturedItemInfo.FeaturedItemMediaType.web) {
            WebCellView webCellView = new WebCellView(getContext(), _placeHolderDrawable);
            webCellView.cellViewUpdated((CellViewItem<WebCellViewModel>) item);
            return webCellView;
        }
        CustomSimpleDraweeView imageView = new CustomSimpleDraweeView(getContext());
        if (_placeHolderDrawable != null) {
            // The placeholder is scaled to fill the image view, cropping what overflows.
            imageView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(_placeHolderDrawable, ScalingUtils.ScaleType.CENTER_CROP));
        }
        List<String> imageIds = item.getData().getMediaImageIds();
        // Without image ids only the placeholder shows.
        if (imageIds != null && !imageIds.isEmpty()) {
            // Only the first image id is used, asked for at the screen's width in pixels.
            String url = CoverManager.getInstance(getContext()).getUrlProvider()
                    .setId(imageIds.get(0))
                    .setSize(new Point(getResources().getDisplayMetrics().widthPixels, -1))
                    .getImageURL();
            imageView.setImageURI(Uri.parse(url));
        }
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items without a listener ignore the click.
                if (item.getCellViewListener() != null) {
                    item.getCellViewListener().onCellViewClick(item);
                }
            }
        });
        return imageView;
    }

    /**
     * Builds a fresh view for each page it is asked for and never reuses one.
     */
    private class FeaturedItemPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page's key object is its own view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createItemView(_items.get(position));
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView of instantiateItem when the pager drops a page.
            container.removeView((View) object);
        }
    }
}
