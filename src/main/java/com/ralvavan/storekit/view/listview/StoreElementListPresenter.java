package com.ralvavan.storekit.view.listview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitListControllerInterface;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementListInterface;
import com.ralvavan.storekit.util.StoreKitViewUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Presenter for {@link StoreElementInterface} list.
 */
public class StoreElementListPresenter
{
    /**
     * The controller for this StoreElementInterface's list.
     */
    protected StoreKitListControllerInterface<StoreElementInterface, Object, android.util.Pair<Object, List>> _controller;

    /**
     * A private {@link AsyncTask} to transform a list of loaded items
     * into a list of {@link StoreKitCellViewDTO}.
     */
    protected ItemTransformerTask _categoryTransformerTask;

    protected Context _context;

    protected StoreElementInterface _currentSE;

    protected StoreKitCellViewDTOBuilder _dtoBuilder;

    /**
     * Constructor.
     * @param context A context.
     */
    public StoreElementListPresenter(Context context)
    {
        _context = context;
        _dtoBuilder = getNewDTOBuilder();

        if (_controller == null)
        {
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitSEListController();
        }
        _categoryTransformerTask = new ItemTransformerTask();
    }

    public StoreKitCellViewDTOBuilder getDTOBuilder() {

        return _dtoBuilder;
    }

    protected StoreKitCellViewDTOBuilder getNewDTOBuilder() {

        return new StoreKitCellViewDTOBuilder(_context);
    }

    /**
     * Load the items of a {@link StoreElementListInterface} and transform them into a
     * list of {@link StoreKitCellViewDTO}.
     *
     * @param seList            The {@link StoreElementListInterface} to load.
     * @param listener          A listener.
     */
    public void loadItemList(final StoreElementListInterface seList, List<StoreKitCellViewDTO> listToReuse, final OnStoreElementListLoadedListener listener) {

        loadItemList(seList, seList.getLimit(), listToReuse, listener);
    }

    /**
     * Load an object from a {@link StoreElementInterface} than can contain an UUID/metadatas object linked to the {@link StoreElementInterface}
     * @param seList The {@link StoreElementInterface} to load
     * @param listener A listener
     */
    public void loadContainer(final StoreElementInterface seList, final OnStoreElementListLoadedListener listener) {
        _controller.loadDataContainer(seList, new StoreKitListControllerInterface.StoreKitSEListContainerControllerListener<StoreElementInterface, Object>() {
            @Override
            public void onContainerLoaded(StoreElementInterface loadedFrom, Object container, ConnectionError error) {
                if (container instanceof Category){
                    listener.onStoreElementContainerLoaded(loadedFrom, container, StoreKitViewUtil.getRatioDimensions(((Category) container).getMetaDatas()));
                } else if (container instanceof Title) {
                    listener.onStoreElementContainerLoaded(loadedFrom, container, StoreKitViewUtil.getRatioDimensions(((Title) container).getMetaDatas()));
                } else {
                    listener.onStoreElementContainerLoaded(seList, container, 1.f);
                }
            }
        });
    }

    /**
     * Load the items of a {@link StoreElementInterface}, limited by limit,
     * and transform these items into a list of {@link StoreKitCellViewDTO}.
     *
     * @param seList            The {@link StoreElementInterface} to load.
     * @param limit             The maximum number of items to load.
     * @param listener          A listener.
     */
    public void loadItemList(final StoreElementInterface seList, int limit, List<StoreKitCellViewDTO> listToReuse, final OnStoreElementListLoadedListener listener)
    {
        if (seList != null)
        {
            _currentSE = seList;

            _controller.loadData(_currentSE, limit, new StoreKitListControllerInterface.StoreKitSEListControllerListener<StoreElementInterface, android.util.Pair<Object, List>>()
            {
                /** Whether this load already gave a result (from the cache), which a later network error keeps. */
                private boolean _loaded = false;

                @Override
                public void onItemLoaded(StoreElementInterface loadedFrom, android.util.Pair<Object, List> itemList, ConnectionError error)
                {
                    if (ConnectionError.isSuccess(error))
                    {
                        _loaded = true;
                        onItemLoadedPrivate(seList, loadedFrom, itemList, listener);
                    }
                    else if (!_loaded)
                    {
                        listener.onStoreElementListLoaded(seList, null, new ArrayList<StoreKitCellViewDTO>());
                    }
                }
            });
        }
    }

    protected void onItemLoadedPrivate(final StoreElementInterface seList, StoreElementInterface loadedFrom, android.util.Pair<Object, List> itemList, final OnStoreElementListLoadedListener listener)
    {
        _categoryTransformerTask.cancel(true);
        _categoryTransformerTask = new ItemTransformerTask();

        _categoryTransformerTask.setLoadedFrom(seList);
        _categoryTransformerTask.setStoreElementListLoadedListener(listener);

        //Case of a list of items from a category
        if (itemList.first instanceof Category)
        {
            _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(((Category) itemList.first).getMetaDatas()));

            _categoryTransformerTask.execute(new Pair(((Category) itemList.first).getName(), itemList.second));
        }
        else if (itemList.first instanceof Title)
        {
            _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(((Title) itemList.first).getMetaDatas()));

            _categoryTransformerTask.execute(new Pair(((Title) itemList.first).getName(), itemList.second));
        }
        // Any other container: report an empty list
        else
        {
            listener.onStoreElementListLoaded(seList, itemList.first != null ? itemList.first.toString() : null, new ArrayList<StoreKitCellViewDTO>());
        }
    }

    public void stopLoading()
    {
        _categoryTransformerTask.cancel(true);
    }

    public void stopLoading(StoreElementInterface storeElement)
    {
        _categoryTransformerTask.cancel(true);
    }

    public class ItemTransformerTask extends AsyncTask<Pair<String, List>, Void, Pair<String, List<StoreKitCellViewDTO>>>
    {
        StoreElementInterface _loadedFrom;
        OnStoreElementListLoadedListener _storeElementListLoadedListener;

        public ItemTransformerTask()
        {
            super();
        }

        @Override
        protected Pair<String, List<StoreKitCellViewDTO>> doInBackground(Pair<String, List>... items)
        {
            int size = 0;
            if (items[0].second != null)
            {
                size = items[0].second.size();
            }

            List<StoreKitCellViewDTO> baseListItemDTOList = new ArrayList<StoreKitCellViewDTO>(size);
            if (!isCancelled() && items[0].second != null)
            {
                for (Object currentItem : items[0].second)
                {
                    StoreKitCellViewDTO dto = _dtoBuilder.builStoreKitCellViewDTO(currentItem);
                    baseListItemDTOList.add(dto);

                    if (isCancelled())
                    {
                        break;
                    }
                }
            }
            return new Pair<String, List<StoreKitCellViewDTO>>(items[0].first, baseListItemDTOList);
        }

        @Override
        protected void onPostExecute(Pair<String, List<StoreKitCellViewDTO>> items)
        {
            _storeElementListLoadedListener.onStoreElementListLoaded(_loadedFrom, items.first, items.second);
        }

        public void setStoreElementListLoadedListener(OnStoreElementListLoadedListener storeElementListLoadedListener)
        {
            _storeElementListLoadedListener = storeElementListLoadedListener;
        }

        public void setLoadedFrom(StoreElementInterface storeElement)
        {
            _loadedFrom = storeElement;
        }
    }

    /**
     * Listener after the transform of loaded items into {@link StoreKitCellViewDTO}s.
     *
     * @param <DTO>     A {@link StoreKitCellViewDTO}.
     */
    public interface OnStoreElementListLoadedListener<DTO extends StoreKitCellViewDTO> {

        /**
         * Called when the items of a {@link StoreElementInterface} are loaded.
         *
         * @param loadedFrom    The {@link StoreElementInterface} this list has been loaded from.
         * @param items         The list of {@link StoreKitCellViewDTO}.
         */
        void onStoreElementListLoaded(StoreElementInterface loadedFrom, String seName, List<DTO> items);

        void onStoreElementContainerLoaded(StoreElementInterface loadedFrom, Object item, float ratio);

    }

}
