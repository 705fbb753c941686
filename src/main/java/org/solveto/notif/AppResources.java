/*
 * Names the notif screens' resource ids, grouped in nested classes by resource type, with each
 * field copied from the R field of the same name, so callers read AppResources.Group.name in place
 * of R. Some names occur in more than one group. The lower-case id class repeats
 * behavior_placeholder and recyclerview from IdRes with the same values.
 */
package org.solveto.notif;

/**
 * Resource ids of the notif screens, each the R value under the same name. They are compile-time
 * constants, so they can be switched on.
 */
public final class AppResources {

    /**
     * String ids are resolved to text with Context.getString or Resources.getString when used, so
     * the text follows the locale in effect at that moment. A snackbar's label and its action are
     * kept as separate ids.
     */
    public static final class StringRes {
        public static final int activity_ignore_app_first_time_snackbar_action = R.string.activity_ignore_app_first_time_snackbar_action;
        public static final int activity_ignore_app_first_time_snackbar_label = R.string.activity_ignore_app_first_time_snackbar_label;
        public static final int activity_snooze_adv_first_time_snackbar_action = R.string.activity_snooze_adv_first_time_snackbar_action;
        public static final int activity_snooze_adv_first_time_snackbar_label = R.string.activity_snooze_adv_first_time_snackbar_label;
        public static final int activity_snooze_adv_long_press_dialog_delete = R.string.activity_snooze_adv_long_press_dialog_delete;
        public static final int activity_snooze_adv_long_press_dialog_quick_select = R.string.activity_snooze_adv_long_press_dialog_quick_select;
        public static final int activity_snooze_adv_notif_not_found = R.string.activity_snooze_adv_notif_not_found;
        public static final int activity_snooze_adv_snooze_at_time = R.string.activity_snooze_adv_snooze_at_time;
        public static final int activity_snooze_adv_snooze_from_now = R.string.activity_snooze_adv_snooze_from_now;
        public static final int activity_snoozed_notif_notif_label = R.string.activity_snoozed_notif_notif_label;
        public static final int clear_all_snackbar_nothing_to_dismiss = R.string.clear_all_snackbar_nothing_to_dismiss;
        public static final int dismiss = R.string.dismiss;
        public static final int enable_notification_access_snackbar_action = R.string.enable_notification_access_snackbar_action;
        public static final int enable_notification_access_snackbar_label = R.string.enable_notification_access_snackbar_label;
        public static final int notif_clicked_no_action_associated = R.string.notif_clicked_no_action_associated;
        public static final int notif_pending_intent_cancelled = R.string.notif_pending_intent_cancelled;
        public static final int notification_access_error_snackbar_action = R.string.notification_access_error_snackbar_action;
        public static final int notification_access_error_snackbar_label = R.string.notification_access_error_snackbar_label;
        public static final int snooze = R.string.snooze;
        public static final int snoozed_confirm_snackbar_action = R.string.snoozed_confirm_snackbar_action;
        public static final int snoozed_confirm_snackbar_label_at_time = R.string.snoozed_confirm_snackbar_label_at_time;
        public static final int snoozed_confirm_snackbar_label_from_now = R.string.snoozed_confirm_snackbar_label_from_now;
        public static final int title_adv_settings = R.string.title_adv_settings;
        public static final int undo_snackbar_action = R.string.undo_snackbar_action;
    }

    /**
     * View ids for findViewById. A lookup searches only under the view it is called on, so an id
     * shared by several layouts finds the match in whichever hierarchy was inflated.
     */
    public static final class IdRes {
        public static final int behavior_placeholder = R.id.behavior_placeholder;
        public static final int button_left = R.id.button_left;
        public static final int button_mid = R.id.button_mid;
        public static final int button_right = R.id.button_right;
        public static final int card_view = R.id.card_view;
        public static final int card_view_container = R.id.card_view_container;
        public static final int col_container = R.id.col_container;
        public static final int container = R.id.container;
        public static final int content = R.id.content;
        public static final int drag_handle = R.id.drag_handle;
        public static final int empty_view = R.id.empty_view;
        public static final int enable_toggle = R.id.enable_toggle;
        public static final int fab = R.id.fab;
        public static final int icon = R.id.icon;
        public static final int ignore_app_label = R.id.ignore_app_label;
        public static final int ignore_app_switch = R.id.ignore_app_switch;
        public static final int ignore_app_switch_container = R.id.ignore_app_switch_container;
        /**
         * The support library's ItemTouchHelper stores a view's elevation as a tag under an id of
         * this name while the item is being moved.
         */
        public static final int item_touch_helper_previous_elevation = R.id.item_touch_helper_previous_elevation;
        public static final int leave_behind = R.id.leave_behind;
        public static final int notif_container = R.id.notif_container;
        public static final int pinned_label = R.id.pinned_label;
        public static final int progressbar = R.id.progressbar;
        /**
         * recycler_view and recyclerview are two distinct ids with distinct values. A findViewById
         * with one never returns a view that carries the other.
         */
        public static final int recycler_view = R.id.recycler_view;
        public static final int recyclerview = R.id.recyclerview;
        public static final int search = R.id.search;
        public static final int select_all = R.id.select_all;
        public static final int snoozable_label = R.id.snoozable_label;
        public static final int snooze_icon = R.id.snooze_icon;
        public static final int snooze_label = R.id.snooze_label;
        public static final int snooze_time = R.id.snooze_time;
        public static final int timePicker = R.id.timePicker;
        public static final int title = R.id.title;
        public static final int type_label = R.id.type_label;
        public static final int type_toggle = R.id.type_toggle;
        public static final int whitelist_label = R.id.whitelist_label;
        public static final int whitelist_switch = R.id.whitelist_switch;
        public static final int whitelist_switch_container = R.id.whitelist_switch_container;
    }

    /**
     * Layout ids, passed to LayoutInflater.inflate or Activity.setContentView.
     */
    public static final class LayoutRes {
        public static final int activity_adv_settings = R.layout.activity_adv_settings;
        public static final int ignoreapp_fragment = R.layout.ignoreapp_fragment;
        public static final int ignoreapp_list_item = R.layout.ignoreapp_list_item;
        public static final int internal_notif_view = R.layout.internal_notif_view;
        public static final int notif_list_item = R.layout.notif_list_item;
        public static final int pro_version_reminder_activity = R.layout.pro_version_reminder_activity;
        public static final int snooze_advanced_activity = R.layout.snooze_advanced_activity;
        public static final int snooze_time_picker_dialog = R.layout.snooze_time_picker_dialog;
        public static final int snoozed_notif_list_item = R.layout.snoozed_notif_list_item;
    }

    /**
     * Drawable ids, loaded as Drawable objects through Resources or ContextCompat.getDrawable.
     */
    public static final class DrawableRes {
        public static final int ic_clear_24px = R.drawable.ic_clear_24px;
        public static final int ic_clear_all_48px = R.drawable.ic_clear_all_48px;
        public static final int ic_delete_48px = R.drawable.ic_delete_48px;
        public static final int ic_done_48px = R.drawable.ic_done_48px;
        public static final int ic_snooze_48px = R.drawable.ic_snooze_48px;
        public static final int ic_stat_snooze = R.drawable.ic_stat_snooze;
    }

    /**
     * These are colour ids, not colours. Each must first be resolved, for example with
     * ContextCompat.getColor, before it goes to a method such as setBackgroundColor that takes an
     * ARGB int.
     */
    public static final class ColorRes {
        public static final int grey_300 = R.color.grey_300;
        public static final int grey_50 = R.color.grey_50;
        public static final int notification_legacy_background_color = R.color.notification_legacy_background_color;
        public static final int notification_material_background_color = R.color.notification_material_background_color;
        public static final int orange_700 = R.color.orange_700;
        public static final int primary_text_default_material_light = R.color.primary_text_default_material_light;
        public static final int red_700 = R.color.red_700;
    }

    /**
     * A plurals id, read with Resources.getQuantityString, which picks the grammatical form that
     * fits the count passed in.
     */
    public static final class PluralsRes {
        public static final int undo_snackbar_notif_dismissed = R.plurals.undo_snackbar_notif_dismissed;
    }

    /**
     * Menu id, passed to MenuInflater.inflate.
     */
    public static final class MenuRes {
        public static final int ignoreapp_menu = R.menu.ignoreapp_menu;
    }

    /**
     * The lower-case groups follow R's own class naming. Where a name overlaps with IdRes, the
     * values are equal because both copy the same R field.
     */
    public static final class id {
        public static final int behavior_placeholder = R.id.behavior_placeholder;
        public static final int recyclerview = R.id.recyclerview;
        public static final int seek_bar_dialog_bar = R.id.seek_bar_dialog_bar;
        public static final int seek_bar_dialog_value = R.id.seek_bar_dialog_value;
    }

    public static final class layout {
        public static final int seek_bar_dialog = R.layout.seek_bar_dialog;
    }

    public static final class string {
        public static final int use_default = R.string.use_default;
    }

    /**
     * The attribute array to pass to Context.obtainStyledAttributes. The three fields after it are
     * indexes into the TypedArray it returns, read for example with
     * getInt(SeekBarDialogPreference_maxValue, fallback).
     */
    public static final class styleable {
        /**
         * This field refers to R's own array rather than a copy, because Java assigns arrays by
         * reference.
         */
        public static final int[] SeekBarDialogPreference = R.styleable.SeekBarDialogPreference;
        public static final int SeekBarDialogPreference_maxValue = R.styleable.SeekBarDialogPreference_maxValue;
        public static final int SeekBarDialogPreference_minValue = R.styleable.SeekBarDialogPreference_minValue;
        public static final int SeekBarDialogPreference_stepValue = R.styleable.SeekBarDialogPreference_stepValue;
    }
}
