// The start: a short launcher doing the host's part (see TvHost). Reads one command a line from
// standard input (up, down, left, right, ok, back, menu, type TEXT, wait SECONDS, quit) and prints
// the screen after each; it writes target/screen.png too.
package com.welnerix.tv.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final Map<String, Integer> KEYS = Map.of(
            "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
            "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK, "menu", KeyEvent.KEYCODE_MENU);

    @Test
    public void run() throws Exception {
        TvHost host = new TvHost(new java.io.File(TvHost.DATA_FILE)).launch();
        System.out.println("Servidor de prueba: " + host.server.url() + "  (datos: " + host.dataFile + ")");
        host.idle(300);
        show(host);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("$ " + line);
            String[] parts = line.split(" ", 2);
            if (parts[0].equals("quit")) break;
            if (KEYS.containsKey(parts[0])) {
                host.press(KEYS.get(parts[0]));
            } else if (parts[0].equals("type") && parts.length > 1) {
                host.type(parts[1]);
            } else if (parts[0].equals("wait") && parts.length > 1) {
                host.idle((long) (Double.parseDouble(parts[1]) * 1000));
            } else {
                System.out.println("Comandos: up down left right ok back menu | type TEXTO | wait SEGUNDOS | quit");
                continue;
            }
            show(host);
        }
        host.server.stop();
    }

    private static void show(TvHost host) throws Exception {
        System.out.print(host.screen());
        while (!host.otherIntents.isEmpty()) {
            android.content.Intent intent = host.otherIntents.remove(0);
            System.out.println("[intent] " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
        View decor = host.top().getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
