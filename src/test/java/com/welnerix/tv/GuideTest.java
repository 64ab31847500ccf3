/*
 * Opens the channel guide from home and checks three things: it first renders only one batch of
 * rows, it appends the rest when focus moves down, and OK plays the focused row's channel. rows
 * counts rows by their "Ahora: " line, which each channel row shows once.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welnerix.tv.host.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private static long rows(List<String> texts) {
        return texts.stream().filter(text -> text.startsWith("Ahora: ")).count();
    }

    @Test
    public void theGuideRendersABatchAppendsTheNextOnMovingDownAndPlaysTheRow() throws Exception {
        TvHost host = Flows.atHome();
        Flows.focus(host, "Guia");
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("Ahora: Noticiero central", 2_000));
        List<String> texts = Flows.texts(host);
        assertEquals(NativeGuideRenderPolicy.GUIDE_ROW_BATCH_SIZE, rows(texts));
        // Each row's next programme follows its current one directly in layout order.
        assertEquals("Despues: Panorama economico", texts.get(texts.indexOf("Ahora: Noticiero central") + 1));
        Flows.focus(host, "034");
        // Moving down from channel 034 must append every remaining row.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // 6 named channels and 42 generated ones, the hidden one left out.
        assertEquals(48, rows(Flows.texts(host)));
        // OK plays the row that now has focus, channel 035.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("035  Canal 029", 2_000));
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.untilShown("Guia", 2_000));
    }
}
