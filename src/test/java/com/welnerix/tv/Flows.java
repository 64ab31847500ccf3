package com.welnerix.tv;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnerix.tv.host.TvHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Ways into the app that several tests share: signed in, at the profile picker, at home. */
final class Flows {
    static final String ANA = "ana@welnerix.test";
    static final String ANA_PASSWORD = "ana123";

    private Flows() {}

    static NativeApiClient api() {
        return new NativeApiClient(RuntimeEnvironment.getApplication());
    }

    static TvHost atProfiles() throws Exception {
        TvHost host = new TvHost();
        api().login(ANA, ANA_PASSWORD);
        host.launch();
        assertTrue(host.untilShown("Quien esta mirando?", 5_000));
        // The update offered at start.
        host.untilShown("[dialogo]", 1_000);
        closeDialogs(host);
        return host;
    }

    static TvHost atHome() throws Exception {
        TvHost host = atProfiles();
        focus(host, "Ana");
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("Eventos", 5_000));
        // The pending in-app message.
        host.untilShown("[dialogo]", 1_000);
        closeDialogs(host);
        return host;
    }

    static void closeDialogs(TvHost host) {
        while (host.screen().contains("[dialogo]")) host.press(KeyEvent.KEYCODE_BACK);
    }

    /** Focuses the nth focusable view that shows text, as moving there with the D-pad would. */
    static void focus(TvHost host, String text, int nth) {
        List<View> found = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), text, found);
        View target = found.get(nth);
        while (!target.isFocusable()) target = (View) target.getParent();
        assertTrue(target.requestFocus());
        host.idle(100);
    }

    static void focus(TvHost host, String text) {
        focus(host, text, 0);
    }

    /** The first view of a kind on the screen. */
    static View find(TvHost host, Class<?> kind) {
        List<View> all = new ArrayList<>();
        all.add(host.top().getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            if (kind.isInstance(all.get(i))) return all.get(i);
            if (all.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) all.add(((ViewGroup) all.get(i)).getChildAt(j));
            }
        }
        return null;
    }

    static View focused(TvHost host) {
        return host.top().getWindow().getDecorView().findFocus();
    }

    /** Every text on the screen, shown or scrolled away, in layout order. */
    static List<String> texts(TvHost host) {
        List<View> views = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), null, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static void collect(View view, String text, List<View> found) {
        // Hidden texts count only when looked for by name: a collapsed menu item is still there.
        if (view.getVisibility() != View.VISIBLE && text == null) return;
        if (view instanceof TextView && (text == null || text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }
}
