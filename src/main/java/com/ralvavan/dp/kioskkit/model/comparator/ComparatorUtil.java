package com.ralvavan.dp.kioskkit.model.comparator;

import java.util.Collections;
import java.util.Comparator;

/**
 * Gives the comparator that a {@link ComparatorCriteria} describes, reversed when it is descending.
 */
public final class ComparatorUtil {

    private ComparatorUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Comparator<T> getComparator(ComparatorCriteria criteria) {
        Comparator<T> comparator = (Comparator<T>) criteria.getComparator();
        return criteria.isAscending() ? comparator : Collections.reverseOrder(comparator);
    }
}
