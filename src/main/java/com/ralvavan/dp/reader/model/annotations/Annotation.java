/*
 * Mutable model of one annotation row. Id, user, issue, type and location are fixed at
 * construction, while colour, title, note, text, modification date and the deleted flag are set
 * afterwards. The repository in AnnotationsEntities builds instances from the columns of the
 * annotations table, reading ref_id as the issue id, and writes the same fields back on save.
 */
package com.ralvavan.dp.reader.model.annotations;

/**
 * A row of the annotations table.
 */
public class Annotation implements IAnnotation {

    private final String _id;
    private final String _userId;
    private final String _issueId;
    private final AnnotationTypeEnum _type;
    private final String _location;
    private int _color;
    private String _title;
    private String _note;
    private String _text;
    private long _modificationDate;
    /**
     * Deletion is a flag stored as 1 or 0 in the deleted column, so a deleted annotation still
     * exists as a row.
     */
    private boolean _deleted;

    public Annotation(String id, String userId, String issueId, AnnotationTypeEnum type, String location) {
        _id = id;
        _userId = userId;
        _issueId = issueId;
        _type = type;
        _location = location;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getUserId() {
        return _userId;
    }

    @Override
    public String getIssueId() {
        return _issueId;
    }

    @Override
    public AnnotationTypeEnum getType() {
        return _type;
    }

    @Override
    public String getLocation() {
        return _location;
    }

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getNote() {
        return _note;
    }

    public void setNote(String note) {
        _note = note;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    @Override
    public long getModificationDate() {
        return _modificationDate;
    }

    @Override
    public void setModificationDate(long modificationDate) {
        _modificationDate = modificationDate;
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    /**
     * Despite its name this is a setter: it overloads isDeleted with a boolean argument and
     * replaces the flag.
     */
    @Override
    public void isDeleted(boolean deleted) {
        _deleted = deleted;
    }
}
