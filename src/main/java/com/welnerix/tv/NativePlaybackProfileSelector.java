/*
 * Turns a requested playback profile into an ordered, mutable list of the three profiles to try,
 * checking lowercased substrings in a fixed priority.
 */
package com.welnerix.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class NativePlaybackProfileSelector {
    private NativePlaybackProfileSelector() {}

    static List<String> candidates(String requestedProfile, String routedContainer) {
        String requested = (requestedProfile == null ? "" : requestedProfile).toLowerCase(Locale.ROOT);

        // MPEG-TS or direct profiles try mpegts first.
        if (requested.contains("mpeg") || requested.contains("direct")) {
            return list("mpegts", "normal", "transcoded");
        }
        // Tested after mpeg and direct, so a request containing both "mpeg" and "transcod" still
        // tries mpegts first.
        if (requested.contains("transcod")) {
            return list("transcoded", "normal", "mpegts");
        }
        if (requested.contains("automatic")) {
            // Automatic: normal first, mpegts second
            return list("normal", "mpegts", "transcoded");
        }
        if (requested.contains("normal") || requested.contains("hls")) {
            return list("normal", "mpegts", "transcoded");
        }
        // Unknown, empty and null requests fall back to the automatic order.
        return list("normal", "mpegts", "transcoded");
    }

    private static List<String> list(String... values) {
        // Copying into an ArrayList lets callers add or remove entries, which the fixed-size
        // Arrays.asList view would not allow.
        return new ArrayList<>(Arrays.asList(values));
    }
}
