/*
 * Hosts an IgnoreAppFragment through BackgroundActivity's hooks: a new fragment is created on
 * first launch, the restored one is kept after recreation, and the up arrow closes the screen.
 */
package org.solveto.notif.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import org.solveto.notif.activity.BackgroundActivity;
import org.solveto.notif.ui.apps.IgnoreAppFragment;

public class SnoozeFragmentActivity extends BackgroundActivity {

    IgnoreAppFragment fragment;

    @Override
    protected void onCreateMid(Bundle savedInstanceState) {
        super.onCreateMid(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Turns on the up arrow, whose home click finishes the activity in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Fragment onCreateNewContentFragment() {
        fragment = IgnoreAppFragment.newInstance();
        return fragment;
    }

    @Override
    protected void onCreateRestoreContentFragment(Fragment fragment) {
        // The restored fragment is kept in the field instead of creating another, so the field
        // always points at the fragment actually shown.
        this.fragment = (IgnoreAppFragment) fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
