/*
 * Edits a float preference by mapping it onto an integer SeekBar. Styled attributes set the range,
 * step and display format. Binding sizes the bar and fills the value text, and the drag callbacks
 * turn progress back into a float. While the user drags, the text follows the thumb and, if
 * continuousUpdate is set, each move is offered to the change listener. On release the listener is
 * asked again, and the value is persisted only if it accepts.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ua.in.citybus.mariupol.R;

public final class FloatSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueText;

    private float minValue;
    private float maxValue;
    private float stepSize;
    private float currentValue;
    private float defaultValue;
    private String valueFormat;

    /**
     * When true, every user drag step goes to the change listener, not only the final value on
     * release.
     */
    boolean continuousUpdate;

    public FloatSeekBarPreference(Context context) {
        this(context, null);
    }

    public FloatSeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarPreferenceStyle);
    }

    public FloatSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FloatSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setLayoutResource(R.layout.preference_float_seekbar);

        // Attributes missing from XML fall back to min 0, max 1, step 0.1 and format "%3.1f", so a
        // default bar has 10 steps.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatSeekBarPreference, defStyleAttr, defStyleRes);

        continuousUpdate = a.getBoolean(R.styleable.FloatSeekBarPreference_continuousUpdate, false);
        minValue = a.getFloat(R.styleable.FloatSeekBarPreference_minValue, 0.0f);
        maxValue = a.getFloat(R.styleable.FloatSeekBarPreference_maxValue, 1.0f);
        stepSize = a.getFloat(R.styleable.FloatSeekBarPreference_stepSize, 0.1f);

        String s = a.getString(R.styleable.FloatSeekBarPreference_valueFormat);
        valueFormat = s != null ? s : "%3.1f";

        a.recycle();
    }

    /**
     * Does nothing before the view is bound. Progress is truncated by the int cast: with min 0,
     * step 0.1 and current 0.35, progress becomes 3.
     */
    private void updateSeekBar() {
        if (seekBar != null) {
            seekBar.setMax((int)((maxValue - minValue) / stepSize));
            seekBar.setProgress((int)((currentValue - minValue) / stepSize));
        }
    }

    /**
     * notifyChanged causes a rebind, which moves the bar and the text; the change listener is not
     * consulted on this path.
     */
    public final void setCurrentValue(float value) {
        currentValue = value;

        persistFloat(value);
        notifyChanged();
    }

    public void setMinValue(float value) {
        minValue = value;

        updateSeekBar();
    }

    /**
     * While the view is bound, the bar's progress wins over the stored field, so the result snaps
     * to the step grid: progress 4, min 1 and step 0.5 give 3.0.
     */
    public final float getCurrentValue() {
        float offset = currentValue - minValue;

        if (seekBar != null) {
            offset = seekBar.getProgress() * stepSize;
        }

        return minValue + offset;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Taps on the row do nothing; only the SeekBar changes the value.
        holder.itemView.setClickable(false);

        seekBar = (SeekBar)holder.findViewById(R.id.seekbar);
        valueText = (TextView)holder.findViewById(R.id.seekbar_value);

        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax((int)((maxValue - minValue) / stepSize));
        seekBar.setProgress((int)((currentValue - minValue) / stepSize));
        seekBar.setEnabled(isEnabled());

        // The text shows currentValue as stored, which may lie between grid points while the bar
        // shows the truncated step.
        valueText.setText(String.format(valueFormat, currentValue));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Cached so onSetInitialValue still has the XML default when it receives a non-Float
        // argument.
        defaultValue = a.getFloat(index, 0.0f);
        return defaultValue;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        currentValue = getPersistedFloat(defaultValue instanceof Float ? (float)defaultValue : this.defaultValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, such as those during binding, arrive with fromUser false
        // and leave currentValue untouched.
        if (fromUser) {
            currentValue = minValue + progress * stepSize;

            valueText.setText(String.format(valueFormat, currentValue));

            if (continuousUpdate) {
                callChangeListener(currentValue);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Recomputed from the final progress, so the persisted value always lies on the step grid.
        currentValue = minValue + seekBar.getProgress() * stepSize;

        // Stores the value once the change listener accepts it.
        if (callChangeListener(currentValue)) persistFloat(currentValue);
    }
}
