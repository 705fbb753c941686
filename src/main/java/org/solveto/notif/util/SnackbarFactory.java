/*
 * Builds a Snackbar on the given parent with an optional action and an elevation given in dp; the
 * action is added only for a non-empty label, and the elevation is converted to pixels through the
 * context's display metrics.
 */
package org.solveto.notif.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

public class SnackbarFactory
{

	public static Snackbar createSnackbar(Context ctx, View parent, String text, int length, String actionLabel, final View.OnClickListener actionCallback, int elevation)
	{
		Resources resources = ctx.getResources();
		Snackbar snackbar = Snackbar.make(parent, text, length);
		if(!TextUtils.isEmpty(actionLabel))
		{
			snackbar.setAction(actionLabel, actionCallback);
		}
		// For example, elevation 6 at density 2.0 becomes 12 px.
		ViewCompat.setElevation(snackbar.getView(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevation, resources.getDisplayMetrics()));
		return snackbar;
	}

}
