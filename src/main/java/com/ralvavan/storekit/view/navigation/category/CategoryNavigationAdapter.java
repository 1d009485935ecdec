package com.ralvavan.storekit.view.navigation.category;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryNavigationAdapter extends RecyclerView.Adapter<CategoryNavigationAdapter.CategoryNavigationViewHolder> {

    public List<Category> getDataset() {
        return _dataset;
    }

    protected List<Category> _dataset;
    protected CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener _onClickListener;
    protected ProgressBar _loadingIndicator;

    public CategoryNavigationAdapter(Context context, CategoryNavigationViewHolder.OnSeeSubCategoriesClickListener onClickListener) {
        _context = context;
        _onClickListener = onClickListener;
        _dataset = new ArrayList<>();

    }
    protected Context _context;

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        _loadingIndicator = loadingIndicator;
    }

    public void setdata(List<Category> data) {
        _dataset = data;
        notifyDataSetChanged();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class CategoryNavigationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public OnSeeSubCategoriesClickListener listener;
        public CategoryNavigationViewHolder(View itemView, final OnSeeSubCategoriesClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onCategoryClick(v);
        }

        public interface OnSeeSubCategoriesClickListener {
            void onCategoryClick(View view);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CategoryNavigationViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        CategoryNavigationViewHolder vh = new CategoryNavigationViewHolder(createCategoryNavigationItemView(_context, parent), _onClickListener);

        return vh;
    }

    protected CategoryNavigationItemView createCategoryNavigationItemView(Context context, ViewGroup parent) {
        return (CategoryNavigationItemView) LayoutInflater.from(context)
                .inflate(R.layout.item_category_navigation_layout,
                        parent, false);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CategoryNavigationViewHolder holder, int position) {

        Category category = _dataset.get(position);

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ((CategoryNavigationItemView)holder.itemView).updateModel(category);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return _dataset.size();
    }
}
