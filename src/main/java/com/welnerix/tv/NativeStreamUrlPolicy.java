/*
 * Builds a channel stream URL by concatenation without escaping: mpegts maps to the direct
 * endpoint, transcoded to its HLS playlist, and any other mode, including null, to the android
 * playlist.
 */
package com.welnerix.tv;

final class NativeStreamUrlPolicy {
    private NativeStreamUrlPolicy() {
    }

    static String streamUrl(String baseUrl, String channelId, String streamMode) {
        if ("mpegts".equals(streamMode)) {
            return baseUrl + "/api/stream/channels/" + channelId + "/direct";
        }
        if ("transcoded".equals(streamMode)) {
            return baseUrl + "/api/stream/channels/" + channelId + "/transcoded/playlist.m3u8";
        }
        return baseUrl + "/api/stream/channels/" + channelId + "/android/playlist.m3u8";
    }
}
