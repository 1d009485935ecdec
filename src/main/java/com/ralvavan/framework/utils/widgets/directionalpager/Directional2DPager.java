/*
 * An outer pager (horizontal by default) whose cells are vertical ColumnPagers, one per column of
 * a BaseAdapter2D, so each column scrolls its own rows. The outer cell adapter wraps the 2D
 * adapter by column, and bindColumn gives each column pager a row adapter, the stored children
 * settings and a starting row. A 2D scroll to a column that is not attached is kept in the pending
 * fields until bindColumn creates that column. Settles on both axes and row taps reach one
 * OnCellChange2DListener as column and row.
 */
package com.ralvavan.framework.utils.widgets.directionalpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager of columns, each column a vertical {@link DirectionalPager} of rows: the cells of a two-dimensional
 * adapter. The "children" settings apply to the column pagers.
 */
public class Directional2DPager extends DirectionalPager {

    /**
     * The cells, by column and row.
     */
    public abstract static class BaseAdapter2D {
        /**
         * Back reference set by setAdapter so notifyDataSetChanged can refresh this pager; null
         * while the adapter is not attached.
         */
        private Directional2DPager _pager;

        public abstract int getColumnCount();

        public abstract int getRowCount(int column);

        public abstract View getView(int column, int row, View recyclable, ViewGroup parent);

        /** Rebind the cells shown. */
        public void notifyDataSetChanged() {
            // Nothing to refresh before the adapter is given to a pager, or after another adapter
            // replaced it.
            if (_pager != null) {
                _pager.refreshAll();
            }
        }
    }

    /**
     * Told of the cell at the selection place after a scroll, and of the cell tapped.
     */
    public interface OnCellChange2DListener {
        void onCellCentered(int column, int row, View cell);

        void onCellSelected(int column, int row, View cell);
    }

    private BaseAdapter2D _adapter;
    private OnCellChange2DListener _onCellChange2DListener;
    /**
     * Column that must start at _pendingRow when it is next bound; -1 means none.
     */
    private int _pendingColumn = -1;
    private int _pendingRow;

    /**
     * Applied to every column pager; the defaults give whole-size cells, no spacing and all
     * features off.
     */
    private float _childrenCellRatio;
    private int _childrenCellSpacing;
    private boolean _childrenSnap;
    private boolean _childrenCentering;
    private boolean _childrenOverscrollStart;
    private boolean _childrenOverscrollEnd;
    private boolean _childrenScrollbar;
    private boolean _childrenFadingEdge;

    public Directional2DPager(Context context) {
        this(context, null);
    }

    public Directional2DPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter2D adapter) {
        // Unlinks the previous adapter so its notifyDataSetChanged no longer reaches this pager.
        if (_adapter != null) {
            _adapter._pager = null;
        }
        _adapter = adapter;
        adapter._pager = this;
        setCellAdapter(new CellAdapter() {
            @Override
            public int getCount() {
                return _adapter.getColumnCount();
            }

            @Override
            public View getView(int column, View recyclable, ViewGroup parent) {
                // Reuses a column pager recycled by the outer pager; bindColumn then replaces its
                // column, settings and adapter.
                ColumnPager columnPager = recyclable instanceof ColumnPager ? (ColumnPager) recyclable : new ColumnPager(getContext());
                bindColumn(columnPager, column);
                return columnPager;
            }
        });
    }

    public void setOnCellChange2DListener(OnCellChange2DListener listener) {
        _onCellChange2DListener = listener;
    }

    /**
     * Settings go in before the row adapter, whose refresh lays the column out with them, and the
     * row scroll comes last so it is clamped against the new row count.
     */
    private void bindColumn(ColumnPager columnPager, final int column) {
        columnPager._column = column;
        applyChildrenSettings(columnPager);
        columnPager.setCellAdapter(new CellAdapter() {
            @Override
            public int getCount() {
                return _adapter.getRowCount(column);
            }

            @Override
            public View getView(int row, View recyclable, ViewGroup parent) {
                return _adapter.getView(column, row, recyclable, parent);
            }
        });
        // A column that is not pending starts at row 0; a freshly created column pager has no size
        // yet, so its scroll waits for its first layout.
        columnPager.scrollToPosition(column == _pendingColumn ? _pendingRow : 0);
        if (column == _pendingColumn) {
            // The pending target is used once, so later rebinds of the same column start at row 0.
            _pendingColumn = -1;
        }
    }

    private void applyChildrenSettings(DirectionalPager columnPager) {
        // Column pagers are always vertical; the scroll bar and fading edge settings go to that
        // axis.
        columnPager.setOrientation(Orientation.VERTICAL, _childrenScrollbar, _childrenFadingEdge);
        columnPager.setCellRatio(_childrenCellRatio);
        columnPager.setCellSpacing(_childrenCellSpacing);
        columnPager.enableSnap(_childrenSnap);
        columnPager.enableCentering(_childrenCentering);
        columnPager.enableOverscroll(_childrenOverscrollStart, _childrenOverscrollEnd);
    }

    /**
     * Reaches only attached columns; columns created later get the settings in bindColumn.
     */
    private void applyChildrenSettings() {
        for (int i = 0; i < getChildCount(); i++) {
            applyChildrenSettings((DirectionalPager) getChildAt(i));
        }
    }

    /**
     * Each column refreshes its rows, then the outer refresh drops every column, so the adapter
     * rebinds them, each at row 0 unless it is the pending column.
     */
    private void refreshAll() {
        for (int i = 0; i < getChildCount(); i++) {
            ((DirectionalPager) getChildAt(i)).refreshCells();
        }
        refreshCells();
    }

    // region children settings

    public void setChildrenCellRatio(float ratio) {
        _childrenCellRatio = ratio;
        applyChildrenSettings();
    }

    public void setChildrenCellSpacing(int spacing) {
        _childrenCellSpacing = spacing;
        applyChildrenSettings();
    }

    public void enableChildrenSnap(boolean snap) {
        _childrenSnap = snap;
        applyChildrenSettings();
    }

    public void enableChildrenCentering(boolean centering) {
        _childrenCentering = centering;
        applyChildrenSettings();
    }

    public void enableChildrenOverscroll(boolean start, boolean end) {
        _childrenOverscrollStart = start;
        _childrenOverscrollEnd = end;
        applyChildrenSettings();
    }

    /**
     * @param scrollbar whether the column pagers show their scroll bar
     * @param fadingEdge whether their edges fade
     */
    public void enableChildrenFeatures(boolean scrollbar, boolean fadingEdge) {
        _childrenScrollbar = scrollbar;
        _childrenFadingEdge = fadingEdge;
        applyChildrenSettings();
    }

    // endregion

    // region 2D scrolling

    public void scrollTo2DPosition(int column, int row) {
        // An attached column scrolls its rows now; otherwise the target waits in the pending
        // fields until bindColumn creates the column as the outer pager reaches it.
        ColumnPager columnPager = findColumn(column);
        if (columnPager != null) {
            columnPager.scrollToPosition(row);
        } else {
            _pendingColumn = column;
            _pendingRow = row;
        }
        scrollToPosition(column);
    }

    public void smoothScrollTo2DPostion(int column, int row) {
        ColumnPager columnPager = findColumn(column);
        if (columnPager != null) {
            // The row animation runs alongside the outer one; a column not yet attached is bound
            // as it comes into view and jumps straight to the pending row.
            columnPager.smoothScrollToPosition(row);
        } else {
            _pendingColumn = column;
            _pendingRow = row;
        }
        smoothScrollToPosition(column);
    }

    private ColumnPager findColumn(int column) {
        // Searches attached children only, so a column scrolled out of view gives null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ColumnPager && ((ColumnPager) child)._column == column) {
                return (ColumnPager) child;
            }
        }
        return null;
    }

    @Override
    protected void onScrollSettled() {
        // When the outer pager settles, the column now selected is reported with its current row
        // and that row's view.
        ColumnPager columnPager = findColumn(getCurrentPosition());
        if (columnPager != null && _onCellChange2DListener != null) {
            _onCellChange2DListener.onCellCentered(columnPager._column, columnPager.getCurrentPosition(), columnPager.getSelectedView());
        }
    }

    // endregion

    /**
     * The vertical pager of one column.
     */
    private class ColumnPager extends DirectionalPager {
        int _column;

        ColumnPager(Context context) {
            super(context);
        }

        /**
         * Turns a row tap inside a column into a column and row for the listener.
         */
        @Override
        protected void onCellTapped(int row, View cell) {
            if (_onCellChange2DListener != null) {
                _onCellChange2DListener.onCellSelected(_column, row, cell);
            }
        }

        @Override
        protected void onScrollSettled() {
            if (_onCellChange2DListener != null) {
                _onCellChange2DListener.onCellCentered(_column, getCurrentPosition(), getSelectedView());
            }
        }
    }
}
