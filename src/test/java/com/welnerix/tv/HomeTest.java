/*
 * Checks the home screen as rendered and the focus handler behind its rows, which fill in batches.
 * The first test reads every text in layout order to confirm the row order, the absence of the
 * hidden channel, and the hero banner following focus. The second calls
 * MainActivity.handleFocusChange directly with a plain layout and 45 made-up channels. It traces
 * how the rendered count grows and how the focused view scales.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.welnerix.tv.host.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeShowsTheRowsInTheCategoryOrderWithNowTitlesAndTheHeroFollowsFocus() throws Exception {
        TvHost host = Flows.atHome();
        List<String> texts = Flows.texts(host);
        List<Integer> rows = new ArrayList<>();
        for (String title : new String[] {"Eventos", "Deportes", "Cine Acción", "Noticias", "Infantil", "Variedades"}) {
            // indexOf gives each row title's position in layout order. The positions must already
            // be sorted, and none may be -1, which would mean the row is missing.
            rows.add(texts.indexOf(title));
        }
        List<Integer> sorted = new ArrayList<>(rows);
        Collections.sort(sorted);
        assertEquals(sorted, rows);
        assertFalse(rows.contains(-1));
        assertFalse(texts.contains("Canal Oculto"));
        // Each channel card is followed directly by its current programme title.
        assertEquals("Noticiero central", texts.get(texts.indexOf("Noticias 24") + 1));
        // The hero starts on the banner with the lowest order.
        assertTrue(host.screen().contains("Estreno: La ruta"));

        Flows.focus(host, "Cine Max");
        host.idle(300);
        // Focusing a channel moves the hero to it. The name then appears twice, on the card and in
        // the hero, and the first banner's title is gone.
        assertEquals(2, Collections.frequency(Flows.texts(host), "Cine Max"));
        assertFalse(Flows.texts(host).contains("Estreno: La ruta"));
    }

    @Test
    public void focusNearTheEndOfWhatIsRenderedAppendsTheNextBatch() throws Exception {
        TvHost host = Flows.atHome();
        MainActivity activity = host.mainActivity();
        List<Models.Channel> channels = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            Models.Channel channel = new Models.Channel();
            channel.id = "c" + i;
            channel.name = "Canal de prueba " + i;
            channels.add(channel);
        }
        LinearLayout layout = new LinearLayout(activity);
        // Single-element arrays let the handler update the rendered count and let the lambda set
        // its flag from outside.
        int[] counts = {0};
        View view = new View(activity);
        boolean[] ran = {false};
        // With focus at index 0 and nothing rendered yet, the handler renders one batch and runs
        // the callback.
        MainActivity.handleFocusChange(activity, "guide", 0, counts, layout, channels, () -> ran[0] = true, view, true);
        assertTrue(ran[0]);
        assertEquals(NativeGuideRenderPolicy.GUIDE_ROW_BATCH_SIZE, counts[0]);
        assertEquals(counts[0], layout.getChildCount());
        // Waiting past the animation time lets the scale settle at the per-mille constant divided
        // by 1000.
        host.idle(TvHomeLayoutMetrics.NAV_FOCUS_ANIMATION_MS + 100);
        assertEquals(TvHomeLayoutMetrics.NAV_FOCUS_SCALE_PER_MILLE / 1000f, view.getScaleX(), 0.0001f);

        // Focus at 20 brings the count to 40. Focus at 35 stops at 45, the number of channels
        // there are, and the layout holds one child per rendered channel.
        MainActivity.handleFocusChange(activity, "guide", 20, counts, layout, channels, null, view, true);
        assertEquals(40, counts[0]);
        MainActivity.handleFocusChange(activity, "guide", 35, counts, layout, channels, null, view, true);
        assertEquals(45, counts[0]);
        assertEquals(45, layout.getChildCount());
        // With false as the last argument, the scale animates back to 1.
        MainActivity.handleFocusChange(activity, "guide", 44, counts, layout, channels, null, view, false);
        host.idle(TvHomeLayoutMetrics.NAV_FOCUS_ANIMATION_MS + 100);
        assertEquals(1f, view.getScaleX(), 0.0001f);
    }
}
