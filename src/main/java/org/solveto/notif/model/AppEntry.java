package org.solveto.notif.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * One installed app in the ignore list. selected and enabled are the same flag: the app is ignored.
 */
public class AppEntry {

    public final String packageName;
    public final String label;
    private boolean selected;

    public AppEntry(ApplicationInfo info, PackageManager packageManager, String packageName) {
        this.packageName = packageName;
        CharSequence appLabel = info.loadLabel(packageManager);
        this.label = appLabel != null ? appLabel.toString() : packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return selected;
    }

    /**
     * Each word of the label, so a search matches any word's prefix.
     */
    public String[] getSearchKeys() {
        return label.trim().split("\\s+");
    }
}
