/*
 * Outline drawn centered at a point, grown by padding, resized from an anchor's bounds.
 */
package ua.in.citybus.tutorial.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import ua.in.citybus.tutorial.anchor.Anchor;

public interface Shape {

  int getHeight();

  void draw(Canvas canvas, Paint paint, int x, int y, int padding);

  void updateBounds(final Anchor anchor);

}
