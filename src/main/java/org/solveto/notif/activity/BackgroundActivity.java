/*
 * Base for fragment-content activities that paint the window's decor view with the screen
 * background color from Settings2. The color is applied in onCreate and again on every onResume,
 * so a setting changed while paused shows on return; the last applied color is remembered so an
 * unchanged value is not repainted.
 */
package org.solveto.notif.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.solveto.lib.fragment.FragmentContentActivity;
import org.solveto.notif.manager.Settings2;

public abstract class BackgroundActivity extends FragmentContentActivity
{

	protected Settings2 themeManager;

	/**
	 * Last color applied, null until the first update; boxed so that "none yet" differs from every
	 * int color.
	 */
	private Integer backgroundColor;

	// Applies the configured screen background color to the window.
	// Call super.onCreate(...) as first instruction in children implementations.

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		themeManager = Settings2.getInstance(this);
		updateBackground();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateBackground();
	}

	private void updateBackground()
	{
		Window window = getWindow();
		if(window != null)
		{
			View view = window.getDecorView();
			if(view != null)
			{
				int color = themeManager.getScreenBkgColor();
				// Comparing Integer with int unboxes, so values are compared, not references.
				if(backgroundColor == null || backgroundColor != color)
				{
					backgroundColor = color;
					view.setBackgroundColor(backgroundColor);
				}
			}
		}
	}

}
