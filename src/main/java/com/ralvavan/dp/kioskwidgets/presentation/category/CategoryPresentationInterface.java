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
     * @param inputFlags The request flags
     * @param listener Listener
     */
    void retrieveCategoryAndItems(String categoryId, int inputFlags, CategoryAndItemsListener listener);

    /**
     * Retrieve a Category and its items
     * @param categoryId The Id of the category to retrieve
     * @param inputFlags The request flags
     * @param limit Limit to use for items
     * @param depth Depth use for subcategories
     * @param listener Listener
     */
    void retrieveCategoryAndItems(String categoryId, int inputFlags, int limit, int depth, CategoryAndItemsListener listener);

    /**
     * Retrieve the Items of a category
     * @param categoryId The Id of the category to retrieve
     * @param items The type of Items to retrieve
     * @param inputFlags The request flags
     * @param listener Listener
     */
    void retrieveCategoryItems(@NonNull String categoryId, @NonNull CategoryTypeOfItems items, int inputFlags, CategoryItemsListener listener);

    /**
     * Interface notified when a Category and its items have been retrieved
     */
    interface CategoryAndItemsListener {

        /**
         * Notify the Category has been retrieved
         * @param category The retrieved Category (null on error)
         * @param outputFlags The output flags of the request
         */
        void categoryGot(Category category, int outputFlags, ConnectionError error);

        /**
         * Notify the SubCategories has been retrieved
         * @param category The Category containing theses SubCategories
         * @param subCategories The SubCategories retrieved (null on error)
         * @param outputFlags The output flags of the request
         */
        void subCategoriesGot(Category category, List<Category> subCategories, int outputFlags, ConnectionError error);

        /**
         * Notify the Titles has been retrieved
         * @param category The Category containing theses Titles
         * @param titles The Titles retrieved (null on error)
         * @param outputFlags The output flags of the request
         */
        void titlesGot(Category category, List<Title> titles, int outputFlags, ConnectionError error);

        /**
         * Notify the Issues has been retrieved
         * @param category The Category containing theses Issues
         * @param issues The Issues retrieved (null on error)
         * @param outputFlags The output flags of the request
         */
        void issuesGot(Category category, List<IssueKiosk> issues, int outputFlags, ConnectionError error);
    }

    /**
     * Interface notified when the items of a Category have been retrieved
     */
    interface CategoryItemsListener {

        /**
         * Notify the SubCategories has been retrieved
         * @param subCategories The SubCategories retrieved (null on error)
         * @param outputFlags The output flags of the request
         */
        void subCategoriesGot(List<Category> subCategories, int outputFlags, ConnectionError error);

        /**
         * Notify the Titles has been retrieved
         * @param titles The Titles retrieved (null on error)
         * @param outputFlags The output flags of the request
         */
        void titlesGot(List<Title> titles, int outputFlags, ConnectionError error);

        /**
         * Notify the Issues has been retrieved
         * @param issues The Issues retrieved (null on error)
         * @param outputFlags The output flags of the request
         */
        void issuesGot(List<IssueKiosk> issues, int outputFlags, ConnectionError error);
    }
}
