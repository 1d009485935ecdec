/*
 * Declares the setters through which a search presentation receives its issue, title and category
 * managers.
 */
package com.ralvavan.dp.kioskwidgets.presentation.search;

import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public interface SearchPresentationInterface {

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);

    void setCategoryManager(CategoryManagerInterface categoryManager);
}
