// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

public interface ExoPlayer extends Player {
    void addAnalyticsListener(AnalyticsListener listener);

    final class Builder {
        private final Context context;
        private DefaultMediaSourceFactory mediaSourceFactory;
        private DefaultLoadControl loadControl = new DefaultLoadControl.Builder().build();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) {
            mediaSourceFactory = factory;
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        /**
         * If setMediaSourceFactory was never called, null reaches StandInPlayer, whose constructor
         * reads that factory's fields; media3 instead builds a default factory from the context.
         */
        public ExoPlayer build() {
            return new StandInPlayer(mediaSourceFactory, loadControl);
        }
    }
}
