/*
 * Wraps one AnnotationDataBridge in two repositories that write the annotations and
 * reference_caches tables through SQLite. Both repositories are built once here, and the getters
 * return the same instances on every call. AnnotationRepository.find turns query rows into
 * Annotation objects and its save writes one back, replacing any conflicting row;
 * ReferenceCachesRepository only saves.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * The repositories of the annotations database.
 */
public class AnnotationsEntities {

    private final AnnotationRepository _annotationRepository;
    private final ReferenceCachesRepository _referenceCachesRepository;

    public AnnotationsEntities(AnnotationDataBridge dataBridge) {
        _annotationRepository = new AnnotationRepository(dataBridge);
        _referenceCachesRepository = new ReferenceCachesRepository(dataBridge);
    }

    public AnnotationRepository getAnnotationRepository() {
        return _annotationRepository;
    }

    public ReferenceCachesRepository getReferenceCachesRepository() {
        return _referenceCachesRepository;
    }

    /**
     * Reads and writes rows of the annotations table.
     */
    public static class AnnotationRepository {

        private final AnnotationDataBridge _dataBridge;

        AnnotationRepository(AnnotationDataBridge dataBridge) {
            _dataBridge = dataBridge;
        }

        /**
         * @return the annotations matching the criteria's conditions
         */
        public List<IAnnotation> find(ObjectCriteria criteria) {
            List<IAnnotation> result = new ArrayList<>();
            // The criteria's condition string goes straight after WHERE with no bound arguments,
            // so it must already be a complete SQL condition.
            Cursor c = _dataBridge.getReadableDatabase().rawQuery("SELECT * FROM annotations WHERE " + criteria.getStringConditions(), null);
            try {
                // moveToNext starts before the first row, so the loop visits each row once, and an
                // empty result gives an empty list.
                while (c.moveToNext()) {
                    // selection_mode is used as an index into values(). That lines up with
                    // getValue because BOOKMARK, HIGHLIGHT and NOTE are declared as 0, 1, 2, so a
                    // stored 2 becomes NOTE. A value outside 0..2 throws
                    // ArrayIndexOutOfBoundsException.
                    Annotation annotation = new Annotation(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("user_id")),
                            c.getString(c.getColumnIndex("ref_id")), AnnotationTypeEnum.values()[c.getInt(c.getColumnIndex("selection_mode"))],
                            c.getString(c.getColumnIndex("location")));
                    annotation.setColor(c.getInt(c.getColumnIndex("color")));
                    annotation.setTitle(c.getString(c.getColumnIndex("title")));
                    annotation.setNote(c.getString(c.getColumnIndex("note")));
                    annotation.setText(c.getString(c.getColumnIndex("text")));
                    annotation.setModificationDate(c.getLong(c.getColumnIndex("modification_date")));
                    // Any non-zero stored value reads as deleted, matching save, which writes 1 or
                    // 0.
                    annotation.isDeleted(c.getInt(c.getColumnIndex("deleted")) != 0);
                    result.add(annotation);
                }
            } finally {
                // Closed in finally so the cursor is released even when a column lookup or the
                // enum index throws.
                c.close();
            }
            return result;
        }

        /**
         * Inserts the annotation, or replaces the row of the same id.
         */
        public void save(IAnnotation annotation) {
            ContentValues values = new ContentValues();
            values.put("id", annotation.getId());
            values.put("user_id", annotation.getUserId());
            values.put("ref_id", annotation.getIssueId());
            values.put("selection_mode", annotation.getType().getValue());
            values.put("location", annotation.getLocation());
            values.put("modification_date", annotation.getModificationDate());
            values.put("deleted", annotation.isDeleted() ? 1 : 0);
            // Other IAnnotation implementations supply only the shared fields, so their colour,
            // title, note and text columns are left out of the insert.
            if (annotation instanceof Annotation) {
                Annotation row = (Annotation) annotation;
                values.put("color", row.getColor());
                values.put("title", row.getTitle());
                values.put("note", row.getNote());
                values.put("text", row.getText());
            }
            // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and the
            // new one inserted, so the insert does not fail on a duplicate.
            _dataBridge.getWritableDatabase().insertWithOnConflict("annotations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Writes rows of the reference_caches table.
     */
    public static class ReferenceCachesRepository {

        private final AnnotationDataBridge _dataBridge;

        ReferenceCachesRepository(AnnotationDataBridge dataBridge) {
            _dataBridge = dataBridge;
        }

        public void save(ReferenceCaches reference) {
            ContentValues values = new ContentValues();
            values.put("app_id", reference.getAppId());
            values.put("user_id", reference.getUserId());
            values.put("ref_id", reference.getRefId());
            values.put("modification_date", reference.getModificationDate());
            // Conflicting rows are replaced in the same way; which columns conflict depends on the
            // table's constraints.
            _dataBridge.getWritableDatabase().insertWithOnConflict("reference_caches", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
