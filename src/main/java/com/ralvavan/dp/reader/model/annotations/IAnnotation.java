package com.ralvavan.dp.reader.model.annotations;

/**
 * An annotation (bookmark, highlight or note) of an issue, kept in the annotations table.
 */
public interface IAnnotation {

    String getId();

    String getUserId();

    /**
     * @return the id of the annotated issue (ref_id)
     */
    String getIssueId();

    AnnotationTypeEnum getType();

    String getLocation();

    long getModificationDate();

    void setModificationDate(long modificationDate);

    boolean isDeleted();

    void isDeleted(boolean deleted);
}
