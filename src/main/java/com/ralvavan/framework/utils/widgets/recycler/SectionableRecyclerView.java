/*
 * A RecyclerView that adds two touch features on top of normal scrolling: a fast-scroll strip
 * along the right edge, and multi-select started by long press. Dragging the strip scrolls the
 * list in proportion to the finger and shows a fading bubble with the current section name from a
 * SectionProvider. A long press opens a support ActionMode; taps then toggle items, and dragging
 * after the long press extends the selection, auto-scrolling near the top and bottom edges.
 * onTouchEvent offers each event to the check methods in a fixed order and falls back to
 * RecyclerView handling when none claims it; they share _lastMove as the last touch point.
 * Selection is recorded through View.setActivated, and the layout manager must be a
 * LinearLayoutManager because it is cast to one.
 */
package com.ralvavan.framework.utils.widgets.recycler;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvavan.framework.utils.view.Pixels;

public class SectionableRecyclerView extends RecyclerView {

    public static final String LOG_TAG = SectionableRecyclerView.class.getSimpleName();
    public static final boolean DEBUG = true;

    /**
     * Fraction of the view width: a DOWN whose x divided by width exceeds it can start a thumb
     * drag, and dispatchDraw puts the bubble's right edge at this fraction. On a 1080 px wide view
     * that is x above 1026.
     */
    public static final float TOUCH_START_REL = 0.95f;
    public static final int SECTION_TRACK_ANIM_DURATION_MS = 250;
    /**
     * How long after the last awakenSectionTrack call the fade-out runnable runs; while the thumb
     * is held it keeps reposting itself with this delay.
     */
    public static final int SECTION_TRACK_FADEOUT_DELAY_MS = 100;

    /**
     * Both sizes are in dp and init multiplies them by the system display density, so at density 2
     * the padding is 48 px.
     */
    public static final int SECTION_TEXT_PADDING_DP = 24;
    public static final int SECTION_TEXT_SIZE_DP = 32;
    /**
     * ARGB colors; the alpha byte is replaced in dispatchDraw by one derived from
     * _sectionTrackAlpha.
     */
    public static final int SECTION_BACKGROUND_COLOR = 0xff448aff;
    public static final int SECTION_TEXT_COLOR = 0xffffffff;

    /**
     * Width of the right-edge band, fed through Pixels, in which onInterceptTouchEvent claims DOWN
     * events.
     */
    public static final int OFFSET_FOR_FAST_SCROLL = 10;

    /**
     * Maps an adapter position to a label for the bubble; a null or empty label keeps the
     * previously shown one.
     */
    public interface SectionProvider {
        String getSectionName(int childPosition);
    }

    private SelectionListener _selectionListener = null;
    private ActionMode _actionMode = null;
    /**
     * -1 means no drag-select is running; the long-press watchdog sets it to the pressed item's
     * adapter position as the anchor of the range.
     */
    private int _startDragPosition = -1;
    private int _currentDragPosition = -1;
    /**
     * Counts views activated through the dispatch methods; when an unselect brings it to zero the
     * action mode is finished.
     */
    private int _selectedCount = 0;

    /**
     * Pixels to scroll per animation frame while drag-selecting at an edge; the sign gives the
     * direction and zero stops _scrollAnim.
     */
    private int _scrollSteps = 0;

    private View _longClickedView = null;
    private View _clickedView = null;

    private boolean _draggingScrollbarThumb = false;
    /**
     * Last touch point, shared by every touch handler: thumb drags use it for incremental deltas,
     * click checks for slop distance, and _scrollAnim replays it.
     */
    private PointF _lastMove = new PointF(0, 0);

    private TextPaint _sectionNamePaint = new TextPaint();
    /**
     * Bubble opacity from 0 to 1, changed only by the fade animator; dispatchDraw draws nothing
     * while it is 0.
     */
    private float _sectionTrackAlpha = 0;
    private int _textPadding;
    private ValueAnimator _curTrackAnim = null;

    /**
     * Label whose geometry is currently cached; computeSectionTrackCache returns early when the
     * new label equals it.
     */
    private String _cacheCurrentSection = null;
    /**
     * Bubble pieces in the bubble's own coordinates (top-left at 0,0), built by
     * computeSectionTrackCache and drawn by dispatchDraw after translating the canvas.
     */
    private RectF _cacheLeftArc = new RectF();
    private RectF _cacheContents = new RectF();
    private RectF _cacheTopRightArc = new RectF();
    private RectF _cacheHandle = new RectF();

    /**
     * Text baseline origin inside the bubble, and the bubble's full width and height used to place
     * it.
     */
    private Point _cacheTextOffset = new Point();
    private Point _cacheSectionSize = new Point();
    private Rect _tmpTextBounds = new Rect();

    private SectionProvider _sectionProvider = null;

    public SectionableRecyclerView(Context context) {
        this(context, null);
    }

    public SectionableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Clears the will-not-draw flag so the view takes part in its own draw pass.
        setWillNotDraw(false);
        // Uses the system display metrics rather than the context's resources to scale the dp
        // constants.
        _sectionNamePaint.setTextSize(SECTION_TEXT_SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
        _sectionNamePaint.setAntiAlias(true);
        _textPadding = (int) (SECTION_TEXT_PADDING_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    public void setSectionProvider(SectionProvider provider) {
        _sectionProvider = provider;
    }

    /**
     * Relies on _sectionProvider being set; the callers only reach here once a thumb drag started,
     * which requires a provider. Worked example with padding 48 and a measured text of 132 by 40:
     * diameter 136, total width 228, content from 68 to 160, right arc box 92 to 228, handle from
     * (160, 67.75) to (228, 136), size 228 by 136.
     */
    private void computeSectionTrackCache(int position, float relTrackStart, float relTrackEnd) {
        String section = _sectionProvider.getSectionName(position);
        // Empty labels and an unchanged label leave the cached text and geometry as they are.
        if (TextUtils.isEmpty(section) || section.equals(_cacheCurrentSection)) {
            return;
        }
        _cacheCurrentSection = section;
        _sectionNamePaint.getTextBounds(_cacheCurrentSection, 0, _cacheCurrentSection.length(), _tmpTextBounds);
        // Width adds the left bearing and height drops the part below the baseline; both are then
        // rounded down to a multiple of 4, so 133 becomes 132, which keeps the bubble size stable
        // across similar labels.
        int textWidthTmp = _tmpTextBounds.width() + _tmpTextBounds.left;
        int textHeightTmp = _tmpTextBounds.height() - _tmpTextBounds.bottom;
        int textWidth = textWidthTmp - (textWidthTmp % 4);
        int textHeight = textHeightTmp - (textHeightTmp % 4);
        // The baseline sits one padding plus the text height below the top, leaving one padding
        // above the glyphs.
        _cacheTextOffset.set(_textPadding, _textPadding + textHeight);

        float totalWidth = (_textPadding * 2 + textWidth);
        float baseDiameter = _textPadding * 2 + textHeight;
        _cacheLeftArc.set(0, 0, baseDiameter, baseDiameter);
        float contentOffset = baseDiameter / 2;
        float tmpContentWidth = totalWidth - baseDiameter;
        // When the text is narrower than the diameter the content width clamps to zero, so both
        // arcs share one centre and the bubble becomes a plain circle with a square corner.
        float contentEnd = contentOffset + (tmpContentWidth > 0 ? tmpContentWidth : 0);
        _cacheContents.set(contentOffset, 0, contentEnd, baseDiameter);
        // The right arc box is a full-diameter square ending at rightEnd; only its top-right
        // quarter is drawn, while the handle rectangle fills the bottom-right quarter, giving a
        // square corner pointing at the thumb. The handle starts a quarter pixel above the centre
        // so it overlaps the rect and arcs without a seam.
        float arcRightStart = contentEnd - contentOffset;
        float rightEnd = contentEnd + contentOffset;
        _cacheTopRightArc.set(arcRightStart, 0, rightEnd, baseDiameter);
        float handleStartY = contentOffset - .25f;
        _cacheHandle.set(contentEnd, handleStartY, rightEnd, baseDiameter);
        _cacheSectionSize.set((int)rightEnd, (int)baseDiameter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_sectionTrackAlpha > 0) {
            // Places the bubble so its bottom edge lines up with the middle of the scrollbar
            // thumb. Example: range 10000, extent 2000, offset 4000 give thumb 0.4 to 0.6 and
            // middle 0.5; at height 1600 and width 1080 with a 228 by 136 bubble, left is 1026 -
            // 228 = 798, top is 800 - 136 = 664, and rounding down to multiples of 4 gives 796 and
            // 664.
            int range = computeVerticalScrollRange();
            int extent = computeVerticalScrollExtent();
            int offset = computeVerticalScrollOffset();
            float relTrackStart = (float)offset/range;
            float relTrackEnd = relTrackStart + (float)extent/range;
            float relThumbMiddle = relTrackStart + (relTrackEnd - relTrackStart) / 2f;
            float thumbMiddle = relThumbMiddle * getHeight();
            float offsetLeftTmp = getWidth() * TOUCH_START_REL - _cacheSectionSize.x;
            float offsetTopTmp;
            // Near the top the thumb middle can be above the bubble's height; the bubble is then
            // pinned at y 0 instead of being drawn partly off screen.
            if (_cacheSectionSize.y > thumbMiddle) {
                offsetTopTmp = 0;
            }
            else {
                offsetTopTmp = thumbMiddle - _cacheSectionSize.y;
            }
            float offsetLeft = offsetLeftTmp - offsetLeftTmp % 4;
            float offsetTop = offsetTopTmp - offsetTopTmp % 4;
            // Saving and restoring the matrix keeps the translation from leaking into whatever is
            // drawn after this.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(offsetLeft, offsetTop);
            _sectionNamePaint.setColor(SECTION_BACKGROUND_COLOR);
            // setColor also resets the paint alpha to the color's own alpha, so the fade alpha is
            // applied again after each color change.
            _sectionNamePaint.setAlpha((int) (_sectionTrackAlpha*255));
            canvas.drawArc(_cacheLeftArc, 90, 180, true, _sectionNamePaint);
            canvas.drawRect(_cacheContents, _sectionNamePaint);
            canvas.drawArc(_cacheTopRightArc, 270, 90, true, _sectionNamePaint);
            canvas.drawRect(_cacheHandle, _sectionNamePaint);
            _sectionNamePaint.setColor(SECTION_TEXT_COLOR);
            _sectionNamePaint.setAlpha((int) (_sectionTrackAlpha*255));
            canvas.drawText(_cacheCurrentSection, _cacheTextOffset.x, _cacheTextOffset.y, _sectionNamePaint);
            canvas.restore();
        }
    }

    /**
     * Starts from the current alpha, so a fade reversing midway continues smoothly from where it
     * is. Cancelling fires the old animator's end listener, which nulls _curTrackAnim; the new
     * animator is assigned after that so the field ends up pointing at it.
     */
    private void fadeSectionTrack(float target) {
        if (_curTrackAnim != null) {
            _curTrackAnim.cancel();
        }
        _curTrackAnim = ValueAnimator.ofFloat(_sectionTrackAlpha, target);
        _curTrackAnim.setDuration(SECTION_TRACK_ANIM_DURATION_MS);
        _curTrackAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _sectionTrackAlpha = (float)animation.getAnimatedValue();
                invalidate();
            }
        });
        _curTrackAnim.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }
            // Clearing the field lets awakenSectionTrack start a new fade-in once this one has
            // finished.
            @Override public void onAnimationEnd(Animator animation) {
                _curTrackAnim = null;
            }
        });
        _curTrackAnim.start();
    }

    /**
     * Posted after each awaken; while the thumb is still held it reposts instead of fading, so the
     * bubble only fades once the drag has ended and the delay has elapsed.
     */
    private Runnable _fadeOutSectionTrack = new Runnable() {
        @Override
        public void run() {
            if (!_draggingScrollbarThumb) {
                fadeSectionTrack(0);
            }
            else {
                refreshFadeOutCallback();
            }
        }
    };

    private void refreshFadeOutCallback() {
        // Removing before posting keeps at most one pending fade-out, so each awaken pushes the
        // fade back by the full delay.
        removeCallbacks(_fadeOutSectionTrack);
        postDelayed(_fadeOutSectionTrack, SECTION_TRACK_FADEOUT_DELAY_MS);
    }

    private void awakenSectionTrack() {
        // Fades in only when not already fully visible, no fade of either direction is running,
        // and a label has been cached; the fade-out timer is refreshed in every case.
        if (_sectionTrackAlpha != 1f && _curTrackAnim == null && !TextUtils.isEmpty(_cacheCurrentSection)) {
            fadeSectionTrack(1f);
        }
        refreshFadeOutCallback();
    }

    /**
     * Picks the item that names the current section: the last fully visible one once it lies past
     * the middle of the item count, otherwise the first fully visible one. With 100 items, a last
     * visible of 40 uses the first visible item, while 80 is used itself. The layout manager
     * returns NO_POSITION when no item is fully visible.
     */
    private int findSelectedChild(LinearLayoutManager layouter, int scrollRange, int scrollExtent, int scrollOffset) {
        int last = layouter.findLastCompletelyVisibleItemPosition();
        if (last <= getAdapter().getItemCount()/2) {
            last = layouter.findFirstCompletelyVisibleItemPosition();
        }
        return last;
    }

    /**
     * Returns true while it owns the gesture so onTouchEvent skips the selection handlers and
     * normal scrolling.
     */
    public boolean checkForScrolltrackDrag(MotionEvent ev) {
        boolean handled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _lastMove.set(ev.getX(), ev.getY());
                float xrel = ev.getX() / getWidth();
                if (xrel > TOUCH_START_REL) {
                    LinearLayoutManager layouter = (LinearLayoutManager) getLayoutManager();

                    int range = computeVerticalScrollRange();
                    int extent = computeVerticalScrollExtent();
                    int offset = computeVerticalScrollOffset();

                    float relScrollbarStart = (float)offset/range;
                    float relScrollbarEnd = relScrollbarStart + (float)extent/range;

                    float yrel = ev.getY() / getHeight();
                    float rangeFactor = getAdapter().getItemCount() < 1000 ? 1 : 5;
                    // Hit window for the thumb in relative y. With 1000 or more items the thumb is
                    // tiny, so the start is divided and the end multiplied by 5: a thumb at 0.4 to
                    // 0.42 then accepts any y from 0.08 downward.
                    if (yrel >= relScrollbarStart / rangeFactor && yrel <= relScrollbarEnd * rangeFactor && _sectionProvider != null) {
                        handled = _draggingScrollbarThumb = true;
                        computeSectionTrackCache(findSelectedChild(layouter, range, extent, offset), relScrollbarStart, relScrollbarEnd);
                        awakenSectionTrack();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // UP and CANCEL are only consumed if a thumb drag was active; clearing the flag
                // lets the pending fade-out runnable fade the bubble on its next run.
                if (_draggingScrollbarThumb) {
                    _draggingScrollbarThumb = false;
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (_draggingScrollbarThumb) {
                    LinearLayoutManager layouter = (LinearLayoutManager) getLayoutManager();

                    int range = computeVerticalScrollRange();
                    int extent = computeVerticalScrollExtent();
                    int offset = computeVerticalScrollOffset();

                    float relScrollbarStart = (float)offset/range;
                    float relScrollbarEnd = relScrollbarStart + (float)extent/range;
                    // Converts finger movement into content scroll: with range 10000 and extent
                    // 2000 the ratio is 5, so a 30 px move scrolls 150 px. A zero extent gives
                    // ratio 0 and no scroll.
                    float scrollbarRatio = extent > 0 ? (float) range / extent : 0;

                    float yJumpPixels = (ev.getY() - _lastMove.y);
                    int scrollPixels = (int) (scrollbarRatio * yJumpPixels);
                    scrollBy(0, scrollPixels);
                    computeSectionTrackCache(findSelectedChild(layouter, range, extent, offset), relScrollbarStart, relScrollbarEnd);
                    // Storing the point after scrolling makes each MOVE apply only the distance
                    // since the previous one.
                    _lastMove.set(ev.getX(), ev.getY());

                    awakenSectionTrack();
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Only acts while the action mode is open: a tap that starts and ends on the same item toggles
     * its activation. DOWN is consumed so neither the drag handler nor the RecyclerView sees it.
     */
    public boolean checkForSelectionClick(MotionEvent ev, View v) {
        if (_selectionListener != null && _actionMode != null && v != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _clickedView = v;
                    _lastMove.set(ev.getX(), ev.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    // An UP over a different view, or after the press was cancelled by movement,
                    // falls through and returns false.
                    if (v == _clickedView) {
                        _clickedView = null;
                        if (!v.isActivated()) {
                            dispatchItemSelected(v);
                        } else {
                            dispatchItemUnselected(v);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dist_x = (ev.getX() - _lastMove.x);
                    float dist_y = (ev.getY() - _lastMove.y);
                    float dist = (float)Math.sqrt(dist_x*dist_x + dist_y*dist_y);
                    // Movement beyond the scaled touch slop from the DOWN point turns the press
                    // into a scroll, so the later UP no longer toggles.
                    if (dist > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        _clickedView = null;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                default:
                    // Other events discard the clicked view once the touch is no longer over it
                    if (v != _clickedView) {
                        _clickedView = null;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Extends selection between the anchor _startDragPosition and the item under the finger.
     * Coordinates come in separately so _scrollAnim can replay the last point without a
     * MotionEvent; it passes updateScroll false so a replay does not re-arm auto-scrolling itself.
     */
    public boolean checkForSelectionDrag(int action, float x, float y, View v, boolean updateScroll) {
        if (_selectionListener != null && _startDragPosition != -1) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (updateScroll) {
                        _lastMove.set(x, y);
                        int slowScrollBorderOffset = Pixels.convertDipsToPixels(1);
                        // The bottom and top 20% of the height are scroll zones with a ratio
                        // growing linearly to 1 at the edge: y at 0.9 of the height gives 0.5, at
                        // 0.1 gives -0.5. The step is that ratio times the Pixels value, rounded,
                        // so a zero step can also stop scrolling close to the zone border.
                        float yRatio = y / getHeight();
                        float scrollRatio = 0;
                        if (yRatio > 0.8f) {
                            scrollRatio = (yRatio - .8f) / .2f;
                        } else if (yRatio < 0.2f) {
                            scrollRatio = (yRatio - .2f) / .2f;
                        }
                        if (scrollRatio == 0) {
                            _scrollSteps = 0;
                            removeCallbacks(_scrollAnim);
                        } else {
                            _scrollSteps = Math.round(slowScrollBorderOffset * scrollRatio);
                            // Removing before posting keeps a single chain of frame callbacks.
                            removeCallbacks(_scrollAnim);
                            ViewCompat.postOnAnimation(this, _scrollAnim);
                        }
                    }
                    if (v != null) {
                        int newPos = getChildAdapterPosition(v);
                        // An item without an adapter position yet is ignored but the event stays
                        // consumed.
                        if (newPos == NO_POSITION) {
                            return true;
                        }
                        if (_currentDragPosition == newPos) {
                            return true;
                        }
                        int previousDragPosition = _currentDragPosition;
                        _currentDragPosition = newPos;
                        // Each branch compares the new position with the anchor and the previous
                        // one. Example with anchor 5: moving to 8 selects 5 through 8 (5 is
                        // skipped since it is already activated); back to 6 unselects 8 and 7;
                        // then to 3 selects 6 down to 3 and unselects 6, leaving 3 to 5 selected.
                        if (_currentDragPosition < _startDragPosition) {
                            if (_currentDragPosition > previousDragPosition) {
                                // Dragging gradually approaching, deselect newly unselected
                                for (int i = previousDragPosition; i < _currentDragPosition; i++) {
                                    dispatchItemUnselected(i);
                                }
                            } else if (_currentDragPosition < previousDragPosition) {
                                // Dragging further in that direction, select newly selected
                                for (int i = previousDragPosition; i >= _currentDragPosition; i--) {
                                    dispatchItemSelected(i);
                                }
                            }
                            if (previousDragPosition > _startDragPosition) {
                                // Deselect items back to origin
                                for (int i = previousDragPosition; i > _startDragPosition; i--) {
                                    dispatchItemUnselected(i);
                                }
                            }
                        } else if (_currentDragPosition > _startDragPosition) {
                            if (_currentDragPosition > previousDragPosition) {
                                // Dragging further in that direction, select newly selected
                                for (int i = previousDragPosition; i <= _currentDragPosition; i++) {
                                    dispatchItemSelected(i);
                                }
                            } else if (_currentDragPosition < previousDragPosition) {
                                // Dragging back towards the origin, deselect newly unselected
                                for (int i = previousDragPosition; i > _currentDragPosition; i--) {
                                    dispatchItemUnselected(i);
                                }
                            }
                            if (previousDragPosition < _startDragPosition) {
                                // Drag from new desired position to origin
                                for (int i = previousDragPosition; i < _startDragPosition; i++) {
                                    dispatchItemUnselected(i);
                                }
                            }
                        } else if (_currentDragPosition == _startDragPosition) {
                            // Deselect items back to origin
                            if (previousDragPosition > _startDragPosition) {
                                for (int i = previousDragPosition; i > _startDragPosition; i--) {
                                    dispatchItemUnselected(i);
                                }
                            } else if (previousDragPosition < _startDragPosition) {
                                for (int i = previousDragPosition; i < _startDragPosition; i++) {
                                    dispatchItemUnselected(i);
                                }
                            }
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Log.d(LOG_TAG, "stopping drag");
                    // Only the drag phase ends here; selected items and the action mode stay, and
                    // further taps go through checkForSelectionClick.
                    _currentDragPosition = -1;
                    _startDragPosition = -1;
                    _scrollSteps = 0;
                    removeCallbacks(_scrollAnim);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Arms the long-press watchdog on DOWN and disarms it on UP, CANCEL or movement beyond the
     * touch slop. It always returns false, so the same events still reach the click and drag
     * handlers.
     */
    public boolean checkForSelectionLongClick(MotionEvent ev, View v) {
        if (_selectionListener != null && v != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _longClickedView = v;
                    _lastMove.set(ev.getX(), ev.getY());
                    postDelayed(_longClickWatchdog, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    removeCallbacks(_longClickWatchdog);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dist_x = (ev.getX() - _lastMove.x);
                    float dist_y = (ev.getY() - _lastMove.y);
                    float dist = (float)Math.sqrt(dist_x*dist_x + dist_y*dist_y);
                    if (dist > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        removeCallbacks(_longClickWatchdog);
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // v is null over empty space; the selection handlers then do nothing.
        View v = findChildViewUnder(ev.getX(), ev.getY());
        // The order matters and short-circuits: a right-edge thumb drag claims the event before
        // any long press can be armed, and normal scrolling only runs when no handler claimed it.
        return checkForScrolltrackDrag(ev) ||
                checkForSelectionLongClick(ev, v) ||
                checkForSelectionClick(ev, v) ||
                checkForSelectionDrag(ev.getActionMasked(), ev.getX(), ev.getY(), v, true) ||
                super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _lastMove.set(ev.getX(), ev.getY());
                // A DOWN within OFFSET_FOR_FAST_SCROLL of the right edge, both sides measured
                // through Pixels, is intercepted so children do not take the gesture and it
                // reaches onTouchEvent.
                int xrel = Pixels.convertPixelsToDips(getWidth()) - Pixels.convertPixelsToDips((int) ev.getX());
                if (xrel < Pixels.convertPixelsToDips(OFFSET_FOR_FAST_SCROLL)) {
                    intercept = true;
                    break;
                }
                // fall through
            default: {
                intercept = super.onInterceptTouchEvent(ev);
                break;
            }
        }
        return intercept;
    }

    /**
     * A listener interested in item selection periods. The current {@link android.support.v7.view.ActionMode.Callback}
     * will be registered so the ActionMode is created and destroyed along the selection periods.
     */
    public interface SelectionListener extends ActionMode.Callback {
        /**
         * Tests if an item can be selected. Empty area or separators can be handled here.
         * @param view A child view of this {@link android.support.v7.widget.RecyclerView} received create
         *             by its {@link android.support.v7.widget.RecyclerView.Adapter}.
         * @param childPosition A child position in this {@link android.support.v7.widget.RecyclerView}
         * @return true in case this view and position can be selected, false otherwise.
         */
        boolean shouldSelect(View view, int childPosition);

        /**
         * Called when an item has been selected. Called after {@link com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView.SelectionListener#shouldSelect(android.view.View, int)}
         * has been questioned.
         * @param view A child view of this {@link android.support.v7.widget.RecyclerView} received create
         *             by its {@link android.support.v7.widget.RecyclerView.Adapter}.
         * @param childPosition A child position in this {@link android.support.v7.widget.RecyclerView}
         */
        void onItemSelected(View view, int childPosition);

        /**
         * Called when an item has been unselected.
         * @param view A child view of this {@link android.support.v7.widget.RecyclerView} received create
         *             by its {@link android.support.v7.widget.RecyclerView.Adapter}.
         * @param childPosition A child position in this {@link android.support.v7.widget.RecyclerView}
         */
        void onItemUnselected(View view, int childPosition);
    }

    /**
     * Sets the {@link com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView.SelectionListener}
     * that will be notified of selection periods. Most activities will take this listener as a (inner) concrete class, e.g.:
     * <pre>
     * {@link com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView.SelectionListener} sel = new {@link com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView.SelectionListener}(){
     *   public boolean shouldSelect(View v, int pos) {
     *     // depending if view is a separator or not
     *     return true;
     *   }
     * };
     * {@link com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView} rec = findViewById(R.id.recycler_view);
     * rec.setSelectionListener(sel);
     * </pre>
     * @param listener A {@link com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView.SelectionListener} or null to unset it.
     */
    public void setSelectionListener(SelectionListener listener) {
        // Every selection handler checks this field, so passing null turns long press, tap and
        // drag selection off.
        _selectionListener = listener;
    }

    private void dispatchItemSelected(View v) {
        dispatchItemSelected(v, getChildAdapterPosition(v));
    }

    private void dispatchItemSelected(int pos) {
        // The position-based forms look up the bound view holder for an adapter position and
        // delegate to the view form.
        dispatchItemSelected(findViewHolderForAdapterPosition(pos).itemView, pos);
    }

    /**
     * The listener receives the position from getChildAdapterPosition(v). The activated flag is
     * the record of selection, so an already activated view is skipped and never counted twice.
     */
    private void dispatchItemSelected(View v, int position) {
        int pos = getChildAdapterPosition(v);
        if (_selectionListener.shouldSelect(v, pos) && !v.isActivated()) {
            v.setActivated(true);
            _selectedCount++;
            _selectionListener.onItemSelected(v, pos);
        }
    }

    private void dispatchItemUnselected(View v) {
        dispatchItemUnselected(v, getChildAdapterPosition(v));
    }

    private void dispatchItemUnselected(int pos) {
        dispatchItemUnselected(findViewHolderForAdapterPosition(pos).itemView, pos);
    }

    private void dispatchItemUnselected(View v, int pos) {
        // Unselecting asks shouldSelect too, so an item that is never selectable is never counted.
        // Reaching zero finishes the action mode, whose destroy callback then runs
        // discardSelection.
        if (_selectionListener.shouldSelect(v, pos) && v.isActivated()){
            v.setActivated(false);
            _selectedCount--;
            _selectionListener.onItemUnselected(v, getChildAdapterPosition(v));
            if (_actionMode != null && _selectedCount == 0) {
                _actionMode.finish();
            }
        }
    }

    public int getSelectedItemCount() {
        return _selectedCount;
    }

    public void discardSelection() {
        Log.d(LOG_TAG, "discardSelection");
        // Only the attached children are unselected, and the counter is forced to 0 afterwards
        // regardless of what was counted.
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            dispatchItemUnselected(getChildAt(i));
        }
        _selectedCount = 0;
        _currentDragPosition = -1;
        _startDragPosition = -1;
        // When reached from onDestroyActionMode the field is already null, so the mode is not
        // finished a second time.
        if (_actionMode != null) {
            _actionMode.finish();
            _actionMode = null;
        }
    }

    /**
     * Runs once per animation frame while drag-selecting at an edge: it scrolls by the current
     * step and replays the last touch point, so items passing under a still finger are added. It
     * reposts itself until _scrollSteps becomes 0.
     */
    private Runnable _scrollAnim = new Runnable() {
        @Override
        public void run() {
            if (_scrollSteps == 0) {
                return;
            }
            scrollBy(0, _scrollSteps);
            checkForSelectionDrag(MotionEvent.ACTION_MOVE, _lastMove.x, _lastMove.y, findChildViewUnder(_lastMove.x, _lastMove.y), false);
            ViewCompat.postOnAnimation(SectionableRecyclerView.this, this);
        }
    };

    private Runnable _longClickWatchdog = new Runnable() {
        @Override
        public void run() {
            // The first long press opens the action mode through the activity, which must be an
            // AppCompatActivity; later long presses reuse the open mode. The callback forwards to
            // the listener, and destroying the mode clears the selection.
            if (_actionMode == null) {
                _actionMode = ((AppCompatActivity)getContext()).startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return _selectionListener.onCreateActionMode(mode, menu);
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return _selectionListener.onPrepareActionMode(mode, menu);
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return _selectionListener.onActionItemClicked(mode, item);
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Nulled before discardSelection so that method does not finish the mode
                        // that is already being destroyed.
                        _actionMode = null;
                        discardSelection();
                        _selectionListener.onDestroyActionMode(mode);
                    }
                });
            }
            _clickedView = null; // A long click must not also count as a single tap
            // Both drag positions start at the long-pressed item so the following MOVE events
            // extend a range from it, and the item itself is selected, which also counts it.
            _currentDragPosition = _startDragPosition = getChildAdapterPosition(_longClickedView);
            dispatchItemSelected(_longClickedView);
        }
    };
}
