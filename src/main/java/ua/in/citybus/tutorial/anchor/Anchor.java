/*
 * Describes a point and a rectangle for the tutorial to point at. OFF_SCREEN puts the center at
 * (1000000, 1000000) with a 380 by 380 square around it.
 */
package ua.in.citybus.tutorial.anchor;

import android.graphics.Point;
import android.graphics.Rect;

public interface Anchor {

    Anchor OFF_SCREEN = new Anchor() {

        @Override
        public Point center() {
            return new Point(1000000, 1000000);
        }

        @Override
        public Rect bounds() {
            Point position = center();
            final int x = position.x;
            final int y = position.y;
            // Extends 190 pixels on each side of the center point.
            return new Rect(x - 190, y - 190, x + 190, y + 190);
        }

    };

    Point center();
    Rect bounds();

}
