package com.ralvavan.dp.kioskwidgets.presentation.category;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/***
 * Presentation to simplify the call to get Category items (titles, issues, subcategories)
 */
public interface CategoryPresentationInterface {

    /**
     * Set the {@link CategoryManagerInterface} to use for this presentation
     * @param categoryManager
     */
    void setCategoryManager(CategoryManagerInterface categoryManager);

    /**
     * Set the {@link TitleManagerInterface} to use for this presentation
     * @param titleManager
     */
    void setTitleManager(TitleManagerInterface titleManager);

    /**
     * Set the {@link IssueManagerInterface} to use for this presentation
     * @param issueManager
     */
    void setIssueManager(IssueManagerInterface issueManager);

    /**
     * Retrieve a Category and its items
     * @param categoryId The Id of the category to retrieve
     * @param offset1 Offset to use the first time
     * @param listener Listener
     */
    void retrieveCategoryAndItems(String categoryId, int offset1, CategoryAndItemsListener listener);

    /**
     * Retrieve a Category and its items
     * @param categoryId The Id of the category to retrieve
     * @param offset Offset to use for items
     * @param limit Limit to use for items
     * @param depth Depth use for subcategories
     * @param listener Listener
     */
    void retrieveCategoryAndItems(String categoryId, int offset, int limit, int depth, CategoryAndItemsListener listener);

    /**
     * Retrieve the Items of a category
     * @param categoryId The Id of the category to retrieve
     * @param items The type of Items to retrieve
     * @param offset Offset to use the first time
     * @param listener Listener
     */
    void retrieveCategoryItems(@NonNull String categoryId, @NonNull CategoryTypeOfItems items, int offset, CategoryItemsListener listener);

    /**
     * Interface notified when a Category and its items have been retrieved
     */
    interface CategoryAndItemsListener {

        /**
         * Notify the Category has been retrieved
         * @param category The retrieved Category (null if errorCode not empty)
         * @param errorCode The error code (should be {@link com.ralvavan.dp.kioskkit.manager.RequestCompletedListener#NO_ERROR} if the call was successful)
         */
        void categoryGot(Category category, int errorCode, ConnectionError error);

        /**
         * Notify the SubCategories has been retrieved
         * @param category The Category containing theses SubCategories
         * @param subCategories The SubCategories retrieved (null if errorCode not empty)
         * @param errorCode The error code (should be {@link com.ralvavan.dp.kioskkit.manager.RequestCompletedListener#NO_ERROR} if the call was successful)
         */
        void subCategoriesGot(Category category, List<Category> subCategories, int errorCode, ConnectionError error);

        /**
         * Notify the Titles has been retrieved
         * @param category The Category containing theses Titles
         * @param titles The Titles retrieved (null if errorCode not empty)
         * @param errorCode The error code (should be {@link com.ralvavan.dp.kioskkit.manager.RequestCompletedListener#NO_ERROR} if the call was successful)
         */
        void titlesGot(Category category, List<Title> titles, int errorCode, ConnectionError error);

        /**
         * Notify the Issues has been retrieved
         * @param category The Category containing theses Issues
         * @param issues The Issues retrieved (null if errorCode not empty)
         * @param errorCode The error code (should be {@link com.ralvavan.dp.kioskkit.manager.RequestCompletedListener#NO_ERROR} if the call was successful)
         */
        void issuesGot(Category category, List<IssueKiosk> issues, int errorCode, ConnectionError error);
    }

    /**
     * Interface notified when the items of a Category have been retrieved
     */
    interface CategoryItemsListener {

        /**
         * Notify the SubCategories has been retrieved
         * @param subCategories The SubCategories retrieved (null if errorCode not empty)
         * @param errorCode The error code (should be {@link com.ralvavan.dp.kioskkit.manager.RequestCompletedListener#NO_ERROR} if the call was successful)
         */
        void subCategoriesGot(List<Category> subCategories, int errorCode, ConnectionError error);

        /**
         * Notify the Titles has been retrieved
         * @param titles The Titles retrieved (null if errorCode not empty)
         * @param errorCode The error code (should be {@link com.ralvavan.dp.kioskkit.manager.RequestCompletedListener#NO_ERROR} if the call was successful)
         */
        void titlesGot(List<Title> titles, int errorCode, ConnectionError error);

        /**
         * Notify the Issues has been retrieved
         * @param issues The Issues retrieved (null if errorCode not empty)
         * @param errorCode The error code (should be {@link com.ralvavan.dp.kioskkit.manager.RequestCompletedListener#NO_ERROR} if the call was successful)
         */
        void issuesGot(List<IssueKiosk> issues, int errorCode, ConnectionError error);
    }
}
