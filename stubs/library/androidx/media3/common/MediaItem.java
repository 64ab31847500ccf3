// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.common;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class MediaItem {
    /**
     * Here the URI and subtitles are top-level fields; androidx keeps them in localConfiguration,
     * which is null when no URI was set.
     */
    public final Uri uri;
    public final LiveConfiguration liveConfiguration;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private MediaItem(Builder builder) {
        uri = builder.uri;
        liveConfiguration = builder.liveConfiguration;
        subtitleConfigurations = builder.subtitleConfigurations;
    }

    public static final class Builder {
        private Uri uri;
        private LiveConfiguration liveConfiguration = new LiveConfiguration.Builder().build();
        private List<SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setUri(String uri) {
            return setUri(Uri.parse(uri));
        }

        public Builder setLiveConfiguration(LiveConfiguration liveConfiguration) {
            this.liveConfiguration = liveConfiguration;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            // The copy stays mutable, unlike androidx, which stores an immutable list.
            this.subtitleConfigurations = new ArrayList<>(subtitleConfigurations);
            return this;
        }

        public MediaItem build() {
            return new MediaItem(this);
        }
    }

    public static final class LiveConfiguration {
        public final long targetOffsetMs, minOffsetMs, maxOffsetMs;
        public final float minPlaybackSpeed, maxPlaybackSpeed;

        private LiveConfiguration(Builder builder) {
            targetOffsetMs = builder.targetOffsetMs;
            minOffsetMs = builder.minOffsetMs;
            maxOffsetMs = builder.maxOffsetMs;
            minPlaybackSpeed = builder.minPlaybackSpeed;
            maxPlaybackSpeed = builder.maxPlaybackSpeed;
        }

        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET, minOffsetMs = C.TIME_UNSET, maxOffsetMs = C.TIME_UNSET;
            /**
             * The speeds default to 1 here, whereas androidx leaves them at C.RATE_UNSET.
             */
            private float minPlaybackSpeed = 1f, maxPlaybackSpeed = 1f;

            public Builder setTargetOffsetMs(long value) { targetOffsetMs = value; return this; }

            public Builder setMinOffsetMs(long value) { minOffsetMs = value; return this; }

            public Builder setMaxOffsetMs(long value) { maxOffsetMs = value; return this; }

            public Builder setMinPlaybackSpeed(float value) { minPlaybackSpeed = value; return this; }

            public Builder setMaxPlaybackSpeed(float value) { maxPlaybackSpeed = value; return this; }

            public LiveConfiguration build() {
                return new LiveConfiguration(this);
            }
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType, language, label;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            language = builder.language;
            label = builder.label;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType, language, label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String value) { mimeType = value; return this; }

            public Builder setLanguage(String value) { language = value; return this; }

            public Builder setLabel(String value) { label = value; return this; }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
