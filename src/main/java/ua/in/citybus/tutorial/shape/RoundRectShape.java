/*
 * Rounded rectangle kept centered on the origin, then shifted to x, y and grown by the padding
 * when drawn. Its corner radii are fixed at construction, while updateBounds refreshes only the
 * width and height from the anchor.
 */
package ua.in.citybus.tutorial.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ua.in.citybus.tutorial.anchor.Anchor;

public class RoundRectShape implements Shape {

    private Rect bounds;
    private int width = 0;
    private int height = 0;
    private int radiusX = 0;
    private int radiusY = 0;
    private boolean autoUpdate = true;

    public RoundRectShape(Rect bounds, final int radiusX, final int radiusY) {
        height = bounds.height();
        width = bounds.width();
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        computeBounds();
    }

    private void computeBounds() {
        bounds = new Rect(
                -width / 2,
                -height / 2,
                width / 2,
                height / 2
        );
    }

    public void draw(Canvas canvas, final Paint paint, final int x, final int y, final int padding) {
        // An anchor with zero width or height gives empty bounds, so nothing is drawn.
        if (!bounds.isEmpty()) {
            // A new RectF is built on every draw from the padded, shifted bounds, and its corners
            // are rounded by radiusX and radiusY.
            canvas.drawRoundRect(new RectF(bounds.left + x - padding, bounds.top + y - padding, bounds.right + x + padding, bounds.bottom + y + padding), radiusX, radiusY, paint);
        }
    }

    public void updateBounds(final Anchor anchor) {
        if (autoUpdate) {
            final Rect anchorBounds = anchor.bounds();
            height = anchorBounds.height();
            width = anchorBounds.width();
            computeBounds();
        }
    }

    @Override
    public int getHeight() {
        return height;
    }
}
