/*
 * Gives the spam library's resource ids fixed names, grouped by resource type, with each field
 * copying the R value of the same name.
 */
package org.solveto.lib.spam;

/**
 * Resource ids of the spam library, each the R value under the same name.
 */
public final class LibResources {

    /**
     * Dimension ids, which are read as pixels through Resources.getDimensionPixelSize or
     * getDimension.
     */
    public static final class DimenIds {
        public static final int notification_max_height = R.dimen.notification_max_height;
        public static final int notification_max_height_legacy = R.dimen.notification_max_height_legacy;
        public static final int notification_min_height = R.dimen.notification_min_height;
        public static final int small_notificaion_icon_size = R.dimen.small_notificaion_icon_size;
    }

    public static final class LayoutIds {
        public static final int custom_notif_view_container = R.layout.custom_notif_view_container;
        /**
         * This is a layout id. ViewIds holds a view id under the same name, but the two are
         * different R types with separate values: inflate with this one and call findViewById with
         * the other.
         */
        public static final int custom_notif_view_imageview = R.layout.custom_notif_view_imageview;
    }

    public static final class ViewIds {
        public static final int custom_notif_view_imageview = R.id.custom_notif_view_imageview;
    }
}
