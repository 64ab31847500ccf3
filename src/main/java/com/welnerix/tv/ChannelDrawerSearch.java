/*
 * Filters channels by a normalized substring match on each channel's zero-padded 1-based position,
 * id, name and category. A blank query returns a copy of the whole list.
 */
package com.welnerix.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ChannelDrawerSearch {
    private ChannelDrawerSearch() {}

    static List<Models.Channel> filter(List<Models.Channel> channels, String query) {
        List<Models.Channel> result = new ArrayList<>();
        if (channels == null) return result;
        String normalized = normalize(query);
        if (normalized.isEmpty()) {
            result.addAll(channels);
            return result;
        }
        for (int index = 0; index < channels.size(); index++) {
            Models.Channel channel = channels.get(index);
            // Because of the padding, the third channel matches "003". The position follows list
            // order, not the channel id.
            String haystack = normalize(String.format(Locale.ROOT, "%03d", index + 1)
                    + " "
                    + safe(channel.id)
                    + " "
                    + safe(channel.name)
                    + " "
                    + safe(channel.category));
            if (haystack.contains(normalized)) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * Drops accents and collapses whitespace runs, so "  Canal  Niño" becomes "canal nino".
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("\\s+", " ");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
