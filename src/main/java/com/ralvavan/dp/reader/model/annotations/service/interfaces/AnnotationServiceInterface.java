package com.ralvavan.dp.reader.model.annotations.service.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

/**
 * Annotation service to allow handle annotations bookmark/highlight/note.
 */
public interface AnnotationServiceInterface {

    /**
     * Fetch all annotations available locally.
     *
     * @return the list annotations
     */
    List<IAnnotation> getAnnotationList();

    /**
     * Fetch all annotations available locally, filtered by userId.
     *
     * @param userId the userId
     * @return the list annotations
     */
    List<IAnnotation> getAnnotationList(@Nullable String userId);

    /**
     * Fetch all annotations available locally, filtered by userId and zaveId.
     *
     * @param userId the userId
     * @param zaveId the zaveId
     * @return the list annotations
     */
    List<IAnnotation> getAnnotationList(@Nullable String userId, @Nullable String zaveId);

    /**
     * Fetch all annotations available locally, filtered by userId, zaveId and annotationTypeEnum.
     *
     * @param userId             the userId
     * @param zaveId             the zaveId
     * @param annotationTypeEnum annotationTypeEnum
     * @return the list annotations
     */
    List<IAnnotation> getAnnotationList(@Nullable String userId,
                                        @Nullable String zaveId,
                                        @Nullable AnnotationTypeEnum[] annotationTypeEnum);

    /**
     * Fetch all annotated zaveId available locally.
     *
     * @return the list zaveId
     */
    List<String> getAnnotatedZaveIdList();

    /**
     * Fetch all annotated zaveId available locally, filtered by userId.
     *
     * @param userId the userId
     * @return the list zaveId
     */
    List<String> getAnnotatedZaveIdList(@Nullable String userId);

    /**
     * Fetch all annotated zaveId available locally, filtered by given annotation type.
     *
     * @param userId             the userId
     * @param annotationTypeEnum enum value
     * @return the list zaveId
     */
    List<String> getAnnotatedZaveIdList(@Nullable String userId, @Nullable AnnotationTypeEnum[] annotationTypeEnum);

    /**
     * Fetch all bookmarks available locally.
     *
     * @return the list annotations
     */
    List<IAnnotation> getBookmarkList();

    /**
     * Fetch all bookmarks available locally, filtered by userId.
     *
     * @param userId the userId
     * @return the list annotations
     */
    List<IAnnotation> getBookmarkList(@Nullable String userId);

    /**
     * Fetch all bookmarks available locally, filtered by userId and zaveId.
     *
     * @param userId the userId
     * @param zaveId the zaveId
     * @return the list annotations
     */
    List<IAnnotation> getBookmarkList(@Nullable String userId, @Nullable String zaveId);

    /**
     * Fetch all bookmarked zaveId available locally.
     *
     * @return the list zaveId
     */
    List<String> getBookmarkedZaveIdList();

    /**
     * Fetch all bookmarked zaveId available locally, filtered by userId.
     *
     * @param userId the userId
     * @return the list zaveId
     */
    List<String> getBookmarkedZaveIdList(@Nullable String userId);

    /**
     * Fetch all notes available locally.
     *
     * @return the list annotations
     */
    List<IAnnotation> getNoteList();

    /**
     * Fetch all notes available locally, filtered by userId.
     *
     * @param userId the userId
     * @return the list annotations
     */
    List<IAnnotation> getNoteList(@Nullable String userId);

    /**
     * Fetch all notes available locally, filtered by userId and zaveId.
     *
     * @param userId the userId
     * @param zaveId the zaveId
     * @return the list annotations
     */
    List<IAnnotation> getNoteList(@Nullable String userId, @Nullable String zaveId);

    /**
     * Fetch all note zaveId available locally.
     *
     * @return the list zaveId
     */
    List<String> getNoteZaveIdList();

    /**
     * Fetch all note zaveId available locally, filtered by userId.
     *
     * @param userId the userId
     * @return the list zaveId
     */
    List<String> getNoteZaveIdList(@Nullable String userId);

    /**
     * Delete annotations, based on the list of annotation id.
     *
     * @param annotationIdList list of ids
     */
    void deleteAnnotationList(@NonNull List<String> annotationIdList);

    void retrieveNotesWithTerm(@NonNull String searchTerm, @NonNull AnnotationServiceRequestListener AnnotationManagerRequestListener);

    void retrieveBookmarksWithTerm(@NonNull String searchTerm, @NonNull AnnotationServiceRequestListener AnnotationManagerRequestListener);

    void retrieveHighlightsWithTerm(@NonNull String searchTerm, @NonNull AnnotationServiceRequestListener AnnotationManagerRequestListener);

}
