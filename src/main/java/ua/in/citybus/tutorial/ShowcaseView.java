/*
 * Builder creates the view at once and writes each setting straight into it. build then picks the
 * cut-out shape from the target set so far, so setTarget must come before build. show attaches the
 * overlay to the window's decor view, which brings layout, placeBox and onDraw. A global layout
 * listener places the box again whenever the page beneath lays out. dismiss records single use,
 * detaches the overlay, and calls the step's listener and then the sequence.
 */
package ua.in.citybus.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.tutorial.anchor.Anchor;
import ua.in.citybus.tutorial.anchor.ViewAnchor;
import ua.in.citybus.tutorial.shape.CircleShape;
import ua.in.citybus.tutorial.shape.EmptyShape;
import ua.in.citybus.tutorial.shape.RectShape;
import ua.in.citybus.tutorial.shape.Shape;

/**
 * One tutorial step: a dark overlay over the whole window with the target's shape cut out, and a
 * box with a title, a text, a dismiss button and an optional skip button, placed below the target
 * when it lies in the upper half and above it otherwise. A singleUse step stores its status in
 * "material_showcaseview_prefs" as "status_" + id: -1 once dismissed, and then it is not shown
 * again.
 */
public class ShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS_PREFIX = "status_";

    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final View box;
    private final TextView titleView, contentView;
    private final Button dismissButton, skipButton;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::placeBox;
    private Anchor target = Anchor.OFF_SCREEN;
    private Shape shape;
    private int shapePadding, textPadding, offset;
    private String singleUseId;
    private ShowcaseListener listener, sequenceListener;
    private boolean dismissed;

    private ShowcaseView(Context context) {
        super(context);
        // A FrameLayout skips onDraw unless this flag is cleared, and the mask is drawn there.
        setWillNotDraw(false);
        // The overlay takes every touch, so the page under it stays still.
        setClickable(true);
        // A CLEAR paint makes whatever it draws fully transparent, which is how the cut-out is
        // made.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskColor = ContextCompat.getColor(context, R.color.showcase_mask);
        LayoutInflater.from(context).inflate(R.layout.tutorial_showcase, this, true);
        box = findViewById(R.id.showcase_box);
        titleView = findViewById(R.id.showcase_title);
        contentView = findViewById(R.id.showcase_text);
        dismissButton = findViewById(R.id.showcase_dismiss);
        skipButton = findViewById(R.id.showcase_skip);
        dismissButton.setOnClickListener(v -> dismiss());
    }

    private static boolean isUsed(Context context, String id) {
        // An id that was never stored reads as 0, so a new step counts as unused.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(STATUS_PREFIX + id, 0) == -1;
    }

    void setSequenceListener(ShowcaseListener sequenceListener) {
        this.sequenceListener = sequenceListener;
    }

    public void setSkipListener(View.OnClickListener skipListener) {
        // The skip button only runs this listener; it neither dismisses the step nor stops a
        // sequence by itself.
        skipButton.setOnClickListener(skipListener);
    }

    /**
     * Adds the overlay to the activity's window. Returns false, showing nothing, when this
     * singleUse step was already dismissed once.
     */
    public boolean show(Activity activity) {
        if (singleUseId != null && isUsed(activity, singleUseId)) {
            return false;
        }
        // Attaching only when detached keeps a repeated show from adding the overlay twice; the
        // listener is still told each time.
        if (getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (listener != null) {
            listener.onDisplayed(this);
        }
        return true;
    }

    /**
     * Removes the overlay without telling anyone.
     */
    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Marks a singleUse step used, removes the overlay and tells the listener, then the sequence.
     * Only the first call counts.
     */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (singleUseId != null) {
            // apply updates the in-memory preferences at once and writes to disk later, so isUsed
            // already sees -1 when the sequence tries its next step.
            getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(STATUS_PREFIX + singleUseId, -1).apply();
        }
        hide();
        if (listener != null) {
            listener.onDismissed(this);
        }
        if (sequenceListener != null) {
            // The sequence goes last, after the step's own listener has run.
            sequenceListener.onDismissed(this);
        }
    }

    private Point targetCenter() {
        Point center = target.center();
        int[] own = new int[2];
        getLocationInWindow(own);
        // Subtracting this view's location in the window gives the centre relative to the overlay,
        // for both placing the box and drawing the cut-out.
        center.offset(-own[0], -own[1]);
        return center;
    }

    private void placeBox() {
        int height = getHeight();
        int boxHeight = box.getHeight();
        int y = (height - boxHeight) / 2;
        if (target != Anchor.OFF_SCREEN) {
            shape.updateBounds(target);
            Point center = targetCenter();
            // With a 2000 px overlay, a 400 px box, a 100 px shape, paddings of 10 and 20 and no
            // offset, gap is 80: a centre at 300 puts the box top at 380, and a centre at 1800
            // puts it at 1320.
            int gap = shape.getHeight() / 2 + shapePadding + textPadding + offset;
            y = center.y < height / 2 ? center.y + gap : center.y - gap - boxHeight;
        }
        // Keeps the box inside the overlay; when the box is taller than the overlay, max wins and
        // the box starts at 0.
        box.setTranslationY(Math.max(0, Math.min(y, height - boxHeight)));
        // Redraws so the cut-out follows the target's new bounds.
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeBox();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The target may move when the page under the overlay lays out again.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Paired with the add in onAttachedToWindow, so a detached overlay stops reacting to
        // layouts.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The mask and the cut-out go into their own layer, so the cleared pixels become
        // see-through when the layer is composited over the page.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColor);
        if (target != Anchor.OFF_SCREEN) {
            shape.updateBounds(target);
            Point center = targetCenter();
            shape.draw(canvas, eraser, center.x, center.y, shapePadding);
        }
        canvas.restoreToCount(layer);
    }

    public static class Builder {

        private final ShowcaseView view;
        private boolean noShape, rectangle;

        public Builder(FragmentActivity activity) {
            // The view exists from here on, so each setter changes it directly.
            view = new ShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = new ViewAnchor(target);
            return this;
        }

        /**
         * shapePadding grows the cut-out around the target; textPadding is the gap between the
         * cut-out and the text box.
         */
        public Builder setPadding(int shapePadding, int textPadding) {
            view.shapePadding = shapePadding;
            view.textPadding = textPadding;
            return this;
        }

        /**
         * Extra distance between the target and the text box; negative moves the box closer.
         */
        public Builder setOffset(int offset) {
            view.offset = offset;
            return this;
        }

        public Builder withoutShape() {
            noShape = true;
            return this;
        }

        public Builder withRectangleShape() {
            rectangle = true;
            return this;
        }

        public Builder setTitleText(int resId) {
            view.titleView.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.contentView.setText(resId);
            return this;
        }

        public Builder setDismissText(int resId) {
            view.dismissButton.setText(resId);
            return this;
        }

        /**
         * The skip button shows only when it has a text.
         */
        public Builder setSkipText(int resId) {
            view.skipButton.setText(resId);
            view.skipButton.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public Builder setListener(ShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public ShowcaseView build() {
            // withoutShape wins over withRectangleShape. The rectangle takes the target's bounds
            // at this moment, while the circle keeps the anchor itself.
            view.shape = noShape ? new EmptyShape()
                    : rectangle ? new RectShape(view.target.bounds(), false)
                    : new CircleShape(view.target);
            return view;
        }
    }
}
