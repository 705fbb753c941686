/*
 * Shows a list of app entries in a RecyclerView, each row with the app's icon, its label and an
 * on/off checkbox, and narrows the list by typed text. Entries come in through addItems and are
 * drawn by AppViewHolder. A tap on a row or its checkbox is passed to the OnAppToggleListener with
 * the state the tap asks for; the adapter itself does not change the entry. AppFilter copies the
 * list on its first run, and each later filter call replaces items with the matching subset and
 * refreshes the whole list.
 */
package org.solveto.notif.ui.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solveto.lib.spam.util.PackageUtils;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.model.AppEntry;

public class IgnoreAppRvAdapter extends RecyclerView.Adapter<IgnoreAppRvAdapter.AppViewHolder> {

    public static String TAG = "IgnoreAppRvAdapter";

    Context context;
    LayoutInflater inflater;
    OnAppToggleListener listener;
    Settings2 themeManager;

    /**
     * The list on screen. After a filter has run, this is the filter's result list, so getItems
     * and addItems then work on that list and not on the full one.
     */
    List<AppEntry> items;
    /**
     * Copy of items taken on the first filter run and used as the source for every later filter;
     * null until a filter runs.
     */
    private ArrayList<AppEntry> unfilteredItems;

    public IgnoreAppRvAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.themeManager = Settings2.getInstance(this.context);
        this.items = new ArrayList<AppEntry>();
    }

    /**
     * Appends toAdd after the current end and returns the index where the new entries start. For
     * example, with 5 existing items and 3 new ones it returns 5, and when notify is true it
     * reports positions 5 to 7 as inserted. With notify false, the caller must update the view.
     */
    public int addItems(Collection<AppEntry> toAdd, boolean notify) {
        int toAddCount = toAdd.size();
        int start = items.size();
        items.addAll(toAdd);
        if (notify) {
            notifyItemRangeInserted(start, toAddCount);
        }
        return start;
    }

    public List<AppEntry> getItems() {
        return items;
    }

    public void setListener(OnAppToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Created on the first filter call and reused after that.
     */
    private AppFilter filter;
    public void filter(CharSequence constraint) {
        if (filter == null) {
            filter = new AppFilter();
        }
        // Filter runs performFiltering on a worker thread and publishResults on the main thread,
        // so the list changes after this call returns.
        filter.filter(constraint);
    }

    public IgnoreAppRvAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View row = inflater.inflate(AppResources.LayoutRes.ignoreapp_list_item, parent, false);
        return new AppViewHolder(row);
    }

    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's views and the entry bound to it, and turns clicks into listener calls.
     */
    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        View rootView;
        ImageView icon;
        TextView label;
        CheckBox toggle;
        AppEntry app;
        AppViewHolder(View row) {
            super(row);
            this.rootView = row;
            this.icon = (ImageView) row.findViewById(AppResources.IdRes.icon);
            this.label = (TextView) row.findViewById(android.R.id.text1);
            this.toggle = (CheckBox) row.findViewById(AppResources.IdRes.enable_toggle);
            rootView.setOnClickListener(this);
            toggle.setOnClickListener(this);
            // The text color is read from Settings2 when the holder is created; bind does not
            // apply it again.
            applyTextColor();
        }

        /**
         * Icon and label are looked up by package name on every bind, and the checkbox shows the
         * entry's enabled state.
         */
        public void bind(AppEntry entry) {
            this.app = entry;
            if (entry != null) {
                Drawable appIcon = PackageUtils.getAppIcon(context, entry.packageName);
                icon.setImageDrawable(appIcon);
                CharSequence appLabel = PackageUtils.getAppLabel(context, entry.packageName);
                label.setText(appLabel);
                toggle.setChecked(entry.isEnabled());
            }
        }

        void applyTextColor() {
            int textColor = themeManager.getAppTextColor();
            label.setTextColor(textColor);
        }

        /**
         * A row tap reports the opposite of the checkbox's current state and leaves the checkbox
         * as it is. A checkbox tap reports the state after the CheckBox has already toggled
         * itself. Both report the holder's position and its bound entry.
         */
        @Override
        public void onClick(View v) {
            if (v == rootView) {
                if (listener != null) {
                    int position = getPosition();
                    boolean checked = !toggle.isChecked();
                    listener.onToggle(IgnoreAppRvAdapter.this, position, app, checked);
                }
            } else if (v == toggle) {
                if (listener != null) {
                    int position = getPosition();
                    boolean checked = toggle.isChecked();
                    listener.onToggle(IgnoreAppRvAdapter.this, position, app, checked);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }

    }

    public class AppFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // The first run copies items, so every later run filters the full list and not an
            // earlier result.
            if (unfilteredItems == null)
                unfilteredItems = new ArrayList<AppEntry>(items);

            // A null or empty constraint returns the stored copy itself, not a new copy.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<AppEntry> list = unfilteredItems;
                results.values = list;
                results.count = list.size();
            } else {
                // Matching is a prefix test that ignores case. An entry is kept when any of its
                // search keys starts with the text; for example, "ma" keeps an entry whose keys
                // include "Maps". Null entries and entries without keys are dropped, and the break
                // adds each entry at most once.
                String filterString = constraint.toString().toLowerCase();
                final int count = unfilteredItems.size();
                final ArrayList<AppEntry> filteredItems = new ArrayList<AppEntry>(count);
                for (int i = 0; i < count; i++) {
                    AppEntry entry = unfilteredItems.get(i);
                    if (entry == null) {
                        continue;
                    }
                    String[] keys = entry.getSearchKeys();
                    if (keys == null || keys.length == 0) {
                        continue;
                    }
                    for (String k : keys) {
                        if (k.toLowerCase().startsWith(filterString)) {
                            filteredItems.add(entry);
                            break;
                        }
                    }
                }
                results.values = filteredItems;
                results.count = filteredItems.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (ArrayList<AppEntry>) results.values;
            // The whole list is refreshed because the new list can differ from the old one at any
            // position.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public interface OnAppToggleListener {
        /**
         * index is the adapter position of the tapped row, and enabled is the state the tap asks
         * for.
         */
        void onToggle(IgnoreAppRvAdapter adapter, int index, AppEntry app, boolean enabled);
    }

}
