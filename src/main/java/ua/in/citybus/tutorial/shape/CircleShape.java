/*
 * Circle drawn centered on the draw point, with a radius of half the larger side of the anchor's
 * bounds. While autoSize is true, as it starts, updateBounds replaces any radius given to a
 * constructor or setRadius.
 */
package ua.in.citybus.tutorial.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ua.in.citybus.tutorial.anchor.Anchor;

public class CircleShape implements Shape {

  private int radius = 200;

  private boolean autoSize = true;

    public CircleShape() { }

    public CircleShape(int radius) {
      this.radius = radius;
    }

    public CircleShape(Rect bounds) {
      this(radiusFromRect(bounds));
    }

    public CircleShape(Anchor anchor) {
      this(anchor.bounds());
    }

  /**
   * Uses integer division. A 120 x 80 rect gives 60, draw with padding 6 paints a radius of 66,
   * and getHeight reports 120 without padding.
   */
  public static int radiusFromRect(final Rect rect) {
    return (Math.max(rect.width(), rect.height())) / 2;
  }

  public void draw(Canvas canvas, final Paint paint, final int x, final int y, final int padding) {
    if (radius > 0) {
      canvas.drawCircle(x, y, radius + padding, paint);
    }
  }

  public void updateBounds(final Anchor anchor) {
    if (autoSize) {
      radius = radiusFromRect(anchor.bounds());
    }
  }

  public void setRadius(int r) {
    radius = r;
  }

  @Override
  public int getHeight() {
    return radius * 2;
  }
}
