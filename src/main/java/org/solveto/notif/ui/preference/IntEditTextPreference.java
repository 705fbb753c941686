/*
 * Stores the text typed into an EditTextPreference as an int in the preferences rather than as a
 * string. Reads convert the stored int back to text, and writes parse the text first.
 */
package org.solveto.notif.ui.preference;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * EditTextPreference implementation that persists {@link Integer} instead of {@link String} values
 *
 */
public class IntEditTextPreference extends EditTextPreference {



    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(LOLLIPOP)
    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // A null default becomes -1 before the stored int is read, so with nothing stored the text
        // is "-1". A non-numeric default makes parseInt throw NumberFormatException. For example,
        // default "5" with nothing stored returns "5".
        return String.valueOf(getPersistedInt(defaultReturnValue != null ? Integer.parseInt(defaultReturnValue) : -1));
    }

    @Override
    protected boolean persistString(String value) {
        // When persistence is off, nothing is written and false is returned.
        if (shouldPersist()) {
            if (!TextUtils.isEmpty(value)) {
                try {
                    // Text such as "abc", or a number beyond int range, throws here. The exception
                    // is swallowed, so nothing is written.
                    persistInt(Integer.valueOf(value));
                    return true;
                } catch (NumberFormatException ex) {
                    // ignore
                }
            }
            // Empty or unparsable input still reports true, even though nothing was stored.
            return true;
        }
        return false;
    }

}
