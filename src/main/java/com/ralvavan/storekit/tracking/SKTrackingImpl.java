/*
 * Implements tracking by turning each event into a category plus an ordered map of string
 * properties. The factories differ only in the category string they set. The chained setters
 * funnel through one put method that drops null values. onTrackEvent writes the event's text form
 * to the debug log, and a subclass can override it to send events elsewhere.
 */
package com.ralvavan.storekit.tracking;

import android.util.Log;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * StoreKit tracking: builds the events as property maps and writes them to the log.
 * A front end that has an analytics dispatcher overrides {@link #onTrackEvent(StoreEvent)}.
 */
public class SKTrackingImpl implements ISKTracking {

    private static final String TAG = "SKTracking";

    @Override
    public StoreEvent createStoreModelEvent() {
        // Each factory returns a new event, so events never share properties.
        return new SKStoreEvent("store_model");
    }

    @Override
    public StoreEvent createSEContainerEvent() {
        return new SKStoreEvent("store_element");
    }

    @Override
    public StoreEvent createKioskElementEvent() {
        return new SKStoreEvent("kiosk_element");
    }

    @Override
    public StoreEvent createStoreVideoEvent() {
        return new SKStoreEvent("store_video");
    }

    @Override
    public StoreEvent createSearchEvent() {
        return new SKStoreEvent("search");
    }

    @Override
    public void onTrackEvent(StoreEvent event) {
        // String.valueOf calls the event's toString, giving a log line such as "search
        // {terms=news, resultCount=3}".
        Log.d(TAG, String.valueOf(event));
    }

    /**
     * A StoreKit event: its category and its properties.
     */
    public static class SKStoreEvent implements StoreEvent {

        /**
         * The views an action can come from.
         */
        public enum SKTrackingFromViewType {
            deeplink,
            detailview,
            se_spotlightReference
        }

        private final String _category;
        /**
         * LinkedHashMap keeps keys in the order they were first set, so logs and property dumps
         * follow the call chain. Setting a key again replaces its value but keeps its first
         * position.
         */
        private final Map<String, String> _properties = new LinkedHashMap<>();

        public SKStoreEvent(String category) {
            _category = category;
        }

        public String getCategory() {
            return _category;
        }

        public Map<String, String> getProperties() {
            return _properties;
        }

        /**
         * Every value is stored as its String.valueOf text. A null value is skipped, so a setter
         * called with null leaves any earlier value for that key in place.
         */
        private StoreEvent put(String key, Object value) {
            if (value != null) {
                _properties.put(key, String.valueOf(value));
            }
            return this;
        }

        @Override
        public StoreEvent setType(int type) {
            // An int is boxed and never null, so the type is always recorded, including 0.
            return put("type", type);
        }

        @Override
        public StoreEvent setStoreModelRef(StoreModel storeModel) {
            // Writes both storeModelKey and "reference", the latter from the model id. A later
            // setElementRef or setReference call with a non-null value overwrites that reference,
            // because all three share one key.
            return storeModel == null ? this : put("storeModelKey", storeModel.getKey()).setReference(storeModel.getId());
        }

        @Override
        public StoreEvent setElementRef(StoreElementInterface storeElement) {
            // Shares the "reference" key with setStoreModelRef, so whichever of the two runs last
            // sets it.
            return storeElement == null ? this : put("elementId", storeElement.getId()).setReference(storeElement.getReference());
        }

        @Override
        public StoreEvent setIssueRef(Issue issue) {
            return issue == null ? this : put("issueId", issue.getId());
        }

        @Override
        public StoreEvent setTitleRef(Title title) {
            return title == null ? this : put("titleId", title.getId());
        }

        @Override
        public StoreEvent setSourceRef(Source source) {
            return source == null ? this : put("sourceId", source.getId());
        }

        @Override
        public StoreEvent setReference(String reference) {
            return put("reference", reference);
        }

        @Override
        public StoreEvent setItemName(String itemName) {
            return put("itemName", itemName);
        }

        @Override
        public StoreEvent setMetadata(String metadata) {
            return put("metadata", metadata);
        }

        @Override
        public StoreEvent setCurrentViewName(String currentViewName) {
            return put("fromView", currentViewName);
        }

        @Override
        public StoreEvent setException(Exception exception) {
            // Only the message is kept. An exception whose message is null therefore adds nothing.
            return exception == null ? this : put("exception", exception.getMessage());
        }

        @Override
        public StoreEvent setTerms(String terms) {
            return put("terms", terms);
        }

        @Override
        public StoreEvent setResultCount(int resultCount) {
            // Like setType, a count of 0 is recorded rather than dropped.
            return put("resultCount", resultCount);
        }

        @Override
        public StoreEvent setVideoId(String videoId) {
            return put("videoId", videoId);
        }

        @Override
        public StoreEvent setVideoName(String videoName) {
            return put("videoName", videoName);
        }

        @Override
        public StoreEvent setVideoUrl(String videoUrl) {
            return put("videoUrl", videoUrl);
        }

        @Override
        public String toString() {
            // The map prints as {key=value, ...} in insertion order. An event with no properties
            // prints as "category {}".
            return _category + " " + _properties;
        }
    }
}
