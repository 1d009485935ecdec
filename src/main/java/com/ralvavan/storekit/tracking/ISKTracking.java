/*
 * Declares the tracking contract for StoreKit events. One factory per event kind hands back a
 * StoreEvent builder, which callers fill through chained setters and then pass to onTrackEvent.
 * Only the sending step is a separate call.
 */
package com.ralvavan.storekit.tracking;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;

/**
 * Tracking of the StoreKit events (store model, store elements, kiosk elements, videos, search).
 */
public interface ISKTracking {

    /**
     * The kinds differ only by which factory creates them. Callers take the factory that matches
     * what was acted on.
     */
    StoreEvent createStoreModelEvent();

    StoreEvent createSEContainerEvent();

    StoreEvent createKioskElementEvent();

    StoreEvent createStoreVideoEvent();

    StoreEvent createSearchEvent();

    /**
     * Receives the finished event. An event that is created and filled but never passed here is
     * not tracked.
     */
    void onTrackEvent(StoreEvent event);

    /**
     * An event to track, filled by chained setters.
     */
    interface StoreEvent {

        /**
         * Every setter returns a StoreEvent so that calls can be chained in one expression.
         */
        StoreEvent setType(int type);

        StoreEvent setStoreModelRef(StoreModel storeModel);

        StoreEvent setElementRef(StoreElementInterface storeElement);

        StoreEvent setIssueRef(Issue issue);

        StoreEvent setTitleRef(Title title);

        StoreEvent setSourceRef(Source source);

        StoreEvent setReference(String reference);

        StoreEvent setItemName(String itemName);

        StoreEvent setMetadata(String metadata);

        StoreEvent setCurrentViewName(String currentViewName);

        StoreEvent setException(Exception exception);

        StoreEvent setTerms(String terms);

        StoreEvent setResultCount(int resultCount);

        StoreEvent setVideoId(String videoId);

        StoreEvent setVideoName(String videoName);

        StoreEvent setVideoUrl(String videoUrl);
    }
}
