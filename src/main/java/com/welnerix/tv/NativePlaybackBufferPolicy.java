/*
 * Chooses buffer durations by playback profile. A profile whose lowercased name contains
 * "transcod" gets a smaller minimum, a larger maximum and a longer post-rebuffer threshold. Every
 * other profile, including null, gets the default set.
 */
package com.welnerix.tv;

import java.util.Locale;

final class NativePlaybackBufferPolicy {
    private NativePlaybackBufferPolicy() {}

    static Config forProfile(String profile) {
        if (isTranscoded(profile)) {
            return new Config(8_000, 45_000, 1_500, 5_000);
        }
        return new Config(12_000, 36_000, 1_500, 4_000);
    }

    private static boolean isTranscoded(String profile) {
        return (profile == null ? "" : profile).toLowerCase(Locale.ROOT).contains("transcod");
    }

    /**
     * All four values are milliseconds, in constructor order: min, max, start threshold, and
     * restart threshold after a rebuffer.
     */
    static final class Config {
        final int minBufferMs;
        final int maxBufferMs;
        final int bufferForPlaybackMs;
        final int bufferForPlaybackAfterRebufferMs;

        Config(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        }
    }
}
