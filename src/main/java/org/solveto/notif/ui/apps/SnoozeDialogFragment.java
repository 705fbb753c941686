/*
 * Shows a SnoozeTimeDialog for one SnoozeOption and reports the value picked together with the
 * option the dialog started from. setOption must be called before the dialog is created. The
 * option is saved under "om" and restored in onCreate, so it survives recreation. The listener is
 * not saved.
 */
package org.solveto.notif.ui.apps;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import org.solveto.notif.model.SnoozeOption;
import org.solveto.notif.ui.activities.SnoozeOptionAdapter;
import org.solveto.notif.ui.snooze.SnoozeTimeDialog;

public class SnoozeDialogFragment extends DialogFragment implements SnoozeTimeDialog.OnSnoozeSetListener {

    public interface OnSnoozeChangedListener {
        void onSnoozeChanged(SnoozeDialogFragment dialog, SnoozeOption option, SnoozeOption original);
    }

    OnSnoozeChangedListener listener;

    SnoozeOption option;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            option = savedInstanceState.getParcelable("om");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SnoozeOption selected = option;
        // When the option equals SnoozeOptionAdapter.ADD_OPTION, the dialog opens on a new option
        // of the same type with preset values: (9, 0) for AT_TIME and (1, 0) for any other type.
        if (SnoozeOptionAdapter.ADD_OPTION.equals(option)) {
            switch(option.type) {
                case AT_TIME:
                    selected = new SnoozeOption(option.type,9,0);
                    break;
                default:
                    selected = new SnoozeOption(option.type,1,0);
            }
        }
        return new SnoozeTimeDialog(getActivity(), this, selected);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("om", option);
    }

    public void setListener(OnSnoozeChangedListener listener) {
        this.listener = listener;
    }

    public void setOption(SnoozeOption option) {
        this.option = option;
    }

    @Override
    public void onSnoozeSet(TimePicker view, SnoozeOption option) {
        if (listener != null) {
            // The original passed on is the option given to setOption or restored from state, not
            // the preset used for ADD_OPTION.
            listener.onSnoozeChanged(this, option,  this.option);
        }
    }
}
