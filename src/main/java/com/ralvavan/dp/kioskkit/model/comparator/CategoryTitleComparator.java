package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.CategoryTitle;

import java.util.Comparator;

/**
 * Orders of the links between a category and its titles: by their place in the category.
 */
public enum CategoryTitleComparator implements Comparator<CategoryTitle> {
    ORDER_SORT {
        @Override
        public int compare(CategoryTitle lhs, CategoryTitle rhs) {
            return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
        }
    }
}
