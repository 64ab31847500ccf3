/*
 * Wraps the backend's JSON-over-HTTP API for the Android TV app: sign-in and device pairing,
 * profiles, in-app messages, live TV home data, the movie and series catalog, playback sessions,
 * watch progress, branding, content sync and app updates. Almost every call goes through
 * requestJson, which attaches the shared headers and the session token kept in SharedPreferences,
 * sends any JSON body, and turns error replies into exceptions. Login and device polling store the
 * token, while logout or any reply carrying sessionClosedReason removes it, so later requests go
 * out without it. The parse helpers turn JSON into Models objects with fixed defaults, and every
 * image URL passes through nativeImageUrl.
 */
package com.welnerix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method does blocking network I/O on the calling thread and opens its own connection. The
 * only state shared between calls is the session token in preferences.
 */
final class NativeApiClient {
    /**
     * Every instance opens the same preferences file, so a token stored by one client is seen by
     * all the others.
     */
    private static final String PREFS = "welnerix_native";
    private static final String SESSION_KEY = "sessionToken";
    /**
     * Sent on every request, and also through streamingHeaders, so streams and API calls identify
     * the same way.
     */
    private static final String USER_AGENT = "WelneRixAndroidTV Native";

    private final Context context;
    private final String baseUrl;
    private final SharedPreferences preferences;

    NativeApiClient(Context context) {
        // Keeps the application context rather than the caller's, so the client does not hold on
        // to a short-lived component.
        this.context = context.getApplicationContext();
        // A run or test points the app at its own server with the system property welnerix.appUrl.
        this.baseUrl = normalizeBaseUrl(System.getProperty("welnerix.appUrl", BuildConfig.APP_URL));
        // MODE_PRIVATE keeps the stored session token readable only by this app.
        this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String baseUrl() {
        return baseUrl;
    }

    /**
     * Returns an empty string rather than null when signed out, and callers test isEmpty() to
     * decide whether to send the session header.
     */
    String sessionToken() {
        return preferences.getString(SESSION_KEY, "");
    }

    /**
     * Builds the header set for a player that fetches streams outside requestJson, leaving out
     * only Accept. A new map is built on each call, so callers may add to it.
     */
    Map<String, String> streamingHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("x-welnerix-tv-webview", "1");
        String token = sessionToken();
        if (!token.isEmpty()) {
            headers.put("x-welnerix-session", token);
        }
        return headers;
    }

    /**
     * If the request fails, requestJson throws before anything is stored. On success the token is
     * saved only when the reply has a non-empty one, and the result is null when the reply has no
     * user object.
     */
    Models.User login(String email, String password) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("email", email);
        payload.put("password", password);
        JSONObject json = requestJson("POST", "/api/auth/login", payload);
        String token = json.optString("sessionToken", "");
        if (token.length() > 0) {
            preferences.edit().putString(SESSION_KEY, token).apply();
        }
        return parseUser(json.optJSONObject("user"));
    }

    /**
     * Needs no session. The returned code and pollToken must be passed back to pollTvDeviceLogin,
     * and any missing field becomes an empty string.
     */
    Models.TvDeviceLogin startTvDeviceLogin() throws Exception {
        JSONObject json = requestJson("POST", "/api/auth/device/start", new JSONObject());
        Models.TvDeviceLogin tvLogin = new Models.TvDeviceLogin();
        tvLogin.code = json.optString("code", "");
        tvLogin.pollToken = json.optString("pollToken", "");
        tvLogin.pairingUrl = json.optString("pairingUrl", "");
        tvLogin.registerUrl = json.optString("registerUrl", "");
        tvLogin.expiresAt = json.optString("expiresAt", "");
        return tvLogin;
    }

    /**
     * Both values are URI-encoded, one into the path and one into the query. The token is stored
     * on the first poll that returns one, and user stays null until the server includes it, so
     * callers should rely on status plus user.
     */
    Models.TvDevicePoll pollTvDeviceLogin(String code, String pollToken) throws Exception {
        JSONObject json = requestJson("GET", "/api/auth/device/" + Uri.encode(code) + "?token=" + Uri.encode(pollToken), null);
        String token = json.optString("sessionToken", "");
        if (token.length() > 0) {
            preferences.edit().putString(SESSION_KEY, token).apply();
        }
        Models.TvDevicePoll poll = new Models.TvDevicePoll();
        poll.status = json.optString("status", "");
        poll.user = parseUser(json.optJSONObject("user"));
        return poll;
    }

    /**
     * sessionClosedReason is checked even on a 2xx reply, mirroring the error path in requestJson:
     * the token is dropped and SessionLimitExceededException is thrown. A reply without a user
     * object yields null.
     */
    Models.User currentUser() throws Exception {
        JSONObject json = requestJson("GET", "/api/auth/me", null);
        if (json.optString("sessionClosedReason", "").length() > 0) {
            clearSession();
            throw new SessionLimitExceededException(json.optString("message", ""));
        }
        JSONObject user = json.optJSONObject("user");
        return user == null ? null : parseUser(user);
    }

    /**
     * The server call is best effort, and any failure is swallowed. The local token is cleared
     * either way, so the device counts as signed out even when offline.
     */
    void logout() {
        try {
            requestJson("POST", "/api/auth/logout", new JSONObject());
        } catch (Exception ignored) {
        }
        clearSession();
    }

    void clearSession() {
        preferences.edit().remove(SESSION_KEY).apply();
    }

    /**
     * A missing array gives an empty list. Non-object entries still add a blank Profile, because
     * parseProfile never returns null.
     */
    List<Models.Profile> profiles() throws Exception {
        JSONObject json = requestJson("GET", "/api/profiles", null);
        JSONArray array = json.optJSONArray("profiles");
        List<Models.Profile> profiles = new ArrayList<>();
        if (array == null) return profiles;
        for (int i = 0; i < array.length(); i++) profiles.add(parseProfile(array.optJSONObject(i)));
        return profiles;
    }

    /**
     * Returns a blank Profile when the reply has no profile object.
     */
    Models.Profile createProfile(String name, String avatarId) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("name", name);
        payload.put("avatarId", avatarId);
        JSONObject json = requestJson("POST", "/api/profiles", payload);
        return parseProfile(json.optJSONObject("profile"));
    }

    Models.Profile updateProfile(String id, String name, String avatarId) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("name", name);
        payload.put("avatarId", avatarId);
        // The id is encoded so characters such as '/' or '?' cannot change the path.
        JSONObject json = requestJson("PUT", "/api/profiles/" + Uri.encode(id), payload);
        return parseProfile(json.optJSONObject("profile"));
    }

    void deleteProfile(String id) throws Exception {
        requestJson("DELETE", "/api/profiles/" + Uri.encode(id), null);
    }

    /**
     * A missing messages array yields an empty list, and every entry, including a non-object one,
     * becomes a message with defaults.
     */
    List<Models.InAppMessage> pendingInAppMessages() throws Exception {
        JSONObject json = requestJson("GET", "/api/in-app-messages/pending", null);
        JSONArray array = json.optJSONArray("messages");
        List<Models.InAppMessage> messages = new ArrayList<>();
        if (array == null) return messages;
        for (int i = 0; i < array.length(); i++) {
            messages.add(parseInAppMessage(array.optJSONObject(i)));
        }
        return messages;
    }

    void acknowledgeInAppMessage(String id) throws Exception {
        requestJson("POST", "/api/in-app-messages/" + Uri.encode(id) + "/ack", new JSONObject());
    }

    /**
     * Only the channel request can make this method throw. Banners, events, now-next and the guide
     * each sit in their own try block, so a failure leaves just that list empty.
     */
    Models.HomeData homeData() throws Exception {
        Models.HomeData data = new Models.HomeData();

        JSONObject channelsJson = requestJson("GET", "/api/channels", null);
        JSONArray channels = channelsJson.optJSONArray("channels");
        List<Models.Channel> channelList = new ArrayList<>();
        if (channels != null) {
            for (int i = 0; i < channels.length(); i++) channelList.add(parseChannel(channels.optJSONObject(i)));
        }
        // Never throws. If the settings request fails, the defaults hide nothing and use master
        // ordering.
        ClientContentSettings contentSettings = loadClientContentSettings();
        // Runs before the channels are copied into data, so hidden channels never reach the result
        // and the flags are already merged.
        applyClientContentSettings(channelList, contentSettings);
        data.channels.addAll(channelList);
        // When the settings give no usable custom order, this makes one more request for
        // categories.
        data.categoryOrder.addAll(resolveCategoryOrder(contentSettings));

        try {
            JSONObject json = requestJson("GET", "/api/banners", null);
            JSONArray banners = json.optJSONArray("banners");
            if (banners != null) {
                for (int i = 0; i < banners.length(); i++) data.banners.add(parseClientBanner(banners.optJSONObject(i)));
            }
        } catch (Exception ignored) {
        }

        try {
            JSONObject json = requestJson("GET", "/api/events", null);
            JSONArray events = json.optJSONArray("events");
            if (events != null) {
                for (int i = 0; i < events.length(); i++) data.events.add(parseLiveEvent(events.optJSONObject(i)));
            }
        } catch (Exception ignored) {
        }

        try {
            JSONObject json = requestJson("GET", "/api/epg/now-next", null);
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) data.nowNext.add(parseNowNext(items.optJSONObject(i)));
            }
        } catch (Exception ignored) {
        }

        // The guide request is made only when NativeGuideRenderPolicy asks for it. Otherwise
        // guideItems stays empty and guideStart and guideEnd keep their Models defaults.
        if (NativeGuideRenderPolicy.shouldRequestFullGuide()) {
            try {
                // The window starts at the current half hour, rounded down, and lasts three hours.
                // For example, 14:47:12 UTC gives a start of 14:30:00.000 and an end of
                // 17:30:00.000.
                long start = roundedHalfHourMillis(System.currentTimeMillis());
                long end = start + 3L * 3_600_000L;
                JSONObject json = requestJson("GET", "/api/epg/guide?start=" + Uri.encode(isoUtc(start))
                        + "&end=" + Uri.encode(isoUtc(end)), null);
                // The window the server reports wins, and the requested bounds are used only when
                // the reply leaves them out.
                data.guideStart = json.optString("start", isoUtc(start));
                data.guideEnd = json.optString("end", isoUtc(end));
                JSONArray items = json.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) data.guideItems.add(parseGuideItem(items.optJSONObject(i)));
                }
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    Models.Brand brand() throws Exception {
        JSONObject json = requestJson("GET", "/api/brand", null);
        Models.Brand brand = new Models.Brand();
        // Chain of fallbacks: commercialName, then name, then the literal default. shortName then
        // falls back to whatever commercialName became.
        brand.commercialName = json.optString("commercialName", json.optString("name", "WelneRix"));
        brand.shortName = json.optString("shortName", brand.commercialName);
        brand.primaryColor = json.optString("primaryColor", "#1FD2E1");
        // A logo hosted elsewhere is rewritten to go through the image proxy on baseUrl.
        brand.logoUrl = nativeImageUrl(json.optString("logoUrl", ""));
        brand.publicTitle = json.optString("publicTitle", "");
        brand.subtitle = json.optString("subtitle", "");
        return brand;
    }

    Models.ContentSyncState contentSyncState() throws Exception {
        return parseContentSyncState(requestJson("GET", "/api/sync/state", null));
    }

    /**
     * Returns an unconnected connection. The caller connects by reading from it, parses the event
     * data, for example with parseContentSyncState(String), and must disconnect it. A read timeout
     * of 0 means no timeout, so the event stream can stay open indefinitely.
     */
    HttpURLConnection openContentSyncEvents() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/sync/events").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(0);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("x-welnerix-tv-webview", "1");
        String token = sessionToken();
        if (!token.isEmpty()) {
            connection.setRequestProperty("x-welnerix-session", token);
        }
        return connection;
    }

    /**
     * Throws on text that is not a JSON object, which lets a caller skip malformed event payloads.
     */
    static Models.ContentSyncState parseContentSyncState(String raw) throws Exception {
        return parseContentSyncState(new JSONObject(raw));
    }

    /**
     * Missing fields give revision 0 and empty strings, so a reply without a revision reads as the
     * lowest revision.
     */
    private static Models.ContentSyncState parseContentSyncState(JSONObject json) {
        Models.ContentSyncState state = new Models.ContentSyncState();
        state.revision = json.optLong("revision", 0);
        state.updatedAt = json.optString("updatedAt", "");
        state.reason = json.optString("reason", "");
        return state;
    }

    /**
     * Sends the installed version code and install time, and the server decides whether an update
     * applies. If the reply has no update object, only updateAvailable is set and every other
     * field keeps its Models default.
     */
    Models.AndroidTvUpdate androidTvUpdate() throws Exception {
        String installedAt = installedAtIso();
        JSONObject json = requestJson(
            "GET",
            "/api/app-update/android-tv?currentVersionCode=" + BuildConfig.VERSION_CODE + "&installedAt=" + Uri.encode(installedAt),
            null
        );
        Models.AndroidTvUpdate update = new Models.AndroidTvUpdate();
        update.updateAvailable = json.optBoolean("updateAvailable", false);
        JSONObject item = json.optJSONObject("update");
        if (item == null) return update;
        update.active = item.optBoolean("active", false);
        update.versionCode = item.optInt("versionCode", 0);
        update.versionName = item.optString("versionName", "");
        update.apkUrl = item.optString("apkUrl", "");
        update.notes = item.optString("notes", "");
        update.force = item.optBoolean("force", false);
        update.minVersionCode = item.optInt("minVersionCode", 0);
        update.uploadedAt = item.optString("uploadedAt", "");
        return update;
    }

    /**
     * Uses the package's lastUpdateTime, so a reinstall or upgrade moves this value. On failure it
     * returns an empty string, which is still sent as an empty installedAt parameter.
     */
    private String installedAtIso() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return isoUtc(info.lastUpdateTime);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A relative apkUrl is resolved against baseUrl. A non-2xx status throws before any file is
     * created. The file name comes from versionCode, so downloading the same version again
     * overwrites the same cache file.
     */
    File downloadAndroidTvUpdate(Models.AndroidTvUpdate update) throws Exception {
        String apkUrl = absoluteAssetUrl(update.apkUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("x-welnerix-tv-webview", "1");
        String token = sessionToken();
        if (!token.isEmpty() && apkUrl.startsWith(baseUrl + "/")) {
            connection.setRequestProperty("x-welnerix-session", token);
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("No se pudo descargar la actualizacion");
        }
        File updateDir = new File(context.getCacheDir(), "updates");
        // mkdirs() fails only when the directory is still missing, so a directory that already
        // exists is accepted.
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            throw new IllegalStateException("No se pudo preparar la descarga");
        }
        File apk = new File(updateDir, "welnerix-tv-" + update.versionCode + ".apk");
        // Copies in 64 KiB chunks, and try-with-resources closes both streams even if the copy
        // fails partway through.
        byte[] buffer = new byte[65536];
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(apk)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        return apk;
    }

    /**
     * Any failure, whether network or JSON, is swallowed, and fields filled before the failure are
     * kept. A partial read therefore returns a partly filled settings object.
     */
    private ClientContentSettings loadClientContentSettings() {
        ClientContentSettings settings = new ClientContentSettings();
        try {
            JSONObject json = requestJson("GET", "/api/client-content-settings", null);
            settings.hiddenChannelIds.addAll(stringSet(json.optJSONArray("hiddenChannelIds")));
            settings.featuredChannelIds.addAll(stringSet(json.optJSONArray("featuredChannelIds")));
            settings.bannerChannelIds.addAll(stringSet(json.optJSONArray("bannerChannelIds")));
            // Any value other than "custom" means the server's master category order is used.
            settings.categoryOrderMode = json.optString("categoryOrderMode", "master");
            settings.categoryOrder.addAll(stringList(json.optJSONArray("categoryOrder")));
        } catch (Exception ignored) {
        }
        return settings;
    }

    /**
     * Walks backwards so that removing index i never shifts entries not yet visited. The featured
     * and banner flags are only ever turned on here, never cleared.
     */
    private void applyClientContentSettings(List<Models.Channel> channels, ClientContentSettings settings) {
        for (int i = channels.size() - 1; i >= 0; i--) {
            Models.Channel channel = channels.get(i);
            if (settings.hiddenChannelIds.contains(channel.id)) {
                channels.remove(i);
            } else {
                channel.isFeatured = channel.isFeatured || settings.featuredChannelIds.contains(channel.id);
                channel.isBanner = channel.isBanner || settings.bannerChannelIds.contains(channel.id);
            }
        }
    }

    private List<String> resolveCategoryOrder(ClientContentSettings settings) {
        // A custom order is used only when it has entries. Custom mode with an empty list falls
        // through to the category request.
        if ("custom".equals(settings.categoryOrderMode) && !settings.categoryOrder.isEmpty()) {
            return settings.categoryOrder;
        }
        List<String> categories = new ArrayList<>();
        try {
            JSONObject json = requestJson("GET", "/api/categories", null);
            JSONArray items = json.optJSONArray("categories");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject category = items.optJSONObject(i);
                    // Entries that are not objects, or that have isActive false, are skipped. A
                    // missing isActive counts as active.
                    if (category == null || !category.optBoolean("isActive", true)) continue;
                    String id = category.optString("id", "").trim();
                    // Ids are trimmed and duplicates dropped, keeping the first position. For
                    // example, "news", "news " and an inactive "sports" give ["news"]. If the
                    // request fails, the list stays empty.
                    if (!id.isEmpty() && !categories.contains(id)) {
                        categories.add(id);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return categories;
    }

    String streamUrl(Models.Channel channel, String profile) {
        // Only the channel id is encoded here. NativeStreamUrlPolicy decides the shape of the URL
        // from the base, the id and the profile.
        return NativeStreamUrlPolicy.streamUrl(baseUrl, Uri.encode(channel.id), profile);
    }

    String absoluteAssetUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        if (value.startsWith("http://") || value.startsWith("https://")) return value;
        return baseUrl + (value.startsWith("/") ? value : "/" + value);
    }

    String nativeImageUrl(String value) {
        String absolute = absoluteAssetUrl(value);
        if (absolute.isEmpty()) return "";
        // An absolute URL on another host becomes baseUrl + "/api/image-proxy?url=" followed by
        // the fully encoded original URL, so the TV loads every image from the app's own server.
        // URLs already under baseUrl are left unchanged.
        if ((absolute.startsWith("http://") || absolute.startsWith("https://")) && !absolute.startsWith(baseUrl + "/")) {
            return baseUrl + "/api/image-proxy?url=" + Uri.encode(absolute);
        }
        return absolute;
    }

    /**
     * Shared transport for the API: a 10 s connect timeout and a 15 s read timeout, plus JSON
     * Accept, the user agent, the web-view marker and the session token when one exists.
     */
    private JSONObject requestJson(String method, String path, JSONObject payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("x-welnerix-tv-webview", "1");
        String token = sessionToken();
        if (!token.isEmpty()) {
            connection.setRequestProperty("x-welnerix-session", token);
        }
        // Callers pass null for GET and DELETE, so no body is sent. POST with an empty object
        // sends "{}". The fixed length is the UTF-8 byte count, not the character count, so
        // non-ASCII names are framed correctly.
        if (payload != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        // This call sends the request and waits for the status, and it throws on a network failure
        // before any parsing.
        int status = connection.getResponseCode();
        // getErrorStream() can return null when there is no error body, and readAll turns that
        // into an empty string.
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String raw = readAll(stream);
        if (status >= 200 && status < 300) {
            // An empty 2xx body, as in a 204 reply, becomes an empty object so callers fall back
            // to their optX defaults. A non-JSON 2xx body throws a JSON parse exception.
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        }
        JSONObject parsedError = null;
        // An error body that is not JSON, such as an HTML page, leaves parsedError null, and the
        // raw text becomes the message.
        try {
            parsedError = new JSONObject(raw);
        } catch (Exception ignored) {
        }
        if (parsedError != null && parsedError.optString("sessionClosedReason", "").length() > 0) {
            // The token is cleared before throwing, so every later request in this run goes out
            // unauthenticated until a new login.
            clearSession();
            throw new SessionLimitExceededException(parsedError.optString("message", ""));
        }
        // The message is the JSON "error" field if present, otherwise the raw body, otherwise
        // "Error HTTP <status>". For example, a 500 with an empty body gives "Error HTTP 500".
        String message = parsedError == null ? raw : parsedError.optString("error", raw);
        if (message.isEmpty()) message = "Error HTTP " + status;
        // A 404 gets its own exception type so catalogRail can turn a missing rail into null.
        // Every other failure status becomes an IllegalStateException.
        if (status == 404) throw new CatalogRowNotFoundException(message);
        throw new IllegalStateException(message);
    }

    /**
     * readLine() strips line terminators, so the result is the body's lines joined with no
     * separator. The reader closes the underlying stream.
     */
    private static String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    /**
     * Unlike most of the parsers below, this returns null for a null input, so callers can tell
     * "no user" apart from an empty user.
     */
    private Models.User parseUser(JSONObject json) {
        if (json == null) return null;
        Models.User user = new Models.User();
        user.id = json.optString("id", "");
        user.name = json.optString("name", "");
        user.email = json.optString("email", "");
        user.role = json.optString("role", "");
        user.planId = json.optString("planId", "");
        user.plan = parsePlan(json.optJSONObject("plan"));
        JSONArray profiles = json.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) user.profiles.add(parseProfile(profiles.optJSONObject(i)));
        }
        return user;
    }

    private Models.SubscriptionPlan parsePlan(JSONObject json) {
        if (json == null) return null;
        Models.SubscriptionPlan plan = new Models.SubscriptionPlan();
        plan.id = json.optString("id", "");
        plan.name = json.optString("name", "");
        plan.description = json.optString("description", "");
        plan.priceArs = json.optInt("priceArs", 0);
        // maxScreens defaults to 1. Only the lengths of channelIds and movieIds are kept, so a
        // plan with no arrays reports 0 channels and 0 movies.
        plan.maxScreens = json.optInt("maxScreens", 1);
        JSONArray channels = json.optJSONArray("channelIds");
        JSONArray movies = json.optJSONArray("movieIds");
        plan.channelCount = channels == null ? 0 : channels.length();
        plan.movieCount = movies == null ? 0 : movies.length();
        plan.isActive = json.optBoolean("isActive", false);
        return plan;
    }

    /**
     * Returns a blank Profile for null input instead of null, so lists built from it never hold
     * null entries.
     */
    private Models.Profile parseProfile(JSONObject json) {
        Models.Profile profile = new Models.Profile();
        if (json == null) return profile;
        profile.id = json.optString("id", "");
        profile.name = json.optString("name", "");
        profile.avatarId = json.optString("avatarId", "");
        profile.avatarUrl = nativeImageUrl(json.optString("avatarUrl", ""));
        return profile;
    }

    private Models.InAppMessage parseInAppMessage(JSONObject json) {
        Models.InAppMessage message = new Models.InAppMessage();
        if (json == null) return message;
        message.id = json.optString("id", "");
        message.title = json.optString("title", "");
        message.body = json.optString("body", "");
        // The audience defaults to "all" when the field is absent.
        message.audience = json.optString("audience", "all");
        message.userId = json.optString("userId", "");
        message.createdAt = json.optString("createdAt", "");
        return message;
    }

    List<Models.CatalogRow> catalogRows(String type, String profileId) throws Exception {
        // Any type other than "series", including null, is treated as "movie".
        String safeType = "series".equals(type) ? "series" : "movie";
        String path = "/api/catalog/rows?kind=" + Uri.encode(safeType);
        // The profileId filter is added only when it is non-empty, so signed-out or profile-less
        // calls ask for the generic rows.
        if (profileId != null && !profileId.isEmpty()) path += "&profileId=" + Uri.encode(profileId);
        JSONObject json = requestJson("GET", path, null);
        List<Models.CatalogRow> rows = new ArrayList<>();
        JSONArray source = json.optJSONArray("rows");
        if (source == null) return rows;
        for (int i = 0; i < source.length(); i++) {
            JSONObject raw = source.optJSONObject(i);
            if (raw == null) continue;
            Models.CatalogRow row = new Models.CatalogRow();
            row.id = raw.optString("id", "");
            row.title = raw.optString("title", "");
            row.items.addAll(parseCatalogItems(raw.optJSONArray("items")));
            // Rows whose items all lack an id are dropped, so the UI never gets an empty rail from
            // this method.
            if (!row.items.isEmpty()) rows.add(row);
        }
        return rows;
    }

    Models.CatalogRow catalogRail(String type, String railId) throws Exception {
        String safeType = "series".equals(type) ? "series" : "movie";
        String path = "/api/catalog/rows/" + Uri.encode(railId) + "?kind=" + Uri.encode(safeType);
        try {
            JSONObject json = requestJson("GET", path, null);
            Models.CatalogRow row = new Models.CatalogRow();
            // The id falls back to the requested railId. Unlike catalogRows, an empty rail is
            // returned as is rather than dropped.
            row.id = json.optString("id", railId);
            row.title = json.optString("title", "");
            row.items.addAll(parseCatalogItems(json.optJSONArray("items")));
            return row;
        } catch (CatalogRowNotFoundException ignored) {
            return null;
        }
    }

    List<Models.CatalogGenre> catalogGenres(String type) throws Exception {
        String safeType = "series".equals(type) ? "series" : "movie";
        JSONObject json = requestJson("GET", "/api/catalog/genres?kind=" + Uri.encode(safeType), null);
        List<Models.CatalogGenre> genres = new ArrayList<>();
        JSONArray source = json.optJSONArray("genres");
        if (source == null) return genres;
        for (int i = 0; i < source.length(); i++) {
            JSONObject raw = source.optJSONObject(i);
            if (raw == null) continue;
            Models.CatalogGenre genre = new Models.CatalogGenre();
            genre.id = raw.optString("id", "");
            genre.title = raw.optString("title", "");
            // Genres without an id are dropped, and an empty title is kept.
            if (!genre.id.isEmpty()) genres.add(genre);
        }
        return genres;
    }

    List<Models.CatalogItem> searchCatalog(String type, String query, int page) throws Exception {
        String safeType = "series".equals(type) ? "series" : "movie";
        // This endpoint takes the kind as "type", not "kind", and the page is clamped to at least
        // 1, so 0 or -3 both request page 1.
        String path = "/api/catalog/search?type=" + Uri.encode(safeType)
                + "&query=" + Uri.encode(query == null ? "" : query)
                + "&page=" + Math.max(1, page);
        JSONObject json = requestJson("GET", path, null);
        return parseCatalogItems(json.optJSONArray("items"));
    }

    Models.CatalogItem catalogItem(String itemId) throws Exception {
        JSONObject json = requestJson("GET", "/api/catalog/" + Uri.encode(itemId), null);
        JSONObject item = json.optJSONObject("item");
        // Accepts either a reply wrapped as {"item": {...}} or a bare item object.
        return parseCatalogItem(item == null ? json : item);
    }

    List<Models.CatalogEpisode> catalogEpisodes(String seriesId) throws Exception {
        JSONObject json = requestJson("GET", "/api/catalog/" + Uri.encode(seriesId) + "/episodes", null);
        JSONArray episodesJson = json.optJSONArray("items");
        // Reads the "items" key first and falls back to "episodes". If neither is an array, the
        // result is empty.
        if (episodesJson == null) episodesJson = json.optJSONArray("episodes");
        List<Models.CatalogEpisode> episodes = new ArrayList<>();
        if (episodesJson == null) return episodes;
        for (int i = 0; i < episodesJson.length(); i++) episodes.add(parseCatalogEpisode(episodesJson.optJSONObject(i)));
        return episodes;
    }

    Models.CatalogPlayback startCatalogPlayback(String itemId, int audioIndex) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("profile", "android-tv");
        // A negative audioIndex leaves audioTrack out, letting the server choose the track. Index
        // 0 is sent.
        if (audioIndex >= 0) payload.put("audioTrack", audioIndex);
        return parseCatalogPlayback(requestJson("POST", "/api/catalog/" + Uri.encode(itemId) + "/playback/start", payload));
    }

    Models.CatalogPlayback startEpisodePlayback(String seriesId, String episodeId, int audioIndex) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("profile", "android-tv");
        if (audioIndex >= 0) payload.put("audioTrack", audioIndex);
        return parseCatalogPlayback(requestJson(
            "POST",
            "/api/catalog/" + Uri.encode(seriesId) + "/episodes/" + Uri.encode(episodeId) + "/playback/start",
            payload
        ));
    }

    /**
     * For polling a session returned by one of the start calls. The status string, message and
     * retryAfterMs tell the caller whether to keep waiting.
     */
    Models.CatalogPlayback catalogPlaybackStatus(String sessionId) throws Exception {
        return parseCatalogPlayback(requestJson("GET", "/api/catalog/playback/" + Uri.encode(sessionId) + "/status", null));
    }

    private List<Models.CatalogItem> parseCatalogItems(JSONArray source) {
        List<Models.CatalogItem> items = new ArrayList<>();
        if (source == null) return items;
        for (int i = 0; i < source.length(); i++) {
            Models.CatalogItem item = parseCatalogItem(source.optJSONObject(i));
            // Entries whose parsed id is empty are dropped, which filters out null or malformed
            // entries.
            if (!item.id.isEmpty()) items.add(item);
        }
        return items;
    }

    private Models.CatalogItem parseCatalogItem(JSONObject json) {
        Models.CatalogItem item = new Models.CatalogItem();
        if (json == null) return item;
        item.id = json.optString("id", "");
        item.title = json.optString("title", "");
        String rawKind = json.optString("kind", "");
        // The kind comes from "kind" and falls back to "type". Any value other than "series"
        // becomes "movie".
        if (rawKind.isEmpty()) rawKind = json.optString("type", "");
        item.kind = "series".equals(rawKind) ? "series" : "movie";
        item.posterUrl = nativeImageUrl(json.optString("posterUrl", ""));
        item.backdropUrl = nativeImageUrl(json.optString("backdropUrl", ""));
        item.description = json.optString("description", "");
        item.year = json.optString("year", "");
        item.genre = json.optString("genre", "");
        item.durationMinutes = json.optInt("durationMinutes", 0);
        item.rating = json.optDouble("rating", 0d);
        item.episodeId = json.optString("episodeId", "");
        item.positionSeconds = json.optInt("positionSeconds", 0);
        // totalSeconds is filled from the JSON key "durationSeconds", separately from
        // durationMinutes.
        item.totalSeconds = json.optInt("durationSeconds", 0);
        return item;
    }

    void saveWatchProgress(String itemId, String episodeId, String profileId, long positionSeconds, long durationSeconds) throws Exception {
        // Returns quietly, with no request, when the item or profile is missing, so callers may
        // call it whatever the sign-in state. A null episodeId is sent as an empty string.
        if (itemId == null || itemId.isEmpty() || profileId == null || profileId.isEmpty()) return;
        JSONObject payload = new JSONObject();
        payload.put("profileId", profileId);
        payload.put("episodeId", episodeId == null ? "" : episodeId);
        payload.put("positionSeconds", positionSeconds);
        payload.put("durationSeconds", durationSeconds);
        requestJson("PUT", "/api/catalog/" + Uri.encode(itemId) + "/progress", payload);
    }

    private Models.CatalogEpisode parseCatalogEpisode(JSONObject json) {
        Models.CatalogEpisode episode = new Models.CatalogEpisode();
        if (json == null) return episode;
        episode.id = json.optString("id", "");
        episode.seriesId = json.optString("seriesId", "");
        episode.title = json.optString("title", "");
        episode.description = json.optString("description", "");
        episode.seasonNumber = json.optInt("seasonNumber", 0);
        episode.episodeNumber = json.optInt("episodeNumber", 0);
        episode.durationMinutes = json.optInt("durationMinutes", 0);
        episode.posterUrl = nativeImageUrl(json.optString("posterUrl", ""));
        return episode;
    }

    /**
     * Static, with no image rewriting: playback and subtitle URLs are kept exactly as the server
     * sent them.
     */
    private static Models.CatalogPlayback parseCatalogPlayback(JSONObject json) {
        Models.CatalogPlayback playback = new Models.CatalogPlayback();
        if (json == null) return playback;
        playback.status = json.optString("status", "");
        playback.sessionId = json.optString("sessionId", "");
        playback.playbackUrl = json.optString("playbackUrl", "");
        playback.container = json.optString("container", "");
        playback.message = json.optString("message", "");
        playback.retryAfterMs = json.optInt("retryAfterMs", 0);
        JSONArray subs = json.optJSONArray("subtitles");
        if (subs != null) {
            for (int i = 0; i < subs.length(); i++) {
                JSONObject raw = subs.optJSONObject(i);
                if (raw == null) continue;
                Models.PlaybackSubtitle subtitle = new Models.PlaybackSubtitle();
                subtitle.lang = raw.optString("lang", "");
                subtitle.label = raw.optString("label", "");
                subtitle.url = raw.optString("url", "");
                subtitle.isDefault = raw.optBoolean("default", false);
                // Subtitles without a URL are dropped, and more than one can have isDefault set,
                // because nothing here enforces a single default.
                if (!subtitle.url.isEmpty()) playback.subtitles.add(subtitle);
            }
        }
        JSONArray audio = json.optJSONArray("audioTracks");
        if (audio != null) {
            for (int i = 0; i < audio.length(); i++) {
                JSONObject raw = audio.optJSONObject(i);
                if (raw == null) continue;
                Models.PlaybackAudioTrack track = new Models.PlaybackAudioTrack();
                track.index = raw.optInt("index", -1);
                track.language = raw.optString("language", "");
                track.label = raw.optString("label", "");
                track.active = raw.optBoolean("active", false);
                // Audio tracks with a missing or negative index, which default to -1, are dropped,
                // keeping only indexes that can be passed back as audioIndex.
                if (track.index >= 0) playback.audioTracks.add(track);
            }
        }
        return playback;
    }

    private Models.Channel parseChannel(JSONObject json) {
        Models.Channel channel = new Models.Channel();
        if (json == null) return channel;
        channel.id = json.optString("id", "");
        channel.name = json.optString("name", "");
        // Channels without a category fall under "TV en vivo", and the playback profile defaults
        // to "automatic".
        channel.category = json.optString("category", "TV en vivo");
        channel.logoUrl = nativeImageUrl(json.optString("logoUrl", ""));
        channel.posterUrl = nativeImageUrl(json.optString("posterUrl", ""));
        channel.backdropUrl = nativeImageUrl(json.optString("backdropUrl", ""));
        channel.playbackProfile = json.optString("playbackProfile", "automatic");
        JSONObject metadata = json.optJSONObject("metadata");
        if (metadata != null) {
            // The learned reason is read only from a nested metadata object. Otherwise it keeps
            // the Models default.
            channel.playbackProfileLearnedReason = metadata.optString("playbackProfileLearnedReason", "");
        }
        // These are the server's own flags, which applyClientContentSettings may later switch on
        // but never off.
        channel.isFeatured = json.optBoolean("isFeatured", false);
        channel.isBanner = json.optBoolean("isBanner", false);
        return channel;
    }

    private Models.ClientBanner parseClientBanner(JSONObject json) {
        Models.ClientBanner banner = new Models.ClientBanner();
        if (json == null) return banner;
        banner.id = json.optString("id", "");
        banner.title = json.optString("title", "");
        banner.subtitle = json.optString("subtitle", "");
        banner.badge = json.optString("badge", "");
        // The first non-blank of backdropUrl, backgroundUrl and imageUrl is taken, trimmed, and
        // then proxied if it is on another host.
        banner.backdropUrl = nativeImageUrl(firstNonEmpty(
                json.optString("backdropUrl", ""),
                json.optString("backgroundUrl", ""),
                json.optString("imageUrl", "")
        ));
        banner.logoUrl = nativeImageUrl(json.optString("logoUrl", ""));
        banner.targetType = json.optString("targetType", "none");
        banner.targetValue = json.optString("targetValue", "");
        // Both spellings, startsAt and startAt, are accepted, and the first non-blank one wins.
        banner.startsAt = firstNonEmpty(json.optString("startsAt", ""), json.optString("startAt", ""));
        banner.endsAt = firstNonEmpty(json.optString("endsAt", ""), json.optString("endAt", ""));
        // Banners without an isActive field count as active.
        banner.isActive = json.optBoolean("isActive", true);
        banner.order = json.optInt("order", 0);
        return banner;
    }

    private Models.LiveEvent parseLiveEvent(JSONObject json) {
        Models.LiveEvent event = new Models.LiveEvent();
        if (json == null) return event;
        event.id = json.optString("id", "");
        event.title = json.optString("title", "");
        event.channelId = json.optString("channelId", "");
        event.status = json.optString("status", "");
        event.startsAt = firstNonEmpty(json.optString("startsAt", ""), json.optString("startAt", ""));
        event.endsAt = firstNonEmpty(json.optString("endsAt", ""), json.optString("endAt", ""));
        event.posterUrl = nativeImageUrl(firstNonEmpty(
                json.optString("posterUrl", ""),
                json.optString("coverUrl", ""),
                json.optString("imageUrl", "")
        ));
        // coverUrl and imageUrl serve both images, so one cover URL can fill both poster and
        // backdrop.
        event.backdropUrl = nativeImageUrl(firstNonEmpty(
                json.optString("backdropUrl", ""),
                json.optString("backgroundUrl", ""),
                json.optString("coverUrl", ""),
                json.optString("imageUrl", "")
        ));
        // The legacy key "featured" is used only when "isFeatured" is missing or is not a boolean.
        // The same rule applies to "isBanner" and "banner".
        event.isFeatured = json.optBoolean("isFeatured", json.optBoolean("featured", false));
        event.isBanner = json.optBoolean("isBanner", json.optBoolean("banner", false));
        event.order = json.optInt("order", 0);
        return event;
    }

    /**
     * Returns the first argument that is not blank, trimmed: (null, "  ", " a ") gives "a". With
     * no such value it returns "".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    private Models.NowNext parseNowNext(JSONObject json) {
        Models.NowNext nowNext = new Models.NowNext();
        if (json == null) return nowNext;
        nowNext.channelId = json.optString("channelId", "");
        JSONObject now = json.optJSONObject("now");
        JSONObject next = json.optJSONObject("next");
        // A missing now or next object gives an empty title, so a channel can report only a
        // current or only an upcoming program.
        nowNext.nowTitle = now == null ? "" : now.optString("title", "");
        nowNext.nextTitle = next == null ? "" : next.optString("title", "");
        return nowNext;
    }

    private Models.GuideItem parseGuideItem(JSONObject json) {
        Models.GuideItem item = new Models.GuideItem();
        if (json == null) return item;
        item.channelId = json.optString("channelId", "");
        JSONArray programs = json.optJSONArray("programs");
        if (programs != null) {
            // Non-object program entries still add a blank EpgProgram, so the size of programs
            // equals the array length.
            for (int i = 0; i < programs.length(); i++) item.programs.add(parseEpgProgram(programs.optJSONObject(i)));
        }
        return item;
    }

    private Models.EpgProgram parseEpgProgram(JSONObject json) {
        Models.EpgProgram program = new Models.EpgProgram();
        if (json == null) return program;
        program.id = json.optString("id", "");
        program.title = json.optString("title", "");
        program.description = json.optString("description", "");
        program.startsAt = json.optString("startsAt", "");
        program.endsAt = json.optString("endsAt", "");
        program.category = json.optString("category", "");
        return program;
    }

    private static String normalizeBaseUrl(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
        String authority = uri.getAuthority();
        if (authority == null || authority.isEmpty()) return "http://203.0.113.10";
        return scheme + "://" + authority;
    }

    /**
     * Integer division floors the value to a 30-minute boundary. For example, 95 minutes past
     * midnight becomes 90 minutes.
     */
    private static long roundedHalfHourMillis(long value) {
        long halfHour = 30L * 60L * 1000L;
        return (value / halfHour) * halfHour;
    }

    /**
     * A new SimpleDateFormat is made on each call because the class is not thread-safe. The output
     * is UTC with millisecond precision and a literal Z.
     */
    private static String isoUtc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Trims values and drops blanks, and the set removes duplicates. Order does not matter here
     * because these are only used for membership tests.
     */
    private static Set<String> stringSet(JSONArray source) {
        Set<String> values = new HashSet<>();
        if (source == null) return values;
        for (int i = 0; i < source.length(); i++) {
            String value = source.optString(i, "").trim();
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    /**
     * Like stringSet, but keeps the first-seen order, which the custom category order depends on.
     */
    private static List<String> stringList(JSONArray source) {
        List<String> values = new ArrayList<>();
        if (source == null) return values;
        for (int i = 0; i < source.length(); i++) {
            String value = source.optString(i, "").trim();
            if (!value.isEmpty() && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Default values: no channel is hidden or flagged, and "master" mode sends
     * resolveCategoryOrder to the server's categories.
     */
    private static final class ClientContentSettings {
        final Set<String> hiddenChannelIds = new HashSet<>();
        final Set<String> featuredChannelIds = new HashSet<>();
        final Set<String> bannerChannelIds = new HashSet<>();
        final List<String> categoryOrder = new ArrayList<>();
        String categoryOrderMode = "master";
    }
}
