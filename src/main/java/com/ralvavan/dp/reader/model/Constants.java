/*
 * Mutable geometry holders with public double fields: Point and Size, which Rect combines, plus a
 * conversion from Rect to Android's float RectF.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Geometry value types of the reader model (points, sizes and rectangles in page units).
 */
public class Constants {

    /**
     * A point.
     */
    public static class Point implements Serializable {
        public double x;
        public double y;

        public Point() {
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A size.
     */
    public static class Size implements Serializable {
        public double width;
        public double height;

        public Size() {
        }

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A rectangle: an origin and a size.
     */
    public static class Rect implements Serializable {
        /**
         * Both parts start as zero-valued objects, so a Rect's origin and size are never null
         * unless reassigned.
         */
        public Point origin = new Point();
        public Size size = new Size();

        public Rect() {
        }

        public Rect(double x, double y, double width, double height) {
            origin.x = x;
            origin.y = y;
            size.width = width;
            size.height = height;
        }

        public boolean isEmpty() {
            // A zero or negative width or height counts as empty, as in the default rectangle.
            return size.width <= 0 || size.height <= 0;
        }

        /**
         * Copies the four values, so afterwards the two rectangles share no Point or Size objects.
         */
        public void set(Rect other) {
            origin.x = other.origin.x;
            origin.y = other.origin.y;
            size.width = other.size.width;
            size.height = other.size.height;
        }

        /**
         * @return a new rectangle, this one multiplied by the factor
         */
        public Rect scale(double factor) {
            // Every component is multiplied, the origin included: (1, 2, 3, 4) scaled by 2 is (2,
            // 4, 6, 8).
            return new Rect(origin.x * factor, origin.y * factor, size.width * factor, size.height * factor);
        }

        /**
         * Reduces the other rectangle to its intersection with this one.
         */
        public void intersect(Rect other) {
            // The result is written into other, and this rectangle stays as it is. For example,
            // this (0, 0, 10, 10) and other (5, 5, 10, 10) leave other at (5, 5, 5, 5); disjoint
            // rectangles get a width or height of 0.
            double left = Math.max(origin.x, other.origin.x);
            double top = Math.max(origin.y, other.origin.y);
            double right = Math.min(origin.x + size.width, other.origin.x + other.size.width);
            double bottom = Math.min(origin.y + size.height, other.origin.y + other.size.height);
            other.origin.x = left;
            other.origin.y = top;
            other.size.width = Math.max(0, right - left);
            other.size.height = Math.max(0, bottom - top);
        }
    }

    public static RectF convertToAndroidRect(Rect rect) {
        // Origin plus size gives the right and bottom edges, narrowed to float: (1, 2, 3, 4)
        // becomes left 1, top 2, right 4, bottom 6.
        return new RectF((float) rect.origin.x, (float) rect.origin.y, (float) (rect.origin.x + rect.size.width), (float) (rect.origin.y + rect.size.height));
    }
}
