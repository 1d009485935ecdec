package com.ralvavan.framework.utils.adapters;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the items of a wrapped adapter sorted into sections, each under a header row, as a {@link Sorter} decides.
 * Tapping a header collapses or expands its section. Header rows span the whole grid width.
 */
public abstract class CollapsableSortingAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;
    private static final int HEADER_PADDING_DP = 12;

    /**
     * Sorts the wrapped positions into buckets (sections) and orders buckets and items.
     */
    public interface Sorter {
        /** @return the bucket of the item at the wrapped position */
        int getBucket(int position);

        /** Order of two items of one bucket, by wrapped position. */
        int itemCompare(int positionA, int positionB);

        /** Order of two buckets. */
        int bucketCompare(int bucketLeft, int bucketRight);

        @Nullable
        String getHeaderText(int bucketId);
    }

    /** A row: a header (bucket, no item) or an item (wrapped position). */
    private static class Row {
        final int _bucket;
        final int _wrappedPosition;

        Row(int bucket, int wrappedPosition) {
            _bucket = bucket;
            _wrappedPosition = wrappedPosition;
        }

        boolean isHeader() {
            return _wrappedPosition < 0;
        }
    }

    private final RecyclerView.Adapter<VH> _wrapped;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> _collapsed = new HashSet<>();
    private Sorter _sorter;
    private Map<Integer, List<Integer>> _sections = new LinkedHashMap<>();
    private List<Row> _rows = new ArrayList<>();

    public CollapsableSortingAdapter(RecyclerView.Adapter<VH> wrapped) {
        _wrapped = wrapped;
    }

    /** @return the number of grid spans a header row takes */
    public abstract int getMaximumSpanSize();

    public void setSorter(Sorter sorter) {
        _sorter = sorter;
    }

    /**
     * Sort the wrapped items with the sorter; may run on a background thread, the rows change on the main thread.
     */
    public void sort() {
        final Sorter sorter = _sorter;
        Map<Integer, List<Integer>> buckets = new HashMap<>();
        for (int position = 0; position < _wrapped.getItemCount(); position++) {
            int bucket = sorter.getBucket(position);
            List<Integer> items = buckets.get(bucket);
            if (items == null) {
                items = new ArrayList<>();
                buckets.put(bucket, items);
            }
            items.add(position);
        }
        List<Integer> bucketIds = new ArrayList<>(buckets.keySet());
        Collections.sort(bucketIds, new Comparator<Integer>() {
            @Override
            public int compare(Integer left, Integer right) {
                return sorter.bucketCompare(left, right);
            }
        });
        final Map<Integer, List<Integer>> sections = new LinkedHashMap<>();
        for (Integer bucketId : bucketIds) {
            List<Integer> items = buckets.get(bucketId);
            Collections.sort(items, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return sorter.itemCompare(a, b);
                }
            });
            sections.put(bucketId, items);
        }
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                _sections = sections;
                _collapsed.clear();
                rebuildRows();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            _mainHandler.post(apply);
        }
    }

    private void rebuildRows() {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> section : _sections.entrySet()) {
            rows.add(new Row(section.getKey(), -1));
            if (!_collapsed.contains(section.getKey())) {
                for (Integer wrappedPosition : section.getValue()) {
                    rows.add(new Row(section.getKey(), wrappedPosition));
                }
            }
        }
        _rows = rows;
        notifyDataSetChanged();
    }

    /**
     * @return the header text of the section holding the row at the given adapter position, null when there is none
     */
    @Nullable
    public String getHeaderForWrapperPosition(int position) {
        List<Row> rows = _rows;
        if (position < 0 || position >= rows.size() || _sorter == null) {
            return null;
        }
        return _sorter.getHeaderText(rows.get(position)._bucket);
    }

    /** @return a span lookup giving headers the whole width and items one span */
    public GridLayoutManager.SpanSizeLookup newSpanner() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position < _rows.size() && _rows.get(position).isHeader() ? getMaximumSpanSize() : 1;
            }
        };
    }

    @Override
    public int getItemCount() {
        return _rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        Row row = _rows.get(position);
        return row.isHeader() ? VIEW_TYPE_HEADER : _wrapped.getItemViewType(row._wrappedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != VIEW_TYPE_HEADER) {
            return _wrapped.onCreateViewHolder(parent, viewType);
        }
        TextView header = new TextView(parent.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_PADDING_DP,
                parent.getResources().getDisplayMetrics());
        header.setPadding(padding, padding, padding, padding);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(header) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Row row = _rows.get(position);
        if (row.isHeader()) {
            ((TextView) holder.itemView).setText(_sorter.getHeaderText(row._bucket));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!_collapsed.remove(row._bucket)) {
                        _collapsed.add(row._bucket);
                    }
                    rebuildRows();
                }
            });
        } else {
            _wrapped.onBindViewHolder((VH) holder, row._wrappedPosition);
        }
    }
}
