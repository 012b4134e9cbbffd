/*
 * Runs an Android service that owns the tuner link (TopwayRadio), the shared RadioState, the
 * StationStore and a MediaSession. It turns requests into play, pause, tune, seek, scan and
 * playlist moves. Those requests come from session buttons, notification and widget actions,
 * permission-protected command broadcasts, learned hardware keys and bound clients. Every state
 * change passes through changed(), which does several things. It saves the confirmed band and
 * frequency, finishes full scans by importing hardware presets and notifies listeners. It then
 * folds session, notification and widget updates into one delayed refresh. TileSearch calls back
 * into the service through internal tune and seek methods, and every user-driven tune, seek or
 * pause cancels it.
 */
package ru.alderia.fm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class RadioService extends Service {
    public static final String PLAY = "ru.alderia.fm.PLAY";
    public static final String TOGGLE = "ru.alderia.fm.TOGGLE";
    public static final String NEXT = "ru.alderia.fm.NEXT";
    public static final String PREV = "ru.alderia.fm.PREV";
    public static final String STOP = "ru.alderia.fm.STOP";
    /**
     * Called from radio.keys with the radio's group and code values; while set, it takes every
     * key, and the function mapping is skipped.
     */
    public interface KeyLearner { void onKey(int group, int code); }
    private final LocalBinder binder = new LocalBinder();
    public final RadioState state = new RadioState();
    public TopwayRadio radio;
    public StationStore store;
    public KeyLearner keyLearner;
    /**
     * Message for the UI, set by tile search completion and by the guard checks in seekInternal
     * and searchTile; nothing here clears it.
     */
    public String notice = "";
    private final ArrayList<Runnable> listeners = new ArrayList<>();
    private MediaSession session;
    private StockTheme stockTheme;
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts out as a failure, so an intent that RadioCommand.valid rejects is answered
            // with the unknown-command message.
            boolean accepted = false;
            String error = "Неизвестная команда радио";
            try {
                if (RadioCommand.valid(intent)) {
                    accepted = RadioCommand.execute(RadioService.this, intent);
                    // The error is picked after every valid command but is only sent back when
                    // accepted is false; it falls back to a generic text when the tuner left no
                    // error of its own.
                    error = state.error.isEmpty() ? "Тюнер не принял команду" : state.error;
                }
            } catch (RuntimeException failure) {
                Log.e("AldeRiaFM", "Radio command", failure);
                error = "Не удалось выполнить команду радио";
            }
            // Only ordered broadcasts carry a result back, so a plain sendBroadcast gets no reply.
            if (isOrderedBroadcast()) {
                // 1 = accepted, 2 = rejected
                setResultCode(accepted ? 1 : 2);
                setResultData(accepted ? null : error);
            }
        }
    };
    TileSearch tileSearch;
    private boolean foreground;
    private boolean destroyed;
    private boolean commandsRegistered;
    /**
     * importPresets opens the radio.presets callback, and importBand fixes which band the incoming
     * presets are saved under, captured when the import or scan begins.
     */
    private boolean importPresets;
    private int importBand;
    /**
     * Two-step latch: changed() sets scanHadStarted once it sees state.scanning true. When
     * scanning later reads false, it clears both flags and runs the post-scan cleanup.
     */
    private boolean fullScanRequested;
    private boolean scanHadStarted;
    private String lastKey = "";
    private long lastKeyTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private void registerCommands() {
        IntentFilter filter = new IntentFilter("ru.alderia.fm.RADIO_COMMAND");
        // Android 13 and later need an explicit export flag for runtime receivers; in both
        // branches the permission string limits senders to apps that hold it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(commandReceiver, filter, "ru.alderia.fm.permission.CONTROL_RADIO", handler, Context.RECEIVER_EXPORTED);
        else registerReceiver(commandReceiver, filter, "ru.alderia.fm.permission.CONTROL_RADIO", handler);
        // Lets onDestroy unregister only when registration happened, since unregistering an
        // unknown receiver throws IllegalArgumentException.
        commandsRegistered = true;
    }
    /**
     * Outward updates are batched. changed() removes this runnable and posts it again 250 ms
     * later, so a burst of changes ends in one session, notification and widget update. The
     * notification is only reposted under id 1 while the service is in the foreground.
     */
    private final Runnable refresh = () -> {
        updateSession();
        if (foreground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(1, notification());
        RadioWidget.update(this);
    };

    @Override
    public void onCreate() {
        super.onCreate();
        store = new StationStore(this);
        // Restores the band and frequency that changed() last saved, with the same default
        // frequency as fmMin.
        state.band = Tuning.band(store.prefs.getInt("band", 0));
        state.frequency = store.prefs.getInt("frequency", 8750);
        // The channel must exist before startForeground posts on channel "radio".
        NotificationChannel channel = new NotificationChannel(
                "radio", "FM-радио", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        session = new MediaSession(this, "AldeRiaFM");
        session.setSessionActivity(activityIntent());
        // Pause and stop both map to pause(), which also calls stopSelf.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { pause(); }
            @Override public void onSkipToNext() { next(1); }
            @Override public void onSkipToPrevious() { next(-1); }
            @Override public void onFastForward() { seek(true); }
            @Override public void onRewind() { seek(false); }
        });
        radio = new TopwayRadio(state, this::changed);
        // The host uses tuneInternal and seekInternal, not tune and seek, so the search's own
        // tuning does not cancel itself through cancelTileSearch.
        tileSearch = new TileSearch(new TileSearch.Host() {
            public boolean tune(int band, int frequency) {
                return tuneInternal(band, frequency);
            }
            public boolean seek() { return seekInternal(true); }
            public void save(int band, int slot, int frequency, String name) {
                store.assign(band, slot, frequency, name);
            }
            public void finished(String message) {
                notice = message;
                changed();
            }
        }, handler::postDelayed);
        radio.frequencies = (band, frequency, ps) ->
                tileSearch.frequency(band, frequency, ps);
        radio.searches = active -> tileSearch.searching(active);
        radio.keys = (group, code) -> {
            if (keyLearner != null) {
                keyLearner.onKey(group, code);
                return;
            }
            // Keys act only while playing with source 1; ignored keys are not recorded, so they
            // never count toward the repeat check.
            if (!state.playing || state.source != 1) return;
            String key = group + ":" + code;
            long now = SystemClock.elapsedRealtime();
            // Ignore repeats of the same key within 350 ms
            if (key.equals(lastKey) && now - lastKeyTime < 350) return;
            lastKey = key;
            lastKeyTime = now;
            // Each binding is stored as "group:code" under "key_" plus the function name. For
            // example, group 3 and code 17 give "3:17", and if key_next holds "3:17" then next(1)
            // runs. The first match in array order wins.
            for (String function : new String[]{
                    "next", "prev", "seekNext", "seekPrev", "toggle"})
                if (key.equals(store.prefs.getString("key_" + function, ""))) {
                    switch (function) {
                        case "next": next(1); break;
                        case "prev": next(-1); break;
                        case "seekNext": seek(true); break;
                        case "seekPrev": seek(false); break;
                        default: pause(); break;
                    }
                    return;
                }
        };
        // Drops presets unless an import window is open, and drops those outside importBand's
        // limits (the AM range for band 2, the FM range otherwise). Each kept preset is saved and
        // then placed in a slot if it has none.
        radio.presets = (band, frequency, name) -> {
            if (!importPresets) return;
            int min = importBand == 2 ? state.amMin : state.fmMin;
            int max = importBand == 2 ? state.amMax : state.fmMax;
            if (frequency < min || frequency > max) return;
            store.saveAuto(importBand, frequency, name, false);
            store.placeIfMissing(importBand, frequency, name);
        };
        // Opened only after all callbacks are assigned, so early reports from the radio reach
        // them.
        radio.open();
        stockTheme = new StockTheme(this, this::changed);
        stockTheme.start();
        registerCommands();
    }

    /**
     * Runs the listener at once so a new client starts with the current state; a listener added
     * twice is kept once.
     */
    public void listen(Runnable listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        listener.run();
    }
    public void unlisten(Runnable listener) { listeners.remove(listener); }
    public void changed() {
        // Before the store exists or after onDestroy, callbacks do nothing.
        if (store == null || destroyed) return;
        if (fullScanRequested && state.scanning) scanHadStarted = true;
        else if (fullScanRequested && scanHadStarted) {
            fullScanRequested = false;
            scanHadStarted = false;
            // Cleanup uses state.band, not importBand; importHardwarePresets then captures
            // state.band again.
            store.removeEmptySlots(state.band);
            importHardwarePresets();
        }
        // Only confirmed tuning is saved, so the widget and the next start show a frequency the
        // tuner reported.
        if (state.confirmed) {
            store.prefs.edit().putInt("band", state.band)
                    .putInt("frequency", state.frequency).apply();
            // RDS names are recorded only when no band or frequency change is pending, so a name
            // is not tied to a frequency being left.
            if (state.targetBand < 0 && state.targetFrequency < 0) {
                tileSearch.receivedName(state.band, state.frequency, state.ps);
                store.updateRds(state.band, state.frequency, state.ps);
            }
        }
        // Iterates over a copy so a listener may call unlisten during its own callback.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, 250);
    }
    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes foreground on every start because PendingIntent.getForegroundService
        // launches it as a foreground service. The action is then handled, and if playback did not
        // start or was stopped, the service leaves the foreground and stops.
        startForeground(1, notification());
        foreground = true;
        // A null action matches none of the equals checks, so a plain start only keeps the service
        // alive when it is already playing.
        String action = intent == null ? "" : intent.getAction();
        if (PLAY.equals(action)) play();
        else if (TOGGLE.equals(action)) { if (state.playing) pause(); else play(); }
        else if (NEXT.equals(action)) next(1);
        else if (PREV.equals(action)) next(-1);
        else if (STOP.equals(action)) pause();
        if (!state.playing) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; stopSelf(); }
        return START_NOT_STICKY;
    }
    public void play() {
        state.trace("Play requested; source=" + state.source + " band=" + state.band);
        // With no tuner connection, play sets the error, notifies and returns without going
        // foreground.
        if (!state.connected) {
            state.error = "Нет связи с тюнером Topway"; changed(); return;
        }
        if (state.playing) return;
        // Goes foreground before radio.enter, and drops it again if enter fails.
        startForeground(1, notification());
        foreground = true;
        if (!radio.enter()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
            changed(); return;
        }
        state.playing = true;
        session.setActive(true);
        // The started state keeps the service alive after bound clients unbind; that start arrives
        // with no action.
        startService(new Intent(this, RadioService.class));
        radio.query();
        changed();
    }
    public void pause() {
        state.trace("Pause requested; source=" + state.source);
        cancelTileSearch();
        // Only leaves the radio when playing, but always clears the session and calls stopSelf;
        // while clients are still bound, the service stays alive.
        if (state.playing) radio.leave();
        state.playing = false;
        session.setActive(false);
        if (foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; }
        changed();
        stopSelf();
    }
    public void tune(int band, int frequency) {
        cancelTileSearch();
        tuneInternal(band, frequency);
    }

    private boolean tuneInternal(int band, int frequency) {
        // Starts playback first if needed. It returns false when playback could not start or the
        // radio refused the tune, and in both cases changed() runs so the UI sees the outcome.
        if (!state.playing) play();
        if (!state.playing) return false;
        if (!radio.tune(band, frequency)) {
            changed();
            return false;
        }
        changed();
        return true;
    }

    public void step(int direction) {
        // Stepping needs a confirmed frequency and no pending band switch; the current band's
        // limits and step are passed to Tuning.step.
        if (!state.confirmed || state.targetBand >= 0) return;
        tune(state.band, Tuning.step(state.frequency, direction,
                state.min(), state.max(), state.step()));
    }
    public void seek(boolean up) {
        cancelTileSearch();
        seekInternal(up);
    }

    private boolean seekInternal(boolean up) {
        // A pending band switch (targetBand >= 0) blocks seeking; the result is true only if
        // playback is on and the radio accepted the seek.
        if (state.targetBand >= 0) {
            notice = "Дождитесь переключения диапазона";
            changed();
            return false;
        }
        if (!state.playing) play();
        return state.playing && radio.seek(up);
    }

    public void searchTile(int band, int slot) {
        band = Tuning.band(band);
        if (state.targetBand >= 0) {
            notice = "Дождитесь переключения диапазона";
            changed();
            return;
        }
        if (!state.connected || !state.confirmed) {
            notice = "Сначала включите радио и дождитесь частоты";
            changed();
            return;
        }
        if (band != state.band) {
            notice = "Сначала переключите диапазон";
            changed();
            return;
        }
        // Clears the scan and import latches so an earlier full scan or import cannot write
        // presets while this search runs.
        fullScanRequested = false;
        scanHadStarted = false;
        importPresets = false;
        StationStore.Station station = store.slot(band, slot);
        // An empty slot is searched from the current frequency.
        int frequency = station == null ? state.frequency : station.frequency;
        tileSearch.start(band, slot, frequency, state.band, state.frequency);
        changed();
    }

    public void cancelTileSearch() {
        if (tileSearch != null) tileSearch.cancel();
        // A full scan that is cut short closes its preset import window too.
        if (fullScanRequested) importPresets = false;
        fullScanRequested = false;
        scanHadStarted = false;
    }
    public void next(int direction) {
        // The playlist is the current band's stations, filtered to favourites when the
        // mediaFavorites pref is set, and an empty list falls back to seeking. If the current
        // frequency is not in the list, the first or last entry is picked. Otherwise the index
        // wraps: with 5 stations, index 4 and direction 1 give floorMod(5, 5) = 0, and index 0
        // with -1 gives 4.
        List<StationStore.Station> stations = store.playlist(
                state.band, store.prefs.getBoolean("mediaFavorites", false));
        if (stations.isEmpty()) { seek(direction > 0); return; }
        int current = -1;
        for (int i = 0; i < stations.size(); i++)
            if (stations.get(i).key().equals(state.key())) current = i;
        int target = current < 0 ? (direction > 0 ? 0 : stations.size() - 1)
                : Math.floorMod(current + direction, stations.size());
        StationStore.Station station = stations.get(target);
        tune(station.band, station.frequency);
    }
    public void scan() {
        cancelTileSearch();
        if (!state.playing) play();
        if (!state.playing) return;
        // The import and latch flags are set before radio.scan, so the first scanning report seen
        // by changed() starts the latch.
        importBand = state.band;
        importPresets = true;
        fullScanRequested = true;
        radio.scan();
    }

    public void importHardwarePresets() {
        if (!state.connected) return;
        importBand = state.band;
        importPresets = true;
        radio.requestPresets();
        // Presets are only accepted for 2500 ms after the request; later replies are dropped by
        // the import gate.
        handler.postDelayed(() -> {
            importPresets = false;
            changed();
        }, 2500);
    }

    /**
     * Prefers the stored station name, then the received RDS name, then the fixed fallback text.
     */
    private String stationName() {
        StationStore.Station known = store.get(state.band, state.frequency);
        if (known != null && !known.name.isEmpty()) return known.name;
        String received = StationStore.receivedName(state.band, state.frequency, state.ps);
        return received.isEmpty() ? "FM-радио" : received;
    }

    private void updateSession() {
        // Position is unknown for live radio; every transport action is always advertised,
        // whatever the state.
        session.setPlaybackState(new PlaybackState.Builder()
                .setState(state.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_FAST_FORWARD
                        | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_PLAY_PAUSE).build());
        // The artist line shows the frequency and unit once confirmed, otherwise the connection
        // status.
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, stationName())
                .putString(MediaMetadata.METADATA_KEY_ARTIST,
                        state.confirmed ? state.formatted() + " " + state.unit() : state.connection)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "AldeRiaFM");
        Bitmap logo = store.bitmap(state.key());
        if (logo != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, logo);
        session.setMetadata(metadata.build());
    }
    private PendingIntent activityIntent() {
        return PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Separate request codes keep the three action PendingIntents apart.
     */
    private PendingIntent action(String action, int request) {
        return PendingIntent.getForegroundService(this, request,
                new Intent(this, RadioService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * The compact view shows all three actions, the toggle label follows state.playing, and the
     * notification can only be swiped away while paused.
     */
    private Notification notification() {
        return new Notification.Builder(this, "radio")
                .setSmallIcon(R.drawable.ic_radio)
                .setContentTitle("AldeRiaFM · " + stationName())
                .setContentText(state.confirmed ? state.formatted() + " " + state.unit() : state.connection)
                .setContentIntent(activityIntent())
                .setOnlyAlertOnce(true)
                .setOngoing(state.playing)
                .addAction(new Notification.Action.Builder(null, "Предыдущая", action(PREV, 1)).build())
                .addAction(new Notification.Action.Builder(null,
                        state.playing ? "Пауза" : "Слушать", action(TOGGLE, 2)).build())
                .addAction(new Notification.Action.Builder(null, "Следующая", action(NEXT, 3)).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }
    @Override public void onDestroy() {
        // Set first so the changed() calls caused by leave, close and stopping StockTheme are
        // ignored; the queued refresh is removed, so the widget is updated directly.
        destroyed = true;
        if (commandsRegistered) unregisterReceiver(commandReceiver);
        if (stockTheme != null) stockTheme.stop();
        handler.removeCallbacksAndMessages(null);
        if (state.playing) radio.leave();
        state.playing = false;
        radio.close();
        session.release();
        RadioWidget.update(this);
        super.onDestroy();
    }
    /**
     * Bound clients get the service object itself, so binding only works within the same process.
     */
    public final class LocalBinder extends Binder {
        public RadioService service() { return RadioService.this; }
    }
}
