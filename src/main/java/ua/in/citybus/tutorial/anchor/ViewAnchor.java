/*
 * Anchors the tutorial to a View using window coordinates from getLocationInWindow. Both values
 * are recomputed on every call, so they follow later layout changes.
 */
package ua.in.citybus.tutorial.anchor;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewAnchor implements Anchor {

    private final View view;

    public ViewAnchor(View view) {
        this.view = view;
    }

    @Override
    public Point center() {
        final int[] position = new int[2];
        view.getLocationInWindow(position);

        // The center uses the laid-out width and height, while bounds() below uses the measured
        // sizes. The two can differ before layout completes.
        final int x = position[0] + (view.getWidth() / 2);
        final int y = position[1] + (view.getHeight() / 2);

        return new Point(x, y);
    }

    @Override
    public Rect bounds() {
        final int[] position = new int[2];
        view.getLocationInWindow(position);

        return new Rect(position[0], position[1],
                position[0] + view.getMeasuredWidth(),
                position[1] + view.getMeasuredHeight());
    }

}
