// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

/** A renderer is not rebuilt: the view is the shutter colour, holding the player it shows. */
public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
    }

    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
