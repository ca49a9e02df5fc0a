/*
 * Map scale bar view fed by update with a camera position. update computes the metres per screen
 * pixel and the longest round distance that fits the view's width. It stores that distance's bar
 * length and label, then asks for a redraw. onDraw only paints that stored state, so nothing shows
 * until update has run.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Locale;

/**
 * Scale bar of a map: a line as long as a round distance (1, 2 or 5 times a power of ten metres)
 * that fits the view's width at the camera's latitude and zoom, with that distance above it.
 */
public class MapScaleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Density turns the map's points into screen pixels and also scales the stroke and text.
     */
    private final float density;
    private float barLength;
    private String label = "";

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(0xFF424242);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(11 * density);
    }

    /**
     * Ground metres per map point are 156543.03 · cos(latitude) / 2^zoom; a point is one density
     * unit on the screen.
     */
    public void update(CameraPosition position) {
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(position.target.latitude))
                / Math.pow(2, position.zoom) / density;
        // Before layout the width is 0, so 100 dp is used instead as the room for the bar.
        int maxWidth = getWidth() > 0 ? getWidth() : (int) (100 * density);
        double maxMeters = metersPerPixel * maxWidth;
        // Starts from the largest power of ten below the room, then tries 5x and 2x; at zoom 15,
        // latitude 0, density 2 and 400 px width there are about 2.389 m per pixel and 955.5 m of
        // room, giving 100, then 500 m.
        double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (meters * 5 <= maxMeters) {
            meters *= 5;
        } else if (meters * 2 <= maxMeters) {
            meters *= 2;
        }
        // In that example the bar is 500 / 2.389, about 209 px long.
        barLength = (float) (meters / metersPerPixel);
        // Round distances of 1000 m or more are whole kilometres, so 2000 gives "2 km" and 500
        // gives "500 m".
        label = meters >= 1000
                ? String.format(Locale.US, "%d km", (int) (meters / 1000))
                : String.format(Locale.US, "%d m", (int) meters);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the line a stroke width above the bottom edge, with the text 3 dp above the line.
        float y = getHeight() - paint.getStrokeWidth();
        canvas.drawLine(0, y, barLength, y, paint);
        canvas.drawText(label, 0, y - 3 * density, paint);
    }
}
