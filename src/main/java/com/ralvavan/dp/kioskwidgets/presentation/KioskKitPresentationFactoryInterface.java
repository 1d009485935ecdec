package com.ralvavan.dp.kioskwidgets.presentation;

import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.search.SearchPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;

/**
 * Interface used to construct the {@link CategoryPresentationInterface}, {@link SearchPresentationInterface}, {@link SubscriptionPresentationInterface} and
 * {@link RestorePresentationInterface}.
 */
public interface KioskKitPresentationFactoryInterface {

    /**
     * Get a {@link SubscriptionPresentationInterface} object.
     * @return A {@link SubscriptionPresentationInterface} object.
     */
    SubscriptionPresentationInterface getSubscriptionPresentation();

    SearchPresentationInterface getSearchPresentation();

    CategoryPresentationInterface getCategoryPresentation();

    RestorePresentationInterface getRestorePresentation();

}
