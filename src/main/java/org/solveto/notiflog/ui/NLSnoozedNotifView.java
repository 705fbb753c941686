/*
 * Connects this app to the shared snoozed-notification list. Access counts as granted when the
 * notification listener is enabled, binding targets NotifLogNotifService, and a snooze request
 * opens the snooze activity.
 */
package org.solveto.notiflog.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.ui.view.NotifListView;
import org.solveto.notiflog.NLSnoozeAdvancedActivity;
import org.solveto.notiflog.service.NotifLogNotifService;
import org.solveto.notiflog.utils.NotifLogUtils;

public class NLSnoozedNotifView extends NotifListView {

    public NLSnoozedNotifView(Context context) {
        super(context);
    }

    public NLSnoozedNotifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NLSnoozedNotifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean isAccessEnabled() {
        return NotifLogUtils.isListenerEnabled(context);
    }

    @Override
    protected Intent getBindNotifServiceIntent() {
        return NotifLogNotifService.createBindIntent(context);
    }

    @Override
    protected Intent createSnoozeIntent(Context activity, NotifModel model) {
        // Uses the view's own context rather than the one passed in, with false as the last
        // argument, as in the main list's openNotif calls.
        return NLSnoozeAdvancedActivity.createIntent(context, model, false);
    }
}
