package com.ralvavan.storekit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.List;

/**
 * Adapter of the StoreKit lists: the view type of a position is the type of its {@link StoreKitItem}, the factory
 * creates the view of a type, and the view gets the data of the item through
 * {@link StoreKitGenericItemInterface#updateModel(Object)}.
 */
public class StoreKitGenericAdapter extends RecyclerView.Adapter<StoreKitGenericAdapter.GenericViewHolder> {

    private final List<StoreKitItem> _dataset;
    private final GenericAdapterFactory _factory;

    public StoreKitGenericAdapter(List<StoreKitItem> dataset, GenericAdapterFactory factory) {
        _dataset = dataset;
        _factory = factory;
    }

    @Override
    public int getItemViewType(int position) {
        return _dataset.get(position).getType();
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return _factory.onCreateGenericViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(GenericViewHolder holder, int position) {
        if (holder.itemView instanceof StoreKitGenericItemInterface) {
            ((StoreKitGenericItemInterface) holder.itemView).updateModel(_dataset.get(position).getData());
        }
    }

    @Override
    public int getItemCount() {
        return _dataset.size();
    }

    /**
     * Creates the view holder of a view type.
     */
    public interface GenericAdapterFactory {
        GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int viewType);
    }

    /**
     * Holder of a StoreKit item view.
     *
     * @param <V> the view
     */
    public static class GenericViewHolder<V extends View> extends RecyclerView.ViewHolder {

        public GenericViewHolder(V itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public V getView() {
            return (V) itemView;
        }
    }
}
