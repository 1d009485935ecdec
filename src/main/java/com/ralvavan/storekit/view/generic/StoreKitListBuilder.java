/*
 * Builds a RecyclerView list from a StoreKitListBuilderInterface, which supplies the layout, the
 * layout manager and the adapter; buildUI creates the builder and runs build once. The adapter is
 * given _dataset, and updateItems merges a new list into that same list through
 * RecyclerViewAdapterUtils, which reports the changes to _updateObserver, which forwards them as
 * adapter notifications. updateNoContentView switches between the list and a tagged
 * BaseListNoContentItemView that is added the first time it is needed. The nested base classes
 * supply a horizontal or vertical linear layout and leave only the adapter to implement.
 */
package com.ralvavan.storekit.view.generic;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewAdapterUtils;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewVertical;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class used to build ui for List using {@link RecyclerView}
 *
 */
public class StoreKitListBuilder<DataSet> extends Object
{
    protected View _contentView;

    protected RecyclerView _recyclerView;

    protected RecyclerView.LayoutManager _layoutManager;

    protected RecyclerView.Adapter _genericAdapter;

    protected List<DataSet> _dataset;

    /**
     * Created empty in build and reached only through getTmpDataset and setTmpDataset.
     */
    protected List<DataSet> _tmpDataset;

    /**
     * Receives the changes found by RecyclerViewAdapterUtils.updateItems and turns each range into
     * the matching adapter notification, using the single-item method when itemCount is 1.
     */
    protected RecyclerView.AdapterDataObserver _updateObserver = new RecyclerView.AdapterDataObserver()
    {

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            if (itemCount == 1)
            {
                _genericAdapter.notifyItemChanged(positionStart);
            }
            else
            {
                _genericAdapter.notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            if (itemCount == 1)
            {
                _genericAdapter.notifyItemInserted(positionStart);
            }
            else
            {
                _genericAdapter.notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            if (itemCount == 1)
            {
                _genericAdapter.notifyItemRemoved(positionStart);
            }
            else
            {
                _genericAdapter.notifyItemRangeRemoved(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            // The adapter's move notification takes one item, so a move with any itemCount other
            // than 1 sends no notification.
            if (itemCount == 1)
            {
                _genericAdapter.notifyItemMoved(fromPosition, toPosition);
            }
        }
    };

    protected String _noContentText;
    /**
     * -1 means the icon is not overridden; updateNoContentView applies it only when a real
     * resource was set.
     */
    protected int _noContentIcon = -1;

    /**
     * Protected so instances come from buildUI or a subclass factory, both of which run build
     * before any getter can be used.
     */
    protected StoreKitListBuilder()
    {
    }

    public static <DS> StoreKitListBuilder<DS> buildUI(StoreKitListBuilderInterface<DS> builderInterface)
    {
        StoreKitListBuilder<DS> listBuilder = new StoreKitListBuilder<DS>();
        listBuilder.build(builderInterface);
        return listBuilder;
    }

    protected void build(StoreKitListBuilderInterface<DataSet> builderInterface)
    {
        // The layout comes first so the recycler view can be found in it, and the dataset is
        // created before buildAdapter so the adapter is handed this list.
        _contentView = builderInterface.inflateLayout();

        // The inflated layout must contain a RecyclerView with the id recycler_view.
        _recyclerView = (RecyclerView) _contentView.findViewById(R.id.recycler_view);
        // Tells RecyclerView that adapter changes do not change the size of the RecyclerView
        // itself.
        _recyclerView.setHasFixedSize(true);

        // CopyOnWriteArrayList copies its array on each write, so iterating the list while it is
        // being changed does not throw ConcurrentModificationException.
        _dataset = new CopyOnWriteArrayList<DataSet>();
        _tmpDataset = new CopyOnWriteArrayList<DataSet>();

        _layoutManager = builderInterface.buildLayoutManager();
        _recyclerView.setLayoutManager(_layoutManager);

        // setDataset later replaces only this field, not the list passed to buildAdapter here.
        _genericAdapter = builderInterface.buildAdapter(_dataset);
        _recyclerView.setAdapter(_genericAdapter);
    }

    /**
     * Update the items of the list with the given data set
     *
     * @param dataset the new data set
     */
    public void updateItems(List<DataSet> dataset)
    {
        // Merges the new list into _dataset from offset 0, passing the current size of _dataset as
        // the last argument, and reports each change through _updateObserver so the adapter
        // updates only the affected rows.
        RecyclerViewAdapterUtils.updateItems(_updateObserver,
                                             _dataset, // update dataset
                dataset, // new data set
                                             0, // offset
                                             _dataset.size()); // max size of the change, update dataset or
        // new
        // dataset ?
    }

    /**
     * Update the display mode of no content view
     *
     * @param isNoContent true if no content view must be displayed
     */
    public void updateNoContentView(boolean isNoContent)
    {
        // The view returned by inflateLayout must be a ViewGroup, since the placeholder is added
        // to it.
        ViewGroup contentViewGroup = (ViewGroup) _contentView;
        View noContentView = contentViewGroup.findViewWithTag(BaseListNoContentItemView.TAG);
        // The placeholder is created only when first needed; the tag lets later calls find it
        // instead of adding another.
        if (isNoContent && noContentView == null)
        {
            noContentView = new BaseListNoContentItemView(contentViewGroup.getContext());
            noContentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            noContentView.setTag(BaseListNoContentItemView.TAG);
            contentViewGroup.addView(noContentView);
        }

        if (noContentView != null)
        {
            // Checked because another view could carry the same tag; the configured icon and text
            // are applied on every call and override what updateModel set.
            if (noContentView instanceof BaseListNoContentItemView)
            {
                if (_noContentIcon != -1)
                {
                    ((BaseListNoContentItemView) noContentView).setNoContentIcon(_noContentIcon);
                }

                if (_noContentText != null)
                {
                    ((BaseListNoContentItemView) noContentView).setNoContentText(_noContentText);
                }
            }

            noContentView.setVisibility(isNoContent ? View.VISIBLE : View.GONE);
        }

        // The list and the placeholder always get opposite visibility; with no placeholder yet and
        // isNoContent false, only the list is shown.
        getRecyclerView().setVisibility(isNoContent ? View.GONE : View.VISIBLE);
    }

    public RecyclerView.Adapter getAdapter()
    {
        return _genericAdapter;
    }

    public RecyclerView.LayoutManager getLayoutManager()
    {
        return _layoutManager;
    }

    public RecyclerView getRecyclerView()
    {
        return _recyclerView;
    }

    public List<DataSet> getTmpDataset()
    {
        return _tmpDataset;
    }

    public void setTmpDataset(List<DataSet> tmpDataset)
    {
        _tmpDataset = tmpDataset;
    }

    public void setDataset(List<DataSet> dataset)
    {
        _dataset = dataset;
    }

    /**
     * Return a list of the data set held for the recycler view
     *
     * @return the data set
     */
    public List<DataSet> getDataset()
    {
        return _dataset;
    }

    /**
     * Add a list of data set to the current one.
     *
     * @param dataset the data to add
     */
    public void addAllDataset(List<DataSet> dataset)
    {
        // Appends straight to the list and sends no adapter notification.
        _dataset.addAll(dataset);
    }

    public void setNoContentText(String noContentText)
    {
        _noContentText = noContentText;
    }

    public void setNoContentIcon(int noContentIcon)
    {
        _noContentIcon = noContentIcon;
    }

    /**
     * Also reports the list as horizontally scrollable through RecyclerViewVertical's interface.
     */
    public static abstract class BaseHorizontalListBuilder<DataSet> implements StoreKitListBuilderInterface<DataSet>, RecyclerViewVertical.HorizontalScrollableElementInterface
    {
        private ViewGroup _rootViewGroup;

        public BaseHorizontalListBuilder(ViewGroup rootViewGroup)
        {
            super();
            _rootViewGroup = rootViewGroup;
        }

        @Override
        public View inflateLayout()
        {
            LayoutInflater inflater = LayoutInflater.from(_rootViewGroup.getContext());
            // Inflating with attachToRoot true returns the root view group, so _contentView
            // becomes that root and the placeholder is later added there beside the list.
            return inflater.inflate(R.layout.view_generic_horizontal_list, _rootViewGroup, true);
        }

        @Override
        public RecyclerView.LayoutManager buildLayoutManager()
        {
            // Not reversed, so position 0 is drawn at the left.
            return new LinearLayoutManager(_rootViewGroup.getContext(), LinearLayoutManager.HORIZONTAL, false);
        }

        @Override
        public boolean isElementHorizontallyScrollable()
        {
            return true;
        }
    }

    public static abstract class BaseVerticalListBuilder<DataSet> implements StoreKitListBuilderInterface<DataSet>
    {
        private ViewGroup _rootViewGroup;

        public BaseVerticalListBuilder(ViewGroup rootViewGroup)
        {
            super();
            _rootViewGroup = rootViewGroup;
        }

        @Override
        public View inflateLayout()
        {
            LayoutInflater inflater = LayoutInflater.from(_rootViewGroup.getContext());
            // As with the horizontal builder, the returned view is the root view group itself.
            return inflater.inflate(R.layout.view_generic_vertical_list, _rootViewGroup, true);
        }

        @Override
        public RecyclerView.LayoutManager buildLayoutManager()
        {
            return new LinearLayoutManager(_rootViewGroup.getContext(), LinearLayoutManager.VERTICAL, false);
        }
    }
}
