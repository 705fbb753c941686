/*
 * Adapts the shared notification list view to this app. It supplies the adapter, app name,
 * listener-access check and bind intent, and the activities opened for app settings, snoozing and
 * show-type changes. Each row has an options menu, built either as an anchored ListPopupWindow or
 * as an AlertDialog. Both menus offer advanced app settings, rearranging, and pin or unpin, and
 * add snooze for notifications that are not dismissed. The two menus order their entries
 * differently, so each maps the clicked index to an action its own way. Both send pin, unpin and
 * snooze through the inherited NotifManager and openNotif.
 */
package org.solveto.notiflog.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.ActivityLauncher;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.adapter.NotifRvAdapter;
import org.solveto.notif.ui.view.NotifView;
import org.solveto.notiflog.NLAdvancedAppSettingsActivity;
import org.solveto.notiflog.NLSnoozeAdvancedActivity;
import org.solveto.notiflog.R;
import org.solveto.notiflog.service.NotifLogNotifService;
import org.solveto.notiflog.utils.NotifLogUtils;

public class NLNotifView extends NotifView {
    public NLNotifView(Context context) {
        super(context);
    }

    public NLNotifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NLNotifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Replaces the inherited setup entirely, without calling super; the only work is
        // installing the lifecycle callback.
        lifecycleListener = new NotifViewCallback();
    }


    @Override
    protected NotifRvAdapter createAdapter() {
        return new NotifRvAdapter(context);
    }

    @Override
    protected String getAppName() { return context.getString(R.string.app_name); }

    @Override
    protected boolean isNotifAccessEnabled() {
        return NotifLogUtils.isListenerEnabled(context);
    }

    @Override
    protected Intent getBindNotifServiceIntent() {
        return NotifLogNotifService.createBindIntent(context);
    }

    @Override
    protected ListPopupWindow createPopup(final NotifRvAdapter adapter, int pos, final int sectionPos, final NotifRvAdapter.NotifViewHolder holder, final NotifModel model) {
        String[] options;
        final boolean unpin = model.isDismissed();
        String advanced = context.getString(R.string.notif_view_dialog_option_advanced);
        String reorder = context.getString(R.string.notif_view_dialog_option_rearrange);
        if (unpin) {
            options = new String[]{
                    advanced, reorder,
                    context.getString(R.string.notif_view_dialog_option_unpin)
            };
        } else {
            String snooze = context.getString(R.string.notif_view_dialog_option_snooze);
            String pin = context.getString(R.string.notif_view_dialog_option_pin_to_top);
            // Example: on API 26 with an inactive key the menu has only three entries, so position
            // 3, the snooze branch, cannot be clicked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notifManager.isKeyActive(model.getKey())) {
                options = new String[] { advanced, reorder, pin, snooze };
            } else {
                // on API 26+ snooze is only offered while the key is active
                options = new String[] { advanced, reorder, pin, };

            }

        }


        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<>(context, R.layout.notif_dropdown, options));
        // Anchored over the row's content, aligned right, and modal so that a touch outside
        // dismisses the popup.
        popup.setAnchorView(holder.contentView);
        popup.setOverlapAnchor(true);
        popup.setDropDownGravity(Gravity.RIGHT);
        popup.setModal(true);
        popup.setWidth(ListPopupWindow.WRAP_CONTENT);
        popup.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        switch(position)
                        {
                            case 0: {
                                String pkg = model.getPackageName();
                                Intent intent = createAppSettingsIntent(pkg);
                                ActivityLauncher.launch(context, intent);
                                // Lets the observer refresh after the settings screen is launched.
                                if (observer != null) observer.onNotifUpdated();
                            } break;
                            case 1:
                                setReorderNotifEnabled(true);
                                break;
                            case 2: {
                                if (model.isDismissed()) {
                                    // Unpinning restores the model into the bucket held as the
                                    // second element of this row's section pair.
                                    Pair notifPos = (Pair) adapter.getPairSection().get(sectionPos);
                                    ChangeSource changeSource = new ChangeSource(false, NLNotifView.this);
                                    notifManager.restoreNotif(model, (NotifManager.NotifBucket) notifPos.second, changeSource);
                                } else {
                                    // Pinning removes the model from the current showType bucket,
                                    // with the ChangeSource flag true where the restore path
                                    // passes false.
                                    ChangeSource changeSource = new ChangeSource(true, NLNotifView.this);
                                    notifManager.removeNotif(model, showType, changeSource);
                                }
                            } break;
                            case 3: {
                                openNotif(model, false);
                            }
                        }
                        // Every choice, including any position outside 0 to 3, ends by dismissing
                        // the popup.
                        popup.dismiss();
                    }
                });
        return popup;
    }

    @Override
    protected Dialog createDialog(final NotifRvAdapter adapter, int pos, final int sectionPos, final NotifRvAdapter.NotifViewHolder holder, final NotifModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final boolean unpin = model.isDismissed();
        String[] options;
        String advanced = context.getString(R.string.notif_view_dialog_option_advanced);
        String reorder = context.getString(R.string.notif_view_dialog_option_rearrange);
        if (unpin) {
            options = new String[]{
                    advanced, reorder,
                    context.getString(R.string.notif_view_dialog_option_unpin)
            };
        } else {
            String pin = context.getString(R.string.notif_view_dialog_option_pin_to_top);
            options = new String[] {
                    context.getString(R.string.notif_view_dialog_option_snooze),
                    advanced,
                    reorder,
                    pin
            };
        }

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The shift lines up the three-item unpin list with the four-item one: unpin at
                // index 2 becomes 3 and reaches the restore branch, and advanced at 0 becomes 1.
                i = unpin ? i + 1 : i;
                switch(i) {
                    case 0: {
                        openNotif(model, false);
                    } break;
                    case 1: {
                        String pkg = model.getPackageName();
                        Intent intent = createAppSettingsIntent(pkg);
                        ActivityLauncher.launch(context, intent);
                        if (observer != null) observer.onNotifUpdated();
                    } break;
                    case 2: {
                        setReorderNotifEnabled(true);
                    } break;
                    case 3: {
                        // Restore or remove is chosen from the model's dismissed state read at
                        // click time, not from the captured unpin flag.
                        if (model.isDismissed()) {
                            Pair notifPos = (Pair) adapter.getPairSection().get(sectionPos);
                            ChangeSource changeSource = new ChangeSource(false, NLNotifView.this);
                            notifManager.restoreNotif(model, (NotifManager.NotifBucket) notifPos.second, changeSource);
                        } else {
                            ChangeSource changeSource = new ChangeSource(true, NLNotifView.this);
                            notifManager.removeNotif(model, showType, changeSource);
                        }
                    }

                }
            }
        });

        return builder.create();
    }

    @Override
    protected Intent createAppSettingsIntent(String pkg) {
        return NLAdvancedAppSettingsActivity.createIntent(context, pkg, false, true);
    }

    @Override
    protected Intent buildOpenIntent(Context activity, NotifModel model, boolean remove) {
        // Both open and show-type requests go to the snooze activity, built from the view's own
        // context rather than the context passed in.
        return NLSnoozeAdvancedActivity.createIntent(context, model, remove);
    }

    @Override
    protected Intent buildShowTypeIntent(Context activity, NotifModel model, NotifManager.NotifBucket bucket, boolean pinTop) {
        return NLSnoozeAdvancedActivity.createIntent(context, model, bucket, pinTop);
    }
}
