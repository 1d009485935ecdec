package com.ralvavan.dp.reader.model.annotations.service.interfaces;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

/**
 * Receives the annotations a search found.
 */
public interface AnnotationServiceRequestListener {

    void onRequestAnnotationGot(List<IAnnotation> annotations);
}
