/*
 * Groups channels by trimmed category title in first-seen order. When given an order list of
 * slugs, groups named in it move to the front by their index, and the rest follow in arrival
 * order. A null channel list gives an empty map.
 */
package com.welnerix.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ChannelCategoryGrouper {
    private ChannelCategoryGrouper() {}

    static Map<String, List<Models.Channel>> group(List<Models.Channel> channels, List<String> categoryOrder) {
        Map<String, List<Models.Channel>> groups = new LinkedHashMap<>();
        if (channels == null) return groups;
        for (Models.Channel channel : channels) {
            String title = channel.category == null ? "" : channel.category.trim();
            if (title.isEmpty()) title = "TV en vivo";
            if (!groups.containsKey(title)) groups.put(title, new ArrayList<>());
            groups.get(title).add(channel);
        }

        if (categoryOrder == null || categoryOrder.isEmpty() || groups.size() < 2) {
            return groups;
        }

        final Map<String, Integer> order = new LinkedHashMap<>();
        for (int i = 0; i < categoryOrder.size(); i++) {
            String slug = categoryOrder.get(i);
            if (slug != null && !slug.trim().isEmpty()) {
                // Order entries are only trimmed and lowercased, not slugged, so they match only
                // when already written in slug form. When an entry repeats, its later index wins.
                order.put(slug.trim().toLowerCase(Locale.ROOT), i);
            }
        }

        if (order.isEmpty()) {
            return groups;
        }

        List<Map.Entry<String, List<Models.Channel>>> entries = new ArrayList<>(groups.entrySet());
        Collections.sort(entries, (left, right) -> {
            // Unlisted groups get Integer.MAX_VALUE so they sort after every listed one. For
            // example, order ["deportes"] turns groups "Noticias","Deportes" into
            // "Deportes","Noticias".
            int leftIndex = order.containsKey(slug(left.getKey())) ? order.get(slug(left.getKey())) : Integer.MAX_VALUE;
            int rightIndex = order.containsKey(slug(right.getKey())) ? order.get(slug(right.getKey())) : Integer.MAX_VALUE;
            if (leftIndex != rightIndex) {
                return Integer.compare(leftIndex, rightIndex);
            }
            // Ties fall back to each key's first-seen position. indexOfKey scans linearly, so each
            // comparison grows with the group count.
            return Integer.compare(indexOfKey(groups, left.getKey()), indexOfKey(groups, right.getKey()));
        });

        Map<String, List<Models.Channel>> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, List<Models.Channel>> entry : entries) {
            ordered.put(entry.getKey(), entry.getValue());
        }
        return ordered;
    }

    /**
     * Returns the target's position among the keys, or the key count when it is absent.
     */
    private static int indexOfKey(Map<String, List<Models.Channel>> groups, String target) {
        int index = 0;
        for (String key : groups.keySet()) {
            if (key.equals(target)) {
                return index;
            }
            index += 1;
        }
        return index;
    }

    /**
     * Strips accents by NFD decomposition and removing marks, then lowercases. Each run of other
     * characters becomes one hyphen, and edge hyphens are trimmed, so "Películas Clásicas" becomes
     * "peliculas-clasicas".
     */
    private static String slug(String raw) {
        return Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
    }
}
