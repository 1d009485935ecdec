package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.Comparator;

/**
 * Orders of titles: by name, ignoring case; titles without a name come first.
 */
public enum TitleComparator implements Comparator<Title> {
    NAME_SORT {
        @Override
        public int compare(Title lhs, Title rhs) {
            String lhsName = lhs.getName() != null ? lhs.getName() : "";
            String rhsName = rhs.getName() != null ? rhs.getName() : "";
            return lhsName.compareToIgnoreCase(rhsName);
        }
    }
}
