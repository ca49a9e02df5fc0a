/*
 * No-op Shape: draw paints nothing, updateBounds ignores the anchor, and getHeight reports zero.
 */
package ua.in.citybus.tutorial.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import ua.in.citybus.tutorial.anchor.Anchor;

public class EmptyShape implements Shape {

  public void updateBounds(final Anchor anchor) {

  }

  public void draw(Canvas canvas, final Paint paint, final int x, final int y, final int padding) {

  }

  @Override
  public int getHeight() {
    return 0;
  }
}
