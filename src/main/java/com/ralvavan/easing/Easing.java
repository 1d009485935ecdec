package com.ralvavan.easing;

/**
 * Easing curves: each maps the linear progress t in [0, 1] to the eased progress.
 */
public enum Easing {
    LINEAR {
        @Override
        public float ease(float t) {
            return t;
        }
    },
    QUADRATIC_IN {
        @Override
        public float ease(float t) {
            return t * t;
        }
    },
    QUADRATIC_OUT {
        @Override
        public float ease(float t) {
            return t * (2 - t);
        }
    },
    QUADRATIC_IN_OUT {
        @Override
        public float ease(float t) {
            return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
        }
    };

    public abstract float ease(float t);
}
