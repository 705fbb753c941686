/*
 * Static helpers for notification views: status bar height lookup, background color choice, the
 * highest child elevation in a RecyclerView, recursive text coloring, and a one-shot window-attach
 * callback. The default background color is computed once per process from the platform's
 * notification title text color and kept in static fields. After that first call, every later call
 * returns the cached value, whatever context it passes. getBackgroundColor resolves to that same
 * default color for every item.
 */
package org.solveto.notif.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.AppResources;

public class NotifUtils
{

	/**
	 * Reads the platform "status_bar_height" dimen in pixels; a missing id or a 0 result falls
	 * back to a table keyed by screen density.
	 */
	public static int statusBarHeight(Context context)
	{
		int height = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
		{
			height = context.getResources().getDimensionPixelSize(resourceId);
		}
		if(height == 0)
		{
			height = defaultStatusBarHeight(context);
		}
		return height;
	}

	/**
	 * densityDpi 120, 160 and 240 map to 19, 25 and 38, and any other density, including higher
	 * ones, gets 25.
	 */
	static int defaultStatusBarHeight(Context context)
	{
		int height;
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi)
		{
			case 120:
				height = 19;
				break;
			case 160:
				height = 25;
				break;
			case 240:
				height = 38;
				break;
			default:
				height = 25;
				break;
		}
		return height;
	}

	public static int getBackgroundColor(Context context, NotifModel item)
	{
		boolean isPersistentTransport = NotificationUtils.isPersistedTransport(item);
		return getBackgroundColorFor(context, isPersistentTransport, item.getFlags());
	}

	 private static int getBackgroundColorFor(Context context, boolean isPersistentTransport, int flags)
	 {
		return getDefaultBackgroundColor(context);
	}

	/**
	 * Largest elevation among the recycler's currently attached children, skipping exceptView; it
	 * is 0 when there are no other children or none is above 0.
	 */
	public static float maxElevation(RecyclerView recyclerView, View exceptView)
	{
		int childCount = recyclerView.getChildCount();
		float maxElevation = 0;
		for(int i = 0; i < childCount; i++)
		{
			View child = recyclerView.getChildAt(i);
			if(child != exceptView)
			{
				float elevation = ViewCompat.getElevation(child);
				if(elevation > maxElevation) maxElevation = elevation;
			}
		}
		return maxElevation;
	}

	// Get default notification bkg color

	static int cachedBackgroundColor;
	/**
	 * Static, so once set the cached color holds for the whole process.
	 */
	static boolean cached = false;

	public static int getDefaultBackgroundColor(Context context)
	{
		if(cached)
		{
			return cachedBackgroundColor;
		}
		else
		{
			//The background is picked from the luminance of the notification title text color.
			Resources resources = context.getResources();
			// Fallback used when the title style has no textColor value.
			int primaryLightTextColor        = resources.getColor(AppResources.ColorRes.primary_text_default_material_light);

			int[] attrs = { android.R.attr.textColor };
			int primaryColor = primaryLightTextColor;
			// Lollipop and later read the Material notification title style, and older releases
			// read the status bar event title style.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				TypedArray ta = context.obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification_Title, attrs);
				primaryColor = ta.getColor(0, primaryLightTextColor);
				ta.recycle();
			}
			else
			{
				TypedArray ta = context.obtainStyledAttributes(android.R.style.TextAppearance_StatusBar_EventContent_Title, attrs);
				primaryColor = ta.getColor(0, primaryLightTextColor);
				ta.recycle();
			}
			int bkgColor = 0;
			// Light title text (luminance above 0.5, as for white near 1.0) selects the legacy
			// background, and darker text selects the material one.
			boolean lightColors = ColorUtils.calculateLuminance(primaryColor) > 0.5;
			if(lightColors)
			{
				bkgColor = resources.getColor(AppResources.ColorRes.notification_legacy_background_color);
			}
			else
			{
				bkgColor = resources.getColor(AppResources.ColorRes.notification_material_background_color);
			}
			cached = true;
			cachedBackgroundColor = bkgColor;
			return cachedBackgroundColor;
		}
	}

	// Set text color

	public static void setTextColorRecursively(View view, int color)
	{
		//Breadth-first walk through all sub views, setting the color on every TextView.
		Deque<View> stack = new ArrayDeque<>();
		// The deque is used as a FIFO queue, children joining at the back and nodes leaving from
		// the front; only nodes that are not ViewGroups are checked for TextView.
		stack.offerLast(view);

		while(!stack.isEmpty())
		{
			View node = stack.pollFirst();
			if(node instanceof ViewGroup)
			{
				ViewGroup container = (ViewGroup) node;
				for(int i = 0; i < container.getChildCount(); i++)
				{
					View child = container.getChildAt(i);
					stack.offerLast(child);
				}
			}
			else
			{
				if(node instanceof TextView)
				{
					TextView textView = (TextView)node;
					textView.setTextColor(color);
				}
			}
		}
	}

	/**
	 * Calls listener.onWindowAttached at once if the view is already attached; otherwise it
	 * registers a wrapper that removes itself on the first attach or detach event and passes that
	 * event on, so the listener fires once.
	 */
	public static void runOnWindowAttached(final View view, final ViewTreeObserver.OnWindowAttachListener listener)
	{
		if (!ViewCompat.isAttachedToWindow(view))
		{
			view.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener()
			{
				@Override
				public void onWindowAttached()
				{
					view.getViewTreeObserver().removeOnWindowAttachListener(this);
					listener.onWindowAttached();
				}

				@Override
				public void onWindowDetached()
				{
					view.getViewTreeObserver().removeOnWindowAttachListener(this);
					listener.onWindowDetached();
				}
			});
		}
		else
		{
			listener.onWindowAttached();
		}
	}

}
