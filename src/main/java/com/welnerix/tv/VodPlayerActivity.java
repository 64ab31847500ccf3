/*
 * Plays one catalog movie or series episode full screen. onCreate reads the intent extras and
 * builds the views in code; preparePlayback then asks the API for a playback session on a worker
 * thread, polls until it stops buffering, and posts the result back to the main thread. A ready
 * session fills the subtitle and audio lists and starts a fresh ExoPlayer on its URL. A failed
 * session or a player error schedules another preparation with a growing delay, and the last
 * position is kept in resumeAtMs so the next READY seeks back to it. All views, Runnables and the
 * released flag are used on the main thread; once onDestroy sets released, posted work and late
 * worker results stop.
 */
package com.welnerix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reproductor nativo de CATALOGO — peliculas y episodios de series.
 *
 * Empieza a transmitir en cuanto la sesion esta lista y acompana la descarga con tres cosas:
 *  - un BUFFER GRANDE (hasta 60 s de adelanto),
 *  - un RETOMADO AUTOMATICO: cada vez que la reproduccion falla, vuelve a prepararla DESDE DONDE
 *    QUEDO,
 *  - y mensajes de paciencia que rotan en pantalla mientras se espera.
 *
 * Controles: OK pausa/reanuda, izquierda/derecha salta 10 s, ARRIBA o la tecla de menu da opciones.
 * Las opciones abren en una VENTANA nativa de Android (AlertDialog).
 */
public class VodPlayerActivity extends Activity {
    /**
     * Intent extra keys; onCreate requires only the item id, and every other extra falls back to
     * an empty string or zero.
     */
    static final String EXTRA_ITEM_ID = "catalogItemId";
    static final String EXTRA_EPISODE_ID = "catalogEpisodeId";
    static final String EXTRA_TITLE = "catalogTitle";
    static final String EXTRA_RESUME_AT_MS = "catalogResumeAtMs";
    static final String EXTRA_PROFILE_ID = "catalogProfileId";
    private static final long SEEK_STEP_MS = 10_000;
    /**
     * Sentinel track index sent to the API before the server has marked a track active;
     * currentAudioLabel shows "predeterminado" when no listed track has this index.
     */
    private static final int AUDIO_TRACK_DEFAULT = -1;
    private static final long PROGRESS_REPORT_MS = 30_000;
    private static final long CHROME_HIDE_MS = 4_000;
    /**
     * Together with RETRY_STEP_MS this gives the retry delay min(15000, attempt * 2500): attempt 2
     * waits 5000 ms, and attempt 6 or later waits 15000 ms.
     */
    private static final long RETRY_MAX_MS = 15_000;
    private static final long RETRY_STEP_MS = 2_500;
    private static final long STATUS_ROTATE_MS = 5_500;
    /**
     * Caps status polls per preparation; each wait is clamped to 500–4000 ms, so polling sleeps
     * between 30 s and 240 s in total, plus request time.
     */
    private static final int MAX_PREPARE_POLLS = 60;

    private static final int BG = Color.rgb(9, 10, 14);
    private static final int TEXT = Color.rgb(236, 239, 244);
    private static final int TEXT_DIM = Color.rgb(150, 157, 173);
    private static final int ACCENT = Color.rgb(31, 210, 225);
    private static final String FONT = "sans-serif";

    private NativeApiClient api;
    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout root;
    private LinearLayout loading;
    private LinearLayout chrome;
    private TextView statusText;
    private TextView titleText;
    private TextView positionText;
    private TextView durationText;
    private ProgressBar progress;

    /**
     * Every UI Runnable is posted here and later removed by the same reference, so the Runnable
     * fields below double as cancel handles.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String itemId = "";
    private String episodeId = "";
    private String title = "";
    /**
     * Position in ms to seek to on the next STATE_READY; it is zeroed after use so later READY
     * transitions after rebuffering do not seek again.
     */
    private long resumeAtMs;
    /**
     * Both track lists are replaced from each ready session by applyTracks, and the option dialogs
     * read them.
     */
    private final List<Models.PlaybackSubtitle> subtitles = new ArrayList<>();
    private final List<Models.PlaybackAudioTrack> audioTracks = new ArrayList<>();
    /**
     * An empty value disables text tracks in applySubtitleSelection.
     */
    private String selectedSubtitleLang = "";
    // Set once a subtitle choice exists, so an empty language then means off and not unchosen.
    private boolean subtitleChosen;
    /**
     * Passed to the API when a session starts, so the audio track is chosen on the server and a
     * change needs a new session.
     */
    private int selectedAudioTrack = AUDIO_TRACK_DEFAULT;
    private String profileId = "";

    private boolean released;
    /**
     * Keeps a second retry from being queued while one is pending; preparePlayback clears it when
     * it runs.
     */
    private boolean retryScheduled;
    /**
     * Counts every preparation and is never reset, so the retry delay keeps growing across the
     * activity's lifetime up to RETRY_MAX_MS.
     */
    private int prepareAttempt;
    /**
     * Number of rotations since the status messages started; it indexes the first lines and then
     * the patience cycle.
     */
    private int statusStep;
    /**
     * A non-null rotateStatus or tickProgress or reportProgress means that loop is already
     * running, and each start method checks this before posting.
     */
    private Runnable rotateStatus;
    private Runnable tickProgress;
    private Runnable reportProgress;
    private Runnable hideChrome;
    private Runnable pendingRetry;

    /** Mensajes que rotan solos mientras se sigue preparando la reproduccion. */
    private static final String[] PATIENCE_MESSAGES = {
        "SEGUIMOS BUSCANDO UNA FUENTE ESTABLE",
        "PROBANDO POR OTRO LADO",
        "ESTA TARDANDO, PERO NO AFLOJAMOS",
        "YA FALTA MENOS"
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which buildLayout calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        api = new NativeApiClient(this);
        itemId = safeExtra(EXTRA_ITEM_ID);
        episodeId = safeExtra(EXTRA_EPISODE_ID);
        title = safeExtra(EXTRA_TITLE);
        profileId = safeExtra(EXTRA_PROFILE_ID);
        // Negative resume values are clamped to 0, which means start from the beginning.
        resumeAtMs = getIntent() != null ? Math.max(0, getIntent().getLongExtra(EXTRA_RESUME_AT_MS, 0)) : 0;
        // Without an item id there is nothing to request, so the activity closes before any views
        // or threads exist.
        if (itemId.isEmpty()) {
            finish();
            return;
        }
        buildLayout();
        preparePlayback();
    }

    /**
     * Turns a missing intent or a missing extra into an empty string, so callers test isEmpty and
     * never null.
     */
    private String safeExtra(String name) {
        String value = getIntent() == null ? null : getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    /**
     * Stacks three layers in one FrameLayout; the addView order sets drawing order, with the video
     * at the bottom, the loading overlay above it, and the control bar on top.
     */
    private void buildLayout() {
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        setContentView(root);

        playerView = new PlayerView(this);
        // The built-in controller is disabled because onKeyDown and the chrome bar handle all
        // controls.
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        // The shutter shown before the first frame uses the page background colour.
        playerView.setShutterBackgroundColor(BG);
        root.addView(playerView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Capa de espera: spinner + mensajes que rotan. Se ve hasta que el reproductor esta listo.
        loading = new LinearLayout(this);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(this);
        loading.addView(spinner, new LinearLayout.LayoutParams(dp(52), dp(52)));
        statusText = label("PREPARANDO REPRODUCCION", 15, TEXT);
        statusText.setGravity(Gravity.CENTER);
        statusText.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(16);
        loading.addView(statusText, statusParams);
        root.addView(loading, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Barra inferior: titulo + progreso + pista de controles. Se muestra al mover/pausar.
        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        chrome.setPadding(dp(40), dp(24), dp(40), dp(28));
        chrome.setBackground(bottomScrim());

        titleText = label(title, 22, TEXT);
        titleText.setTypeface(Typeface.create(FONT, Typeface.BOLD));
        chrome.addView(titleText);

        LinearLayout progressRow = new LinearLayout(this);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        positionText = label("0:00", 14, TEXT_DIM);
        durationText = label("0:00", 14, TEXT_DIM);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 lets the ticker map position/duration to tenths of a percent instead of
        // whole percents.
        progress.setMax(1000);
        progress.getProgressDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        // Zero width with weight 1 makes the bar fill whatever space is left between the two time
        // labels.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, dp(6), 1f);
        barParams.leftMargin = dp(14);
        barParams.rightMargin = dp(14);
        progressRow.addView(positionText);
        progressRow.addView(progress, barParams);
        progressRow.addView(durationText);
        LinearLayout.LayoutParams progressRowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressRowParams.topMargin = dp(12);
        chrome.addView(progressRow, progressRowParams);

        TextView hint = label("OK pausa  -  izquierda/derecha 10s  -  arriba: audio y subtitulos  -  atras vuelve", 12, TEXT_DIM);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(8);
        chrome.addView(hint, hintParams);

        FrameLayout.LayoutParams chromeParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        chromeParams.gravity = Gravity.BOTTOM;
        // The bar starts hidden, and revealChrome shows it for CHROME_HIDE_MS after each key
        // press.
        chrome.setVisibility(View.GONE);
        root.addView(chrome, chromeParams);
    }

    // ---- Preparacion: pedir la sesion de reproduccion, sondear hasta que este lista, reintentar si cae ----

    private void preparePlayback() {
        // Each call counts an attempt, shows the overlay and runs the blocking API calls on a new
        // thread. That thread starts a session, polls its status while it is buffering, and hands
        // the final state to the main thread.
        retryScheduled = false;
        // A retry still pending would start a second session, so a direct call cancels it.
        if (pendingRetry != null) main.removeCallbacks(pendingRetry);
        prepareAttempt++;
        loading.setVisibility(View.VISIBLE);
        startPreparingMessages();
        // Copied before the thread starts, so the request uses the track chosen at call time even
        // if the field changes meanwhile.
        final int audioTrack = selectedAudioTrack;
        new Thread(() -> {
            Models.CatalogPlayback playback = null;
            try {
                // An empty episode id selects the movie endpoint; otherwise the episode endpoint
                // gets both ids.
                playback = episodeId.isEmpty()
                    ? api.startCatalogPlayback(itemId, audioTrack)
                    : api.startEpisodePlayback(itemId, episodeId, audioTrack);
                int polls = 0;
                // Polling ends when the session stops buffering, after 60 polls, or once the
                // activity is released; a session still buffering at that point is not ready and
                // leads to a retry below.
                while (playback.isBuffering() && polls < MAX_PREPARE_POLLS && !released) {
                    // Clamps the server's hint: a retryAfterMs of 0 waits 500 ms, and 10000 waits
                    // 4000 ms.
                    long wait = Math.max(500, Math.min(4_000, playback.retryAfterMs));
                    Thread.sleep(wait);
                    playback = api.catalogPlaybackStatus(playback.sessionId);
                    polls++;
                }
            } catch (Exception error) {
                playback = null;
            }
            final Models.CatalogPlayback result = playback;
            // Views and player may only be touched on the main thread, so the outcome is posted
            // there.
            main.post(() -> {
                // The activity was destroyed while the worker ran, so the result is dropped.
                if (released) return;
                if (result != null && result.isReady()) {
                    stopPreparingMessages();
                    // The track lists must be filled before startPlayback, because mediaItemFor
                    // and applySubtitleSelection read them.
                    applyTracks(result);
                    startPlayback(result.playbackUrl);
                } else {
                    // La fuente se cayo o la sesion no quedo lista: reintento con tregua.
                    retryPreparing();
                }
            });
        }).start();
    }

    private void retryPreparing() {
        // Player errors and failed sessions can both arrive while a retry is already queued; the
        // flag makes the later ones no-ops.
        if (released || retryScheduled) return;
        retryScheduled = true;
        loading.setVisibility(View.VISIBLE);
        startPreparingMessages();
        // Espera que crece con cada intento, con tope en RETRY_MAX_MS.
        long wait = Math.min(RETRY_MAX_MS, Math.max(1, prepareAttempt) * RETRY_STEP_MS);
        // Kept in a field so a direct preparePlayback call, such as after an audio change, can
        // cancel it.
        pendingRetry = () -> {
            if (!released) preparePlayback();
        };
        main.postDelayed(pendingRetry, wait);
    }

    private void startPreparingMessages() {
        // A rotation already running is left alone, so a retry continues the message sequence
        // instead of restarting it.
        if (rotateStatus != null) return;
        String firstLine = episodeId.isEmpty() ? "PREPARANDO LA PELICULA" : "PREPARANDO EL EPISODIO";
        final String[] all = {
            firstLine,
            "BUSCANDO LA MEJOR FUENTE",
            "ACOMODANDO AUDIO Y SUBTITULOS",
            "ESTO A VECES TARDA UN POCO MAS"
        };
        statusStep = 0;
        // The first line shows at once, and each later one replaces it every STATUS_ROTATE_MS.
        statusText.setText(all[0]);
        rotateStatus = new Runnable() {
            @Override public void run() {
                if (released) return;
                statusStep++;
                if (statusStep < all.length) {
                    statusText.setText(all[statusStep]);
                } else {
                    // After the four opening lines the patience messages cycle: step 4 shows index
                    // 0, step 7 shows index 3, and step 9 shows index (9-4)%4 = 1.
                    statusText.setText(PATIENCE_MESSAGES[(statusStep - all.length) % PATIENCE_MESSAGES.length]);
                }
                // Reposts itself until stopPreparingMessages removes it or the activity is
                // released.
                main.postDelayed(this, STATUS_ROTATE_MS);
            }
        };
        main.postDelayed(rotateStatus, STATUS_ROTATE_MS);
    }

    private void stopPreparingMessages() {
        if (rotateStatus == null) return;
        main.removeCallbacks(rotateStatus);
        // Clearing the field lets the next startPreparingMessages begin again from the first line.
        rotateStatus = null;
    }

    /**
     * The server's active audio track overwrites the local choice, and if several are marked
     * active the last one wins. A subtitle choice already made is kept, even off. Otherwise the
     * last isDefault entry is picked, or the first entry if none is default.
     */
    private void applyTracks(Models.CatalogPlayback playback) {
        // Both lists are cleared and refilled, so they always match the most recent ready session.
        subtitles.clear();
        subtitles.addAll(playback.subtitles);
        audioTracks.clear();
        audioTracks.addAll(playback.audioTracks);
        // If no track is marked active, selectedAudioTrack keeps whatever value it had before.
        for (Models.PlaybackAudioTrack track : audioTracks) {
            if (track.active) selectedAudioTrack = track.index;
        }
        if (!subtitleChosen && !subtitles.isEmpty()) {
            Models.PlaybackSubtitle best = subtitles.get(0);
            for (Models.PlaybackSubtitle subtitle : subtitles) {
                if (subtitle.isDefault) best = subtitle;
            }
            selectedSubtitleLang = best.lang;
            subtitleChosen = true;
        }
    }

    private void startPlayback(String url) {
        // Any earlier player is released first, so a retry or audio change never leaves two
        // players decoding at once.
        if (player != null) {
            player.release();
            player = null;
        }
        // Every HTTP request carries the API's streaming headers, and redirects between http and
        // https are followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent("WelneRixAndroidTV Native")
            .setDefaultRequestProperties(api.streamingHeaders());
        // Wraps the HTTP factory so non-HTTP URIs can also be opened, while http and https go
        // through httpFactory.
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(this, httpFactory);

        // Buffer grande: entre 20 y 60 s de adelanto, arranca con 0,9 s y retoma tras un corte con 3 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(20_000,
                60_000,
                900,
                3_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();

        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory)
                .setLoadErrorHandlingPolicy(patientLoadErrors()))
            .setLoadControl(loadControl)
            .build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // STATE_READY can fire again after rebuffering or a seek; the ticker and reporting
                // guard against restarting, and resumeAtMs is zeroed so the seek happens once.
                if (state == Player.STATE_READY) {
                    loading.setVisibility(View.GONE);
                    startProgressTicker();
                    if (resumeAtMs > 0) {
                        player.seekTo(resumeAtMs);
                        resumeAtMs = 0;
                    }
                    startProgressReporting();
                } else if (state == Player.STATE_ENDED) {
                    sendProgressNow();
                    finish();
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (released) return;
                // La transmision cayo: guardo la posicion y vuelvo a preparar la reproduccion
                // para retomar desde ahi.
                long recordedAt = player == null ? 0 : player.getCurrentPosition();
                // A position of 0 keeps any earlier resume point, so a failure before playback
                // ever started still resumes where the intent or an audio change asked.
                if (recordedAt > 0) resumeAtMs = Math.max(0, recordedAt);
                retryPreparing();
            }
        });
        player.setMediaItem(mediaItemFor(url));
        // Applied before prepare so the first track selection already uses the subtitle
        // preference.
        applySubtitleSelection();
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Politica de errores paciente: hasta 100 reintentos, espera corta ante 503/429 y
     * fallo inmediato ante 404/403/410.
     */
    private LoadErrorHandlingPolicy patientLoadErrors() {
        // Extends the default policy, so errors other than the listed HTTP codes keep the default
        // retry delay.
        return new DefaultLoadErrorHandlingPolicy() {
            @Override public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
                if (loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    int code = ((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception).responseCode;
                    // 404/403/410: el archivo ya no esta disponible -> no se reintenta.
                    if (code == 404 || code == 403 || code == 410) return C.TIME_UNSET;
                    // 503/429: servidor saturado; espera corta y reintenta.
                    if (code == 503 || code == 429) return 3_000;
                }
                return super.getRetryDelayMsFor(loadErrorInfo);
            }

            @Override public int getMinimumLoadableRetryCount(int dataType) {
                // The same count applies to every data type, replacing the default per-type
                // counts.
                return 100;
            }
        };
    }

    private MediaItem mediaItemFor(String url) {
        // Each subtitle is attached as side-loaded WebVTT; an empty language or label is passed as
        // null so the player treats it as unset.
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));
        if (subtitles.isEmpty()) return builder.build();
        List<MediaItem.SubtitleConfiguration> configurations = new ArrayList<>();
        for (Models.PlaybackSubtitle subtitle : subtitles) {
            configurations.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage(subtitle.lang.isEmpty() ? null : subtitle.lang)
                .setLabel(subtitle.label.isEmpty() ? null : subtitle.label)
                .build());
        }
        return builder.setSubtitleConfigurations(ImmutableList.copyOf(configurations)).build();
    }

    private void applySubtitleSelection() {
        if (player == null) return;
        // Builds on the current parameters, so only the text-track settings change.
        TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters().buildUpon();
        // Subtitle changes are applied to the running player in place, unlike audio changes, which
        // need a new session.
        if (selectedSubtitleLang.isEmpty()) {
            parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        } else {
            parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setPreferredTextLanguage(selectedSubtitleLang);
        }
        player.setTrackSelectionParameters(parameters.build());
    }

    // ---- Opciones (subtitulos y audio) en una ventana nativa ----

    private void showOptionsDialog() {
        // Labels and actions are parallel lists: showListDialog runs actions.get(which) for the
        // tapped row, so both must be added in the same order.
        final List<String> options = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        if (!subtitles.isEmpty()) {
            options.add("Subtitulos: " + currentSubtitleLabel());
            actions.add(this::showSubtitleDialog);
        }
        // The audio entry appears only when there is a real choice, which means more than one
        // track.
        if (audioTracks.size() > 1) {
            options.add("Audio: " + currentAudioLabel());
            actions.add(this::showAudioDialog);
        }
        if (options.isEmpty()) {
            // Sin nada que cambiar: igual abre la ventana, diciendolo, antes que no reaccionar.
            options.add("Este titulo no tiene subtitulos ni audios alternativos");
            actions.add(() -> {});
        }
        showListDialog("Opciones", options, actions);
    }

    private void showSubtitleDialog() {
        final List<String> options = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        // The first row turns subtitles off and is marked active when the language is empty.
        options.add(selectedSubtitleLang.isEmpty() ? "Desactivados  (activo)" : "Desactivados");
        actions.add(() -> {
            selectedSubtitleLang = "";
            applySubtitleSelection();
        });
        for (Models.PlaybackSubtitle subtitle : subtitles) {
            // Entries are matched by language code, so two subtitles with the same code both show
            // as active and lead to the same preference.
            boolean active = subtitle.lang.equals(selectedSubtitleLang);
            options.add(subtitleName(subtitle) + (active ? "  (activo)" : ""));
            actions.add(() -> {
                selectedSubtitleLang = subtitle.lang;
                applySubtitleSelection();
            });
        }
        showListDialog("Subtitulos", options, actions);
    }

    private void showAudioDialog() {
        final List<String> options = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        for (Models.PlaybackAudioTrack track : audioTracks) {
            boolean active = track.index == selectedAudioTrack;
            options.add(audioName(track) + (active ? "  (activo)" : ""));
            actions.add(() -> {
                // Picking the track already in use does nothing, which avoids a needless new
                // session.
                if (track.index == selectedAudioTrack) return;
                selectedAudioTrack = track.index;
                // Cambiar de audio vuelve a preparar la reproduccion desde la posicion actual.
                resumeAtMs = player != null ? Math.max(0, player.getCurrentPosition()) : 0;
                if (player != null) player.setPlayWhenReady(false);
                preparePlayback();
            });
        }
        showListDialog("Audio", options, actions);
    }

    private void showListDialog(String dialogTitle, List<String> options, List<Runnable> actions) {
        new AlertDialog.Builder(this)
            .setTitle(dialogTitle)
            .setItems(options.toArray(new String[0]), (dialog, which) -> {
                // A tap outside the range of actions is ignored.
                if (which >= 0 && which < actions.size()) actions.get(which).run();
            })
            .setNegativeButton("Cerrar", null)
            .show();
    }

    /**
     * Shows "desactivados" when off, the matching entry's name when the language is listed, and
     * otherwise the raw language code.
     */
    private String currentSubtitleLabel() {
        if (selectedSubtitleLang.isEmpty()) return "desactivados";
        for (Models.PlaybackSubtitle subtitle : subtitles) {
            if (subtitle.lang.equals(selectedSubtitleLang)) return subtitleName(subtitle);
        }
        return selectedSubtitleLang;
    }

    private String currentAudioLabel() {
        for (Models.PlaybackAudioTrack track : audioTracks) {
            if (track.index == selectedAudioTrack) return audioName(track);
        }
        return "predeterminado";
    }

    /**
     * Prefers the label, then the language in upper case, then a generic name.
     */
    private static String subtitleName(Models.PlaybackSubtitle subtitle) {
        if (!subtitle.label.isEmpty()) return subtitle.label;
        return subtitle.lang.isEmpty() ? "Subtitulo" : subtitle.lang.toUpperCase(Locale.ROOT);
    }

    private static String audioName(Models.PlaybackAudioTrack track) {
        if (!track.label.isEmpty()) return track.label;
        // A track with index 2 and no label or language shows as "Pista 2".
        return track.language.isEmpty() ? ("Pista " + track.index) : track.language.toUpperCase(Locale.ROOT);
    }

    // ---- Progreso: barra inferior y reporte de lo visto cada 30 s ----

    private void startProgressTicker() {
        // The ticker runs once per activity and keeps running through retries, reading whichever
        // player is current.
        if (tickProgress != null) return;
        tickProgress = new Runnable() {
            @Override public void run() {
                if (released || player == null) return;
                // getDuration is negative while unknown, so it clamps to 0 and the bar is skipped:
                // at 45000 of 90000 ms the bar is set to 500.
                long duration = Math.max(0, player.getDuration());
                long position = Math.max(0, player.getCurrentPosition());
                if (duration > 0) {
                    progress.setProgress((int) (position * 1000 / duration));
                    durationText.setText(formatTime(duration));
                }
                positionText.setText(formatTime(position));
                // Refreshes every 500 ms until the activity is released.
                main.postDelayed(this, 500);
            }
        };
        main.post(tickProgress);
    }

    private void startProgressReporting() {
        // Without a profile nothing is reported, and an existing loop is not started twice.
        if (reportProgress != null || profileId.isEmpty()) return;
        reportProgress = new Runnable() {
            @Override public void run() {
                if (released) return;
                sendProgressNow();
                main.postDelayed(this, PROGRESS_REPORT_MS);
            }
        };
        // The first report comes after one full interval, not at once.
        main.postDelayed(reportProgress, PROGRESS_REPORT_MS);
    }

    private void sendProgressNow() {
        if (profileId.isEmpty() || player == null) return;
        // Integer division drops milliseconds: 95400 ms is reported as 95 s, and an unknown
        // duration as 0.
        final long seconds = Math.max(0, player.getCurrentPosition()) / 1000;
        final long duration = Math.max(0, player.getDuration()) / 1000;
        // Positions below one second are not sent.
        if (seconds <= 0) return;
        // The save runs off the main thread, and any failure is discarded without a retry.
        new Thread(() -> {
            try {
                api.saveWatchProgress(itemId, episodeId, profileId, seconds, duration);
            } catch (Exception ignored) {
            }
        }).start();
    }

    // ---- Controles ----

    private void revealChrome() {
        // Each call cancels the previous hide timer, so the bar stays visible until 4 s after the
        // last key press.
        chrome.setVisibility(View.VISIBLE);
        if (hideChrome != null) main.removeCallbacks(hideChrome);
        hideChrome = () -> chrome.setVisibility(View.GONE);
        main.postDelayed(hideChrome, CHROME_HIDE_MS);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until a player exists every key, Back included, goes to the default handling.
        if (player == null) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggles between play and pause by flipping playWhenReady.
                player.setPlayWhenReady(!player.getPlayWhenReady());
                revealChrome();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // The up key and the menu key both open the options window.
                revealChrome();
                showOptionsDialog();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                revealChrome();
                return true;
            case KeyEvent.KEYCODE_MENU:
                revealChrome();
                showOptionsDialog();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void seekBy(long deltaMs) {
        // While the duration is unknown it is negative, so only the lower clamp applies.
        long duration = player.getDuration();
        long position = player.getCurrentPosition() + deltaMs;
        if (position < 0) position = 0;
        // No salta mas alla de un segundo antes del final.
        if (duration > 0 && position > duration - 1_000) position = Math.max(0, duration - 1_000);
        player.seekTo(position);
        revealChrome();
    }

    /**
     * Leaving the screen saves progress and pauses; the player is kept so playback can continue.
     */
    @Override protected void onStop() {
        super.onStop();
        sendProgressNow();
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override protected void onDestroy() {
        // Set first, so posted Runnables and late worker results see it and stop.
        released = true;
        stopPreparingMessages();
        if (hideChrome != null) main.removeCallbacks(hideChrome);
        if (tickProgress != null) main.removeCallbacks(tickProgress);
        if (reportProgress != null) main.removeCallbacks(reportProgress);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    // ---- Helpers ----

    static String formatTime(long ms) {
        // 3725000 ms gives 1:02:05, and 65000 ms gives 1:05; Locale.US keeps the digits ASCII.
        long totalSeconds = Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return hours > 0
            ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private GradientDrawable bottomScrim() {
        // Fades from fully transparent at the top to near-opaque dark at the bottom, so the text
        // stays readable over video.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { Color.TRANSPARENT, Color.argb(215, 6, 7, 10) });
    }

    private TextView label(String text, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(FONT, Typeface.NORMAL));
        return view;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 13 dp at density 1.5 gives
        // 19.5 + 0.5 = 20 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
