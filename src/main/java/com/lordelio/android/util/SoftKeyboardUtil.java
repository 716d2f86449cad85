/*
 * Shows or hides the on-screen keyboard for a view through the activity's InputMethodManager; the
 * two show methods differ only in the implicit versus forced request flag.
 */
package com.lordelio.android.util;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtil {
    public static void showSoftKeyboard(Activity act, View view) {
        InputMethodManager manager = (InputMethodManager) act.getSystemService(act.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftKeyboardForced(Activity act,View view) {
        InputMethodManager manager = (InputMethodManager) act.getSystemService(act.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void hideSoftKeyboard(Activity act,View view) {
        InputMethodManager mgr = (InputMethodManager) act.getSystemService(act.INPUT_METHOD_SERVICE);
        // Hiding is keyed by the view's window token, so the view must be attached to a window for
        // this to act.
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
