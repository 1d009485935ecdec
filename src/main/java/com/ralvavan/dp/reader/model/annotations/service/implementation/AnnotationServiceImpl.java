/*
 * Answers queries over a local "annotations" table and soft-deletes annotations from it. The
 * getter overloads cascade, filling nulls, into two workers. getAnnotationList builds a WHERE
 * clause inside an ObjectCriteria for the annotation repository. getAnnotatedZaveIdList queries
 * the readable database directly for distinct ref_id values and reads them with
 * getColumnValuesList. Both workers append the same selection_mode filter from
 * buildAnnotationTypeSQLConditions, while the term searches use retrieveAnnotations and hand its
 * list straight to a listener.
 */
package com.ralvavan.dp.reader.model.annotations.service.implementation;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.ReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.service.interfaces.AnnotationServiceInterface;
import com.ralvavan.dp.reader.model.annotations.service.interfaces.AnnotationServiceRequestListener;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Annotation service to allow handle annotations bookmark/highlight/note.
 */
public class AnnotationServiceImpl implements AnnotationServiceInterface {

    /**
     * Supplies the annotation and reference-cache repositories used for finding, saving and
     * logging deletions.
     */
    private AnnotationsEntities _annotationEntities;
    /**
     * Shared bridge from getInstance(context); besides backing the entities, it gives
     * getAnnotatedZaveIdList raw database access.
     */
    private AnnotationDataBridge _annotationDataBridge;
    private final Context _context;

    public AnnotationServiceImpl(Context context) {
        this(context, null);
        // This works only because the delegated constructor has already assigned
        // _annotationDataBridge, so the new entities wrap that same bridge instead of null.
        _annotationEntities = new AnnotationsEntities(_annotationDataBridge);
    }

    public AnnotationServiceImpl(Context context, AnnotationsEntities annotationEntities) {
        // The bridge is fetched even when entities are passed in, since the raw ref_id query needs
        // it regardless.
        _annotationDataBridge = AnnotationDataBridge.getInstance(context);
        _annotationEntities = annotationEntities;
        _context = context;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getAnnotationList() {
        // With every filter null, the result is all rows whose deleted flag is 0.
        return getAnnotationList(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getAnnotationList(@Nullable String userId) {
        return getAnnotationList(userId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getAnnotationList(@Nullable String userId, @Nullable String zaveId) {
        return getAnnotationList(userId, zaveId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getAnnotationList(@Nullable final String userId, @Nullable final String zaveId, @Nullable final AnnotationTypeEnum[] annotationTypeEnum) {
        return _annotationEntities.getAnnotationRepository().find(new ObjectCriteria() {
            @Override
            public String getStringConditions() {
                // Every query starts with deleted=0 so soft-deleted rows stay hidden, and each
                // optional filter is appended only when non-empty. For example, userId "u1", null
                // zaveId and {BOOKMARK} give "deleted=0 AND user_id= 'u1' " followed by the type
                // clause.
                String conditions = "deleted=0 ";
                if (!TextUtils.isEmpty(userId)) {
                    // sqlEscapeString wraps the value in single quotes and doubles any quote
                    // inside it, so the id cannot break out of the literal.
                    conditions += "AND user_id= " + DatabaseUtils.sqlEscapeString(userId) + " ";
                }
                if (!TextUtils.isEmpty(zaveId)) {
                    conditions += " AND ref_id = " + DatabaseUtils.sqlEscapeString(zaveId) + " ";
                }
                // Appends nothing when the type array is null or empty, so it can be concatenated
                // unconditionally.
                conditions += buildAnnotationTypeSQLConditions(annotationTypeEnum);
                return conditions;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAnnotatedZaveIdList() {
        return getAnnotatedZaveIdList(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAnnotatedZaveIdList(@Nullable String userId) {
        return getAnnotatedZaveIdList(userId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getBookmarkedZaveIdList() {
        return getBookmarkedZaveIdList(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getBookmarkedZaveIdList(@Nullable String userId) {
        // Bookmarks are selected here by selection_mode, whereas retrieveAnnotations tells
        // bookmarks apart by an id prefix.
        return getAnnotatedZaveIdList(userId, new AnnotationTypeEnum[]{AnnotationTypeEnum.BOOKMARK});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getNoteZaveIdList() {
        return getNoteZaveIdList(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getNoteZaveIdList(@Nullable String userId) {
        return getAnnotatedZaveIdList(userId, new AnnotationTypeEnum[]{AnnotationTypeEnum.NOTE});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAnnotatedZaveIdList(@Nullable String userId, @Nullable AnnotationTypeEnum[] annotationTypeEnum) {

        String[] FROM =
                new String[]{"ref_id"};

        // Unlike getAnnotationList, there is no ref_id filter here, because ref_id is the value
        // being collected.
        String WHERE = "deleted=0";

        if (!TextUtils.isEmpty(userId)) {
            WHERE += " AND user_id= " + DatabaseUtils.sqlEscapeString(userId) + " ";
        }
        WHERE += buildAnnotationTypeSQLConditions(annotationTypeEnum);

        // The leading true asks for DISTINCT rows, so a ref_id referenced by several annotations
        // is returned once. The trailing nulls mean no selection args, grouping, having, ordering
        // or limit.
        Cursor c = _annotationDataBridge.getReadableDatabase().query(true,
                "annotations", FROM, WHERE,
                null, null, null, null, null);
        // The helper also closes the cursor, so nothing here must release it.
        return getColumnValuesList(c, "ref_id");
    }

    /**
     * Returns null when the cursor is null or the column name is empty, and otherwise returns the
     * values in cursor order. An empty cursor yields an empty list, because isAfterLast is already
     * true after moveToFirst. The cursor is closed once it has been read.
     */
    @Nullable
    static List<String> getColumnValuesList(@Nullable Cursor cursor, @Nullable String columnName) {
        List<String> columnValues = null;
        if (cursor != null && !TextUtils.isEmpty(columnName)) {
            columnValues = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int columnIndex = cursor.getColumnIndex(columnName);
                String columnValue = cursor.getString(columnIndex);
                columnValues.add(columnValue);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return columnValues;
    }

    @NonNull
    static String buildAnnotationTypeSQLConditions(AnnotationTypeEnum[] annotationTypeEnum) {
        String conditions = "";
        if (annotationTypeEnum != null && annotationTypeEnum.length > 0) {
            conditions += " AND ( ";
            for (AnnotationTypeEnum annotationType : annotationTypeEnum) {
                conditions += "selection_mode=" + annotationType.getValue();
                // The separator is left out after whichever element is the same reference as the
                // array's last element.
                if (annotationType != annotationTypeEnum[annotationTypeEnum.length - 1]) {
                    conditions += " OR ";
                }
            }
            conditions += " )";
        }
        return conditions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAnnotationList(@NonNull final List<String> annotationIdList) {
        // Without this early return, the clause below would end in an empty "AND ();".
        if (annotationIdList.isEmpty()) {
            return;
        }
        List<IAnnotation> annotationList = _annotationEntities.getAnnotationRepository().find(new ObjectCriteria() {
            @Override
            public String getStringConditions() {
                String conditions = "deleted=0 ";
                String idListCondition = "";
                for (String id : annotationIdList) {
                    if (!TextUtils.isEmpty(idListCondition)) {
                        idListCondition += " OR " ;
                    }
                    // Each id is quoted and joined with OR. For example, ["a","b"] gives
                    // "deleted=0  AND (id='a' OR id='b');", including the trailing semicolon.
                    idListCondition += "id=" + DatabaseUtils.sqlEscapeString(String.valueOf(id));
                }
                conditions += " AND (" + idListCondition + ");";
                return conditions;
            }
        });
        // A null result means no matching undeleted rows, so nothing is saved.
        if (annotationList != null) {
            // flag each annotation as deleted and record the change in the reference caches
            for (IAnnotation annot : annotationList) {
                // The timestamp is set before saving so that the reference cache below copies the
                // same value from getModificationDate.
                annot.setModificationDate(System.currentTimeMillis());
                // The row is not removed; saving it with the deleted flag makes every deleted=0
                // query skip it afterwards.
                annot.isDeleted(true);
                _annotationEntities.getAnnotationRepository().save(annot);
                ReferenceCaches reference = new ReferenceCaches();
                // Each cache entry is keyed by the application package name, the annotation's user
                // and its issue id.
                reference.setAppId(_context.getApplicationContext().getPackageName());
                reference.setUserId(annot.getUserId());
                reference.setRefId(annot.getIssueId());
                reference.setModificationDate(annot.getModificationDate());
                _annotationEntities.getReferenceCachesRepository().save(reference);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getBookmarkList() {
        return getBookmarkList(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getBookmarkList(@Nullable String userId) {
        return getBookmarkList(userId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getBookmarkList(@Nullable String userId, @Nullable String zaveId) {
        return getAnnotationList(userId, zaveId, new AnnotationTypeEnum[]{AnnotationTypeEnum.BOOKMARK});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getNoteList() {
        return getNoteList(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getNoteList(@Nullable String userId) {
        return getNoteList(userId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAnnotation> getNoteList(@Nullable String userId, @Nullable String zaveId) {
        return getAnnotationList(userId, zaveId, new AnnotationTypeEnum[]{AnnotationTypeEnum.NOTE});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void retrieveNotesWithTerm(@NonNull String searchTerm, @NonNull AnnotationServiceRequestListener AnnotationManagerRequestListener) {
        // The listener is called synchronously on the calling thread, always with a non-null list.
        List<IAnnotation> annotationsRetrieved = retrieveAnnotations(searchTerm, AnnotationTypeEnum.NOTE);
        AnnotationManagerRequestListener.onRequestAnnotationGot(annotationsRetrieved);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void retrieveBookmarksWithTerm(@NonNull String searchTerm, @NonNull AnnotationServiceRequestListener AnnotationManagerRequestListener) {
        List<IAnnotation> annotationsRetrieved = retrieveAnnotations(searchTerm, AnnotationTypeEnum.BOOKMARK);
        AnnotationManagerRequestListener.onRequestAnnotationGot(annotationsRetrieved);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void retrieveHighlightsWithTerm(@NonNull String searchTerm, @NonNull AnnotationServiceRequestListener AnnotationManagerRequestListener) {
        List<IAnnotation> annotationsRetrieved = retrieveAnnotations(searchTerm, AnnotationTypeEnum.HIGHLIGHT);
        AnnotationManagerRequestListener.onRequestAnnotationGot(annotationsRetrieved);
    }

    /**
     * Helper, to retrieve annotations with specifics query / data.
     *
     * @param searchTerm term.
     * @param type       annotation type.
     * @return list of IAnnotation, empty if not data found.
     */
    public List<IAnnotation> retrieveAnnotations(final String searchTerm, final AnnotationTypeEnum type) {

        List<IAnnotation> result = _annotationEntities.getAnnotationRepository().find(new ObjectCriteria() {
            @Override
            public String getStringConditions() {
                // The term is wrapped in % and escaped, so a search for "cat" becomes '%cat%' and
                // matches it anywhere in the field.
                String likeTerm = DatabaseUtils.sqlEscapeString("%" + searchTerm + "%");
                String conditions = "deleted=0";
                // Notes are non-bookmark ids with color 0 whose title or note matches. Highlights
                // are non-bookmark ids with a nonzero color and matching text. Bookmarks have ids
                // starting with BOOKMARK, and a null title counts as empty so the comparison gives
                // false instead of NULL.
                String conditionNotes = "deleted=0 AND id NOT LIKE 'BOOKMARK%' AND color=0 AND (title LIKE " + likeTerm + " OR note LIKE " + likeTerm + ")";
                String conditionHighlights = "deleted=0 AND id NOT LIKE 'BOOKMARK%' AND color<>0 AND text LIKE " + likeTerm;
                String conditionBookmarks = "deleted=0 AND id LIKE 'BOOKMARK%' AND IFNULL(title, '') LIKE " + likeTerm;
                if (type == AnnotationTypeEnum.NOTE) {
                    conditions = conditionNotes;
                } else if (type == AnnotationTypeEnum.HIGHLIGHT) {
                    conditions = conditionHighlights;
                } else if (type == AnnotationTypeEnum.BOOKMARK) {
                    // Any other type keeps the plain "deleted=0", returning every non-deleted
                    // annotation.
                    conditions = conditionBookmarks;
                }
                return conditions;
            }
        });

        // The repository may return null, so it is swapped for an empty list to keep the
        // documented empty-on-no-data result.
        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

}
