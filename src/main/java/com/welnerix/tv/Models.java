/*
 * Plain data holders for users, plans, channels, banners, events, guide data, catalog items,
 * playback details, branding, updates, device login and messages. String fields default to empty
 * strings, and lists are created eagerly as final fields, so they start non-null. Nested objects
 * such as plan and user start null. Only Channel, CatalogItem and CatalogEpisode implement
 * Serializable.
 */
package com.welnerix.tv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

final class Models {
    private Models() {}

    static final class User {
        String id = "", name = "", email = "", role = "", planId = "";
        SubscriptionPlan plan;
        final List<Profile> profiles = new ArrayList<>();
    }

    static final class SubscriptionPlan {
        String id = "", name = "", description = "";
        /**
         * maxScreens defaults to 1, while the counts and the price start at zero.
         */
        int maxScreens = 1, channelCount, movieCount, priceArs;
        boolean isActive;
    }

    static final class Profile {
        String id = "", name = "", avatarId = "", avatarUrl = "";
    }

    static final class Channel implements Serializable {
        String id = "", name = "", category = "", logoUrl = "", posterUrl = "", backdropUrl = "";
        /**
         * playbackProfile starts as "automatic", which NativePlaybackProfileSelector maps to
         * trying normal, then mpegts, then transcoded.
         */
        String playbackProfile = "automatic", playbackProfileLearnedReason = "";
        boolean isFeatured, isBanner;
    }

    static final class ClientBanner {
        String id = "", title = "", subtitle = "", badge = "", backdropUrl = "", logoUrl = "";
        /**
         * targetType defaults to "none" and isActive to true, so a new banner is active but has no
         * target.
         */
        String targetType = "none", targetValue = "", startsAt = "", endsAt = "";
        int order;
        boolean isActive = true;
    }

    static final class LiveEvent {
        String id = "", title = "", channelId = "", status = "", startsAt = "", endsAt = "";
        String posterUrl = "", backdropUrl = "";
        int order;
        boolean isFeatured, isBanner;
    }

    /**
     * Every list starts empty rather than null, and guideStart and guideEnd are kept as raw
     * strings.
     */
    static final class HomeData {
        final List<Channel> channels = new ArrayList<>();
        final List<String> categoryOrder = new ArrayList<>();
        final List<ClientBanner> banners = new ArrayList<>();
        final List<LiveEvent> events = new ArrayList<>();
        final List<NowNext> nowNext = new ArrayList<>();
        final List<GuideItem> guideItems = new ArrayList<>();
        String guideStart = "", guideEnd = "";
    }

    static final class NowNext {
        String channelId = "", nowTitle = "", nextTitle = "";
    }

    static final class EpgProgram {
        String id = "", title = "", description = "", startsAt = "", endsAt = "", category = "";
    }

    static final class GuideItem {
        String channelId = "";
        final List<EpgProgram> programs = new ArrayList<>();
    }

    static final class ContentSyncState {
        long revision;
        String updatedAt = "";
        String reason = "";
    }

    static final class CatalogRow {
        String id = "", title = "";
        final List<CatalogItem> items = new ArrayList<>();
    }

    static final class CatalogGenre {
        String id = "", title = "";
    }

    static final class CatalogItem implements Serializable {
        String id = "", title = "", kind = "movie", posterUrl = "", backdropUrl = "";
        String description = "", year = "", genre = "", episodeId = "";
        int durationMinutes, positionSeconds, totalSeconds;
        double rating;

        /**
         * Only the exact lowercase kind "series" counts; the default kind is "movie".
         */
        boolean isSeries() {
            return "series".equals(kind);
        }

        /**
         * Any positive saved position counts as resumable; totalSeconds is not consulted.
         */
        boolean canResume() {
            return positionSeconds > 0;
        }
    }

    static final class CatalogEpisode implements Serializable {
        String id = "", seriesId = "", title = "", description = "", posterUrl = "";
        int durationMinutes, seasonNumber, episodeNumber;
    }

    static final class CatalogPlayback {
        String status = "", sessionId = "", playbackUrl = "", container = "", message = "";
        int retryAfterMs;
        final List<PlaybackSubtitle> subtitles = new ArrayList<>();
        final List<PlaybackAudioTrack> audioTracks = new ArrayList<>();

        /**
         * Requires the exact status "ready" and a non-empty playback URL, so a ready status
         * without a URL still reads as not ready.
         */
        boolean isReady() {
            return "ready".equals(status) && !playbackUrl.isEmpty();
        }

        /**
         * Likewise requires a non-empty session id alongside the "buffering" status.
         */
        boolean isBuffering() {
            return "buffering".equals(status) && !sessionId.isEmpty();
        }
    }

    static final class PlaybackSubtitle {
        String url = "", lang = "", label = "";
        boolean isDefault;
    }

    static final class PlaybackAudioTrack {
        String label = "", language = "";
        int index;
        boolean active;
    }

    static final class Brand {
        /**
         * The brand names and primary color have non-empty defaults, while the logo and titles
         * start empty.
         */
        String commercialName = "WelneRix", shortName = "WelneRix", primaryColor = "#1FD2E1";
        String logoUrl = "", publicTitle = "", subtitle = "";
    }

    static final class AndroidTvUpdate {
        String versionName = "", apkUrl = "", notes = "", uploadedAt = "";
        int versionCode, minVersionCode;
        boolean updateAvailable, force, active;
    }

    static final class TvDevicePoll {
        String status = "";
        /**
         * user stays null until it is set, so readers of a poll result must check it.
         */
        User user;
    }

    static final class TvDeviceLogin {
        String code = "", pollToken = "", pairingUrl = "", registerUrl = "", expiresAt = "";
    }

    static final class InAppMessage {
        /**
         * audience defaults to "all", with an empty userId.
         */
        String id = "", title = "", body = "", audience = "all", userId = "", createdAt = "";
    }
}
