package com.ralvavan.dp.connection.model;

/**
 * One title's part of an "issues with simple query" request: which issues of the title, from which index, how many.
 */
public class TitleQuery
{
    public enum TitleQueryIssueFilter
    {
        TitleQueryIssueFilterNone
    }

    private final String _titleId;
    private final TitleQueryIssueFilter _issueFilter;
    private final int _startIndex;
    private final int _limit;

    public TitleQuery(String titleId, TitleQueryIssueFilter issueFilter, int startIndex, int limit)
    {
        _titleId = titleId;
        _issueFilter = issueFilter;
        _startIndex = startIndex;
        _limit = limit;
    }

    public String getTitleId()
    {
        return _titleId;
    }

    public TitleQueryIssueFilter getIssueFilter()
    {
        return _issueFilter;
    }

    public int getStartIndex()
    {
        return _startIndex;
    }

    public int getLimit()
    {
        return _limit;
    }
}
