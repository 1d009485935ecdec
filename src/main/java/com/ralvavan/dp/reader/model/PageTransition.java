package com.ralvavan.dp.reader.model;

/**
 * Transition between pages: the parallax of their elements.
 */
public class PageTransition {

    public enum ParallaxType {
        NONE, SIMPLE, DOUBLE, MULTIPLE
    }

    /**
     * A parallax: its kind and amplitude.
     */
    public static class ParallaxItem {
        private final ParallaxType _type;
        private final float _amplitude;

        public ParallaxItem(ParallaxType type, float amplitude) {
            _type = type;
            _amplitude = amplitude;
        }

        public ParallaxType getType() {
            return _type;
        }

        public float getAmplitude() {
            return _amplitude;
        }
    }
}
