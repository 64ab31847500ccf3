/*
 * Covers three session paths: email and password sign-in, sign-in with the code shown on the TV
 * and approved from a phone, and signing out from home. atSignIn launches the app, waits for the
 * email field's hint, gives any dialog a second to appear and closes it, so typing starts in the
 * email field.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welnerix.tv.host.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static TvHost atSignIn() throws Exception {
        TvHost host = new TvHost().launch();
        assertTrue(host.untilShown("[Email]", 3_000));
        // The result is ignored on purpose: a dialog may or may not open, and this only gives one
        // time to appear before closeDialogs.
        host.untilShown("[dialogo]", 1_000);
        Flows.closeDialogs(host);
        return host;
    }

    @Test
    public void passwordSignInShowsTheServersErrorThenReachesTheProfilePicker() throws Exception {
        TvHost host = atSignIn();
        host.type(Flows.ANA);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.type("otra");
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("Email o contrasena incorrectos", 3_000));
        // Going up from the button returns to the password field, and type replaces its wrong
        // text.
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        host.type(Flows.ANA_PASSWORD);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("Quien esta mirando?", 3_000));
    }

    @Test
    public void tvCodeSignInCompletesOnceThePairingUrlIsOpened() throws Exception {
        TvHost host = atSignIn();
        Flows.focus(host, "Ingresar con codigo");
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("en tu celular", 3_000));
        Matcher pairing = Pattern.compile("Abri (\\S+) en tu celular").matcher(host.screen());
        assertTrue(pairing.find());
        // Still waiting for the phone after a poll.
        host.idle(5_500);
        assertTrue(host.screen().contains("en tu celular"));
        // A plain GET here plays the phone's part. With no email parameter, the server binds the
        // code to the first user. The TV's next poll then gets status approved with a session. The
        // 200 only comes back while the code exists and is under five minutes old.
        HttpURLConnection phone = (HttpURLConnection) new URL(pairing.group(1)).openConnection();
        assertTrue(phone.getResponseCode() == 200);
        assertTrue(host.untilShown("Quien esta mirando?", 7_000));
    }

    @Test
    public void salirSignsOutAndReturnsToSignIn() throws Exception {
        TvHost host = Flows.atHome();
        Flows.focus(host, "Salir");
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("[Email]", 3_000));
        // Request lines read "METHOD path token", so the trailing space makes the prefix match
        // this exact path.
        assertTrue(host.server.requests.stream().anyMatch(request -> request.startsWith("POST /api/auth/logout ")));
        assertTrue(Flows.api().sessionToken().isEmpty());
    }
}
