/*
 * Exercises the catalog screens: opening an episode or a movie in the VOD player, resuming from
 * saved progress, keeping subtitle choices across a new playback session, title search and the
 * genre grid that fills in batches. Two helpers set up the shared starting points. atCatalog opens
 * a home entry and waits for a text that only the target screen shows. playingLaRuta builds on it
 * to start one movie and wait until the VOD player runs.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.welnerix.tv.host.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

    /**
     * The shown text proves the target screen opened; the assertion fails the test if it has not
     * appeared within 3 seconds.
     */
    private static TvHost atCatalog(String entry, String shown) throws Exception {
        TvHost host = Flows.atHome();
        Flows.focus(host, entry);
        host.press(OK);
        assertTrue(host.untilShown(shown, 3_000));
        return host;
    }

    private static TvHost playingLaRuta() throws Exception {
        TvHost host = atCatalog("Peliculas", "Estrenos");
        Flows.focus(host, "La ruta");
        host.press(OK);
        assertTrue(host.untilShown("Reproducir", 3_000));
        host.press(OK);
        assertTrue(host.until(host::vodRunning, 1_000));
        return host;
    }

    @Test
    public void anEpisodeOpensTheVodPlayerWithItsExtras() throws Exception {
        TvHost host = atCatalog("Series", "Series para maratonear");
        Flows.focus(host, "La oficina de Quilmes");
        host.press(OK);
        assertTrue(host.untilShown("Temporada 2", 3_000));
        // The episode label packs number, title and length into one string, so focus must match it
        // exactly, double spaces included.
        Flows.focus(host, "E1  Nuevo jefe  (26 min)");
        host.press(OK);
        assertTrue(host.until(host::vodRunning, 1_000));
        Intent intent = host.top().getIntent();
        // The item id names the series, while the episode id adds season and episode numbers. The
        // title joins series and episode names with a dash. A resume position of 0 means a fresh
        // start, whereas the -1 default would show the extra was missing.
        assertEquals("s-oficina", intent.getStringExtra(VodPlayerActivity.EXTRA_ITEM_ID));
        assertEquals("s-oficina-2-1", intent.getStringExtra(VodPlayerActivity.EXTRA_EPISODE_ID));
        assertEquals("La oficina de Quilmes - Nuevo jefe", intent.getStringExtra(VodPlayerActivity.EXTRA_TITLE));
        assertEquals(0, intent.getLongExtra(VodPlayerActivity.EXTRA_RESUME_AT_MS, -1));
        assertEquals("p-ana", intent.getStringExtra(VodPlayerActivity.EXTRA_PROFILE_ID));
    }

    @Test
    public void aMoviePlaysFromTheServerAndItsProgressMakesItResumable() throws Exception {
        TvHost host = playingLaRuta();
        assertTrue(host.untilShown("PREPARANDO LA PELICULA", 1_000));
        // Two buffering polls, then the playlist and its first segments.
        assertTrue(host.until(() -> !host.screen().contains("PREPARANDO"), 6_000));
        // A segment request proves playback reached the server's stream, not just the preparing
        // screen.
        assertTrue(host.server.requests.stream().anyMatch(request -> request.contains("/segment-0.ts")));
        // Three seconds of playback give the player progress to save before the test leaves.
        host.idle(3_000);
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(() -> !host.vodRunning(), 1_000));
        // Leaving must offer resuming on the details screen; one more back must show the movie in
        // the continue-watching row on home.
        assertTrue(host.untilShown("Continuar 0:0", 3_000));
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.untilShown("Seguir viendo", 3_000));
        assertTrue(Flows.texts(host).stream().anyMatch(text -> text.startsWith("Continuar desde 0:0")));
    }

    @Test
    public void subtitlesTurnedOffStayOffWhenTheAudioChangeStartsANewSession() throws Exception {
        TvHost host = playingLaRuta();
        assertTrue(host.until(() -> !host.screen().contains("PREPARANDO"), 6_000));
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        host.press(OK);
        // The first up and OK must reach a list where the Spanish audio track is marked active.
        assertTrue(host.screen().contains("Espanol  (activo)"));
        host.press(OK);
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(OK);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(OK);
        // The presses before this change the audio and switch subtitles off; the audio change must
        // bring back the preparing screen, which is the new session.
        assertTrue(host.untilShown("PREPARANDO LA PELICULA", 1_000));
        assertTrue(host.until(() -> !host.screen().contains("PREPARANDO"), 6_000));
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        // After the new session the menu must still show the chosen audio and subtitles off, so
        // the subtitle choice survived the restart.
        assertTrue(host.screen().contains("Audio: Ingles original"));
        assertTrue(host.screen().contains("Subtitulos: desactivados"));
    }

    @Test
    public void searchFindsByPartOfTheTitleAndSaysWhenNothingMatches() throws Exception {
        TvHost host = atCatalog("Peliculas", "Estrenos");
        Flows.focus(host, "Buscar peliculas");
        // Upper-case input still finds a title written in lower case, matching on part of the
        // title.
        host.type("INVIERNO");
        assertTrue(host.untilShown("El mar de invierno", 2_000));
        assertFalse(host.screen().contains("La ruta"));
        host.type("zzz");
        // With no match, the screen says so and quotes the query.
        assertTrue(host.untilShown("No encontramos resultados para \"zzz\"", 2_000));
    }

    @Test
    public void aGenreGridRendersInBatchesAsFocusMovesDown() throws Exception {
        TvHost host = atCatalog("Peliculas", "Accion");
        // The home entry opens the catalog, and the genre header then opens its full grid.
        Flows.focus(host, "Accion");
        host.press(OK);
        assertTrue(host.untilShown("Pelicula 001", 2_000));
        List<String> texts = Flows.texts(host);
        // Only the first batch is rendered at first: title 028 is there, 029 is not.
        assertTrue(texts.contains("Pelicula 028"));
        assertFalse(texts.contains("Pelicula 029"));
        // Moving down from title 022 must append at least enough titles to reach 040.
        Flows.focus(host, "Pelicula 022");
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Flows.texts(host).contains("Pelicula 040"));
    }
}
