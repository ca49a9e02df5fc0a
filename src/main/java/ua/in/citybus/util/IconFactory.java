/*
 * The marker size, speed multiplier, zero-speed angle and pointer flag are static, so every
 * constructor call resets them for all factories. Ring width, colour index and context belong to
 * one instance. createIcon and createLowFloorIcon draw the base disc at getSize pixels in the
 * current colour index. The static tintIcon and decorateIcon wrap such a bitmap through compose,
 * which works only from the icon's width and the static settings.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import ua.in.citybus.mariupol.R;

/**
 * Draws vehicle markers: a disc in the route colour inside a ring, with the route name in white.
 * decorateIcon adds the heading. Its spread is zeroSpeedAngle + speed * speedMultiplier degrees,
 * at most 180. With the pointer off (sizeToBitmap false) it is an arc of that width cut into the
 * ring. With the pointer on it is a triangle outside the disc that grows longer with the spread,
 * and the bitmap grows to hold it. A selected icon gets a translucent halo in the given colour.
 */
public class IconFactory {

    private static final int[] COLORS = {
            R.color.markerColor0, R.color.markerColor1, R.color.markerColor2, R.color.markerColor3,
            R.color.markerColor4, R.color.markerColor5, R.color.markerColor6, R.color.markerColor7,
            R.color.markerColor8, R.color.markerColor9, R.color.markerColor10, R.color.markerColor11
    };

    /**
     * The pointer setting: decorated icons then grow past the marker size to hold the pointer.
     */
    public static boolean sizeToBitmap;
    /**
     * In dp; this default lasts only until a constructor or setMarkerSize replaces it.
     */
    private static int markerSize = 28;
    private static float speedMultiplier = 2f;
    private static int zeroSpeedAngle = 5;

    private final Context context;
    private float ringWidth;
    private int colorIndex = -1;

    /**
     * Uses the saved marker settings.
     */
    public IconFactory(Context context) {
        this(context, AppSettings.getMarkerSize(), AppSettings.getMarkerRingWidth(),
                AppSettings.getMarkerSpeedMultiplier(), AppSettings.getMarkerZeroSpeedAngle(),
                AppSettings.isMarkerPointerEnabled());
    }

    /**
     * Size and ring width in dp; the size, speed multiplier, zero-speed angle and pointer are
     * shared by every IconFactory.
     */
    public IconFactory(Context context, int sizeDp, float ringWidthDp, float multiplier, int angle, boolean pointer) {
        this.context = context;
        setMarkerSize(sizeDp);
        setSpeedMultiplier(multiplier);
        setZeroSpeedAngle(angle);
        sizeToBitmap = pointer;
        setRingWidth(ringWidthDp, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void setMarkerSize(int sizeDp) {
        markerSize = sizeDp;
    }

    public static void setSpeedMultiplier(float multiplier) {
        speedMultiplier = multiplier;
    }

    public static void setZeroSpeedAngle(int angle) {
        zeroSpeedAngle = angle;
    }

    /**
     * unit is a TypedValue unit, such as COMPLEX_UNIT_DIP.
     */
    public void setRingWidth(float width, int unit) {
        ringWidth = TypedValue.applyDimension(unit, width, context.getResources().getDisplayMetrics());
    }

    /**
     * The icon's width and height in pixels.
     */
    public int getSize() {
        // For example, 28 dp at density 2 gives 56 px.
        return Math.round(markerSize * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Palette colour 0 to 11; -1 gives the default marker colour.
     */
    public int getColor(int index) {
        // Indexes past the palette wrap round: 13 gives colour 1.
        return ContextCompat.getColor(context, index < 0 ? R.color.markerColor : COLORS[index % COLORS.length]);
    }

    /**
     * The palette colour of the next icons; -1 for the default.
     */
    public void setColorIndex(int index) {
        colorIndex = index;
    }

    public Bitmap createIcon(String name) {
        return drawIcon(name, Color.WHITE);
    }

    public Bitmap createLowFloorIcon(String name, int ringColor) {
        return drawIcon(name, ringColor);
    }

    private Bitmap drawIcon(String name, int ringColor) {
        int size = getSize();
        float radius = size / 2f;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ringColor);
        // The outer circle in the ring colour is covered by the inner disc, leaving a ring
        // ringWidth pixels wide.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(getColor(colorIndex));
        canvas.drawCircle(radius, radius, radius - ringWidth, paint);

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.45f);
        // Text starts at 45% of the icon and shrinks to fit 1.6 times the inner radius. At 56 px
        // with a 4 px ring the limit is 38.4 px, so a name measuring 50 px at size 25.2 is scaled
        // to about 19.4.
        float maxWidth = (radius - ringWidth) * 1.6f;
        float textWidth = paint.measureText(name);
        if (textWidth > maxWidth) {
            paint.setTextSize(paint.getTextSize() * maxWidth / textWidth);
        }
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on the disc.
        canvas.drawText(name, radius, radius - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /**
     * The icon with a halo in the colour, without a heading.
     */
    public static Bitmap tintIcon(Bitmap icon, int color) {
        return compose(icon, color, 0, 0, true, false);
    }

    /**
     * The icon with its heading (degrees clockwise from north) in the colour; speed widens the
     * heading's spread. recycleIcon recycles the given icon once drawn.
     */
    public static Bitmap decorateIcon(Bitmap icon, int color, int heading, int speed, boolean selected, boolean recycleIcon) {
        Bitmap bitmap = compose(icon, color, heading, speed, selected, true);
        if (recycleIcon) {
            // The returned bitmap is a new one, so the caller must not use icon after asking for
            // it to be recycled.
            icon.recycle();
        }
        return bitmap;
    }

    private static Bitmap compose(Bitmap icon, int color, int heading, int speed, boolean selected, boolean showHeading) {
        float radius = icon.getWidth() / 2f;
        float pointerLength = showHeading && sizeToBitmap ? radius * 0.5f : 0;
        float halo = selected ? radius * 0.35f : 0;
        // The bitmap grows on every side by the larger of pointer and halo. A 56 px icon with the
        // pointer on has a 14 px pointer and, when selected, a 9.8 px halo, so it becomes 84 px
        // with its centre at 42.
        float margin = Math.max(pointerLength, halo);
        int size = Math.round(icon.getWidth() + margin * 2);
        float center = size / 2f;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (selected) {
            paint.setAlpha(96);
            // The halo is drawn first and the icon over it, so only a band of it shows around the
            // icon.
            canvas.drawCircle(center, center, radius + halo, paint);
            paint.setAlpha(255);
        }
        canvas.drawBitmap(icon, center - radius, center - radius, null);
        if (!showHeading) {
            return bitmap;
        }

        // Negative speeds count as zero. With a zero-speed angle of 5 and a multiplier of 2, speed
        // 30 gives 65 degrees, and speed 100 is capped at 180.
        float spread = Math.min(180f, zeroSpeedAngle + Math.max(0, speed) * speedMultiplier);
        // Canvas angles start at east and turn clockwise; headings start at north.
        float angle = heading - 90;
        if (sizeToBitmap) {
            double tip = Math.toRadians(angle);
            double left = Math.toRadians(angle - 25);
            double right = Math.toRadians(angle + 25);
            // The triangle's base spans 50 degrees on the disc edge, and its tip reaches from 40%
            // to all of pointerLength beyond the edge as the spread grows. A spread of 65 gives 28
            // plus 14 times 0.617, about 36.6 px from the centre.
            float reach = radius + pointerLength * (0.4f + 0.6f * spread / 180f);
            Path pointer = new Path();
            pointer.moveTo(center + radius * (float) Math.cos(left), center + radius * (float) Math.sin(left));
            pointer.lineTo(center + reach * (float) Math.cos(tip), center + reach * (float) Math.sin(tip));
            pointer.lineTo(center + radius * (float) Math.cos(right), center + radius * (float) Math.sin(right));
            pointer.close();
            canvas.drawPath(pointer, paint);
        } else {
            float stroke = radius * 0.25f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // Insetting by half the stroke keeps the whole arc band inside the icon's edge,
            // centred on the heading.
            float inset = center - radius + stroke / 2;
            RectF ring = new RectF(inset, inset, size - inset, size - inset);
            canvas.drawArc(ring, angle - spread / 2, spread, false, paint);
        }
        return bitmap;
    }
}
