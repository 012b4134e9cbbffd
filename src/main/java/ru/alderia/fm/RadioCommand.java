/*
 * Accepts only intents with the RADIO_COMMAND action and a "command" extra from a fixed set, and
 * maps each command to a RadioService call. execute runs valid() itself, so callers may pass any
 * intent. A wrong action, a missing extra or an unknown command does nothing and returns false.
 * The playing and error fields read afterwards are whatever the service call left in state.
 */
package ru.alderia.fm;

import android.content.Intent;

/** Validates and executes radio commands delivered by intent. */
final class RadioCommand {
    static final String ACTION = "ru.alderia.fm.RADIO_COMMAND";

    static boolean valid(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return false;
        String command = intent.getStringExtra("command");
        if (command == null) return false;
        switch (command) {
            case "open": case "close": case "band": case "next":
            case "previous": case "seek_next": case "seek_previous":
                return true;
            case "tune_fm":
                int fm = intent.getIntExtra("frequency", -1);
                // Tune commands need an in-range "frequency" extra. A missing extra reads as -1
                // and fails; 10100 passes for FM and 6400 does not.
                return fm >= 6500 && fm <= 10800;
            case "tune_am":
                int am = intent.getIntExtra("frequency", -1);
                return am >= 150 && am <= 30000;
            default:
                return false;
        }
    }

    /** Returns true for "close", otherwise when playback runs without error after the command. */
    static boolean execute(RadioService service, Intent intent) {
        if (!valid(intent)) return false;
        String command = intent.getStringExtra("command");
        service.state.trace("Assistant radio command: " + command);
        switch (command) {
            case "open": service.play(); break;
            // close returns true straight after pause, without checking playing or error.
            case "close": service.pause(); return true;
            case "band":
                // Band 0 is FM, band 2 is AM
                int band = service.state.band == 2 ? 0 : 2;
                service.tune(band, band == 0 ? service.state.fmMin : service.state.amMin);
                break;
            case "next": service.next(1); break;
            case "previous": service.next(-1); break;
            case "seek_next": service.seek(true); break;
            case "seek_previous": service.seek(false); break;
            // These default frequencies are never used, because valid() already required the extra
            // to be present and in range.
            case "tune_fm": service.tune(0, intent.getIntExtra("frequency", 8750)); break;
            case "tune_am": service.tune(2, intent.getIntExtra("frequency", 522)); break;
        }
        return service.state.playing && service.state.error.isEmpty();
    }
}
