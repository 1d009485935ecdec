package com.ralvavan.dp.connection.model.search;

/**
 * The entities a "search" request looks for.
 */
public enum SearchTypeEnum
{
    ISSUE("issue"), TITLE("title"), CATEGORY("category");

    private final String _value;

    SearchTypeEnum(String value)
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }
}
