/*
 * Lets an animator move between two matrices by interpolating each of the nine values linearly; at
 * fraction 0.5, a scale going from 1 to 3 gives 2.
 */
package com.ralvavan.framework.utils.graphics;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Matrix helpers.
 */
public class MatrixUtils {

    /**
     * Interpolates each of the nine values of two matrices.
     */
    public static class MatrixEvaluator implements TypeEvaluator<Matrix> {

        /**
         * Scratch arrays reused by every call; only the returned Matrix is new each time.
         */
        private final float[] _start = new float[9];
        private final float[] _end = new float[9];
        private final float[] _values = new float[9];

        @Override
        public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
            startValue.getValues(_start);
            endValue.getValues(_end);
            for (int i = 0; i < 9; i++) {
                _values[i] = _start[i] + (_end[i] - _start[i]) * fraction;
            }
            Matrix result = new Matrix();
            result.setValues(_values);
            return result;
        }
    }
}
