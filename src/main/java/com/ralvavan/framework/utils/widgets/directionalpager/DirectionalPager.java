/*
 * Keeps one scroll value, _scroll, in pixels along the axis, and derives the rest from it:
 * layoutCells attaches the cells whose spans fall in the viewport, taking views from the
 * CellAdapter with recycled ones, and places cell p at p times the step minus _scroll from the
 * padding edge. Drags move _scroll directly through setScrollPosition; on release settle either
 * snaps with an OverScroller animation or flings, and computeScroll feeds each frame into
 * applyScroll until onScrollSettled. Positions asked for before the first layout wait in
 * _pendingPosition for onLayout. Subclasses hook onScrollSettled and onCellTapped.
 */
package com.ralvavan.framework.utils.widgets.directionalpager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.ralvavan.framework.utils.view.LayoutDirectionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A row (or column) of equal cells that scrolls along one axis, with fling, optional snapping to a cell and optional
 * centering of the current cell. Only the visible cells are attached; the others are recycled. A cell's size along
 * the axis is the cell ratio times the pager's size along the axis (the whole size when the ratio is 0).
 */
public class DirectionalPager extends ViewGroup {

    /**
     * The scroll axis.
     */
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Told when the scroll position changes.
     */
    public interface OnScrollChangeListener {
        /**
         * @param currentCell the cell at the selection place (centre, or start without centering)
         * @param scroll the scroll position; cell i is selected at {@link #getScrollOffsetFromPosition(int)}
         */
        void onScrollChanged(int currentCell, int scroll, DirectionalPager parent);
    }

    /**
     * The cells of a pager.
     */
    public interface CellAdapter {
        int getCount();

        View getView(int position, View recyclable, ViewGroup parent);
    }

    /**
     * Converted to pixels with the display density in the constructor, for example 8000 px/s at
     * density 2.0.
     */
    private static final int DEFAULT_MAX_VELOCITY_DP = 4000;
    /**
     * Duration of both snaps and smooth scrolls.
     */
    private static final int SNAP_DURATION_MS = 250;

    private final OverScroller _scroller;
    private final int _touchSlop;
    private VelocityTracker _velocityTracker;
    private int _maxVelocity;

    private Orientation _orientation = Orientation.HORIZONTAL;
    private LayoutDirectionCompat.Directions _layoutDirection = LayoutDirectionCompat.Directions.LTR;
    private float _cellRatio;
    private int _cellSpacing;
    private boolean _snap;
    private boolean _centering;
    private boolean _overscrollStart;
    private boolean _overscrollEnd;

    private CellAdapter _cellAdapter;
    /**
     * Attached cell views keyed by adapter position; only positions in the visible range stay
     * here.
     */
    private final SparseArray<View> _attached = new SparseArray<>();
    /**
     * Detached cells offered back to the adapter, last in first out; emptied on refresh so views
     * bound to old data are not handed out again.
     */
    private final List<View> _recycled = new ArrayList<>();
    private OnScrollChangeListener _onScrollChangeListener;

    /**
     * Content offset in pixels: cell p starts at p * step() - _scroll from the start padding edge,
     * so negative values, reachable with centering, push the first cell inward.
     */
    private int _scroll;
    /**
     * Position to scroll to at the next layout; -1 means none.
     */
    private int _pendingPosition = -1;
    private boolean _dragging;
    /**
     * Touch coordinates along (main) and across (cross) the axis at the down event; _lastMain is
     * the main coordinate of the last applied drag step.
     */
    private float _downMain;
    private float _downCross;
    private float _lastMain;

    public DirectionalPager(Context context) {
        this(context, null);
    }

    public DirectionalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _maxVelocity = (int) (DEFAULT_MAX_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    // region configuration

    /**
     * @param scrollbar whether the scroll bar of the axis is shown
     * @param fadingEdge whether the edges of the axis fade
     */
    public void setOrientation(Orientation orientation, boolean scrollbar, boolean fadingEdge) {
        _orientation = orientation;
        // Only the scroll axis gets the scroll bar and fading edge; the other axis has both turned
        // off.
        boolean horizontal = orientation == Orientation.HORIZONTAL;
        setHorizontalScrollBarEnabled(horizontal && scrollbar);
        setVerticalScrollBarEnabled(!horizontal && scrollbar);
        setHorizontalFadingEdgeEnabled(horizontal && fadingEdge);
        setVerticalFadingEdgeEnabled(!horizontal && fadingEdge);
        requestLayout();
    }

    public Orientation getOrientation() {
        return _orientation;
    }

    public void setLayoutDirectionCompat(LayoutDirectionCompat.Directions direction) {
        _layoutDirection = direction;
        requestLayout();
    }

    public LayoutDirectionCompat.Directions getLayoutDirectionCompat() {
        return _layoutDirection;
    }

    /** @param ratio the cell size along the axis, as a ratio of the pager's size along the axis (0: whole size) */
    public void setCellRatio(float ratio) {
        _cellRatio = ratio;
        requestLayout();
    }

    public void setCellSpacing(int spacing) {
        _cellSpacing = spacing;
        requestLayout();
    }

    public void enableSnap(boolean snap) {
        // Read only when a drag is released, so no new layout is requested.
        _snap = snap;
    }

    public void enableCentering(boolean centering) {
        _centering = centering;
        requestLayout();
    }

    /** Let flings go past the start and/or the end, then come back. */
    public void enableOverscroll(boolean start, boolean end) {
        // Read only by settle and computeScroll, so it takes effect with the next fling.
        _overscrollStart = start;
        _overscrollEnd = end;
    }

    /** @param velocity the maximum fling velocity, in pixels per second */
    public void setVelocity(int velocity) {
        _maxVelocity = velocity;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        _onScrollChangeListener = listener;
    }

    public void setCellAdapter(CellAdapter adapter) {
        _cellAdapter = adapter;
        refreshCells();
    }

    /** Rebind every attached cell and lay out again, after the cells' data changed. */
    public void refreshCells() {
        // Every cell is detached and the pool emptied, so the next layout asks the adapter for
        // fresh views of the visible range; _scroll is kept and only re-clamped in onLayout.
        removeAllViewsInLayout();
        _attached.clear();
        _recycled.clear();
        requestLayout();
        invalidate();
    }

    // endregion

    // region geometry

    private boolean isHorizontal() {
        return _orientation == Orientation.HORIZONTAL;
    }

    private int mainSize() {
        return isHorizontal() ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int crossSize() {
        return isHorizontal() ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getCount() {
        return _cellAdapter != null ? _cellAdapter.getCount() : 0;
    }

    /** @return the cell size along the axis */
    public int getMeasuredCellSize() {
        int main = mainSize();
        // Kept at least 1, so a pager with no size yet still has a non-zero cell size. Example:
        // 1000 px along the axis with ratio 0.3 gives 300; ratio 0 gives 1000.
        return _cellRatio > 0 ? Math.max(1, (int) (main * _cellRatio)) : Math.max(1, main);
    }

    private int step() {
        return getMeasuredCellSize() + _cellSpacing;
    }

    /** @return the smallest scroll position: negative when the first cell is centred */
    public int getMeasuredMinimumScroll() {
        // With centering, cell 0 is selected when it sits in the middle: 1000 px with 300 px cells
        // gives -350, so cell 0 spans 350 to 650.
        return _centering ? -(mainSize() - getMeasuredCellSize()) / 2 : 0;
    }

    private int maximumScroll() {
        int count = getCount();
        // With no cells the range collapses to the minimum, so clamping pins the scroll there.
        if (count == 0) {
            return getMeasuredMinimumScroll();
        }
        if (_centering) {
            // With centering the end is where the last cell is centred.
            return getScrollOffsetFromPosition(count - 1);
        }
        // Content length, count cells with spacing between but not after them, minus the viewport,
        // never below 0: 5 cells of 300 with spacing 20 in 1000 px give 1600 - 20 - 1000 = 580.
        return Math.max(0, count * step() - _cellSpacing - mainSize());
    }

    /** @return the scroll position at which the cell is selected (centred, or at the start) */
    public int getScrollOffsetFromPosition(int position) {
        // With step 320 and centering in 1000 px, position 2 gives 640 - 350 = 290.
        return position * step() + getMeasuredMinimumScroll();
    }

    /** @return the selected cell */
    public int getCurrentPosition() {
        int count = getCount();
        if (count == 0) {
            return -1;
        }
        // Rounds the distance from the minimum to the nearest whole step: scroll 400, minimum -350
        // and step 320 give 750 / 320 = 2.34, so cell 2, then it is clamped to the valid
        // positions.
        int position = Math.round((float) (_scroll - getMeasuredMinimumScroll()) / step());
        return Math.max(0, Math.min(count - 1, position));
    }

    public int getFirstVisiblePosition() {
        // Uses _scroll floored at 0, divided by the step and limited to the valid positions; with
        // no cells the result is 0.
        return Math.max(0, Math.min(getCount() - 1, Math.max(0, _scroll) / step()));
    }

    public int getLastVisiblePosition() {
        return Math.max(0, Math.min(getCount() - 1, (_scroll + mainSize() - 1) / step()));
    }

    /** @return the view of the selected cell, null when it is not attached */
    public View getSelectedView() {
        // SparseArray.get returns null for positions not attached, including -1 when there are no
        // cells.
        return _attached.get(getCurrentPosition());
    }

    // endregion

    // region scrolling

    public void scrollToPosition(int position) {
        // Before the first layout the pager has no size, so the offset cannot be worked out yet;
        // onLayout applies it.
        if (getWidth() == 0 && getHeight() == 0) {
            _pendingPosition = position;
            return;
        }
        // Stops any running fling or snap, which would otherwise overwrite the new position on its
        // next frame.
        _scroller.forceFinished(true);
        setScrollPosition(getScrollOffsetFromPosition(position));
    }

    public void smoothScrollToPosition(int position) {
        _scroller.forceFinished(true);
        // The target is clamped so the animation never heads outside the scroll bounds.
        int target = clampScroll(getScrollOffsetFromPosition(position));
        startScroll(_scroll, target - _scroll);
    }

    private void startScroll(int from, int delta) {
        if (isHorizontal()) {
            _scroller.startScroll(from, 0, delta, 0, SNAP_DURATION_MS);
        } else {
            _scroller.startScroll(0, from, 0, delta, SNAP_DURATION_MS);
        }
        // Schedules the next frame, whose draw calls computeScroll to advance the animation.
        postInvalidateOnAnimation();
    }

    private int clampScroll(int scroll) {
        return Math.max(getMeasuredMinimumScroll(), Math.min(maximumScroll(), scroll));
    }

    /** Move to the scroll position (kept within the bounds) and lay out the cells there. */
    protected void setScrollPosition(int scroll) {
        applyScroll(clampScroll(scroll));
    }

    private void applyScroll(int clamped) {
        // An unchanged position does nothing, so the listener fires only on real moves.
        if (clamped != _scroll) {
            _scroll = clamped;
            layoutCells();
            awakenScrollBars();
            if (_onScrollChangeListener != null) {
                _onScrollChangeListener.onScrollChanged(getCurrentPosition(), _scroll, this);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (_scroller.computeScrollOffset()) {
            int value = isHorizontal() ? _scroller.getCurrX() : _scroller.getCurrY();
            int min = getMeasuredMinimumScroll();
            int max = maximumScroll();
            // Below the minimum the value is pinned unless start overscroll is on, above the
            // maximum unless end overscroll is on; otherwise the fling's overshoot is shown as is.
            applyScroll(value < min && !_overscrollStart ? min : value > max && !_overscrollEnd ? max : value);
            postInvalidateOnAnimation();
            // The frame on which the scroller reports finished calls onScrollSettled; after that
            // computeScrollOffset returns false and the frames stop.
            if (_scroller.isFinished()) {
                onScrollSettled();
            }
        }
    }

    /** Called when a fling or a snap has ended. */
    protected void onScrollSettled() {
    }

    /**
     * velocity is in pixels per second along the finger's motion, already flipped for
     * right-to-left layout.
     */
    private void settle(int velocity) {
        int min = getMeasuredMinimumScroll();
        int max = maximumScroll();
        if (_snap) {
            int position = getCurrentPosition();
            // A slow release snaps to the nearest cell; a fling goes to the next cell in its
            // direction from the fractional position.
            if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                float exact = (float) (_scroll - min) / step();
                // Example: at fractional position 2.3 a positive velocity (finger toward larger
                // coordinates) gives ceil - 1 = 2 and a negative one floor + 1 = 3; at exactly 2.0
                // they give 1 and 3.
                position = velocity > 0 ? (int) Math.ceil(exact) - 1 : (int) Math.floor(exact) + 1;
            }
            position = Math.max(0, Math.min(getCount() - 1, position));
            startScroll(_scroll, clampScroll(getScrollOffsetFromPosition(position)) - _scroll);
        } else if (velocity != 0) {
            // Overscroll lets a fling run a quarter cell past the bounds, 75 px for 300 px cells,
            // before the OverScroller brings it back.
            int over = (_overscrollStart || _overscrollEnd) ? getMeasuredCellSize() / 4 : 0;
            if (isHorizontal()) {
                // The velocity is negated because a finger moving toward larger coordinates moves
                // the content back, lowering _scroll.
                _scroller.fling(_scroll, 0, -velocity, 0, min, max, 0, 0, over, 0);
            } else {
                _scroller.fling(0, _scroll, 0, -velocity, 0, 0, min, max, 0, over);
            }
            postInvalidateOnAnimation();
        } else {
            // A non-snapping release with no velocity settles at once.
            onScrollSettled();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float main = isHorizontal() ? event.getX() : event.getY();
        float cross = isHorizontal() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downMain = main;
                _downCross = cross;
                _lastMain = main;
                // Touching during a running animation catches it: the animation stops and the
                // gesture is taken as a drag straight away, away from the cells.
                _dragging = !_scroller.isFinished();
                _scroller.forceFinished(true);
                trackVelocity(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only when motion along the axis passes the touch slop and is
                // larger than motion across it, so perpendicular gestures stay with the children,
                // such as a pager on the other axis.
                if (!_dragging && Math.abs(main - _downMain) > _touchSlop && Math.abs(main - _downMain) > Math.abs(cross - _downCross)) {
                    _dragging = true;
                    _lastMain = main;
                    // Keeps ancestors from taking the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackVelocity(event);
                break;
            default:
                // Up, cancel and other actions end any drag the intercept started.
                _dragging = false;
                break;
        }
        // Returning true routes the rest of the gesture to onTouchEvent.
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float main = isHorizontal() ? event.getX() : event.getY();
        // Also makes sure the velocity tracker exists when ACTION_UP reads it.
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downMain = main;
                _downCross = isHorizontal() ? event.getY() : event.getX();
                _lastMain = main;
                _scroller.forceFinished(true);
                // Claiming the down event, when no child took it, makes the rest of the gesture
                // arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Unlike the intercept, motion across the axis is not compared here.
                if (!_dragging && Math.abs(main - _downMain) > _touchSlop) {
                    _dragging = true;
                    _lastMain = main;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (_dragging) {
                    // A finger moving toward lower coordinates gives a positive delta, which
                    // raises the scroll; horizontal right-to-left layout mirrors the cells, so the
                    // sign flips.
                    int delta = (int) (_lastMain - main);
                    setScrollPosition(_scroll + (_layoutDirection == LayoutDirectionCompat.Directions.RTL && isHorizontal() ? -delta : delta));
                    _lastMain = main;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (_dragging) {
                    // Pixels per second, capped at _maxVelocity in either direction.
                    _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                    int velocity = (int) (isHorizontal() ? _velocityTracker.getXVelocity() : _velocityTracker.getYVelocity());
                    settle(_layoutDirection == LayoutDirectionCompat.Directions.RTL && isHorizontal() ? -velocity : velocity);
                } else {
                    // Without a drag the release counts as a tap; event coordinates and cell
                    // bounds are both relative to this view, since cells are placed by layout and
                    // the view itself is not scrolled.
                    int position = cellAt(event.getX(), event.getY());
                    if (position >= 0) {
                        onCellTapped(position, _attached.get(position));
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (_dragging) {
                    // A cancelled drag settles with no velocity: it snaps to the nearest cell, or
                    // just reports the settle.
                    settle(0);
                }
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(event);
    }

    private void endDrag() {
        _dragging = false;
        if (_velocityTracker != null) {
            // The tracker goes back to the system pool; trackVelocity obtains a new one for the
            // next gesture.
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
    }

    /**
     * Returns -1 for points in spacing gaps, padding or where no cell is attached.
     */
    private int cellAt(float x, float y) {
        for (int i = 0; i < _attached.size(); i++) {
            View cell = _attached.valueAt(i);
            if (x >= cell.getLeft() && x < cell.getRight() && y >= cell.getTop() && y < cell.getBottom()) {
                return _attached.keyAt(i);
            }
        }
        return -1;
    }

    /** Called when a cell is tapped. */
    protected void onCellTapped(int position, View cell) {
    }

    // endregion

    // region layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes from the specs whatever their mode; cells are measured later in
        // layoutCells.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A position asked for before the pager had a size is applied now; otherwise the scroll is
        // re-clamped because size, count or cell geometry may have changed. _scroll is set
        // directly, so no scroll listener is told.
        if (_pendingPosition >= 0) {
            int position = _pendingPosition;
            _pendingPosition = -1;
            _scroll = clampScroll(getScrollOffsetFromPosition(position));
        } else {
            _scroll = clampScroll(_scroll);
        }
        layoutCells();
    }

    /** Attach the visible cells, recycle the others and place them at the scroll position. */
    private void layoutCells() {
        int count = getCount();
        int cellSize = getMeasuredCellSize();
        int cross = crossSize();
        // With step 320 and 1000 px, scroll 580 gives first 1 and last 1580 / 320 = 4. With no
        // cells last is -1, so every attached cell is recycled and none is added.
        int first = count == 0 ? 0 : Math.max(0, Math.min(count - 1, Math.max(0, _scroll) / step()));
        int last = count == 0 ? -1 : Math.max(0, Math.min(count - 1, (_scroll + mainSize()) / step()));
        // Walks backwards because removeAt shifts the later entries.
        for (int i = _attached.size() - 1; i >= 0; i--) {
            int position = _attached.keyAt(i);
            if (position < first || position > last) {
                View cell = _attached.valueAt(i);
                _attached.removeAt(i);
                removeViewInLayout(cell);
                _recycled.add(cell);
            }
        }
        for (int position = first; position <= last; position++) {
            View cell = _attached.get(position);
            if (cell == null) {
                // The adapter is only reached when the count is non-zero, which needs an adapter
                // to be set.
                View recyclable = _recycled.isEmpty() ? null : _recycled.remove(_recycled.size() - 1);
                cell = _cellAdapter.getView(position, recyclable, this);
                // Cells without layout params get match-parent ones; their size is fixed by the
                // exact specs below anyway.
                if (cell.getLayoutParams() == null) {
                    cell.setLayoutParams(generateDefaultLayoutParams());
                }
                // addViewInLayout with preventRequestLayout true avoids asking for another layout
                // while one is running.
                addViewInLayout(cell, -1, cell.getLayoutParams(), true);
                _attached.put(position, cell);
            }
            // Offset from the start padding edge: with centering in 1000 px at scroll -350, cell 0
            // starts at 350.
            int main = position * step() - _scroll;
            int widthSpec = MeasureSpec.makeMeasureSpec(isHorizontal() ? cellSize : cross, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(isHorizontal() ? cross : cellSize, MeasureSpec.EXACTLY);
            cell.measure(widthSpec, heightSpec);
            if (isHorizontal()) {
                // Right-to-left mirrors from the right padding edge: width 1000, no padding,
                // offset 0 and cell 300 give left 700.
                int left = _layoutDirection == LayoutDirectionCompat.Directions.RTL
                        ? getWidth() - getPaddingRight() - main - cellSize : getPaddingLeft() + main;
                cell.layout(left, getPaddingTop(), left + cellSize, getPaddingTop() + cross);
            } else {
                cell.layout(getPaddingLeft(), getPaddingTop() + main, getPaddingLeft() + cross, getPaddingTop() + main + cellSize);
            }
        }
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The bar spans the content length, at least the viewport, and its offset counts from the
        // minimum scroll so it starts at 0 even with centering.
        return isHorizontal() ? Math.max(mainSize(), getCount() * step()) : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return isHorizontal() ? _scroll - getMeasuredMinimumScroll() : super.computeHorizontalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return !isHorizontal() ? Math.max(mainSize(), getCount() * step()) : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return !isHorizontal() ? _scroll - getMeasuredMinimumScroll() : super.computeVerticalScrollOffset();
    }

    // endregion
}
