/*
 * Focus listener that keeps its constructor arguments and passes them, together with the view and
 * focus flag, to MainActivity.handleFocusChange on every focus change.
 */
package com.welnerix.tv;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public final class MainActivityFocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final String name;
    public final int index;
    /**
     * The counts array and items list are held by reference, so later changes the caller makes to
     * them are visible at each focus event.
     */
    public final int[] counts;
    public final LinearLayout layout;
    public final List<?> items;
    public final Runnable action;

    public MainActivityFocusListener(MainActivity activity, String name, int index, int[] counts, LinearLayout layout, List<?> items, Runnable action) {
        this.activity = activity;
        this.name = name;
        this.index = index;
        this.counts = counts;
        this.layout = layout;
        this.items = items;
        this.action = action;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        MainActivity.handleFocusChange(activity, name, index, counts, layout, items, action, view, hasFocus);
    }
}
