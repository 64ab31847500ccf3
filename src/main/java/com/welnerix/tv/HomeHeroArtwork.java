/*
 * Picks a channel's hero image: a non-empty poster URL, otherwise the backdrop URL, otherwise an
 * empty string.
 */
package com.welnerix.tv;

final class HomeHeroArtwork {
    private HomeHeroArtwork() {
    }

    static String channelBackground(Models.Channel channel) {
        if (channel == null) return "";
        if (channel.posterUrl != null && !channel.posterUrl.isEmpty()) return channel.posterUrl;
        return channel.backdropUrl != null ? channel.backdropUrl : "";
    }
}
