/*
 * Splits a store model's flat element list into one typed list per entity class, so that each list
 * can be saved to its own table. divideStoreElements fills the lists and returns this, so calls
 * can chain straight to the getters; until it runs, every list is empty. Each element lands in at
 * most one list, the one for its most specific class. A container's children are walked in the
 * same pass, depth first, so each child sits in its own kind's list right after its container's
 * siblings met so far.
 */
package com.ralvavan.storekit.service;

import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementCard;
import com.ralvavan.storekit.entity.StoreElementContainer;
import com.ralvavan.storekit.entity.StoreElementGrid;
import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.entity.StoreElementMediaBanner;
import com.ralvavan.storekit.entity.StoreElementNativeView;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.entity.StoreElementVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the store elements of a store model by kind, one list per table; the children of the containers
 * go to the lists of their own kind.
 */
public class SpecificStoreElementsDivisor {

    /**
     * The constructor's list, only iterated, never changed.
     */
    private final List<StoreElement> _storeElements;

    /**
     * Each list receives elements in the order they are met, with a container's children placed
     * right after the elements met before them.
     */
    private final List<StoreElementBanner> _storeElementBanners = new ArrayList<>();
    private final List<StoreElementList> _storeElementLists = new ArrayList<>();
    private final List<StoreElementPager> _storeElementPager = new ArrayList<>();
    private final List<StoreElementNativeView> _storeElementNativeViews = new ArrayList<>();
    private final List<StoreElementVideo> _storeElementVideos = new ArrayList<>();
    private final List<StoreElementMediaBanner> _storeElementMediaBanner = new ArrayList<>();
    private final List<StoreElementGrid> _storeElementGrids = new ArrayList<>();
    private final List<StoreElementCard> _storeElementCards = new ArrayList<>();
    private final List<StoreElementContainer> _storeElementSubscriptions = new ArrayList<>();

    public SpecificStoreElementsDivisor(List<StoreElement> storeElements) {
        _storeElements = storeElements;
    }

    /**
     * Each call appends again, so a second call puts every element in its list twice; use one
     * instance per pass.
     */
    public SpecificStoreElementsDivisor divideStoreElements() {
        divide(_storeElements);
        return this;
    }

    private void divide(List<StoreElement> storeElements) {
        // A null list, top-level or a container's, adds nothing.
        if (storeElements == null) {
            return;
        }
        // A null entry fails every instanceof test and is skipped, as is an element of any class
        // not tested here.
        for (StoreElement storeElement : storeElements) {
            // Checked first so a container's children get sorted too; a container inside a
            // container goes through the same recursion.
            if (storeElement instanceof StoreElementContainer) {
                _storeElementSubscriptions.add((StoreElementContainer) storeElement);
                divide(((StoreElementContainer) storeElement).getElements());
            } else if (storeElement instanceof StoreElementVideo) {
                // Video is tested before MediaBanner, and MediaBanner before Banner, because each
                // extends the next; in another order a video would fall into a broader list.
                _storeElementVideos.add((StoreElementVideo) storeElement);
            } else if (storeElement instanceof StoreElementMediaBanner) {
                _storeElementMediaBanner.add((StoreElementMediaBanner) storeElement);
            } else if (storeElement instanceof StoreElementBanner) {
                _storeElementBanners.add((StoreElementBanner) storeElement);
            } else if (storeElement instanceof StoreElementList) {
                _storeElementLists.add((StoreElementList) storeElement);
            } else if (storeElement instanceof StoreElementPager) {
                _storeElementPager.add((StoreElementPager) storeElement);
            } else if (storeElement instanceof StoreElementNativeView) {
                _storeElementNativeViews.add((StoreElementNativeView) storeElement);
            } else if (storeElement instanceof StoreElementGrid) {
                _storeElementGrids.add((StoreElementGrid) storeElement);
            } else if (storeElement instanceof StoreElementCard) {
                _storeElementCards.add((StoreElementCard) storeElement);
            }
        }
    }

    /**
     * Plain banners only; videos and media banners go to their own lists.
     */
    public List<StoreElementBanner> getStoreElementBanners() {
        return _storeElementBanners;
    }

    public List<StoreElementList> getStoreElementLists() {
        return _storeElementLists;
    }

    public List<StoreElementPager> getStoreElementPager() {
        return _storeElementPager;
    }

    public List<StoreElementNativeView> getStoreElementNativeViews() {
        return _storeElementNativeViews;
    }

    public List<StoreElementVideo> getStoreElementVideos() {
        return _storeElementVideos;
    }

    public List<StoreElementMediaBanner> getStoreElementMediaBanner() {
        return _storeElementMediaBanner;
    }

    public List<StoreElementGrid> getStoreElementGrids() {
        return _storeElementGrids;
    }

    public List<StoreElementCard> getStoreElementCards() {
        return _storeElementCards;
    }

    /**
     * Containers, named for the subscription table they are stored in.
     */
    public List<StoreElementContainer> getStoreElementSubscriptions() {
        return _storeElementSubscriptions;
    }
}
