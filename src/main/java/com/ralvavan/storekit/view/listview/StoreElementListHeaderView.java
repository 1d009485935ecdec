/*
 * Shows a titled header above a RecyclerView of store cells, with issue items and generic items
 * inflated from separate layouts. updateModel copies the model's items into the builder's dataset,
 * sets the title and the see-all flag, then refreshes the adapter. When the view detaches, its
 * recycled holders move into a static queue that all instances share. Each instance's
 * SEViewCacheExtension takes matching holders from that queue and rebinds them, so another list
 * can reuse cells without inflating them again. An application-wide lifecycle callback clears
 * queued holders when their activity is destroyed.
 */
package com.ralvavan.storekit.view.listview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.listview.generic.StoreKitGenericListHeaderView;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewHorizontal;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * View for a store element's header with recyclerview.
 */
public class StoreElementListHeaderView extends StoreKitGenericListHeaderView<StoreKitGenericListHeaderModel, StoreKitCellViewDTO>
{
    /**
     * Static, so holders that one header view detached can be picked up by any other instance,
     * including grid headers; the queue type allows iterating while removing.
     */
    private static BlockingQueue<StoreElementListViewHolder> sViewQueue = new LinkedBlockingQueue<>();
    /**
     * Static, so the lifecycle callback is registered at most once for the whole process, whatever
     * the number of views.
     */
    private static Application.ActivityLifecycleCallbacks _viewRemover;

    protected StoreKitGenericListHeaderModel _model;

    protected SEViewCacheExtension _seViewCacheExtension;

    /**
     * Constructor.
     *
     * @param context   A context.
     * @param attrs     The attrs.
     */
    public StoreElementListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initActivityLifeCycleToRemoveUnusableViews();
    }

    @Override
    public RecyclerView.Adapter buildAdapter(List<StoreKitCellViewDTO> dataset) {
        return new StoreElementListAdapter(dataset);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        _builder.setSeeAllVisibility(false);

        _seViewCacheExtension = new SEViewCacheExtension();

        // 52 and 2 are the view types returned by getItemViewType, so each type keeps up to 12
        // spare holders.
        _builder.getRecyclerView().getRecycledViewPool().setMaxRecycledViews(52, 12);
        _builder.getRecyclerView().getRecycledViewPool().setMaxRecycledViews(2, 12);
        _builder.getRecyclerView().setViewCacheExtension(_seViewCacheExtension);

        // The extension looks up items by position in this dataset, so it must be the same list
        // the adapter binds from.
        _seViewCacheExtension.setCacheDataSet(_builder.getDataset());
    }

    /**
     * With null data the list is emptied, the title hidden and see-all turned off; the no-content
     * view is only updated when the data has a dataset.
     */
    @Override
    public void updateModel(StoreKitGenericListHeaderModel data)
    {
        _model = data;

        _builder.getDataset().clear();

        if (data != null && data.getDataset() != null)
        {
            _builder.getDataset().addAll(data.getDataset());

            // Only the horizontal RecyclerView takes the model id; other RecyclerViews skip this
            // step.
            if (_builder.getRecyclerView() instanceof RecyclerViewHorizontal)
            {
                ((RecyclerViewHorizontal) _builder.getRecyclerView()).setUniqueId(data.getId());
            }

            // An empty but non-null dataset shows the no-content view.
            _builder.updateNoContentView(data.getDataset().isEmpty());
        }


        _titleTextView.setText((data != null && data.getTitle() != null) ? data.getTitle() : "");

        // Visibility follows the text just set, so a null or empty title, for example, leaves the
        // title GONE and takes up no space.
        _titleTextView.setVisibility(TextUtils.isEmpty(_titleTextView.getText()) ? GONE : VISIBLE);

        _builder.setSeeAllVisibility((data != null && data.hasSeeAll()) ? true : false);

        // Full refresh is needed because the dataset was cleared and refilled in place.
        _builder.getAdapter().notifyDataSetChanged();
    }

    @Override
    public StoreKitGenericListHeaderModel getModel()
    {
        return _model;
    }

    /**
     * Adapter for this view's {@link RecyclerView}.
     *
     * @param <DTO>     A {@link StoreKitCellViewDTO}.
     */
    public class StoreElementListAdapter<DTO extends StoreKitCellViewDTO> extends RecyclerView.Adapter<StoreElementListViewHolder> {

        /** List of data in this Recyclerview's Adapter. */
        protected List<DTO> _dataAdapter;

        /** Listener for click on this adapter elements. */
        protected StoreKitCellView.OnSKCellViewClickListener _onSKCellViewClickListener;

        /**
         * Constructor.
         */
        public StoreElementListAdapter(List<DTO> dataAdapter)
        {
            _dataAdapter = dataAdapter;
        }

        /**
         * Inflates by view type; any type other than 52 or 2 returns a null holder, but
         * getItemViewType only produces those two.
         */
        @Override
        public StoreElementListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            StoreElementListViewHolder vh = null;

            switch (viewType) {
                case 52 :
                    IssueCellView v = (IssueCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_issue, parent, false);
                    vh = new StoreElementListViewHolder<>(v);

                    break;
                case 2 :
                    StoreKitCellView view = (StoreKitCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_generic, parent, false);
                    vh = new StoreElementListViewHolder<>(view);
                    break;
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(StoreElementListViewHolder holder, int position)
        {
            // The listener is applied on every bind, so a listener set later only reaches cells
            // bound after that.
            holder.getGenericItemView().setOnSKCellViewClickListener(_onSKCellViewClickListener);
            holder.getGenericItemView().updateModel(_dataAdapter.get(position));
        }

        public void setOnSKCellViewClickListener(StoreKitCellView.OnSKCellViewClickListener onSKCellViewClickListener) {
            _onSKCellViewClickListener = onSKCellViewClickListener;
        }

        @Override
        public int getItemCount()
        {
            return _dataAdapter.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // 52: issue cell, 2: generic cell
            return (_dataAdapter.get(position) instanceof IssueCellViewDTO) ? 52 : 2;
        }

    }

    /**
     * A {@link RecyclerView.ViewHolder} for this view's {@link RecyclerView.Adapter}.
     *
     * @param <V>   A {@link StoreKitCellView}.
     */
    public static class StoreElementListViewHolder<V extends StoreKitCellView> extends RecyclerView.ViewHolder
    {
        protected V _genericItemView;

        public V getGenericItemView() {
            return _genericItemView;
        }

        /**
         * Constructor.
         *
         * @param v    A view.
         */
        public StoreElementListViewHolder(V v)
        {
            super(v);

            _genericItemView = v;
        }

    }

    public View getHeaderView()
    {
        return _headerLayout;
    }

    /**
     * Only onActivityDestroyed does anything; the other callbacks are empty.
     */
    private static class StoreElementListHeaderViewLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (StoreElementListViewHolder current : sViewQueue) {
                // Comparing the cell's context with the destroyed activity drops only holders
                // inflated in that activity, so holders tied to other activities stay in the
                // queue.
                if (current.getGenericItemView() != null && (current.getGenericItemView().getContext() == activity)) {
                    sViewQueue.remove(current);
                }
            }
        }
    }

    /**
     * Empties this RecyclerView's recycled pool into the shared static queue so other header views
     * can reuse the holders.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // getRecycledView takes a holder out of the pool, so the loop ends once neither type 52
        // nor type 2 has any left.
        while (true) {
            RecyclerView.RecycledViewPool pool = _builder.getRecyclerView().getRecycledViewPool();
            StoreElementListViewHolder currentView = (StoreElementListViewHolder) pool.getRecycledView(52);
            if (currentView == null) {
                currentView = (StoreElementListViewHolder) pool.getRecycledView(2);
            }
            if (currentView == null) {
                break;
            }
            // Holders whose activity is finishing or destroyed are not queued and so are dropped.
            if (isValid(currentView.getGenericItemView().getContext())) {
                sViewQueue.offer(currentView);
            }
        }
    }

    /**
     * Contexts that are not an AppCompatActivity always count as valid.
     */
    private static boolean isValid(Context context) {
        if (!(context instanceof AppCompatActivity)) {
            // Not an activity, assume valid.
            return true;
        }
        AppCompatActivity activity = (AppCompatActivity) context;
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older devices only
        // isFinishing decides.
        boolean destroyed = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
        return !(destroyed || activity.isFinishing());
    }

    /**
     * Runs from every constructor, but the null check on the static field means registration
     * happens only once, on the application context.
     */
    public void initActivityLifeCycleToRemoveUnusableViews() {
        if (_viewRemover == null) {
            _viewRemover = new StoreElementListHeaderViewLifecycleCallbacks();
            ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(_viewRemover);
        }
    }

    /**
     * Serves views from the shared queue before RecyclerView falls back to its own pool or
     * inflates a new view.
     */
    public class SEViewCacheExtension extends RecyclerView.ViewCacheExtension {

        List<StoreKitCellViewDTO> cacheDataSet;

        @Override
        public View getViewForPositionAndType(RecyclerView.Recycler recycler, int position, int type) {
            StoreElementListViewHolder holder = null;
            for(StoreElementListViewHolder h : sViewQueue) {
                // The type must match, and remove returning true ensures this call is the one that
                // took the holder out of the queue.
                if (type == h.getItemViewType() && sViewQueue.remove(h)) {
                    holder = h;
                    break;
                }
            }
            if (holder != null) {
                // Only updateModel is applied to the reused cell here; the click listener is set
                // in onBindViewHolder.
                holder.getGenericItemView().updateModel(cacheDataSet.get(position));
                return holder.getGenericItemView();
            }
            return null;
        }

        public void setCacheDataSet(List<StoreKitCellViewDTO> cacheDataSet) {
            this.cacheDataSet = cacheDataSet;
        }
    }

    public void setOnSKCellViewClickListener(StoreKitCellView.OnSKCellViewClickListener onSKCellViewClickListener)
    {
        // Does nothing before the builder exists or when the adapter is not a
        // StoreElementListAdapter.
        if (_builder == null || !(_builder.getAdapter() instanceof StoreElementListAdapter))
        {
            return;
        }

        ((StoreElementListAdapter)_builder.getAdapter()).setOnSKCellViewClickListener(onSKCellViewClickListener);
    }
}
