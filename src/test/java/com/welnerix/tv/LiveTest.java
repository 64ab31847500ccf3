/*
 * Plays live channels from home and checks which stream URLs the player requests from the host's
 * server. This includes the move to another profile when a playlist is missing or the picture is
 * too large, and the channel drawer's search and switching. requested waits for a GET line
 * carrying the path and the API's session token, so it also proves the session is sent. player
 * finds the screen's PlayerView to read its playback state.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.welnerix.tv.host.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private static TvHost playing(String channel, String title) throws Exception {
        TvHost host = Flows.atHome();
        Flows.focus(host, channel);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown(title, 2_000));
        return host;
    }

    private static boolean requested(TvHost host, String path, long maxMs) {
        String token = Flows.api().sessionToken();
        // Requests are compared as whole strings of method, path and token, so a request with
        // another token or an added query does not count.
        return host.until(() -> host.server.requests.contains("GET " + path + " " + token), maxMs);
    }

    private static Player player(TvHost host) {
        return ((PlayerView) Flows.find(host, PlayerView.class)).getPlayer();
    }

    @Test
    public void okOnAChannelPlaysItsPlaylistWithTheSessionAndBackReturnsHome() throws Exception {
        // OK on a home channel opens the player, which shows the channel number and name.
        TvHost host = playing("Noticias 24", "001  Noticias 24");
        assertTrue(requested(host, "/api/stream/channels/noticias-24/android/playlist.m3u8", 3_000));
        assertTrue(host.until(() -> host.server.requests.stream().anyMatch(r -> r.contains("/noticias-24/android/segment-")), 3_000));
        assertTrue(host.until(() -> player(host).getPlaybackState() == Player.STATE_READY, 3_000));
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.untilShown("Eventos", 2_000));
    }

    @Test
    public void aMissingPlaylistMovesToTheNextProfile() throws Exception {
        TvHost host = playing("Deportes Uno", "002  Deportes Uno");
        assertTrue(requested(host, "/api/stream/channels/deportes-1/android/playlist.m3u8", 3_000));
        // The android playlist is tried first; when it is missing, the player must go on to the
        // direct stream and still become ready.
        assertTrue(requested(host, "/api/stream/channels/deportes-1/direct", 3_000));
        assertTrue(host.until(() -> player(host).getPlaybackState() == Player.STATE_READY, 3_000));
    }

    @Test
    public void aPictureAboveFullHdMovesToTheTranscodedProfile() throws Exception {
        TvHost host = playing("Deportes UHD", "005  Deportes UHD");
        // This channel's picture is above full HD, so once it loads the player must request the
        // transcoded playlist.
        assertTrue(requested(host, "/api/stream/channels/deportes-uhd/transcoded/playlist.m3u8", 4_000));
    }

    @Test
    public void theDrawerFindsChannelsByNumberAndByNameAndSwitches() throws Exception {
        TvHost host = playing("Noticias 24", "001  Noticias 24");
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(host.untilShown("Canales", 1_000));
        // Left opens the drawer, and the clear button appears only after something has been typed.
        assertFalse(host.screen().contains("Borrar"));
        host.type("007");
        // Digits find a channel by number and filter out the others.
        assertTrue(host.screen().contains("007  Canal 001"));
        assertTrue(host.screen().contains("Borrar"));
        assertFalse(host.screen().contains("003  Cine Max"));
        host.type("cine max");
        assertTrue(host.screen().contains("003  Cine Max"));
        // Name search ignores case, and a channel that shares only the first word of the query is
        // left out.
        assertFalse(host.screen().contains("006  Cine Clasico"));
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down moves from the search field to the first result, and OK switches to it and closes
        // the drawer.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("003  Cine Max", 1_000));
        assertFalse(host.screen().contains("Canales"));
        assertTrue(requested(host, "/api/stream/channels/cine-max/android/playlist.m3u8", 3_000));
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.untilShown("Eventos", 2_000));
    }
}
