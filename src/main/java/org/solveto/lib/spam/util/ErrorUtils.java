/*
 * Builds Crouton messages for an activity: alert-style errors that disappear after three seconds,
 * and retry messages with a button that stay until they are hidden. The id-based variants either
 * use the Crouton's default placement or attach to the view group whose id is passed, with -1
 * meaning none. The ViewGroup-based retry inflates its layout against that parent and also sets
 * the button text. Each method returns a configured Crouton without showing it, so the caller must
 * show it.
 */
package org.solveto.lib.spam.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.solveto.lib.spam.R;

public class ErrorUtils {

	/**
	 * Equal to View.NO_ID, which an assigned view id does not use, so it cannot clash with a real
	 * view group's id.
	 */
	private static final int NO_VIEWGROUP_ID = -1;

	public static Crouton error(Activity act, String label) {
		return error(act, label, NO_VIEWGROUP_ID);
	}

	/**
	 * Shown in the ALERT style for 3000 ms, i.e. three seconds.
	 */
	public static Crouton error(Activity act, String label, int viewGroupId) {
        Crouton crouton;
        if (viewGroupId == NO_VIEWGROUP_ID) {
            crouton = Crouton.makeText(act, label, Style.ALERT);
        } else {
            crouton = Crouton.makeText(act, label, Style.ALERT, viewGroupId);
        }

        Configuration.Builder configBuilder = new Configuration.Builder();
        configBuilder.setDuration(3000);
        Configuration config = configBuilder.build();
        crouton.setConfiguration(config);
        return crouton;
	}

	public static Crouton retry(Activity act, String label, View.OnClickListener listener) {
		return retry(act, label, listener, NO_VIEWGROUP_ID);
	}

	public static Crouton retry(Activity act, String label, View.OnClickListener listener, int viewGroupId) {
		View v = inflateRetryView(act, label, listener);
		Crouton crouton;
		if (viewGroupId == NO_VIEWGROUP_ID) {
			crouton = Crouton.make(act, v);
		} else {
			crouton = Crouton.make(act, v, viewGroupId);
		}
		Configuration.Builder configBuilder = new Configuration.Builder();
		// An infinite duration keeps the retry message visible until it is hidden explicitly, for
		// example from the click listener.
		configBuilder.setDuration(Configuration.DURATION_INFINITE);
		Configuration config = configBuilder.build();
		crouton.setConfiguration(config);
		return crouton;
	}

	public static Crouton retry(Activity act, String label, String buttonLabel, View.OnClickListener listener,
								ViewGroup viewGroup) {
		View v = inflateRetryView(act, label, buttonLabel, viewGroup, listener);
		// Attaches to the given ViewGroup object directly rather than looking it up by id.
		Crouton crouton = Crouton.make(act, v, viewGroup);
		Configuration.Builder configBuilder = new Configuration.Builder();
		configBuilder.setDuration(Configuration.DURATION_INFINITE);
		Configuration config = configBuilder.build();
		crouton.setConfiguration(config);
		return crouton;
	}

	static View inflateRetryView(Context context, String label, View.OnClickListener listener) {
		LayoutInflater inflater = getInflater(context);
		// With a null parent, the layout parameters on the root of error_retry_view are not
		// applied to the inflated view.
		View v = inflater.inflate(R.layout.error_retry_view, null);
		TextView tv = (TextView) v.findViewById(R.id.error_label);
		Button b = (Button) v.findViewById(R.id.error_retry);
		tv.setText(label);
		b.setOnClickListener(listener);
		return v;
	}

	static View inflateRetryView(Context context, String label, String buttonLabel, ViewGroup parent,
			View.OnClickListener listener) {
		LayoutInflater inflater = getInflater(context);
		// Passing the parent with attachToRoot set to false applies its layout parameters without
		// adding the view to the parent.
		View v = inflater.inflate(R.layout.error_retry_view, parent, false);
		TextView tv = (TextView) v.findViewById(R.id.error_label);
		Button b = (Button) v.findViewById(R.id.error_retry);
		tv.setText(label);
		// Only this variant sets the button text; the other inflater keeps the layout's own button
		// label.
		b.setText(buttonLabel);
		b.setOnClickListener(listener);
		return v;
	}

	static LayoutInflater getInflater(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater;
	}
}
