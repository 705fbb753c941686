package org.solveto.notif.ui.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.solveto.notif.AppResources;

/**
 *
 * Preference class that presents a {@link SeekBar} in a dialog, primarily intended for editing integer values.
 *
 * Requires a {@link org.solveto.notif.ui.preference.SeekBarDialogPreference.ValueStore} implementation for value (initialization,
 * reading, writing and optional preview), as well as minValue, maxValue and step attribute values.
 *
 */
public final class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {


    /**
     * Snap size used by clampValue; 0 or 1 disables snapping.
     */
    private final int step;

    /**
     * The bar runs from 0 to max - min, and progress 0 stands for min.
     */
    private int max;
    private int min;

    private TextView valueLabel;

    private SeekBar seekBar;

    private ValueStore valueStore;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any of the three attributes left out of the XML reads as 0.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, AppResources.styleable.SeekBarDialogPreference, 0, 0);
        max = styledAttrs.getInt(AppResources.styleable.SeekBarDialogPreference_maxValue, 0);
        min = styledAttrs.getInt(AppResources.styleable.SeekBarDialogPreference_minValue, 0);
        step = styledAttrs.getInt(AppResources.styleable.SeekBarDialogPreference_stepValue, 0);
        styledAttrs.recycle();

        setDialogLayoutResource(AppResources.layout.seek_bar_dialog);
    }

    public void setMax(int value) {
        max = value;
        if (seekBar != null) {
            // The bar exists only once the dialog view is built; before that, onCreateDialogView
            // applies the range.
            seekBar.setMax(max - min);
        }
    }

    public void setMin(int value) {
        min = value;
        if (seekBar != null) {
            seekBar.setMax(max - min);
        }
    }


    public void setValueStore(ValueStore valueStore) {

        this.valueStore = valueStore;
        // The store is read at once to fill the summary, so it must be non-null. It must also be
        // set before the dialog is bound.
        int value = this.valueStore.loadValue(getKey());
        setSummary(this.valueStore.formatValue(value));
    }

    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();
        seekBar = (SeekBar) v.findViewById(AppResources.id.seek_bar_dialog_bar);
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(this);
        valueLabel = (TextView) v.findViewById(AppResources.id.seek_bar_dialog_value);
        return v;
    }

    private int valueToProgress(int value) {
        return value - min;
    }

    private int progressToValue(int progress) {
        return min + progress;
    }

    private int clampValue(int value) {
        // With min 0, max 100 and step 10, the value 57 becomes 50, and 130 becomes 100.
        int clamped = Math.min(max, Math.max(min, value));
        if (step > 1) {
            clamped -= (clamped - min) % step;
        }
        return clamped;
    }

    private int snapProgress(int progress) {
        return clampValue(progressToValue(progress));
    }

    /**
     * Super is not called; the label and the bar are filled from the store instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onBindDialogView(View v) {

        int currentValue = valueStore.loadValue(getKey());
        valueLabel.setText(valueStore.formatValue(currentValue));
        // The stored value is clamped first, so an out-of-range value still puts the thumb inside
        // the bar.
        seekBar.setProgress(valueToProgress(clampValue(currentValue)));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        builder.setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setNeutralButton(AppResources.string.use_default, this);
    }

    @Override
        public void onClick(DialogInterface dialog, int which) {

        // Kept first so DialogPreference still records which button closed the dialog.
        super.onClick(dialog, which);

        String key = getKey();
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // The summary shows the default before the store resets. Cancel writes nothing, so a
            // value already sent through previewValue stays.
            int defaultVal = valueStore.loadDefault(key);
            setSummary(valueStore.formatValue(defaultVal));
            valueStore.resetValue(key);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            int newValue = snapProgress(seekBar.getProgress());
            setSummary(valueStore.formatValue(newValue));
            valueStore.saveValue(newValue, key);
        }
    }

    /**
     * Calls {@link ValueStore#formatValue(int)} for changed progress values
     * @param progress
     * @param fromUser
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // From here on, progress holds a snapped value rather than a bar position.
        progress = snapProgress(progress);
        valueLabel.setText(valueStore.formatValue(progress));

        // Only programmatic changes move the thumb to the snapped spot; during a drag only the
        // label snaps. A snapped position maps to itself, so the nested callback sets the same
        // progress and stops.
        if (!fromUser) {
            this.seekBar.setProgress(valueToProgress(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Previewed only when the finger lifts, not on every move.
        valueStore.previewValue(snapProgress(seekBar.getProgress()));
    }

    /**
     * Loading, saving, previewing, label formatting and reset for the stored values associated with
     * the {@link SeekBarDialogPreference} instance.
     *
     */
    public interface ValueStore {

        /**
         * Loads value previously stored in the store for the key supplied. This will be called with
         * the {@link android.preference.Preference} key to load the preference value.
         *
         * @param key
         * @return value of preference
         */
        int loadValue(String key);

        /**
         * Stores the value passed for the key supplied.
         *
         * @param newValue integer, must fall between minValue and maxValue
         * @param key
         */
        void saveValue(int newValue, String key);

        /**
         * Returns the text label for given value, used for both the active value label and the
         * {@link android.preference.Preference} summary
         *
         * @param value
         * @return
         */
        String formatValue(int value);

        /**
         * Returns the default value for the key toggle. This will be called with the
         * {@link android.preference.Preference} key in order to reset to the default value.
         *
         * @return
         */
        int loadDefault(String key);

        /**
         * Stores the value passed immediately, implementations may notify a listener somewhere watching for
         * changes to the key.
         *
         * @param newValue integer, must fall between minValue and maxValue
         */
        void previewValue(int newValue);

        /**
         * Resets to the default for a key.
         *
         * @param key
         */
        void resetValue(String key);
    }



}
