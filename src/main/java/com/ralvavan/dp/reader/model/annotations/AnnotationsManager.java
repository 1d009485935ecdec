/*
 * Bookmarks pages of one issue for one user. A bookmark id is built from a fixed prefix, the issue
 * id and the page's location string, so checking whether a page is bookmarked only needs id
 * comparisons. isBookmarkedLocations reads the user's bookmarks through the annotation service,
 * and toggleBookmark uses that check to choose between deleting the bookmark through the service
 * and saving a new one through the annotation repository.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;

import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.service.implementation.AnnotationServiceImpl;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.Collections;
import java.util.List;

/**
 * The annotations of the open issue: bookmarks of its pages, kept in the local annotations table.
 */
public class AnnotationsManager {

    private static final String BOOKMARK_ID_PREFIX = "BOOKMARK";

    private final Context _context;
    private final String _zaveId;
    private final String _userId;
    private final AnnotationServiceImpl _annotationService;

    public AnnotationsManager(Context context, String zaveId, String userId) {
        _context = context;
        _zaveId = zaveId;
        // A null user id becomes the empty string, so service calls and saved bookmarks always get
        // a non-null user id.
        _userId = userId != null ? userId : "";
        _annotationService = new AnnotationServiceImpl(context);
    }

    private String bookmarkId(PagePositionLocation location) {
        // Example: issue "Z1" and the page at article 3, index 5 give "BOOKMARK-Z1-3/5". The id
        // depends only on the issue and the location, not on the user.
        return BOOKMARK_ID_PREFIX + "-" + _zaveId + "-" + location.getLocation();
    }

    /**
     * @return true if one of the locations is bookmarked
     */
    public boolean isBookmarkedLocations(List<PagePositionLocation> locations) {
        // The list is fetched once per call. The nested loop then makes up to (locations ×
        // bookmarks) comparisons and returns at the first match. An empty locations list gives
        // false.
        List<IAnnotation> bookmarks = _annotationService.getBookmarkList(_userId, _zaveId);
        for (PagePositionLocation location : locations) {
            String id = bookmarkId(location);
            for (IAnnotation bookmark : bookmarks) {
                if (id.equals(bookmark.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bookmarks the location, or removes its bookmark.
     *
     * @return true if the location is now bookmarked
     */
    public boolean toggleBookmark(PagePositionLocation location) {
        List<PagePositionLocation> locations = Collections.singletonList(location);
        if (isBookmarkedLocations(locations)) {
            // Deletes by the same derived id that the check matched, so the row removed is the one
            // that was found.
            _annotationService.deleteAnnotationList(Collections.singletonList(bookmarkId(location)));
            return false;
        }
        Annotation bookmark = new Annotation(bookmarkId(location), _userId, _zaveId, AnnotationTypeEnum.BOOKMARK, location.getLocation());
        // The modification date is set in epoch milliseconds before the bookmark is saved.
        bookmark.setModificationDate(System.currentTimeMillis());
        new AnnotationsEntities(AnnotationDataBridge.getInstance(_context)).getAnnotationRepository().save(bookmark);
        return true;
    }
}
