/*
 * An AlertDialog that lets the user pick a snooze option as either a clock time or an offset from
 * now, using a switch and a 24-hour time picker. The constructor inflates the layout with the
 * dialog's themed context, sets the switch from the given option's anchor and the picker from its
 * hour and minute, and keeps the label text in step with the switch. OK builds a new SnoozeOption
 * from the switch and picker and passes it to the listener, while Cancel cancels the dialog. The
 * picker's hour, minute and 24-hour mode are saved to and restored from the dialog's instance
 * state.
 */
package org.solveto.notif.ui.snooze;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.solveto.notif.AppResources;
import org.solveto.notif.model.SnoozeOption;

public class SnoozeTimeDialog extends AlertDialog
        implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    private final TimePicker timePicker;
    private final OnSnoozeSetListener listener;
    private final SwitchCompat typeToggle;
    private final TextView label;

    private final SnoozeOption option;

    public SnoozeTimeDialog(Context context, OnSnoozeSetListener listener, SnoozeOption option) {
        // A theme of 0 makes resolveTimePickerTheme fall back to the theme's timePickerDialogTheme
        // attribute.
        this(context, 0, listener, option);
    }

    /**
     * Only 0 is replaced with the resource id resolved from the context theme. Any other theme id
     * is returned unchanged.
     */
    static int resolveTimePickerTheme(Context context, int themeResId) {
        if (themeResId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
            themeResId = outValue.resourceId;
        }

        return themeResId;
    }

    public SnoozeTimeDialog(Context context, int theme, OnSnoozeSetListener listener, SnoozeOption option) {
        super(context, resolveTimePickerTheme(context, theme));

        this.listener = listener;
        this.option = option;

        // getContext() after super() is the context with the dialog theme applied, so views
        // inflated with it follow that theme.
        final Context themeContext = getContext();
        final TypedValue outValue = new TypedValue();

        context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
        final int timePickerTheme = outValue.resourceId;

        final LayoutInflater inflater = LayoutInflater.from(themeContext);
        final View view = inflater.inflate(AppResources.LayoutRes.snooze_time_picker_dialog, null);
        setView(view);
        setButton(DialogInterface.BUTTON_POSITIVE, themeContext.getString(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, themeContext.getString(android.R.string.cancel), this);

        this.label = (TextView) view.findViewById(AppResources.IdRes.type_label);
        this.typeToggle = (SwitchCompat) view.findViewById(AppResources.IdRes.type_toggle);
        // Checked means AT_TIME and unchecked means FROM_NOW. onClick reads the switch with the
        // same mapping.
        this.typeToggle.setChecked(this.option.anchor == SnoozeOption.Anchor.AT_TIME);
        this.typeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLabel();
            }
        });
        // The change listener only fires on later toggles, so the label is set once here to match
        // the initial state.
        updateLabel();

        this.timePicker = (TimePicker) view.findViewById(AppResources.IdRes.timePicker);

        // by default the time picker is a 24 hour dialog
        this.timePicker.setIs24HourView(true);
        // The picker starts in 24-hour mode, so the option's hour is shown as-is on a 0–23 clock.
        this.timePicker.setCurrentHour(this.option.getHour());
        this.timePicker.setCurrentMinute(this.option.getMinute());
        this.timePicker.setOnTimeChangedListener(this);
    }

    private void updateLabel(){
        final Context context = getContext();
        final String label;
        if(this.typeToggle.isChecked()){
            label = context.getString(AppResources.StringRes.activity_snooze_adv_snooze_at_time);
        } else {
            label = context.getString(AppResources.StringRes.activity_snooze_adv_snooze_from_now);
        }
        this.label.setText(label);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // not really used as we use Ok/Cancel
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case BUTTON_NEGATIVE:
                // Cancelling fires the dialog's cancel listener. The listener passed in here is
                // never called on this path.
                cancel();
                break;
            case BUTTON_POSITIVE:
                if (listener != null) {
                    final SnoozeOption.Anchor anchor;
                    if(this.typeToggle.isChecked()){
                        anchor = SnoozeOption.Anchor.AT_TIME;
                    } else {
                        anchor = SnoozeOption.Anchor.FROM_NOW;
                    }

                    // A fresh option is built rather than changing the one passed in. For example,
                    // switch off with the picker at 1:30 gives FROM_NOW, hour 1, minute 30.
                    final SnoozeOption option = new SnoozeOption(
                            anchor,
                            this.timePicker.getCurrentHour(),
                            this.timePicker.getCurrentMinute());
                    listener.onSnoozeSet(timePicker, option);
                    break;
                }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // These keys must match the ones read back in onRestoreInstanceState.
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", timePicker.getCurrentHour());
        state.putInt("minute", timePicker.getCurrentMinute());
        state.putBoolean("is24hour", timePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt("hour");
        int minute = savedInstanceState.getInt("minute");
        // The 24-hour mode is restored before the hour and minute are set, so the time is shown in
        // the restored mode.
        timePicker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the OK button).
     */
    public interface OnSnoozeSetListener {
        /**
         * @param view The view associated with this listener.
         * @param option The chosen snooze option.
         */
        void onSnoozeSet(TimePicker view, SnoozeOption option);
    }
}
