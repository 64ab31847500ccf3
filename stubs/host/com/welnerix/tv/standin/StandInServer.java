// Stand-in for the streaming service's server: a small JDK HttpServer on 127.0.0.1 with the
// endpoints that NativeApiClient and the players call, its data in one data file (standin-data.json).
// It does the real work: sessions and the plan's screen limit, device codes, profiles, messages,
// catalog and saved progress, playback sessions, HLS playlists, images and a sync revision that rises
// when the data file changes.
package com.welnerix.tv.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StandInServer {
    public static final String SESSION_HEADER = "x-welnerix-session";
    private static final int SEGMENT_SECONDS = 2;
    private static final int VOD_SEGMENT_SECONDS = 10;
    private static final int READY_AFTER_POLLS = 2;
    private static final int SEARCH_PAGE_SIZE = 20;

    private final File dataFile;
    private final HttpServer http;
    private JSONObject data;
    private long dataModified;
    private long revision = 1;
    private String revisionAt = Instant.now().toString();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> closedSessions = new HashMap<>();
    private final List<String> sessionOrder = new ArrayList<>();
    private final Map<String, String> sessionProfile = new HashMap<>();
    private final Map<String, JSONObject> deviceCodes = new HashMap<>();
    private final Map<String, JSONArray> profiles = new HashMap<>();
    private final Map<String, Set<String>> acknowledged = new HashMap<>();
    private final Map<String, JSONObject> progress = new HashMap<>();
    private final Map<String, JSONObject> playbacks = new HashMap<>();
    private final List<OutputStream> syncStreams = new CopyOnWriteArrayList<>();
    /** Every request as "METHOD path session", for tests that check what the players asked for. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInServer(File dataFile) throws Exception {
        this.dataFile = dataFile;
        loadData();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
        Thread watcher = new Thread(this::watchDataFile, "stand-in-data-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void loadData() throws Exception {
        dataModified = dataFile.lastModified();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONObject generated = data.optJSONObject("generatedChannels");
        for (int i = 1; generated != null && i <= generated.optInt("count"); i++) {
            String id = String.format(Locale.ROOT, "canal-%03d", i);
            data.getJSONArray("channels").put(new JSONObject().put("id", id).put("name", String.format(Locale.ROOT, "Canal %03d", i))
                    .put("category", generated.optString("category")).put("logoUrl", "/images/logo-" + id + ".png").put("playbackProfile", "automatic"));
        }
        JSONObject movies = data.optJSONObject("generatedMovies");
        for (int i = 1; movies != null && i <= movies.optInt("count"); i++) {
            String id = String.format(Locale.ROOT, "m-gen-%03d", i);
            data.getJSONArray("catalog").put(new JSONObject().put("id", id).put("kind", "movie").put("genre", movies.optString("genre"))
                    .put("title", String.format(Locale.ROOT, "Pelicula %03d", i)).put("year", "2020").put("durationMinutes", 90)
                    .put("posterUrl", "/images/poster-" + id + ".png"));
        }
        for (JSONObject user : list(data.getJSONArray("users"))) {
            if (!profiles.containsKey(user.getString("id"))) profiles.put(user.getString("id"), user.getJSONArray("profiles"));
        }
    }

    /** Reloads the data file when it changes on disk, raises the revision and tells open event streams. */
    private void watchDataFile() {
        while (true) {
            try {
                Thread.sleep(300);
                if (dataFile.lastModified() == dataModified) continue;
                String event;
                synchronized (this) {
                    loadData();
                    revision++;
                    revisionAt = Instant.now().toString();
                    event = "data: " + syncState() + "\n\n";
                }
                for (OutputStream stream : syncStreams) {
                    try {
                        stream.write(event.getBytes(StandardCharsets.UTF_8));
                        stream.flush();
                    } catch (IOException closed) {
                        syncStreams.remove(stream);
                    }
                }
            } catch (InterruptedException stopped) {
                return;
            } catch (Exception unreadable) {
                // A half-written data file is read again on the next change.
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        requests.add(method + " " + path + " " + (token == null ? "" : token));
        try {
            if (path.equals("/api/sync/events")) {
                streamSyncEvents(exchange, token);
                return;
            }
            Object answer;
            synchronized (this) {
                answer = route(exchange, method, path, token == null ? "" : token);
            }
            if (answer instanceof Reply) {
                Reply reply = (Reply) answer;
                send(exchange, reply.status, reply.type, reply.body);
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            send(exchange, 500, "application/json", error(500, "Error interno: " + error.getMessage()).body);
        }
    }

    private Object route(HttpExchange exchange, String method, String path, String token) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher m;
        if (path.equals("/api/brand")) return data.getJSONObject("brand");
        if (path.startsWith("/images/") || path.equals("/api/image-proxy")) {
            String name = path.equals("/api/image-proxy") ? query.getOrDefault("url", "") : path;
            return new Reply(200, "image/png", png(name));
        }
        if (path.equals("/api/auth/login") && method.equals("POST")) {
            JSONObject body = body(exchange);
            JSONObject user = find(data.getJSONArray("users"), "email", body.optString("email").trim().toLowerCase(Locale.ROOT));
            if (user == null || !user.optString("password").equals(body.optString("password"))) {
                return error(400, "Email o contrasena incorrectos");
            }
            return openSession(user);
        }
        if (path.equals("/api/auth/device/start") && method.equals("POST")) {
            String code = String.format(Locale.ROOT, "%06d", (int) (Math.random() * 1_000_000));
            JSONObject device = new JSONObject().put("code", code).put("pollToken", UUID.randomUUID().toString())
                    .put("pairingUrl", url() + "/pair/" + code).put("registerUrl", url() + "/registro")
                    .put("expiresAt", Instant.now().plusSeconds(300).toString());
            deviceCodes.put(code, device);
            return device;
        }
        if ((m = match("/pair/([^/]+)", path)) != null) {
            JSONObject device = deviceCodes.get(m.group(1));
            if (device == null || expired(device)) return new Reply(404, "text/plain", bytes("Codigo vencido o inexistente"));
            String email = query.getOrDefault("email", data.getJSONArray("users").getJSONObject(0).getString("email"));
            device.put("userEmail", email);
            return new Reply(200, "text/plain", bytes("Listo: la TV quedo vinculada a " + email));
        }
        if ((m = match("/api/auth/device/([^/]+)", path)) != null) {
            JSONObject device = deviceCodes.get(m.group(1));
            if (device == null || !device.getString("pollToken").equals(query.get("token"))) return error(404, "Codigo inexistente");
            if (device.has("userEmail")) {
                deviceCodes.remove(m.group(1));
                return openSession(find(data.getJSONArray("users"), "email", device.getString("userEmail"))).put("status", "approved");
            }
            return new JSONObject().put("status", expired(device) ? "expired" : "pending");
        }
        if (path.equals("/api/auth/me")) {
            if (closedSessions.containsKey(token)) {
                return new Reply(401, "application/json", new JSONObject().put("sessionClosedReason", "screen-limit")
                        .put("message", closedSessions.get(token)).toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject().put("user", sessions.containsKey(token) ? userJson(user(token)) : JSONObject.NULL);
        }
        if (path.equals("/api/auth/logout")) {
            sessions.remove(token);
            sessionOrder.remove(token);
            return new JSONObject().put("ok", true);
        }
        if (path.equals("/api/app-update/android-tv")) {
            JSONObject update = new JSONObject(data.getJSONObject("update").toString())
                    .put("apkUrl", "/downloads/welnerix-tv-" + data.getJSONObject("update").optInt("versionCode") + ".apk");
            int current = Integer.parseInt(query.getOrDefault("currentVersionCode", "0"));
            return new JSONObject().put("updateAvailable", update.optBoolean("active") && update.optInt("versionCode") > current).put("update", update);
        }
        if (path.startsWith("/downloads/")) return new Reply(200, "application/vnd.android.package-archive", bytes("PK stand-in update " + path));
        if (!sessions.containsKey(token)) return error(401, "Tu sesion no es valida. Ingresa de nuevo.");
        JSONObject user = user(token);

        if (path.equals("/api/profiles")) {
            JSONArray list = profiles.get(user.getString("id"));
            if (method.equals("GET")) return new JSONObject().put("profiles", profilesJson(list));
            JSONObject body = body(exchange);
            if (body.optString("name").trim().isEmpty()) return error(400, "El perfil necesita un nombre");
            JSONObject profile = new JSONObject().put("id", "p-" + UUID.randomUUID().toString().substring(0, 8))
                    .put("name", body.optString("name").trim()).put("avatarId", body.optString("avatarId"));
            list.put(profile);
            return new JSONObject().put("profile", profileJson(profile));
        }
        if ((m = match("/api/profiles/([^/]+)", path)) != null) {
            JSONArray list = profiles.get(user.getString("id"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject profile = list.getJSONObject(i);
                if (!profile.getString("id").equals(m.group(1))) continue;
                if (method.equals("DELETE")) {
                    list.remove(i);
                    return new JSONObject().put("ok", true);
                }
                JSONObject body = body(exchange);
                if (body.optString("name").trim().isEmpty()) return error(400, "El perfil necesita un nombre");
                profile.put("name", body.optString("name").trim()).put("avatarId", body.optString("avatarId"));
                return new JSONObject().put("profile", profileJson(profile));
            }
            return error(404, "Perfil inexistente");
        }
        if (path.equals("/api/channels")) {
            JSONArray channels = new JSONArray();
            for (JSONObject channel : list(data.getJSONArray("channels"))) {
                channels.put(new JSONObject(channel.toString()).put("isFeatured", false).put("isBanner", false));
            }
            return new JSONObject().put("channels", channels);
        }
        if (path.equals("/api/client-content-settings")) return data.getJSONObject("contentSettings");
        if (path.equals("/api/categories")) return new JSONObject().put("categories", data.getJSONArray("categories"));
        if (path.equals("/api/banners")) return new JSONObject().put("banners", data.getJSONArray("banners"));
        if (path.equals("/api/events")) return new JSONObject().put("events", data.getJSONArray("events"));
        if (path.equals("/api/epg/now-next")) {
            JSONArray items = new JSONArray();
            JSONObject titles = data.getJSONObject("nowNext");
            for (JSONObject channel : list(data.getJSONArray("channels"))) {
                String id = channel.getString("id");
                JSONArray pair = titles.optJSONArray(id);
                String now = pair == null ? "En vivo por " + channel.getString("name") : pair.getString(0);
                String next = pair == null ? "A continuacion en " + channel.getString("name") : pair.getString(1);
                items.put(new JSONObject().put("channelId", id).put("now", new JSONObject().put("title", now))
                        .put("next", new JSONObject().put("title", next)));
            }
            return new JSONObject().put("items", items);
        }
        if ((m = match("/api/stream/channels/([^/]+)/(android|direct|transcoded)(/.*)?", path)) != null) {
            JSONObject channel = find(data.getJSONArray("channels"), "id", m.group(1));
            if (channel == null) return error(404, "Canal inexistente");
            String mode = m.group(2);
            String rest = m.group(3) == null ? "" : m.group(3);
            if (mode.equals("android") && !channel.optBoolean("androidPlaylist", true)) return error(404, "Sin lista para Android");
            if (rest.startsWith("/segment-")) return new Reply(200, "video/mp2t", segment());
            String base = "/api/stream/channels/" + m.group(1) + "/" + mode + "/";
            if (mode.equals("android") && channel.has("resolution") && rest.equals("/playlist.m3u8")) {
                return new Reply(200, "application/vnd.apple.mpegurl", bytes("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=16000000,RESOLUTION="
                        + channel.getString("resolution") + "\n" + base + "media.m3u8\n"));
            }
            return new Reply(200, "application/vnd.apple.mpegurl", bytes(livePlaylist(base)));
        }
        if (path.equals("/api/in-app-messages/pending")) {
            Set<String> done = acknowledged.computeIfAbsent(user.getString("id"), key -> new HashSet<>());
            JSONArray pending = new JSONArray();
            for (JSONObject message : list(data.getJSONArray("messages"))) {
                boolean forUser = message.optString("userId", "").isEmpty() || message.optString("userId").equals(user.getString("id"));
                if (forUser && !done.contains(message.getString("id"))) pending.put(message);
            }
            return new JSONObject().put("messages", pending);
        }
        if ((m = match("/api/in-app-messages/([^/]+)/ack", path)) != null) {
            acknowledged.computeIfAbsent(user.getString("id"), key -> new HashSet<>()).add(m.group(1));
            return new JSONObject().put("ok", true);
        }
        if (path.equals("/api/sync/state")) return syncState();
        return catalog(exchange, method, path, token, query);
    }

    private Object catalog(HttpExchange exchange, String method, String path, String token, Map<String, String> query) throws Exception {
        Matcher m;
        String kind = "series".equals(query.get("kind")) || "series".equals(query.get("type")) ? "series" : "movie";
        if (query.containsKey("profileId")) sessionProfile.put(token, query.get("profileId"));
        String profileId = sessionProfile.getOrDefault(token, "");
        if (path.equals("/api/catalog/rows")) {
            JSONArray rows = new JSONArray();
            JSONArray resume = new JSONArray();
            for (JSONObject item : list(data.getJSONArray("catalog"))) {
                if (item.getString("kind").equals(kind) && progress.containsKey(profileId + "/" + item.getString("id"))) {
                    resume.put(itemJson(item, profileId));
                }
            }
            rows.put(new JSONObject().put("id", "continue-watching").put("title", "Seguir viendo").put("items", resume));
            for (JSONObject row : list(data.getJSONArray("catalogRows"))) {
                if (row.getString("kind").equals(kind)) rows.put(railJson(row, profileId));
            }
            return new JSONObject().put("rows", rows);
        }
        if ((m = match("/api/catalog/rows/([^/]+)", path)) != null) {
            JSONObject row = find(data.getJSONArray("catalogRows"), "id", m.group(1));
            if (row != null) return railJson(row, profileId);
            JSONObject genre = find(data.getJSONArray("genres"), "id", m.group(1));
            if (genre == null) return error(404, "Fila inexistente");
            JSONArray items = new JSONArray();
            for (JSONObject item : list(data.getJSONArray("catalog"))) {
                if (item.getString("kind").equals(kind) && fold(item.optString("genre")).equals(genre.getString("id"))) items.put(itemJson(item, profileId));
            }
            return new JSONObject().put("id", genre.getString("id")).put("title", genre.getString("title")).put("items", items);
        }
        if (path.equals("/api/catalog/genres")) {
            JSONArray genres = new JSONArray();
            for (JSONObject genre : list(data.getJSONArray("genres"))) if (genre.getString("kind").equals(kind)) genres.put(genre);
            return new JSONObject().put("genres", genres);
        }
        if (path.equals("/api/catalog/search")) {
            String wanted = fold(query.getOrDefault("query", ""));
            int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject item : list(data.getJSONArray("catalog"))) {
                if (item.getString("kind").equals(kind) && fold(item.getString("title")).contains(wanted)) found.add(itemJson(item, profileId));
            }
            int from = Math.min(found.size(), (page - 1) * SEARCH_PAGE_SIZE);
            return new JSONObject().put("items", new JSONArray(found.subList(from, Math.min(found.size(), from + SEARCH_PAGE_SIZE))))
                    .put("page", page).put("total", found.size());
        }
        if ((m = match("/api/catalog/playback/([^/]+)/(status|playlist\\.m3u8|segment-\\d+\\.ts|subtitles-(\\w+)\\.vtt)", path)) != null) {
            JSONObject playback = playbacks.get(m.group(1));
            if (playback == null) return error(404, "Sesion de reproduccion inexistente");
            if (m.group(2).equals("status")) {
                playback.put("polls", playback.getInt("polls") + 1);
                return playbackJson(m.group(1), playback);
            }
            if (m.group(2).startsWith("segment-")) return new Reply(200, "video/mp2t", segment());
            if (m.group(3) != null) {
                return new Reply(200, "text/vtt", bytes("WEBVTT\n\n00:00:01.000 --> 00:00:05.000\n[" + m.group(3) + "] "
                        + playback.getString("title") + "\n"));
            }
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + VOD_SEGMENT_SECONDS
                    + "\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            int segments = Math.max(1, playback.getInt("durationMinutes") * 60 / VOD_SEGMENT_SECONDS);
            for (int i = 0; i < segments; i++) playlist.append("#EXTINF:" + VOD_SEGMENT_SECONDS + ".0,\nsegment-" + i + ".ts\n");
            return new Reply(200, "application/vnd.apple.mpegurl", bytes(playlist.append("#EXT-X-ENDLIST\n").toString()));
        }
        if ((m = match("/api/catalog/([^/]+)(/episodes(/([^/]+))?)?(/playback/start|/progress)?", path)) != null) {
            JSONObject item = find(data.getJSONArray("catalog"), "id", m.group(1));
            if (item == null) return error(404, "Titulo inexistente");
            if ("/progress".equals(m.group(5))) {
                JSONObject body = body(exchange);
                sessionProfile.put(token, body.optString("profileId"));
                progress.put(body.optString("profileId") + "/" + item.getString("id"), body);
                return new JSONObject().put("ok", true);
            }
            if ("/playback/start".equals(m.group(5))) {
                JSONObject episode = m.group(4) == null ? null : find(item.optJSONArray("episodes"), "id", m.group(4));
                String sessionId = UUID.randomUUID().toString().substring(0, 12);
                playbacks.put(sessionId, new JSONObject().put("itemId", item.getString("id")).put("polls", 0)
                        .put("title", episode == null ? item.getString("title") : episode.getString("title"))
                        .put("durationMinutes", (episode == null ? item : episode).optInt("durationMinutes", 1))
                        .put("audioTrack", body(exchange).optInt("audioTrack", 0)));
                return playbackJson(sessionId, playbacks.get(sessionId));
            }
            if (m.group(2) != null) {
                JSONArray episodes = new JSONArray();
                for (JSONObject episode : list(item.optJSONArray("episodes"))) {
                    episodes.put(new JSONObject(episode.toString()).put("seriesId", item.getString("id")).put("posterUrl", item.optString("posterUrl")));
                }
                return new JSONObject().put("items", episodes);
            }
            return new JSONObject().put("item", itemJson(item, profileId));
        }
        return error(404, "No encontrado: " + path);
    }

    private JSONObject openSession(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        List<String> open = new ArrayList<>();
        for (String existing : sessionOrder) if (sessions.get(existing).equals(user.getString("id"))) open.add(existing);
        int maxScreens = plan(user).optInt("maxScreens", 1);
        // The oldest sessions make room for the new one: the plan allows maxScreens at a time.
        for (int i = 0; i <= open.size() - maxScreens; i++) {
            sessions.remove(open.get(i));
            sessionOrder.remove(open.get(i));
            closedSessions.put(open.get(i), "Se cerro la sesion en este equipo: tu plan permite " + maxScreens
                    + (maxScreens == 1 ? " pantalla" : " pantallas") + " a la vez.");
        }
        sessions.put(token, user.getString("id"));
        sessionOrder.add(token);
        return new JSONObject().put("sessionToken", token).put("user", userJson(user));
    }

    private JSONObject user(String token) throws Exception {
        return find(data.getJSONArray("users"), "id", sessions.get(token));
    }

    private JSONObject plan(JSONObject user) throws Exception {
        JSONObject plan = find(data.getJSONArray("plans"), "id", user.optString("planId"));
        return plan == null ? new JSONObject() : plan;
    }

    private JSONObject userJson(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getString("id")).put("name", user.getString("name")).put("email", user.getString("email"))
                .put("role", user.optString("role")).put("planId", user.optString("planId")).put("plan", plan(user))
                .put("profiles", profilesJson(profiles.get(user.getString("id"))));
    }

    private JSONArray profilesJson(JSONArray list) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject profile : list(list)) result.put(profileJson(profile));
        return result;
    }

    private JSONObject profileJson(JSONObject profile) throws Exception {
        return new JSONObject(profile.toString()).put("avatarUrl", "/images/avatar-" + profile.optString("avatarId") + ".png");
    }

    private JSONObject railJson(JSONObject row, String profileId) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray ids = row.getJSONArray("itemIds");
        for (int i = 0; i < ids.length(); i++) items.put(itemJson(find(data.getJSONArray("catalog"), "id", ids.getString(i)), profileId));
        return new JSONObject().put("id", row.getString("id")).put("title", row.getString("title")).put("items", items);
    }

    private JSONObject itemJson(JSONObject item, String profileId) throws Exception {
        JSONObject json = new JSONObject(item.toString());
        json.remove("episodes");
        JSONObject saved = progress.get(profileId + "/" + item.getString("id"));
        if (saved != null) {
            json.put("positionSeconds", saved.optInt("positionSeconds")).put("durationSeconds", saved.optInt("durationSeconds"))
                    .put("episodeId", saved.optString("episodeId"));
        }
        return json;
    }

    /** Buffering for the first READY_AFTER_POLLS status polls, then ready with the title's tracks. */
    private JSONObject playbackJson(String sessionId, JSONObject playback) throws Exception {
        JSONObject json = new JSONObject().put("sessionId", sessionId);
        if (playback.getInt("polls") < READY_AFTER_POLLS) return json.put("status", "buffering").put("retryAfterMs", 500);
        JSONObject item = find(data.getJSONArray("catalog"), "id", playback.getString("itemId"));
        String base = url() + "/api/catalog/playback/" + sessionId + "/";
        JSONArray subtitles = new JSONArray();
        for (JSONObject subtitle : list(item.optJSONArray("subtitles"))) {
            subtitles.put(new JSONObject(subtitle.toString()).put("url", base + "subtitles-" + subtitle.getString("lang") + ".vtt"));
        }
        JSONArray audio = new JSONArray();
        List<JSONObject> tracks = list(item.optJSONArray("audioTracks"));
        for (int i = 0; i < tracks.size(); i++) {
            audio.put(new JSONObject(tracks.get(i).toString()).put("index", i).put("active", i == playback.getInt("audioTrack")));
        }
        return json.put("status", "ready").put("playbackUrl", base + "playlist.m3u8").put("container", "hls")
                .put("subtitles", subtitles).put("audioTracks", audio);
    }

    /** Five segments ending at the current time: the media sequence moves on with the clock. */
    private static String livePlaylist(String base) {
        long sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + (sequence - 4) + "\n");
        for (long i = sequence - 4; i <= sequence; i++) playlist.append("#EXTINF:" + SEGMENT_SECONDS + ".0,\n" + base + "segment-" + i + ".ts\n");
        return playlist.toString();
    }

    private JSONObject syncState() throws Exception {
        return new JSONObject().put("revision", revision).put("updatedAt", revisionAt).put("reason", "data-file");
    }

    private void streamSyncEvents(HttpExchange exchange, String token) throws Exception {
        synchronized (this) {
            if (!sessions.containsKey(token)) {
                send(exchange, 401, "application/json", error(401, "Tu sesion no es valida. Ingresa de nuevo.").body);
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream stream = exchange.getResponseBody();
        synchronized (this) {
            stream.write(("data: " + syncState() + "\n\n").getBytes(StandardCharsets.UTF_8));
        }
        stream.flush();
        syncStreams.add(stream);
    }

    private static byte[] segment() {
        // MPEG-TS packets: 188 bytes each, starting with the 0x47 sync byte.
        byte[] packets = new byte[188 * 8];
        // Each 188-byte packet holds only the 0x47 sync byte followed by zero bytes, with none of
        // the header fields, program tables or media payload that a real MPEG-TS segment carries,
        // so it is framed like a transport stream but holds nothing to decode.
        for (int i = 0; i < packets.length; i += 188) packets[i] = 0x47;
        return packets;
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean expired(JSONObject device) throws Exception {
        return Instant.parse(device.getString("expiresAt")).isBefore(Instant.now());
    }

    private static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static Matcher match(String pattern, String path) {
        Matcher matcher = Pattern.compile(pattern).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (JSONObject item : list(array)) if (item.optString(key).equals(value)) return item;
        return null;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json", bytes("{\"error\":" + JSONObject.quote(message) + "}"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
