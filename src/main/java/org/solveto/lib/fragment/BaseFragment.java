package org.solveto.lib.fragment;

import android.view.KeyEvent;

/**
 * Interface to implement by fragments to have common features like key listener or back pressed.
 */
public interface BaseFragment {

  boolean dispatchKeyEvent(KeyEvent event);

  boolean onBackPressed();

}
