/*
 * Turns kiosk model objects into cell DTOs: an issue gets its name and a date or name subtitle; a
 * category, title or store model gets its id, view type, title and, for categories and titles, a
 * cover image id. Every DTO takes the ratio and layout size set on the builder at build time, so
 * the setters must be called before building, and later changes do not reach DTOs already built. A
 * ratio of zero or less falls back to the default ratio.
 */
package com.ralvavan.storekit.data.cellviewDTO.builder;

import android.content.Context;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.util.StoreKitViewUtil;

import java.text.DateFormat;
import java.util.List;

/**
 * Builds the cell DTOs of categories, titles, store models and issues, with the cover ratio and the layout size
 * given to the builder.
 */
public class StoreKitCellViewDTOBuilder {

    /**
     * What the subtitle of an issue cell holds.
     */
    public enum DescriptionType {
        date,
        name
    }


    private final Context _context;
    /**
     * Always positive, as setRatio replaces zero or negative values with the default.
     */
    private float _ratio;
    /**
     * Zero until set, and copied as is into each DTO, like the height below.
     */
    private int _layoutWidth;
    private int _layoutHeight;

    public StoreKitCellViewDTOBuilder(Context context) {
        this(context, StoreKitViewUtil.DEFAULT_RATIO);
    }

    public StoreKitCellViewDTOBuilder(Context context, float ratio) {
        _context = context;
        setRatio(ratio);
    }

    public void setRatio(float ratio) {
        // Example: setRatio(0) or setRatio(-1.5f) stores DEFAULT_RATIO, while setRatio(0.75f)
        // stores 0.75.
        _ratio = ratio > 0 ? ratio : StoreKitViewUtil.DEFAULT_RATIO;
    }

    public void setLayoutWidth(int layoutWidth) {
        _layoutWidth = layoutWidth;
    }

    public void setLayoutHeight(int layoutHeight) {
        _layoutHeight = layoutHeight;
    }

    public IssueCellViewDTO buildIssueDTO(Issue issue) {
        // A plain Issue is wrapped so the cell always holds an IssueKiosk.
        IssueKiosk issueKiosk = issue instanceof IssueKiosk ? (IssueKiosk) issue : new IssueKiosk(issue);
        IssueCellViewDTO dto = new IssueCellViewDTO(issueKiosk);
        dto.setTitle(issueKiosk.getName());
        if (issueKiosk.getPublicationDate() != null) {
            dto.setSubtitleType(DescriptionType.date);
            // Formatted in medium style for the device's default locale, so the text changes with
            // the device language.
            dto.setSubtitle(DateFormat.getDateInstance(DateFormat.MEDIUM).format(issueKiosk.getPublicationDate()));
        } else {
            dto.setSubtitleType(DescriptionType.name);
            // With no date the subtitle repeats the name that is also the title.
            dto.setSubtitle(issueKiosk.getName());
        }
        applyLayout(dto);
        return dto;
    }

    /**
     * @param item a Category, Title, StoreModel or Issue
     * @return the DTO of its cell
     */
    public StoreKitCellViewDTO builStoreKitCellViewDTO(Object item) {
        // Issues are checked first so they take the issue path with its subtitle.
        if (item instanceof Issue) {
            return buildIssueDTO((Issue) item);
        }
        StoreKitCellViewDTO dto;
        if (item instanceof Category) {
            Category category = (Category) item;
            dto = new StoreKitCellViewDTO(category.getId(), StoreKitCellViewDTO.TYPE_CATEGORY, category);
            dto.setTitle(category.getName());
            // Only the first image id is used; null when the category has none.
            dto.setImageId(first(category.getImagesIds()));
            if (category.getCategoryParent() != null) {
                dto.setParentTitle(category.getCategoryParent().getName());
            }
        } else if (item instanceof Title) {
            Title title = (Title) item;
            dto = new StoreKitCellViewDTO(title.getId(), StoreKitCellViewDTO.TYPE_TITLE, title);
            dto.setTitle(title.getName());
            dto.setImageId(title.getIconId());
        } else if (item instanceof StoreModel) {
            StoreModel storeModel = (StoreModel) item;
            // A store model cell is identified by its key and gets no image id.
            dto = new StoreKitCellViewDTO(storeModel.getKey(), StoreKitCellViewDTO.TYPE_STORE_MODEL, storeModel);
            dto.setTitle(storeModel.getDisplayName());
        } else {
            // Any other object, null included, becomes a category cell with a null id and its
            // toString as title.
            dto = new StoreKitCellViewDTO(null, StoreKitCellViewDTO.TYPE_CATEGORY, item);
            dto.setTitle(item != null ? item.toString() : null);
        }
        applyLayout(dto);
        return dto;
    }

    private void applyLayout(StoreKitCellViewDTO dto) {
        dto.setRatio(_ratio);
        dto.setLayoutWidth(_layoutWidth);
        dto.setLayoutHeight(_layoutHeight);
    }

    private static String first(List<String> ids) {
        return ids != null && !ids.isEmpty() ? ids.get(0) : null;
    }
}
