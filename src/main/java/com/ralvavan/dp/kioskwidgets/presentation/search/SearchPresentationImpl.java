/*
 * Holds the issue, title and category managers that a search presentation is given through its
 * setters. It keeps no other state and has no other behaviour.
 */
package com.ralvavan.dp.kioskwidgets.presentation.search;

import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public class SearchPresentationImpl implements SearchPresentationInterface {

    /**
     * Each field stays null until its setter is called, and a later call replaces the earlier
     * value.
     */
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    private CategoryManagerInterface _categoryManager;

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        _issueManager = issueManager;
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        _titleManager = titleManager;
    }

    @Override
    public void setCategoryManager(CategoryManagerInterface categoryManager) {
        _categoryManager = categoryManager;
    }
}
