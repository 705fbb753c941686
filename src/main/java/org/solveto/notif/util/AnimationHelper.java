/*
 * Wraps ViewPropertyAnimator for common view animations: a two-step scale bounce, a move to a
 * position, and alpha fades. animateTo and animateAlpha read the view's starting value, then
 * attach a DelegatingAnimatorListener subclass. On a cancel it restores that start value, and on a
 * normal end it writes the exact target. Each callback is then forwarded to an optional caller
 * listener. fadeIn and fadeOut only fix the target alpha at 1 or 0, and the returned animator runs
 * without an explicit start call.
 */
package org.solveto.notif.util;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

public class AnimationHelper
{

	/**
	 * Scales up to 1.27 over 200 ms, then back to 1 over 150 ms, and each end handler writes the
	 * exact scale so the next step starts from it; the listener set here stays on the view's
	 * animator until something replaces it.
	 */
	public static void bounce(final View v)
	{
		v.animate()
				.setDuration(200)
				.setInterpolator(new DecelerateInterpolator())
				.scaleY(1.27f).scaleX(1.27f)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						v.setScaleX(1.27f);
						v.setScaleY(1.27f);
						v.animate()
								.setDuration(150)
								.setInterpolator(new DecelerateInterpolator())
								.scaleY(1).scaleX(1)
								.setListener(new AnimatorListenerAdapter()
								{
									@Override
									public void onAnimationEnd(Animator animation)
									{
										v.setScaleX(1.f);
										v.setScaleY(1.f);
									}
								});
					}
				});
	}

	/**
	 * Moves the view to (toX, toY) after delay ms; the start position is read first so a cancel
	 * can snap back to it, and the runnables are attached only when non-null, the end action
	 * running only on a normal end.
	 */
	public static ViewPropertyAnimator animateTo(final View view, final float toX, final float toY, long delay, long duration, TimeInterpolator interpolator, Runnable startRunnable, Runnable endRunnable, AnimatorListener listener)
	{
		final float startX = view.getX();
		final float startY = view.getY();

		ViewPropertyAnimator animator = view.animate().setStartDelay(delay).setDuration(duration).setInterpolator(interpolator)
				.x(toX).y(toY)
				.setListener(new DelegatingAnimatorListener(listener)
				{
					// Set on cancel, because onAnimationEnd still follows a cancel and would
					// otherwise overwrite the restored start position with the target.
					boolean cancelled = false;

					@Override
					public void onAnimationEnd(Animator animation)
					{
						if(!cancelled)
						{
							view.setX(toX);
							view.setY(toY);
						}
						super.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
						cancelled = true;
						view.setX(startX);
						view.setY(startY);
						super.onAnimationCancel(animation);
					}
				});

		if(startRunnable != null) animator.withStartAction(startRunnable);
		if(endRunnable != null) animator.withEndAction(endRunnable);

		return animator;
	}

	/**
	 * Same pattern as animateTo for alpha: a cancel restores the alpha read before animating, and
	 * a normal end writes toAlpha exactly.
	 */
	public static ViewPropertyAnimator animateAlpha(final View view, final float toAlpha, long delay, long duration, TimeInterpolator interpolator, final Runnable startRunnable, final Runnable endRunnable, AnimatorListener listener)
	{
		final float startAlpha = view.getAlpha();

		ViewPropertyAnimator animator = view.animate().setStartDelay(delay).setDuration(duration).setInterpolator(interpolator)
				.alpha(toAlpha)
				.setListener(new DelegatingAnimatorListener(listener)
				{
					boolean cancelled = false;

					@Override
					public void onAnimationEnd(Animator animation)
					{
						if(!cancelled)
						{
							view.setAlpha(toAlpha);
						}
						super.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
						cancelled = true;
						view.setAlpha(startAlpha);
						super.onAnimationCancel(animation);
					}
				});

		if(startRunnable != null) animator.withStartAction(startRunnable);
		if(endRunnable != null) animator.withEndAction(endRunnable);

		return animator;
	}

	public static ViewPropertyAnimator fadeIn(View view, long delay, long duration, TimeInterpolator interpolator, final Runnable startRunnable, final Runnable endRunnable, AnimatorListener listener)
	{
		return animateAlpha(view, 1f, delay, duration, interpolator, startRunnable, endRunnable, listener);
	}

	public static ViewPropertyAnimator fadeOut(View view, long delay, long duration, TimeInterpolator interpolator, final Runnable startRunnable, final Runnable endRunnable, AnimatorListener listener)
	{
		return animateAlpha(view, 0f, delay, duration, interpolator, startRunnable, endRunnable, listener);
	}

	/**
	 * Forwards each callback to a wrapped listener that may be null, so subclasses can add
	 * behavior and still call super.
	 */
	static class DelegatingAnimatorListener implements AnimatorListener
	{
		private AnimatorListener delegate;

		public DelegatingAnimatorListener(AnimatorListener listener)
		{
			this.delegate = listener;
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
			if(delegate != null) delegate.onAnimationStart(animation);
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			if(delegate != null) delegate.onAnimationEnd(animation);
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
			if(delegate != null) delegate.onAnimationCancel(animation);
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
			if(delegate != null) delegate.onAnimationRepeat(animation);
		}
	}

}
