/*
 * Runs a seek-and-save flow for one tile. start() first makes sure the tuner sits on the source
 * frequency, then begins a seek. Frequency reports that arrive during the seek become the
 * candidate, and the candidate is saved once reports stop for a settle delay. All timers go
 * through the Timer interface and check epoch and phase, and cancel() bumps epoch, so any timer
 * left over from an earlier search does nothing.
 */
package ru.alderia.fm;

/**
 * Searches one station at a time and saves it to a tile only after the tuner reports it.
 */
final class TileSearch {
    private final Host host;
    private final Timer timer;
    /**
     * -1 whenever no search is running; cancel() restores it.
     */
    private int slot = -1;
    private int band;
    private int start;
    /**
     * 0 is idle, 1 is waiting for the tuner to confirm the source frequency, and 2 is seeking.
     */
    private int phase;
    private int candidate;
    private String name = "";
    private boolean busy;
    /**
     * Until the tuner has reported searching, a report of the source frequency is treated as the
     * old station, not a find.
     */
    private boolean observedBusy;
    /**
     * Captured by every scheduled timer; a mismatch means the search it belonged to was cancelled
     * or restarted.
     */
    private int epoch;
    /**
     * Bumped by each frequency report, each busy start and each cancel, so a settle timer fires
     * only if nothing happened after it was scheduled.
     */
    private int revision;

    interface Host {
        boolean tune(int band, int frequency);
        boolean seek();
        void save(int band, int slot, int frequency, String name);
        void finished(String message);
    }

    interface Timer { void later(Runnable action, long delay); }

    TileSearch(Host host, Timer timer) {
        this.host = host;
        this.timer = timer;
    }

    int slot() { return slot; }
    boolean active() { return phase != 0; }

    void start(int band, int slot, int source, int activeBand, int activeFrequency) {
        // cancel() resets slot and bumps epoch, so it has to run before the new fields are set.
        cancel();
        this.band = band;
        this.slot = slot;
        start = source;
        candidate = 0;
        observedBusy = false;
        busy = false;
        phase = 1;
        int generation = epoch;
        // Ends the search if the tuner has not confirmed the source frequency within 8 s.
        timer.later(() -> {
            if (epoch == generation && phase == 1) finish("Тюнер не подтвердил исходную частоту");
        }, 8000);

        // When the tuner is already on the source, no tune is needed and the seek starts at once;
        // otherwise phase 1 waits for frequency() to report the source.
        if (activeBand == band && activeFrequency == source) beginSeek();
        else if (!host.tune(band, source)) finish("Не удалось настроить исходную частоту");
    }

    private void beginSeek() {
        phase = 2;
        int generation = epoch;
        // Gives the whole seek 25 s to settle on a station.
        timer.later(() -> {
            if (epoch == generation && phase == 2)
                finish("Станция не найдена. Плитка не изменена");
        }, 25000);
        if (!host.seek()) finish("Не удалось начать поиск");
    }

    void frequency(int reportedBand, int frequency, String reportedName) {
        // Reports for another band are ignored, and so is everything while idle.
        if (band != reportedBand || phase == 0) return;
        if (phase == 1) {
            // In phase 1 only an exact match on the source starts the seek; other frequencies
            // reported on the way are ignored.
            if (frequency == start) beginSeek();
            return;
        }
        // An echo of the source before any busy report means the seek has not moved yet.
        if (frequency == start && !observedBusy) return;
        // A new candidate drops the name collected for the previous one.
        if (candidate != frequency) {
            candidate = frequency;
            name = "";
        }
        receivedName(reportedBand, frequency, reportedName);
        revision++;
        // Reports at 10110 and then 10150 within a second: the first settle sees a changed
        // revision and returns, and the second saves 10150.
        if (!busy) settle(1000);
    }

    void receivedName(int reportedBand, int frequency, String reportedName) {
        // Keeps only the first non-empty name for the current candidate in phase 2.
        if (phase != 2 || band != reportedBand || candidate != frequency || !name.isEmpty()) return;
        name = StationStore.receivedName(reportedBand, frequency, reportedName);
    }

    void searching(boolean active) {
        if (phase != 2) return;
        busy = active;
        // A busy report invalidates any pending settle by bumping revision.
        if (active) {
            observedBusy = true;
            revision++;
        } else if (observedBusy && candidate > 0) {
            settle(350);
        }
    }

    private void settle(long delay) {
        int generation = epoch;
        int expectedRevision = revision;
        timer.later(() -> {
            if (epoch != generation || phase != 2 || busy || revision != expectedRevision) return;
            if (candidate <= 0) return;
            // Values are copied first because cancel() sets slot to -1 and candidate to 0.
            int finalBand = band;
            int finalSlot = slot;
            int finalFrequency = candidate;
            String finalName = name;
            cancel();
            host.save(finalBand, finalSlot, finalFrequency, finalName);
            // The message numbers tiles from 1, so slot 0 is reported as tile 1.
            host.finished("Станция сохранена в плитку " + (finalSlot + 1));
        }, delay);
    }

    void cancel() {
        epoch++;
        phase = 0;
        slot = -1;
        candidate = 0;
        revision++;
    }

    /**
     * Every failure path resets state before telling the host, so the host sees active() as false.
     */
    private void finish(String message) {
        cancel();
        host.finished(message);
    }
}
