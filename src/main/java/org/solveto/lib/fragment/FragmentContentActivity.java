/*
 * Base activity that shows exactly one content fragment in a container, found again later by the
 * tag FRAGMENT_TAG_CONTENT. Subclasses supply the first fragment and are handed back the restored
 * one. Later swaps go through the add, replace and back-stack helpers, which all use the same
 * container and tag.
 */
package org.solveto.lib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity hosting a single content fragment, tagged {@link #FRAGMENT_TAG_CONTENT}.
 */
public abstract class FragmentContentActivity extends AppCompatActivity {

  public static final String FRAGMENT_TAG_CONTENT = "mcontent";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs before any fragment work, so a subclass can set its layout here before the fragment is
    // placed in the container.
    onCreateMid(savedInstanceState);

    // After recreation the fragment manager has already restored the content fragment during
    // super.onCreate. It is looked up by tag instead of being added again, which would create a
    // duplicate.
    if (savedInstanceState == null) {
      Fragment f = onCreateNewContentFragment();
      addContentFragment(f);
    } else {
      Fragment f = getContentFragment();
      onCreateRestoreContentFragment(f);
    }
  }

  protected void onCreateMid(Bundle savedInstanceState) {}

  protected abstract Fragment onCreateNewContentFragment();

  protected abstract void onCreateRestoreContentFragment(Fragment f);

  public void addContentFragment(Fragment fragment) {
    // commit() is asynchronous, so getContentFragment called right after this may not see the new
    // fragment yet.
    getSupportFragmentManager()
        .beginTransaction()
        .add(
            getContentContainerResId(),
            fragment,
            FRAGMENT_TAG_CONTENT)
        .commit();
  }

  public void replaceContentFragment(Fragment fragment) {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(
            getContentContainerResId(),
            fragment,
            FRAGMENT_TAG_CONTENT)
        .commit();
  }

  public void replaceContentFragment(Fragment fragment, boolean addToBackStack) {
    FragmentTransaction ft = getSupportFragmentManager()
        .beginTransaction()
        .replace(
            getContentContainerResId(),
            fragment,
            FRAGMENT_TAG_CONTENT);
    if (addToBackStack) {
        // The back-stack entry has an empty name; popBackStack undoes the most recent such
        // replace.
        ft.addToBackStack("");
    }
    ft.commit();
  }

  public Fragment getContentFragment() {
    Fragment f = getSupportFragmentManager()
            .findFragmentByTag(FRAGMENT_TAG_CONTENT);
    return f;
  }

  public void popBackStack() {
      getSupportFragmentManager().popBackStack();
  }

  protected int getContentContainerResId() {
    // The activity's own root content view is the default container, so no layout is needed.
    // Override this to host the fragment elsewhere.
    return android.R.id.content;
  }

}
