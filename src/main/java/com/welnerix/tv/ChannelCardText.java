/*
 * Builds a channel card's title and detail lines. A missing title becomes empty, and a missing
 * category becomes "TV en vivo".
 */
package com.welnerix.tv;

final class ChannelCardText {
    private ChannelCardText() {
    }

    static Rows rows(Models.Channel channel, String origin) {
        String title = channel == null || channel.name == null ? "" : channel.name;
        String category = channel == null
                || channel.category == null
                || channel.category.isEmpty()
                ? "TV en vivo"
                : channel.category;
        // A non-empty origin replaces the category as the detail line.
        String metadata = origin == null || origin.isEmpty() ? category : origin;
        return new Rows(title, metadata);
    }

    static final class Rows {
        final String title;
        final String detail;

        Rows(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }
    }
}
