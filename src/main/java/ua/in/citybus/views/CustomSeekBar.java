/*
 * SeekBar that maps its integer progress to a float value from layout attributes. The constructor
 * reads the attributes, sizes the bar to the number of steps and registers itself as its own
 * change listener. Every progress change, whether from a user or from code, is forwarded to an
 * optional OnValueChangeListener with the mapped value.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import ua.in.citybus.mariupol.R;

/**
 * A SeekBar whose progress p stands for the value minValue + p * stepSize, up to maxValue; the
 * three come from the layout's app:minValue, app:maxValue and app:stepSize (0, 100 and 1 when
 * left out).
 */
public class CustomSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Receives the raw progress and the mapped value together.
     */
    public interface OnValueChangeListener {
        void onValueChanged(SeekBar seekBar, int progress, float value);
    }

    private final float minValue;
    private final float stepSize;
    private OnValueChangeListener listener;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar);
        minValue = a.getFloat(R.styleable.CustomSeekBar_minValue, 0f);
        stepSize = a.getFloat(R.styleable.CustomSeekBar_stepSize, 1f);
        float maxValue = a.getFloat(R.styleable.CustomSeekBar_maxValue, 100f);
        a.recycle();
        // The number of steps is rounded, for example min 5, max 30 and step 2.5 give a max of 10
        // steps.
        setMax(Math.round((maxValue - minValue) / stepSize));
        // SeekBar keeps one change listener, so a later setOnSeekBarChangeListener call replaces
        // this one and stops the value callbacks.
        super.setOnSeekBarChangeListener(this);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public float getNormalizedValue() {
        // With min 5 and step 2.5, progress 4 gives 15.
        return minValue + getProgress() * stepSize;
    }

    public void setValue(int value) {
        // Takes a whole number; setValue(15) with min 5 and step 2.5 sets progress 4, and a value
        // off the grid rounds to the nearest step, while the bar itself clamps anything outside 0
        // to max.
        setProgress(Math.round((value - minValue) / stepSize));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without a listener, changes are simply dropped; fromUser is not passed on, so callers
        // can't tell user moves from setValue.
        if (listener != null) {
            listener.onValueChanged(seekBar, progress, getNormalizedValue());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
