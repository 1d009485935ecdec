/*
 * Serves four category requests by handing each one to a Scheduler as a job with three steps:
 * runDB reads through the KioskKitController's database methods, runWS asks the server through a
 * controller listener, and notifyCB passes a result to the caller's callback. Both steps route
 * their result through cacheAndNotify with the flags the step was run with, so each answer carries
 * the flags of the step it came from. The three list requests share one scheduler, the
 * single-category request uses another, and each job id names its request.
 */
package com.ralvavan.dp.kioskkit.service.category;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects the category requests to the KKController: the database answers first, the server
 * then, as the flags of each request ask (see {@link Scheduler}).
 */
public class CategoryServiceImpl implements CategoryServiceInterface {

    /**
     * Shared by the three list requests; the job id, such as "retrieveAllRootCategories" or
     * "retrieveSubcategoriesInCategory " plus the category id, is what separates their jobs.
     */
    private final Scheduler<Callback<List<Category>>, List<Category>> _retrieveCategoriesScheduler = new Scheduler<>();
    /**
     * Kept apart from the list scheduler because its jobs produce a single Category, not a list.
     */
    private final Scheduler<Callback<Category>, Category> _retrieveCategoryScheduler = new Scheduler<>();

    private KioskKitController _kkController;

    public CategoryServiceImpl(Context context) {
        // Every request below goes through this controller, whether it reads the database or calls
        // the server.
        _kkController = KioskKitController.getInstance(context);
    }

    @Override
    public void retrieveAllRootCategories(int inputFlags, @NonNull Callback<List<Category>> callback) {
        // The same name and flags go to schedule and to the Job, and the caller's callback is
        // passed last for notifyCB to receive.
        _retrieveCategoriesScheduler.schedule("retrieveAllRootCategories", inputFlags,
                _retrieveCategoriesScheduler.new Job("retrieveAllRootCategories", inputFlags) {
                    @Override
                    public void runDB(int flags) {
                        // A database read has no connection, so its result is always paired with
                        // NO_ERROR.
                        cacheAndNotify(_kkController.getAllRootCategories(-1), flags, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flags) {
                        // Only onRequestCategoriesGot is overridden; if the controller answers
                        // through onError or onNoItems instead, those calls land in the adapter's
                        // empty methods and cacheAndNotify is not called for this step.
                        _kkController.requestAllCategories(-1, -1, new CategoriesListenerAdapter() {
                            @Override
                            public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                                cacheAndNotify(categories, flags, error);
                            }
                        });
                    }

                    @Override
                    public void notifyCB(Callback<List<Category>> cb, List<Category> categories, int flags, @NonNull ConnectionError error) {
                        // Forwards the result, flags and error unchanged; every job in this class
                        // notifies the same way.
                        cb.callback(categories, flags, error);
                    }
                }, callback);
    }

    /**
     * The menu is kept in the database as plain categories, so only the server tells which they
     * are: the database step gives nothing.
     */
    @Override
    public void retrieveNavigationMenuCategories(int inputFlags, @NonNull Callback<List<Category>> callback) {
        _retrieveCategoriesScheduler.schedule("retrieveNavigationMenuCategories", inputFlags,
                _retrieveCategoriesScheduler.new Job("retrieveNavigationMenuCategories", inputFlags) {
                    @Override
                    public void runDB(int flags) {
                        // This step's result is null with NO_ERROR, not an empty list.
                        cacheAndNotify(null, flags, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flags) {
                        // The server's menu list and its error go straight to cacheAndNotify with
                        // the flags of this step.
                        _kkController.requestCategoriesForNavigationMenu(new CategoriesListenerAdapter() {
                            @Override
                            public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                                cacheAndNotify(categories, flags, error);
                            }
                        });
                    }

                    @Override
                    public void notifyCB(Callback<List<Category>> cb, List<Category> categories, int flags, @NonNull ConnectionError error) {
                        cb.callback(categories, flags, error);
                    }
                }, callback);
    }

    @Override
    public void retrieveSubcategoriesInCategory(@NonNull final String categoryId, int inputFlags, @NonNull Callback<List<Category>> callback) {
        // The category id is part of the job id, so requests for different categories are
        // scheduled as different jobs.
        final String jobId = "retrieveSubcategoriesInCategory " + categoryId;
        _retrieveCategoriesScheduler.schedule(jobId, inputFlags,
                _retrieveCategoriesScheduler.new Job(jobId, inputFlags) {
                    @Override
                    public void runDB(int flags) {
                        // Reads the subcategories already saved for this parent.
                        cacheAndNotify(_kkController.getSubcategoriesForCategoryFromDatabase(categoryId, -1), flags, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flags) {
                        // Asks only for the subcategory items of the category. The three overrides
                        // below map each outcome to a result: the list that was got, an empty list
                        // when there are none, or null on error, so a caller can tell "no
                        // subcategories" apart from a failure.
                        _kkController.requestItemsForCategory(categoryId, null, -1, -1, true, ConnectionGlobals.CategoryItemsType.SUBCATEGORY,
                                new CategoriesListenerAdapter() {
                                    @Override
                                    public void onRequestSubcategoriesGot(String parentId, List<Category> subcategories, ConnectionError error) {
                                        cacheAndNotify(subcategories, flags, error);
                                    }

                                    @Override
                                    public void onNoItems(ConnectionError error) {
                                        // A new empty list each time, so callers never share one
                                        // mutable list.
                                        cacheAndNotify(new ArrayList<Category>(), flags, error);
                                    }

                                    @Override
                                    public void onError(ConnectionError error) {
                                        // Null rather than an empty list marks the failure,
                                        // together with the error.
                                        cacheAndNotify(null, flags, error);
                                    }
                                });
                    }

                    @Override
                    public void notifyCB(Callback<List<Category>> cb, List<Category> categories, int flags, @NonNull ConnectionError error) {
                        cb.callback(categories, flags, error);
                    }
                }, callback);
    }

    @Override
    public void retrieveCategory(@NonNull final String categoryId, int inputFlags, @NonNull Callback<Category> callback) {
        // Same scheme as for subcategories: the category id makes the job id differ per category.
        final String jobId = "retrieveCategory " + categoryId;
        _retrieveCategoryScheduler.schedule(jobId, inputFlags,
                _retrieveCategoryScheduler.new Job(jobId, inputFlags) {
                    @Override
                    public void runDB(int flags) {
                        cacheAndNotify(_kkController.getCategoryWithIdFromDatabase(categoryId), flags, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flags) {
                        // A plain KioskKitCategoryListener is enough here since it has only these
                        // two callbacks.
                        _kkController.requestCategoryByID(categoryId, new KioskKitCategoryListener() {
                            @Override
                            public void onRequestCategoryByIdGot(Category category, ConnectionError error) {
                                cacheAndNotify(category, flags, error);
                            }

                            // Left empty: the caller is notified from the got callback, not after
                            // the category is persisted.
                            @Override
                            public void onRequestCategoryByIdPersisted(Category category, ConnectionError error) {
                            }
                        });
                    }

                    @Override
                    public void notifyCB(Callback<Category> cb, Category category, int flags, @NonNull ConnectionError error) {
                        cb.callback(category, flags, error);
                    }
                }, callback);
    }

    /**
     * Listens to nothing; each request overrides the callbacks it waits for.
     */
    private static class CategoriesListenerAdapter implements KioskKitCategoriesListener {

        @Override
        public void onError(ConnectionError error) {
        }

        @Override
        public void onNoItems(ConnectionError error) {
        }

        @Override
        public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
        }

        @Override
        public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
        }

        /**
         * None of the issue, title or metadata callbacks is overridden anywhere in this class, so
         * whatever the controller sends through them is dropped.
         */
        @Override
        public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
        }

        @Override
        public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
        }

        @Override
        public void onRequestSubcategoriesGot(String categoryId, List<Category> subcategories, ConnectionError error) {
        }

        @Override
        public void onRequestSubcategoriesPersisted(String categoryId, List<Category> subcategories, ConnectionError error) {
        }

        @Override
        public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
        }

        @Override
        public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
        }

        @Override
        public void onIssuesMetadataGot(HashMap<String, Object> metadata, ConnectionError error) {
        }

        @Override
        public void onMetadataValuesGot(HashMap<String, Object> values, ConnectionError error) {
        }
    }
}
