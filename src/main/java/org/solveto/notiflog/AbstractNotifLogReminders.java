/*
 * Provides shared reminder plumbing that ties rate-limit reminders to one activity at a time.
 * register keeps a weak reference to the activity, calls attach and subscribes to the bus, and
 * unregister reverses these steps in the opposite order. Rate-limit events from the bus go to
 * handleReminderEvent, and onResume and onTargetChanged ask subclasses to show reminders. Every
 * public entry point does nothing when isReminderEnabled returns false. Open dialogs can be
 * tracked by string key; DismissCancelListener removes an entry when its dialog closes.
 */
package org.solveto.notiflog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.notif.manager.RateLimiter;

public abstract class AbstractNotifLogReminders {
	/**
	 * Held weakly so keeping this object does not keep a finished activity in memory.
	 */
	private WeakReference<Activity> activityRef;
	private Map<String,WeakReference<AlertDialog>> dialogs = new HashMap<String,WeakReference<AlertDialog>>();
	private RateLimiter reminderManager;
	private Context context;

	public AbstractNotifLogReminders(Context context) {
		// Only the application context is kept, so this object never holds an activity context.
		this.context = context.getApplicationContext();
	}

	public void onResume() {
		if (isReminderEnabled()) {
			showReminder();
		}
	}

	public void onTargetChanged(Object param) {
		if (isReminderEnabled()) {
			showReminderFor(param);
		}
	}

	public void register(Activity activity) {
		if (!isReminderEnabled()) {
			return;
		}
		this.activityRef = new WeakReference<Activity>(activity);
		attach();
		EventBus.getInstance().register(this);
	}

	public void unregister(Activity activity) {
		if (!isReminderEnabled()) {
			return;
		}
		detach();
		// Clearing the reference means getActivity returns null until the next register.
		if (this.activityRef != null) {
			this.activityRef.clear();
			this.activityRef = null;
		}
		EventBus.getInstance().unregister(this);
	}

	protected Activity getActivity() {
		// Returns null before register, after unregister, or once the activity has been collected.
		return this.activityRef == null ? null : this.activityRef.get();
	}

	/**
	 * The rate limiter is fetched lazily on first use and cached afterwards.
	 */
	protected RateLimiter getReminderManager() {
		if (this.reminderManager == null) {
			this.reminderManager = RateLimiter.getInstance(context);
		}
		return this.reminderManager;
	}

	@Subscribe
	public void onReminderEvent(RateLimiter.RateLimitExceededEvent event) {
		handleReminderEvent(event);
	}

	protected abstract void handleReminderEvent(RateLimiter.RateLimitExceededEvent event);

	protected abstract void showReminder();

	protected abstract void showReminderFor(Object param);

	protected abstract void attach();

	protected abstract void detach();

	protected abstract boolean isReminderEnabled();

	/**
	 * Set as both cancel and dismiss listener, so the dialog's entry under key is removed from
	 * owner's map however the dialog closes.
	 */
	protected class DismissCancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
		String key;
		AbstractNotifLogReminders owner;

		@Override
		public void onDismiss(final DialogInterface dialogInterface) {
			owner.dialogs.remove(key);
		}

		@Override
		public void onCancel(final DialogInterface dialogInterface) {
			owner.dialogs.remove(key);
		}
	}
}
