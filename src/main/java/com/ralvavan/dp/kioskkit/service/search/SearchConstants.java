package com.ralvavan.dp.kioskkit.service.search;

/**
 * Constants of the local searches.
 */
public final class SearchConstants {

    /** Metadata keys whose text values a local search looks into, beside the names. */
    public static final String[] METADATA_WANTED = {"author", "keywords", "tags"};

    private SearchConstants() {
    }
}
