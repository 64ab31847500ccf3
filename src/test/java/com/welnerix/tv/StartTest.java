/*
 * Checks what the app shows right after launch in three starting states: no saved session, a saved
 * session that still works, and a saved session the server closed because of the plan's screen
 * limit.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.welnerix.tv.host.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshStartShowsTheSplashForItsWholeTimeThenSignIn() throws Exception {
        long startedAt = SystemClock.uptimeMillis();
        TvHost host = new TvHost().launch();
        host.idle(100);
        assertTrue(host.screen().contains("WelneRix"));
        assertTrue(host.untilShown("[Email]", 3_000));
        // Each TvHost step advances the main looper clock by 50 ms. Passing here means the sign-in
        // screen did not appear before the full splash time had run.
        assertTrue(SystemClock.uptimeMillis() >= startedAt + LaunchSplashTiming.TOTAL_MS);
        assertTrue(host.screen().contains("Tu TV en vivo y a demanda"));
    }

    @Test
    public void savedSessionOpensTheProfilePicker() throws Exception {
        Flows.atProfiles();
    }

    @Test
    public void sessionClosedByTheScreenLimitShowsItsMessageOnSignIn() throws Exception {
        TvHost host = new TvHost();
        NativeApiClient api = Flows.api();
        api.login("luis@welnerix.test", "luis123");
        String pushedOut = api.sessionToken();
        // Luis's plan allows one screen: signing in again closes the first session.
        api.login("luis@welnerix.test", "luis123");
        // The pushed-out token is saved where the app keeps its session, so launch begins with a
        // session the server now answers with 401 and the screen-limit message.
        RuntimeEnvironment.getApplication().getSharedPreferences("welnerix_native", Context.MODE_PRIVATE)
                .edit().putString("sessionToken", pushedOut).commit();
        host.launch();
        assertTrue(host.untilShown("tu plan permite 1 pantalla a la vez", 5_000));
        assertTrue(host.screen().contains("[Email]"));
        assertTrue(Flows.api().sessionToken().isEmpty());
    }
}
