/*
 * Builds a row of text tabs from a ViewPager adapter's page titles inside a horizontal scroll
 * view. An inner strip draws an indicator under the selected tab and dividers between tabs.
 * setViewPager rebuilds the tabs and attaches a page listener. As the pager scrolls, the listener
 * moves the indicator between tabs and scrolls the row to keep the current tab centred. A tap on a
 * tab asks the pager to show that page. Colours come from an optional TabColorizer, and grey
 * defaults are used without one.
 */
package com.ralvavan.storekit.util.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs of the pages of a {@link ViewPager}: one tab per page title, an indicator under the tab of the page shown
 * and dividers between the tabs, in the colours of a {@link TabColorizer}. A tap on a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sizes are in dp and are converted to pixels with the display density, so 16 dp at density
     * 2.0 becomes 32 px.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 16;

    /**
     * The strip is the scroll view's only child and holds one TextView per page.
     */
    private final TabStrip _tabStrip;
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _pageChangeListener;
    /**
     * Kept in a field so that tabs built later by populateTabStrip get the colour set earlier.
     */
    private int _tabTextColor = Color.BLACK;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the view's width when the tabs are narrower, so their layout
        // weights can share the extra space.
        setFillViewport(true);
        _tabStrip = new TabStrip(context);
        addView(_tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        _tabStrip.setTabColorizer(tabColorizer);
    }

    public void setCustomTabTextColor(int color) {
        _tabTextColor = color;
        // The cast holds because populateTabStrip adds only TextViews to the strip.
        for (int i = 0; i < _tabStrip.getChildCount(); i++) {
            ((TextView) _tabStrip.getChildAt(i)).setTextColor(color);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager first so that it no longer moves this indicator.
        if (_viewPager != null && _pageChangeListener != null) {
            _viewPager.removeOnPageChangeListener(_pageChangeListener);
        }
        _tabStrip.removeAllViews();
        _viewPager = viewPager;
        // A null pager leaves an empty strip with no listener attached to any pager.
        if (viewPager == null) {
            return;
        }
        _pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                _tabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTab = _tabStrip.getChildAt(position);
                if (selectedTab != null) {
                    // Centres the tab. For a 1000 px view and a 200 px tab at left 900, the target
                    // is 900 - (1000 - 200) / 2 = 500.
                    smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
                }
            }
        };
        viewPager.addOnPageChangeListener(_pageChangeListener);
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = _viewPager.getAdapter();
        // A pager without an adapter gets no tabs. Setting the adapter later needs another
        // setViewPager call.
        if (adapter == null) {
            return;
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DP, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copies the loop index into a final local so each click listener keeps its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setAllCaps(true);
            tab.setTextColor(_tabTextColor);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _viewPager.setCurrentItem(position);
                }
            });
            // With WRAP_CONTENT and weight 1, each tab takes its text width, and any remaining
            // width is shared equally.
            _tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator on the current page before any scroll event arrives.
        _tabStrip.onViewPagerPageChanged(_viewPager.getCurrentItem(), 0f);
    }

    /**
     * Colours of the indicator and of the dividers for each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The row of tabs, drawing the indicator and the dividers.
     */
    private static class TabStrip extends LinearLayout {

        /**
         * Both Paint objects are reused on every draw. Only their colour changes per tab.
         */
        private final Paint _indicatorPaint = new Paint();
        private final Paint _dividerPaint = new Paint();
        private final int _indicatorHeight;
        private TabColorizer _tabColorizer;
        private int _selectedPosition;
        private float _selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout without a background skips onDraw by default. Without this call the
            // indicator and dividers would not be drawn.
            setWillNotDraw(false);
            _indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_HEIGHT_DP, getResources().getDisplayMetrics());
            _dividerPaint.setStrokeWidth(1f);
        }

        void setTabColorizer(TabColorizer tabColorizer) {
            _tabColorizer = tabColorizer;
            invalidate();
        }

        /**
         * position is the page at the left of the scroll, and positionOffset (0 to 1) is how far
         * the next page has moved in.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            _selectedPosition = position;
            _selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // Skips drawing while there are no tabs, or while the selected position lies past the
            // last tab, for example before tabs exist.
            if (childCount == 0 || _selectedPosition >= childCount) {
                return;
            }
            View selected = getChildAt(_selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            if (_selectionOffset > 0f && _selectedPosition < childCount - 1) {
                View next = getChildAt(_selectedPosition + 1);
                // Blends the edges toward the next tab. With offset 0.25, left 0 and next left
                // 200, the left edge is 0.25 * 200 + 0.75 * 0 = 50.
                left = _selectionOffset * next.getLeft() + (1f - _selectionOffset) * left;
                right = _selectionOffset * next.getRight() + (1f - _selectionOffset) * right;
            }
            _indicatorPaint.setColor(_tabColorizer != null ? _tabColorizer.getIndicatorColor(_selectedPosition) : Color.DKGRAY);
            canvas.drawRect(left, getHeight() - _indicatorHeight, right, getHeight(), _indicatorPaint);

            // Stops one short of the last tab, so a divider sits only between two tabs, on the
            // right edge of each tab but the last.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                _dividerPaint.setColor(_tabColorizer != null ? _tabColorizer.getDividerColor(i) : Color.LTGRAY);
                // Each divider spans the middle half of the strip's height, from 1/4 to 3/4.
                canvas.drawLine(child.getRight(), getHeight() / 4f, child.getRight(), getHeight() * 3 / 4f, _dividerPaint);
            }
        }
    }
}
