/*
 * Drives the head-unit tuner through a TWUtil object loaded by reflection, or a test class, and
 * mirrors its state into the shared RadioState. Outgoing commands all pass through command(),
 * which records the last command and any error. Device messages arrive on a main-looper Handler
 * and are decoded in event(). A tune to another band is a handshake: the band change is sent
 * first, and event() sends the stored frequency when the band is acknowledged. A 250 ms frequency
 * query, a 4 s band timeout and a 6 s frequency timeout guard this, and cancelTune() clears all
 * three. A failed open retries every 5 s until close().
 */
package ru.alderia.fm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/** Обёртка над TWUtil. */
public final class TopwayRadio {
    public interface FrequencyListener {
        void onFrequency(int band, int frequencyKhz, String rdsName);
    }

    public interface SearchListener {
        void onSearch(boolean scanning);
    }

    private final RadioState state;
    private final Runnable changed;
    /**
     * Null in production; otherwise this class is instantiated instead of TWUtil.
     */
    private final Class<?> testApi;
    private final Handler events;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posted 5 s after a failed open; open() removes it so only one retry is ever queued.
     */
    private final Runnable retry = this::open;
    /**
     * device and write are both null whenever the tuner is not open; release() resets them
     * together.
     */
    private Object device;
    private Method write;

    /** Status flag bit set while the tuner is searching. */
    private static final int STATUS_SEARCHING = 0x80;

    private int flags;
    public FrequencyListener frequencies;
    public SearchListener searches;
    /**
     * Band requested but not yet acknowledged, or -1; pendingFrequency is sent once the
     * acknowledgement arrives.
     */
    private int pendingBand = -1;
    private int pendingFrequency;
    private final Runnable bandTimeout = this::bandTimedOut;
    private final Runnable frequencyQuery = this::queryFrequency;
    private final Runnable frequencyTimeout = this::frequencyTimedOut;
    /**
     * Once set, open() returns immediately, so a late retry cannot reopen the device.
     */
    private boolean closed;

    private void queryFrequency() {
        // Runs only while a target frequency is outstanding; the reply is handled in event() and
        // can complete the tune.
        if (state.targetFrequency >= 0) command(0x0401, 0xFF, 0);
    }

    private void frequencyTimedOut() {
        if (state.targetFrequency < 0) return;
        state.trace("Frequency acknowledgement timeout: " + state.targetFrequency);
        cancelTune();
        state.error = "Тюнер не подтвердил новую частоту";
        changed.run();
    }

    /**
     * Clears every trace of an in-flight tune, including its three timers; it does not run
     * changed, so callers do.
     */
    private void cancelTune() {
        pendingBand = -1;
        state.targetBand = -1;
        state.targetFrequency = -1;
        state.requestedBand = -1;
        timer.removeCallbacks(bandTimeout);
        timer.removeCallbacks(frequencyQuery);
        timer.removeCallbacks(frequencyTimeout);
    }

    private void bandTimedOut() {
        if (pendingBand < 0) return;
        state.trace("Band acknowledgement timeout: " + pendingBand);
        cancelTune();
        state.error = "Тюнер не подтвердил переключение диапазона";
        changed.run();
    }

    /** Production constructor; tests pass a fake TWUtil class. */
    public TopwayRadio(RadioState state, Runnable changed) { this(state, changed, null); }

    TopwayRadio(RadioState state, Runnable changed, Class<?> testApi) {
        this.state = state;
        this.changed = changed;
        this.testApi = testApi;
        events = new Handler(Looper.getMainLooper(), this::event);
    }

    public void open() {
        // Does nothing after close() or while a device is already open.
        if (closed || device != null) return;
        timer.removeCallbacks(retry);
        try {
            Class<?> clazz = testApi == null ? Class.forName("android.tw.john.TWUtil") : testApi;
            device = clazz.getConstructor(int.class).newInstance(1);
            write = clazz.getMethod("write", int.class, int.class, int.class);
            short[] filter = {0x0109, 0x010A, 0x0201, 0x0301, 0x0401, 0x0402, 0x0404, 0x0405, 0x0406, (short) 0x9E01};
            // A non-zero result from open is treated as failure and goes down the catch path.
            int rc = ((Number) clazz.getMethod("open", short[].class).invoke(device, (Object) filter)).intValue();
            if (rc != 0) throw new IllegalStateException("TWUtil.open: " + rc);
            // The handler is registered under the same tag that release() removes.
            clazz.getMethod("addHandler", String.class, Handler.class).invoke(device, "AldeRiaFM", events);
            clazz.getMethod("start").invoke(device);
            state.connected = true;
            state.connection = "Topway подключён · ждём данные тюнера";
            state.error = "";
            // Requests the full state right away, so the fields fill in from the replies.
            query();
        } catch (Throwable e) {
            // Any Throwable, a missing class included, tears down the partly opened device before
            // the retry is scheduled.
            release();
            state.connected = false;
            state.confirmed = false;
            state.connection = "Тюнер Topway недоступен";
            state.error = cause(e);
            timer.postDelayed(retry, 5_000);
        }
        // Runs on success and on failure alike.
        changed.run();
    }

    /**
     * Reflection wraps thrown exceptions, so the innermost cause is reported; an
     * InvocationTargetException wrapping IllegalStateException("x") gives "IllegalStateException:
     * x".
     */
    private static String cause(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null) t = t.getCause();
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    public boolean command(int type, int value, int extra) {
        // Returns before the try block, so in this case changed is not run and state is left
        // untouched.
        if (device == null || !state.connected) return false;
        try {
            int rc = ((Number) write.invoke(device, type, value, extra)).intValue();
            // For example, type 0x0402, value 255, extra 10150 and result 0 are recorded as "0402
            // / 255 / 10150 → 0".
            state.lastCommand = String.format(Locale.US, "%04X / %d / %d → %d", type, value, extra, rc);
            state.trace("TX " + state.lastCommand);
            // Negative results are failures; zero and positive results count as accepted.
            if (rc < 0) throw new IllegalStateException("TWUtil.write: " + rc);
            state.error = "";
            return true;
        } catch (Throwable e) {
            state.error = cause(e);
            Log.w("AldeRiaFM", "Hardware command failed", e);
            return false;
        } finally {
            changed.run();
        }
    }

    /**
     * Results are ignored; the answers arrive asynchronously through event().
     */
    public void query() {
        command(0x0301, 0xFF, 0);
        command(0x0406, 0, 0);
        command(0x0401, 0xFF, 0);
        command(0x0404, 0xFF, 0);
        command(0x0405, 0xFF, 0);
    }

    public boolean enter() {
        // Short-circuits, so the later commands are skipped after the first failure and the result
        // is true only if all three are accepted.
        return command(0x0301, 0xC0, 1)
                && command(0x9E00, 1, 0)
                && command(0x9E11, 0xC0, 1);
    }

    public void leave() {
        // Cancels first so a pending timeout cannot report an error after leaving.
        cancelTune();
        command(0x0301, 0xC0, 0);
        command(0x9E11, 0xC0, 0x81);
    }

    public void focus(boolean focused) { command(0x9E11, 0xC0, focused ? 1 : 0x81); }

    /**
     * Switches the band first when needed and applies the frequency once the tuner
     * acknowledges the band.
     */
    public boolean tune(int band, int frequencyKhz) {
        // Any band other than 2 becomes 0, so the comparisons below use the normalized value.
        band = Tuning.band(band);
        // Already confirmed on this exact band and frequency with nothing pending: nothing is sent
        // and the call succeeds.
        if (pendingBand < 0 && state.targetFrequency < 0 && state.confirmed
                && state.band == band && state.frequency == frequencyKhz) {
            cancelTune();
            state.error = "";
            changed.run();
            return true;
        }
        // A new tune replaces any outstanding target and restarts its query and timeout timers.
        timer.removeCallbacks(frequencyQuery);
        timer.removeCallbacks(frequencyTimeout);
        state.targetFrequency = frequencyKhz;
        state.requestedBand = band;
        state.error = "";
        timer.postDelayed(frequencyQuery, 250);
        timer.postDelayed(frequencyTimeout, 6_000);

        // On the same band with no band change pending, the frequency goes out directly; for
        // example, band 0 from 10110 to 10150 is a single command.
        if (band == state.band && pendingBand < 0) {
            boolean ok = command(0x0402, 0xFF, frequencyKhz);
            if (!ok) cancelTune();
            return ok;
        }
        // Otherwise the band change is sent first and the frequency waits in pendingFrequency for
        // event().
        timer.removeCallbacks(bandTimeout);
        pendingBand = band;
        pendingFrequency = frequencyKhz;
        state.targetBand = band;
        boolean ok = command(0x0401, 5, band);
        // The band timeout is armed only when the command was accepted; a failed attempt is rolled
        // back and reported again after cancelTune changes state.
        if (ok) timer.postDelayed(bandTimeout, 4_000);
        else {
            cancelTune();
            changed.run();
        }
        return ok;
    }

    public boolean seek(boolean up) {
        // A seek or scan moves the tuner itself, so any pending tune target is dropped first.
        cancelTune();
        return command(0x0401, 1, up ? 0 : 1);
    }

    public void scan() {
        cancelTune();
        command(0x0401, 0, 0);
    }

    public void stopScan() {
        cancelTune();
        // Stops scanning by sending the current frequency again.
        command(0x0402, 0xFF, state.frequency);
    }

    public void local(boolean on) { command(0x0401, 4, on ? 1 : 0); }
    public void mono(boolean on) { command(0x0401, 6, on ? 1 : 0); }
    public void rds(int option, boolean on) { command(0x0404, option, on ? 1 : 0); }

    /**
     * Replies arrive as 0x0402 messages and are passed to the presets listener.
     */
    public void requestPresets() { command(0x0402, 0, state.band); }

    public interface KeyListener {
        void onKey(int group, int code);
    }

    public KeyListener keys;

    public interface PresetListener {
        void onPreset(int slot, int frequencyKhz, String name);
    }

    public PresetListener presets;

    /**
     * Traces every message and always returns true; unknown codes return early without running
     * changed.
     */
    private boolean event(Message m) {
        state.trace(String.format(Locale.US, "RX %04X / %d / %d", m.what, m.arg1, m.arg2));
        switch (m.what) {
            case 0x0201:
                // The listener gets arg2 as the group and arg1 as the code.
                if (keys != null) keys.onKey(m.arg2, m.arg1);
                break;
            case 0x0401:
                if (m.arg1 == 0) {
                    flags = m.arg2;
                    // searches hears the scanning flag on every status message, even when it has
                    // not changed.
                    state.scanning = (flags & STATUS_SEARCHING) != 0;
                    if (searches != null) searches.onSearch(state.scanning);
                    state.stereo = (flags & 0x0010) != 0;
                    state.local = (flags & 0x0008) != 0;
                    state.mono = (flags & 0x0004) != 0;
                } else if (m.arg1 == 1 && m.arg2 >= 0 && m.arg2 <= 4) {
                    int acknowledged = Tuning.band(m.arg2);
                    state.rawBand = m.arg2;
                    // A real band change drops confirmation and RDS text until a new frequency
                    // report arrives.
                    if (state.band != acknowledged) {
                        state.confirmed = false;
                        state.ps = "";
                        state.text = "";
                    }
                    state.band = acknowledged;
                    // This is the acknowledgement tune() waits for: the stored frequency is sent,
                    // the frequency timeout from tune() keeps running, and a fresh query is
                    // scheduled 250 ms later.
                    if (pendingBand == state.band) {
                        int frequency = pendingFrequency;
                        pendingBand = -1;
                        state.targetBand = -1;
                        timer.removeCallbacks(bandTimeout);
                        if (!command(0x0402, 0xFF, frequency)) cancelTune();
                        else {
                            timer.removeCallbacks(frequencyQuery);
                            timer.postDelayed(frequencyQuery, 250);
                        }
                    }
                } else if (m.arg1 == 2) {
                    // A non-positive frequency marks the state unconfirmed and does not reach the
                    // listener.
                    if (m.arg2 <= 0) {
                        state.confirmed = false;
                        break;
                    }
                    // A new frequency clears the RDS fields so the previous station's data is not
                    // shown.
                    if (m.arg2 != state.frequency) {
                        state.ps = "";
                        state.text = "";
                        state.pi = 0;
                        state.pty = 0;
                    }
                    state.frequency = m.arg2;
                    state.confirmed = true;
                    // The tune is complete only when both band and frequency match; for example, a
                    // request for 10150 on band 0 is cleared by a report of 10150 on band 0.
                    if (state.requestedBand == state.band && state.targetFrequency == m.arg2)
                        cancelTune();
                    state.connection = "Topway · данные тюнера получены";
                    state.error = "";
                    if (m.obj instanceof String) state.ps = ((String) m.obj).trim();
                    if (frequencies != null) frequencies.onFrequency(state.band, state.frequency, state.ps);
                }
                else if (m.arg1 == 3) {
                    state.pty = m.arg2;
                }
                break;
            case 0x0402:
                // Presets are passed on only for slots 0 to 99 with a positive frequency.
                if (presets != null && m.arg1 >= 0 && m.arg1 < 100 && m.arg2 > 0)
                    presets.onPreset(m.arg1, m.arg2,
                            m.obj instanceof String ? ((String) m.obj).trim() : "");
                break;
            case 0x0301:
                state.source = m.arg1;
                break;
            case 0x0404:
                // arg1 0x12340040 gives pi 0x1234 with af set and ta, reg and tp clear.
                state.pi = (m.arg1 >>> 16) & 0xFFFF;
                state.af = (m.arg1 & 0x0040) != 0;
                state.ta = (m.arg1 & 0x0020) != 0;
                state.reg = (m.arg1 & 0x0004) != 0;
                state.tp = (m.arg1 & 0x0080) != 0;
                state.pty = m.arg2 & 0xFF;
                if (m.obj instanceof String) state.ps = ((String) m.obj).trim();
                break;
            case 0x0405:
                if (m.obj instanceof String) state.text = ((String) m.obj).trim();
                break;
            case 0x0406:
                region(m.arg1, m.arg2);
                break;
            default:
                return true;
        }
        changed.run();
        return true;
    }

    /** Применяет параметры диапазонов и шага, сообщённые тюнером. */
    private void region(int parameter, int kHz) {
        if (kHz <= 0) return;
        switch (parameter) {
            case 1: if (kHz <= 20_000) state.fmMax = kHz; break;
            case 2: if (kHz < state.fmMax) state.fmMin = kHz; break;
            case 3: if (kHz <= 30_000) state.amMax = kHz; break;
            case 4: if (kHz < state.amMax) state.amMin = kHz; break;
            case 5: if (kHz <= 100) state.fmStep = kHz; break;
            case 6: if (kHz <= 20) state.amStep = kHz; break;
        }
    }

    /**
     * Each teardown call is caught on its own so one failure does not skip the rest, and the
     * fields are cleared regardless.
     */
    private void release() {
        if (device != null) {
            try { device.getClass().getMethod("removeHandler", String.class).invoke(device, "AldeRiaFM"); } catch (Throwable ignored) {}
            try { device.getClass().getMethod("stop").invoke(device); } catch (Throwable ignored) {}
            try { device.getClass().getMethod("close").invoke(device); } catch (Throwable ignored) {}
        }
        device = null;
        write = null;
    }

    public void close() {
        closed = true;
        // Clearing both handlers drops the pending retry, the tune timers and any queued device
        // messages; changed is not run here.
        timer.removeCallbacksAndMessages(null);
        events.removeCallbacksAndMessages(null);
        release();
        state.connected = false;
    }
}
