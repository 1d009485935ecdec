package com.ralvavan.framework.utils.view;

/**
 * Layout directions, for views that lay out their content themselves.
 */
public class LayoutDirectionCompat {

    /**
     * Left to right, or right to left.
     */
    public enum Directions {
        LTR,
        RTL
    }
}
