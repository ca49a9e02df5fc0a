/*
 * Rectangle kept centered on the origin, then shifted to x, y and grown by the padding on every
 * side when drawn. With fillWidth, the width is Integer.MAX_VALUE, so the rectangle spans any
 * canvas horizontally.
 */
package ua.in.citybus.tutorial.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ua.in.citybus.tutorial.anchor.Anchor;

public class RectShape implements Shape {

  private Rect bounds;
  private boolean fillWidth = false;
  private int width = 0;
  private int height = 0;
  private boolean autoUpdate = true;

  public RectShape(Rect bounds, final boolean fillWidth) {
    this.fillWidth = fillWidth;
    height = bounds.height();
    width = fillWidth ? Integer.MAX_VALUE : bounds.width();
    computeBounds();
  }

  /**
   * Halving drops odd pixels: a 101 x 51 anchor gives -50..50 by -25..25. A zero width or height
   * leaves bounds empty, and then draw paints nothing.
   */
  private void computeBounds() {
    bounds = new Rect(
      -width / 2,
      -height / 2,
      width / 2,
      height / 2
    );
  }

  public void draw(Canvas canvas, final Paint paint, final int x, final int y, final int padding) {
    if (!bounds.isEmpty()) {
      canvas.drawRect(bounds.left + x - padding, bounds.top + y - padding, bounds.right + x + padding, bounds.bottom + y + padding, paint);
    }
  }

public void updateBounds(final Anchor anchor) {
  if (autoUpdate) {
    final Rect anchorBounds = anchor.bounds();
    height = anchorBounds.height();
    width = fillWidth ? Integer.MAX_VALUE : anchorBounds.width();
    computeBounds();
  }
}

  @Override
  public int getHeight() {
    return height;
  }
}
