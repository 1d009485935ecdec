/*
 * Turns one StoreElementInfo from the backend into the StoreElement subclass matching its render,
 * then copies the shared fields onto it. Enums are converted by name, so every backend render,
 * type and target constant must exist here, or valueOf throws IllegalArgumentException. A missing
 * render, type or target falls back to Banner, UNKNOWN or _self. Settings that are not plain
 * fields of the info come from its extra-fields map through three readers that return a default
 * when a key is absent.
 */
package com.ralvavan.storekit.service;

import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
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
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the StoreKit entity of a store element received from the backend. The class follows the render
 * (and, for banners, the type); the settings of the element that are not common to all the renders
 * (label, limit, see all ...) are read from its extra fields.
 */
public class StoreElementFactory {

    public StoreElement createStoreElementFromInfo(StoreModel storeModel, StoreElementInfo info) {
        // A null render is built as a banner, whose class then depends on the type.
        StoreElementRender render = info.getRender() != null ? StoreElementRender.valueOf(info.getRender().name()) : StoreElementRender.Banner;
        StoreElementType type = info.getType() != null ? StoreElementType.valueOf(info.getType().name()) : StoreElementType.UNKNOWN;
        // A missing map becomes an empty one, so the readers can call get without a null check;
        // this empty map is also what setExtraFields stores.
        HashMap<String, Object> extra = info.getExtraFields() != null ? info.getExtraFields() : new HashMap<String, Object>();

        StoreElement storeElement;
        switch (render) {
            case List:
                storeElement = new StoreElementList();
                break;
            case Grid:
                storeElement = new StoreElementGrid();
                break;
            case Card:
                storeElement = new StoreElementCard();
                break;
            case Pager:
                storeElement = new StoreElementPager();
                break;
            case Native:
                storeElement = new StoreElementNativeView();
                break;
            case Container:
                StoreElementContainer container = new StoreElementContainer();
                // Child ids are the element's references, copied into a new list; null references
                // give an empty list and the JSON text "[]".
                container.setElementIds(info.getReferences() != null ? new ArrayList<>(info.getReferences()) : new ArrayList<String>());
                container.setElementIDsString(new JSONArray(container.getElementIds()).toString());
                storeElement = container;
                break;
            case Banner:
            default:
                // For banners the type picks the class: VIDEO builds a video, HTML_WEB a media
                // banner, and any other type a plain banner.
                if (type == StoreElementType.VIDEO) {
                    StoreElementVideo video = new StoreElementVideo();
                    video.setAutoPlay(getBoolean(extra, "autoPlay", false));
                    video.setProviderPublic(getBoolean(extra, "providerPublic", true));
                    video.setResizable(getBoolean(extra, "resizable", false));
                    // Videos ignore any userInteractionEnable extra field; it is always true.
                    video.setUserInteractionEnable(true);
                    storeElement = video;
                } else if (type == StoreElementType.HTML_WEB) {
                    StoreElementMediaBanner mediaBanner = new StoreElementMediaBanner();
                    mediaBanner.setUserInteractionEnable(getBoolean(extra, "userInteractionEnable", true));
                    storeElement = mediaBanner;
                } else {
                    storeElement = new StoreElementBanner();
                }
                ((StoreElementBanner) storeElement).setParallaxElementIdsString(getString(extra, "parallaxElementIds", null));
                break;
        }

        storeElement.setRender(render);
        storeElement.setType(type);
        // setStoreModel leaves _rowId as "sm1/null" until setId on the next line completes it as
        // "sm1/e7"; both calls are needed for a full key.
        storeElement.setStoreModel(storeModel);
        storeElement.setId(info.getId());
        storeElement.setOrder(info.getOrder());
        storeElement.setHeight(info.getHeight());
        storeElement.setContent(info.getContent());
        storeElement.setBackgroundColor(info.getBackgroundColor());
        storeElement.setHasBackgroundColor(info.hasBackgroundColor());
        storeElement.setSticky(info.isSticky());
        storeElement.setHidden(info.isHidden());
        storeElement.setTarget(info.getTarget() != null ? StoreElementTarget.valueOf(info.getTarget().name()) : StoreElementTarget._self);
        storeElement.setReference(info.getReference());
        storeElement.setReferences(info.getReferences());
        // JSON of the list when it is present, e.g. ["a","b"] for a two-item list; otherwise the
        // info's own text is kept.
        storeElement.setReferencesString(info.getReferences() != null ? new JSONArray(info.getReferences()).toString() : info.getReferencesString());
        storeElement.setImageIdList(info.getImages());
        storeElement.setImageIdsString(info.getImages() != null ? new JSONArray(info.getImages()).toString() : info.getImagesString());
        storeElement.setExtraFields(extra);
        // Taken from the info as is, not built from the map, so it can be null even when the map
        // was replaced by an empty one.
        storeElement.setExtraFieldsString(info.getExtraFieldsString());
        // These five settings are read for every render; absent keys give null, 0 or false.
        storeElement.setLabel(getString(extra, "label", null));
        storeElement.setLimit(getInt(extra, "limit", 0));
        storeElement.setMinNumberOfElements(getInt(extra, "minNumberOfElements", 0));
        storeElement.setSeeAllButton(getBoolean(extra, "seeAll", false));
        storeElement.setAutoFill(getBoolean(extra, "autoFill", false));
        return storeElement;
    }

    private static String getString(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        // Non-string values are turned into text, e.g. the number 5 gives "5".
        return value != null ? String.valueOf(value) : defaultValue;
    }

    private static int getInt(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        // Numbers are truncated toward zero, e.g. 3.9 gives 3; other values are parsed as text, so
        // "12" gives 12 and "abc" gives the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? Integer.parseInt(String.valueOf(value)) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        // Only the text "true", in any letter case, gives true; any other present value, such as
        // "yes" or 1, gives false. The default applies only when the key is absent.
        return value != null ? Boolean.parseBoolean(String.valueOf(value)) : defaultValue;
    }
}
