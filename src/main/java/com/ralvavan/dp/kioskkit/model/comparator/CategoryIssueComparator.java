package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.CategoryIssue;

import java.util.Comparator;

/**
 * Orders of the links between a category and its issues: by their place in the category.
 */
public enum CategoryIssueComparator implements Comparator<CategoryIssue> {
    ORDER_SORT {
        @Override
        public int compare(CategoryIssue lhs, CategoryIssue rhs) {
            return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
        }
    }
}
