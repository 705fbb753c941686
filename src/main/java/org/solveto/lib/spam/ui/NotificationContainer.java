/*
 * Measures a frame layout whose height follows one registered child, capped by a maximum height
 * that depends on the platform version. onFinishInflate reads that cap from a dimension resource
 * once inflation ends and scales it by the user's font scale when the scale is above 1.
 * setExpandedNotifView picks the child whose size drives measurement. onMeasure then sizes that
 * child and copies its clamped height to the container. Without a registered child, measuring
 * falls back to FrameLayout's default.
 */
package org.solveto.lib.spam.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.solveto.lib.spam.LibResources;

public class NotificationContainer extends FrameLayout
{

	/**
	 * Child whose measured height becomes this container's height; while it is null, plain
	 * FrameLayout measuring is used.
	 */
	View expandedNotifView;
	/**
	 * Height cap in pixels, assigned only in onFinishInflate, so it stays 0 for a container that
	 * is never inflated.
	 */
	int maxHeight;

	public NotificationContainer(Context context)
	{
		super(context);
	}

	public NotificationContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NotificationContainer(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Android N and later read a different max-height resource than older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			maxHeight = scaledDimension(LibResources.DimenIds.notification_max_height);
		}
		else
		{
			maxHeight = scaledDimension(LibResources.DimenIds.notification_max_height_legacy);
		}
	}

	public void setExpandedNotifView(View view)
	{
		this.expandedNotifView = view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Take the height of the expanded child, limited by the max height
		// and by the heightMeasureSpec.
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		boolean measuredExactly = heightMode == MeasureSpec.EXACTLY;
		boolean measuredAtMost = heightMode == MeasureSpec.AT_MOST;
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		// AT_MOST and EXACTLY both carry a size bound; UNSPECIFIED is treated as unbounded through
		// Integer.MAX_VALUE.
		int maxHeightBasedOnScreen = measuredAtMost || measuredExactly
				? MeasureSpec.getSize(heightMeasureSpec)
				: Integer.MAX_VALUE;
		if (expandedNotifView != null)
		{
			int targetHeight = Math.min(maxHeightBasedOnScreen, maxHeight);
			ViewGroup.LayoutParams layoutParams = this.expandedNotifView.getLayoutParams();
			boolean heightHasPriority = false;
			// A fixed child height (0 or more; MATCH_PARENT and WRAP_CONTENT are negative)
			// replaces the cap and is enforced EXACTLY, bounded only by the parent spec, e.g.
			// child height 300 under AT_MOST 250 gives EXACTLY 250.
			if (layoutParams.height >= 0)
			{
				heightHasPriority = true;
				targetHeight = Math.min(maxHeightBasedOnScreen, layoutParams.height);
			}
			int specHeight = 0;
			// An unbounded target is passed to the child as UNSPECIFIED rather than as a huge
			// AT_MOST size.
			if (targetHeight == Integer.MAX_VALUE) {
				specHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				specHeight = MeasureSpec.makeMeasureSpec(targetHeight, heightHasPriority
						? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			}
			expandedNotifView.measure(widthMeasureSpec, specHeight);
			int height = expandedNotifView.getMeasuredHeight();
			// The width is the spec size whatever its mode, and the height is the child's clamped
			// to 0..parent bound, e.g. child 400 under AT_MOST 320 gives 320.
			setMeasuredDimension(specWidth, Math.min(Math.max(0, height), maxHeightBasedOnScreen));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Converts a dimension resource to pixels and multiplies it by scaledDensity/density when that
	 * ratio exceeds 1, so a ratio of 1.3 turns 100 px into 130 px; smaller ratios leave it
	 * unchanged, and the cast truncates.
	 */
	private int scaledDimension(int id)
	{
		int base = getResources().getDimensionPixelSize(id);
		return (int) (base * Math.max(1.0f, getResources().getDisplayMetrics().scaledDensity
				/ getResources().getDisplayMetrics().density));
	}
}
