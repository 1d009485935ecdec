package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.Comparator;

/**
 * Orders of issues, oldest publication date first; issues without a date come first.
 */
public enum IssueComparator implements Comparator<Issue> {
    PUBLICATION_DATE_SORT {
        @Override
        public int compare(Issue lhs, Issue rhs) {
            if (lhs.getPublicationDate() == null || rhs.getPublicationDate() == null) {
                return lhs.getPublicationDate() == null ? (rhs.getPublicationDate() == null ? 0 : -1) : 1;
            }
            return lhs.getPublicationDate().compareTo(rhs.getPublicationDate());
        }
    }
}
