/*
 * Holds the mutable tuner state shared by the service, the radio driver and the UI: connection and
 * playback flags, current and pending band and frequency, per-band limits, RDS fields and a short
 * trace log. Band 2 selects the AM limits, step and unit, and any other value selects FM.
 */
package ru.alderia.fm;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;

/** Current state of the tuner. */
public final class RadioState {
    public boolean connected;
    public boolean playing;
    public int band;
    public int rawBand = -1;
    /**
     * -1 means no band switch is pending; the service treats targetBand >= 0 as a switch in
     * progress.
     */
    public int targetBand = -1;
    public int frequency = 8750;

    public int fmMin = 8750, fmMax = 10800, fmStep = 5;
    public int targetFrequency = -1;
    public int requestedBand = -1;
    public int amMin = 522, amMax = 1629, amStep = 9;
    public int source = -1;
    public boolean stereo, mono, local, af, reg, scanning;
    public int pi, pty;
    public boolean ta, tp;
    public String ps = "";
    public String text = "";
    public String connection = "Подключение к Topway…";
    public String error = "";
    public String lastCommand = "";
    public boolean confirmed;
    private final ArrayDeque<String> events = new ArrayDeque<>();

    public void trace(String message) {
        // Keep only the last 40 events
        if (events.size() == 40) events.removeFirst();
        // Entries are prefixed with elapsedRealtime milliseconds, so their order holds even if the
        // wall clock changes.
        events.addLast(SystemClock.elapsedRealtime() + " " + message);
        Log.d("AldeRiaFM", message);
    }
    public String traceReport() { return String.join("\n", events); }

    public int min() { return band == 2 ? amMin : fmMin; }
    public int max() { return band == 2 ? amMax : fmMax; }
    public int step() { return band == 2 ? amStep : fmStep; }
    public String formatted() { return Tuning.format(band, frequency); }
    public String unit() { return band == 2 ? "кГц" : "МГц"; }
    public String key() { return Tuning.key(band, frequency); }
}
