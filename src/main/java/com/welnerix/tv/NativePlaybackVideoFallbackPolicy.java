/*
 * Picks the transcoded stream when the video exceeds 1920 wide or 1080 high, a fallback exists,
 * and the mode is not exactly transcoded; for example, 3840x2160 in another mode returns true.
 */
package com.welnerix.tv;

final class NativePlaybackVideoFallbackPolicy {
    private static final int MAX_RAW_WIDTH = 1920;
    private static final int MAX_RAW_HEIGHT = 1080;

    private NativePlaybackVideoFallbackPolicy() {
    }

    static boolean shouldUseTranscodedForSize(
            String mode,
            int videoWidth,
            int videoHeight,
            boolean hasTranscodedFallback
    ) {
        return hasTranscodedFallback
                && !"transcoded".equals(mode)
                && (videoWidth > MAX_RAW_WIDTH || videoHeight > MAX_RAW_HEIGHT);
    }
}
