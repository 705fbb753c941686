/*
 * A dialog fragment that lists installed, enabled apps with a checked state that mirrors the
 * ignore list kept by IgnoredAppManager. onViewCreated wires the RecyclerView and adapter, shows a
 * first-run snackbar until its action is pressed, and starts LoadAppsTask. The task builds the app
 * list off the main thread, marks apps already ignored, drops this app and sorts the rest by
 * label, then adds them to the adapter. Single toggles and the select-all menu entry update the
 * entry, the manager and the row together. Search text filters the adapter on every change.
 * Leaving the view cancels the load and dismisses the snackbar.
 */
package org.solveto.notif.ui.apps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solveto.lib.spam.manager.prefs.PrefsManager;
import org.solveto.lib.task.PoolTask;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.IgnoredAppManager;
import org.solveto.notif.model.AppEntry;
import org.solveto.notif.ui.DividerItemDecoration;

public class IgnoreAppFragment extends DialogFragment
        implements SearchView.OnQueryTextListener, IgnoreAppRvAdapter.OnAppToggleListener {

    private RecyclerView recyclerView;
    private IgnoreAppRvAdapter adapter;
    PackageManager packageManager;
    private IgnoredAppManager ignoreManager;
    private ProgressBar progressBar;
    private Snackbar snackbar;

    /**
     * Kept so onDestroyView can cancel a load still running when the view goes away.
     */
    LoadAppsTask loadTask;

    /**
     * Null until select-all is first used. The first press always selects, and later presses
     * alternate between selecting and clearing.
     */
    Boolean allSelected = null;

    public static IgnoreAppFragment newInstance() {
        IgnoreAppFragment fragment = new IgnoreAppFragment();
        return fragment;
    }

    public IgnoreAppFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the search and select-all entries
        // do not appear.
        setHasOptionsMenu(true);

        ignoreManager = IgnoredAppManager.getInstance(getActivity());

        packageManager = getActivity().getPackageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.ignoreapp_fragment, container, false);

        this.progressBar = (ProgressBar) view.findViewById(AppResources.IdRes.progressbar);
        this.recyclerView = (RecyclerView)view.findViewById(AppResources.IdRes.recycler_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getActivity();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new IgnoreAppRvAdapter(context);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        PrefsManager prefsManager = PrefsManager.getInstance(context);
        boolean dismissed = prefsManager.isLabelDismissed();
        // The snackbar is indefinite. Only its action stores the dismissed flag, so closing the
        // view without pressing the action shows the snackbar again next time.
        if(dismissed == false) {
            final String firstTimeSnackbarLabel = context.getString(AppResources.StringRes.activity_ignore_app_first_time_snackbar_label);
            final String firstTimeSnackbarButtonLabel = context.getString(AppResources.StringRes.activity_ignore_app_first_time_snackbar_action);
            showSnackbar(firstTimeSnackbarLabel, firstTimeSnackbarButtonLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefsManager.getInstance(getActivity()).setLabelDismissed();
                }
            });
        }

        // Runs after the adapter is attached, because onAppsLoaded adds the results straight into
        // it.
        loadApps();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(AppResources.MenuRes.ignoreapp_menu, menu);

        MenuItem item = menu.findItem(AppResources.IdRes.search);
        // The menu's search item must use the support SearchView as its action view, or this cast
        // fails.
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case AppResources.IdRes.search:
                // handled by the SearchView query listener
                break;
            case AppResources.IdRes.select_all:
                List<AppEntry> items = adapter.getItems();
                boolean select = true;
                // Single toggles never reset allSelected. After selecting everything and
                // unchecking one app, the next press clears all apps instead of reselecting that
                // one.
                if(allSelected != null && allSelected == true){
                    allSelected = false;
                    select = false;
                } else {
                    allSelected = true;
                }
                // Only entries whose state actually changes are written to the manager and
                // redrawn. With three apps and one already checked, the first press adds two
                // packages and refreshes two rows.
                for(int i=0; i<items.size(); i++) {
                    AppEntry entry = items.get(i);
                    boolean itemSelected = entry.isSelected();
                    if(select) {
                        if(!itemSelected) {
                            entry.setSelected(true);
                            ignoreManager.addOrUpdate(entry.packageName);
                            adapter.notifyItemChanged(i);
                        }
                    } else {
                        if(itemSelected) {
                            entry.setSelected(false);
                            ignoreManager.remove(entry.packageName);
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(true) marks the task cancelled, which makes onAppsLoaded drop its results instead
        // of touching a destroyed view.
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        dismissSnackbar();
    }

    /**
     * Keeps at most one snackbar showing, and needs getView() to be non-null, so it only works
     * once the view exists.
     */
    protected Snackbar showSnackbar(final String label, final String actionLabel, final View.OnClickListener clickListener){

        dismissSnackbar();

        snackbar = Snackbar.make(getView(), label, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionLabel, clickListener);
        snackbar.show();
        return snackbar;
    }

    protected void dismissSnackbar(){
        if(this.snackbar != null) {
            this.snackbar.dismiss();
            this.snackbar = null;
        }
    }

    @Override
    public void onToggle(final IgnoreAppRvAdapter adapter, final int position, final AppEntry entry, final boolean checked) {
        // The entry, the persisted ignore list and the row are updated together, so the checkbox
        // always reflects what the manager stores.
        entry.setSelected(checked);
        if(checked){
            ignoreManager.addOrUpdate(entry.packageName);
        } else {
            ignoreManager.remove(entry.packageName);
        }
        this.adapter.notifyItemChanged(position);
    }

    protected void loadApps(){
        // Each call replaces the reference, so only the newest task can be cancelled from
        // onDestroyView.
        loadTask = new LoadAppsTask();

        loadTask.executeOnPool();
    }

    /**
     * Showing hides the list at once, while hiding the spinner cross-fades it out with the list.
     */
    private void showLoading(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            crossFade(recyclerView, progressBar);
        }
    }

    // fades the first view in and the second one out, hiding it at the end
    private void crossFade(View fadeInView, final View fadeOutView) {
        // Alpha goes to 0 before the view becomes visible so it does not flash at full opacity.
        // Clearing the listener drops any end callback left on this view's animator, which would
        // otherwise hide it when the fade finishes.
        fadeInView.setAlpha(0f);
        fadeInView.setVisibility(View.VISIBLE);
        fadeInView.clearAnimation();
        fadeInView.animate().alpha(1f).setDuration(500L).setListener(null);

        fadeOutView.clearAnimation();
        fadeOutView.animate().alpha(0f).setDuration(500L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE at the end makes the faded view stop taking up layout space and touches.
                fadeOutView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * PoolTask lifecycle: onPreExecute shows the spinner, doInBackground builds the list, and
     * either onPostExecute or onCancelled hides the spinner again.
     */
    class LoadAppsTask extends PoolTask<Void, Void, List<AppEntry>> {

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        protected List<AppEntry> filterAndSortApps(Void... args){

            // Called on the background thread, so the fragment must still be attached to an
            // activity or getActivity() returns null.
            String myAppId = getActivity().getPackageName();

            final Set<String> ignoredApps = ignoreManager.getIgnoredApps();

            final List<AppEntry> installedApps = queryLaunchableApps();

            Map<String, AppEntry> installedAppsMap = new HashMap<>();

            final Iterator<AppEntry> installedAppsIterator = installedApps.iterator();
            // Removing through the iterator drops this app from the same list that is sorted and
            // returned.
            while(installedAppsIterator.hasNext()){
                final AppEntry entry = installedAppsIterator.next();

                if(TextUtils.equals(myAppId, entry.packageName)){
                    // we can't ignore ourselves
                    installedAppsIterator.remove();
                } else {

                    if (ignoredApps.contains(entry.packageName)) {
                        entry.setSelected(true);
                    }

                    installedAppsMap.put(entry.packageName, entry);
                }
            }

            // Labels are lowercased before comparing, so "alpha" sorts before "Beta". A null label
            // would throw here.
            Collections.sort(installedApps, new Comparator<AppEntry>() {
                @Override
                public int compare(final AppEntry lhs, final AppEntry rhs) {
                    return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
                }
            });

            return installedApps;
        }

        protected List<AppEntry> queryLaunchableApps(){

            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            packageManager.queryIntentActivities(mainIntent, 0);

            // go through all the installed apps and keep the enabled ones
            List<AppEntry> enabledApplications = new ArrayList();
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_ACTIVITIES);
            for(ApplicationInfo applicationInfo : installedApplications){
                if(applicationInfo.enabled){
                    final String packageName = applicationInfo.packageName;
                    final AppEntry appEntry = new AppEntry(applicationInfo, packageManager, packageName);
                    enabledApplications.add(appEntry);
                }
            }

            return enabledApplications;
        }

        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            return filterAndSortApps(params);
        }

        /**
         * The spinner is hidden even when the result is dropped. Items are added only if the task
         * was not cancelled and the fragment still has its view, paused or not.
         */
        protected void onAppsLoaded(List<AppEntry> apps){
            showLoading(false);

            if(!isCancelled() && getView() != null) {
                adapter.addItems(apps, true);
            }
        }

        @Override
        protected void onPostExecute(List<AppEntry> apps) {
            onAppsLoaded(apps);
        }

        @Override
        protected void onCancelled() {
            showLoading(false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit to SearchView's default handling, since filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Filters on every keystroke, and returning true marks the change as handled.
        adapter.filter(newText);
        return true;
    }

}
