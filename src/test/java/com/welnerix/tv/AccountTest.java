/*
 * Drives the TV app under Robolectric to check four things: the account screen, a one-time in-app
 * message, the update offer that hands a downloaded package to the installer, and a live reload of
 * the home when its data file changes. Each test builds its own TvHost, mostly through the shared
 * Flows entry points. It moves focus to a labelled view and presses D-pad keys. It then asserts on
 * the rendered screen text, the requests recorded by the host's server, or the intents the host
 * captured.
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void cuentaShowsTheUserAndThePlan() throws Exception {
        TvHost host = Flows.atHome();
        Flows.focus(host, "Cuenta");
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The plan line is awaited first, and the other lines are read from one snapshot taken
        // after it, so they must all be rendered by the time the plan appears.
        assertTrue(host.untilShown("Plan: Plan Familia (activo)", 2_000));
        String screen = host.screen();
        assertTrue(screen.contains("Ana Perez"));
        assertTrue(screen.contains("ana@welnerix.test"));
        assertTrue(screen.contains("Pantallas simultaneas: 3"));
        assertTrue(screen.contains("Canales: 6  -  Peliculas: 3"));
        assertTrue(screen.contains("Precio: $9.900 ARS por mes"));
    }

    @Test
    public void aPendingMessageShowsOnceAndIsAcknowledgedWhenClosed() throws Exception {
        TvHost host = Flows.atProfiles();
        Flows.focus(host, "Ana");
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Choosing the profile brings up the pending message. One OK must close the dialog and
        // send an acknowledgement POST, after which the API reports nothing pending, so the
        // message cannot show a second time.
        assertTrue(host.untilShown("Bienvenido a WelneRix", 5_000));
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(host.screen().contains("[dialogo]"));
        // Recorded requests begin with the method and path followed by a space, so the trailing
        // space limits the match to this exact path.
        assertTrue(host.until(() -> host.server.requests.stream().anyMatch(r -> r.startsWith("POST /api/in-app-messages/msg-bienvenida/ack ")), 2_000));
        assertTrue(Flows.api().pendingInAppMessages().isEmpty());
    }

    @Test
    public void anUpdateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Launched directly rather than through Flows, so the update dialog offered at start stays
        // open for the test to act on.
        TvHost host = new TvHost().launch();
        assertTrue(host.untilShown("Nueva version 0.2.0", 4_000));
        assertTrue(host.screen().contains("Mas tarde"));
        // One move right must put the marker on the update button, next to the later option.
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.screen().contains("> boton: Actualizar"));
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Waits up to 3 seconds for the download to end in an install intent captured by the host.
        assertTrue(host.until(() -> !host.otherIntents.isEmpty(), 3_000));
        Intent install = host.otherIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.welnerix.tv.fileprovider/updates/welnerix-tv-2.apk", install.getData().toString());
        // Reading through the content resolver shows the provider serves the downloaded file; an
        // APK is a zip archive, so its bytes start with the PK signature.
        String apk = new String(host.mainActivity().getContentResolver().openInputStream(install.getData()).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(apk.startsWith("PK"));
    }

    @Test
    public void aChangedDataFileReloadsTheHomeOnScreen() throws Exception {
        TvHost host = Flows.atHome();
        assertTrue(Flows.texts(host).contains("Noticias 24"));
        // The channel is renamed by rewriting the data file on disk; the home must redraw with the
        // new name within 5 seconds, with no key pressed.
        String data = new String(Files.readAllBytes(host.dataFile.toPath()), StandardCharsets.UTF_8);
        Files.write(host.dataFile.toPath(), data.replace("\"Noticias 24\"", "\"Noticias 24 Horas\"").getBytes(StandardCharsets.UTF_8));
        assertTrue(host.until(() -> Flows.texts(host).contains("Noticias 24 Horas"), 5_000));
    }
}
