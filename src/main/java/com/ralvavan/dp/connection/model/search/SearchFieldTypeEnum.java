package com.ralvavan.dp.connection.model.search;

/**
 * The keys under which a "search" request carries the fields wanted in the results.
 */
public enum SearchFieldTypeEnum
{
    ISSUE_FIELD("issueFields"), TITLE_FIELD("titleFields"), CATEGORY_FIELD("categoryFields");

    private final String _value;

    SearchFieldTypeEnum(String value)
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }
}
