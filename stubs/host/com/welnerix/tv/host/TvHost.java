// Stand-in for the Android TV device around the app (Robolectric is the host here): it starts the
// stand-in server, launches MainActivity, sends D-pad keys and text to the top window, moves focus
// as the framework would, launches the app's own activities and prints what the screen shows.
package com.welnerix.tv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerix.tv.MainActivity;
import com.welnerix.tv.VodPlayerActivity;
import com.welnerix.tv.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class TvHost {
    public static final String DATA_FILE = "stubs/host/standin-data.json";
    private static final long STEP_MS = 50;
    public final StandInServer server;
    public final File dataFile;
    public final List<Intent> otherIntents = new ArrayList<>();
    private ActivityController<MainActivity> main;
    private ActivityController<VodPlayerActivity> vod;
    private int toastsSeen;

    /** Starts the stand-in server on a copy of its data file, which a test may change. */
    public TvHost() throws Exception {
        this(copyOfData());
    }

    /** Starts the stand-in server on the given data file and points the app at it. */
    public TvHost(File dataFile) throws Exception {
        this.dataFile = dataFile;
        server = new StandInServer(dataFile);
        System.setProperty("welnerix.appUrl", server.url());
    }

    private static File copyOfData() throws Exception {
        File copy = File.createTempFile("standin-data", ".json");
        copy.deleteOnExit();
        Files.copy(Paths.get(DATA_FILE), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    public TvHost launch() {
        // A TV has no touch screen: focus follows the D-pad.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return this;
    }

    public MainActivity mainActivity() {
        return main.get();
    }

    public Activity top() {
        return vod != null ? vod.get() : main.get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Sends a key to the top window; a D-pad key that nothing consumes moves focus. */
    public void press(int keyCode) {
        Dialog dialog = dialog();
        View decor = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        // Focus goes to a view that takes keys: a focused container hands it to its first item.
        View current = decor.findFocus();
        focusFirst(current == null ? decor : current instanceof ViewGroup ? current : null);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : top().dispatchKeyEvent(down);
        handled |= dialog != null ? dialog.dispatchKeyEvent(up) : top().dispatchKeyEvent(up);
        int direction = direction(keyCode);
        if (!handled && direction != 0) {
            View focused = decor.findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        idle(STEP_MS * 4);
    }

    /** A window that gains focus gives it to its first focusable view that holds no other. */
    private static void focusFirst(View container) {
        if (container == null) return;
        List<View> views = container.getFocusables(View.FOCUS_FORWARD);
        for (int i = 0; i < views.size(); i++) {
            boolean holdsNext = false;
            for (View parent = i + 1 < views.size() ? (View) views.get(i + 1).getParent() : null; parent != null && !holdsNext;
                 parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
                holdsNext = parent == views.get(i);
            }
            if (!holdsNext) {
                // A new window starts in touch mode; a D-pad key takes it out, as on a device.
                views.get(i).requestFocusFromTouch();
                return;
            }
        }
    }

    /** Sets the focused text field, as a keyboard would. */
    public void type(String text) {
        Dialog dialog = dialog();
        View focused = (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView().findFocus();
        if (focused instanceof EditText) {
            ((EditText) focused).setText(text);
            ((EditText) focused).setSelection(text.length());
        }
        idle(STEP_MS * 4);
    }

    /** Lets the clock, the main looper and background work run for ms, in step. */
    public void idle(long ms) {
        for (long passed = 0; passed < ms; passed += STEP_MS) {
            step();
        }
    }

    /** Runs the host until the condition holds, at most maxMs; says whether it held. */
    public boolean until(BooleanSupplier condition, long maxMs) {
        for (long passed = 0; passed < maxMs; passed += STEP_MS) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    public boolean untilShown(String text, long maxMs) {
        return until(() -> screen().contains(text), maxMs);
    }

    private void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        followActivities();
    }

    /** Launches VodPlayerActivity as Android would and returns to MainActivity when it finishes. */
    private void followActivities() {
        Intent started = shadowOf(top()).getNextStartedActivity();
        if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(VodPlayerActivity.class.getName())) {
            main.pause().stop();
            vod = Robolectric.buildActivity(VodPlayerActivity.class, started).setup();
        } else if (started != null) {
            otherIntents.add(started);
        }
        if (vod != null && vod.get().isFinishing()) {
            vod.pause().stop().destroy();
            vod = null;
            main.restart().resume();
        }
    }

    public boolean vodRunning() {
        return vod != null;
    }

    /** Every visible text, the focused view marked with '>', then a showing dialog and new notices. */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
        dump(top().getWindow().getDecorView(), false, out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("[dialogo]\n");
            if (dialog instanceof AlertDialog) {
                out.append("  titulo: ").append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null && message.length() > 0) out.append("  mensaje: ").append(message).append('\n');
                ListView list = ((AlertDialog) dialog).getListView();
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    out.append(i == list.getSelectedItemPosition() ? "> " : "  ").append("item: ").append(list.getItemAtPosition(i)).append('\n');
                }
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                        out.append(button.isFocused() ? "> " : "  ").append("boton: ").append(button.getText()).append('\n');
                    }
                }
            } else {
                dump(dialog.getWindow().getDecorView(), false, out);
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("[aviso] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void dump(View view, boolean focusedAbove, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        boolean focused = focusedAbove || view.isFocused();
        // Only what is on screen: text scrolled out of view is left out.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            TextView text = (TextView) view;
            String value = text.getText().length() > 0 ? text.getText().toString()
                    : text instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!value.isEmpty()) out.append(focused ? "> " : "  ").append(value.replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), focused, out);
        }
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }
}
