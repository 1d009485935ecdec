package com.ralvavan.dp.reader.model.annotations;

/**
 * Kinds of annotation, with their selection_mode value in the annotations table.
 */
public enum AnnotationTypeEnum {
    BOOKMARK(0), HIGHLIGHT(1), NOTE(2);

    private final int _value;

    AnnotationTypeEnum(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
