/*
 * Drives the profile screens through TvHost with D-pad keys and typed text. Each test checks two
 * things: the text that TvHost.screen() prints, and what Flows.api() reports. Flows.focus first
 * moves focus to a labelled view, and OK then acts on that view. untilShown checks the screen
 * every 50 ms until the text appears or the limit runs out, so each assertion waits for the app's
 * server round trips instead of sleeping a fixed time.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welnerix.tv.host.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * DPAD_CENTER is the select key of a TV remote; TvHost.press sends it as a down event and then
     * an up event.
     */
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

    @Test
    public void aProfileIsCreatedWithAnAvatarRenamedDeletedAndAnotherPicked() throws Exception {
        TvHost host = Flows.atProfiles();
        Flows.focus(host, "Agregar perfil");
        host.press(OK);
        assertTrue(host.untilShown("Nuevo perfil", 2_000));
        Flows.focus(host, "Guardar");
        host.press(OK);
        assertTrue(host.untilShown("El perfil necesita un nombre", 2_000));
        Flows.focus(host, "Nombre del perfil");
        host.type("Abuela");
        // "owl" is an avatar tile's label; pressing OK on it picks that avatar, which the avatarId
        // check below confirms.
        Flows.focus(host, "owl");
        host.press(OK);
        Flows.focus(host, "Guardar");
        host.press(OK);
        assertTrue(host.untilShown("Abuela", 2_000));
        assertEquals("owl", Flows.api().profiles().get(2).avatarId);

        Flows.focus(host, "Editar", 2);
        host.press(OK);
        assertTrue(host.untilShown("Editar perfil", 2_000));
        // No focus call comes first, so the name field must already hold focus when the editor
        // opens. TvHost.type sets the whole text, so this replaces "Abuela" rather than appending
        // to it.
        host.type("Abuela Rosa");
        Flows.focus(host, "Guardar");
        host.press(OK);
        assertTrue(host.untilShown("Abuela Rosa", 2_000));

        Flows.focus(host, "Editar", 2);
        host.press(OK);
        assertTrue(host.untilShown("Editar perfil", 2_000));
        Flows.focus(host, "Eliminar");
        host.press(OK);
        assertTrue(host.untilShown("Se eliminara el perfil Abuela Rosa.", 2_000));
        // The button that confirms the deletion lies to the right of the one focused when the
        // dialog opens.
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.press(OK);
        assertTrue(host.untilShown("Quien esta mirando?", 2_000));
        // After the header appears, the host runs 300 ms more before the single check that the
        // deleted name is gone.
        host.idle(300);
        assertFalse(host.screen().contains("Abuela"));
        assertEquals(2, Flows.api().profiles().size());

        Flows.focus(host, "Chicos");
        host.press(OK);
        assertTrue(host.untilShown("Eventos", 5_000));
        assertTrue(Flows.texts(host).contains("Chicos"));
    }

    @Test
    public void theAvatarGridMovesFocusItselfAndLetsItGoAtItsEdges() throws Exception {
        TvHost host = Flows.atProfiles();
        Flows.focus(host, "Agregar perfil");
        host.press(OK);
        assertTrue(host.untilShown("Elegi un avatar", 2_000));
        // Four columns: fox owl panda cat / bear lion tiger.
        Flows.focus(host, "cat");
        // cat is in column 3, and the second row has no column 3, so going down lands on tiger,
        // the last tile of that row.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("tiger", focusedLabel(host));
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("lion", focusedLabel(host));
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("owl", focusedLabel(host));
        // Going up from the top row leaves the grid: focus lands on a TextView rather than on a
        // tile group.
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Flows.focused(host) instanceof TextView);
    }

    /**
     * A tile is a ViewGroup whose child at index 1 is its label. If focus is on anything else, the
     * casts throw and the test fails.
     */
    private static String focusedLabel(TvHost host) {
        View focused = Flows.focused(host);
        return ((TextView) ((android.view.ViewGroup) focused).getChildAt(1)).getText().toString();
    }
}
