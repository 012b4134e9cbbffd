/*
 * Stand-in for the head unit's radio device class, which belongs to the head unit's system and
 * is not packaged with the app. It acts as a simple tuner: it keeps its own band, frequency,
 * source, region limits, flags (LOC, mono, RDS AF and TA) and a short list of receivable stations
 * with RDS names, and answers each write with the messages TopwayRadio.event decodes.
 */
package android.tw.john;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class TWUtil {
    private static final int SEARCHING = 0x80, STEREO = 0x10, LOCAL = 0x08, MONO = 0x04;
    private static final int AF = 0x0040, TA = 0x0020;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    /** Receivable stations per band (0 FM, 2 AM): frequency to RDS name. */
    private final Map<Integer, TreeMap<Integer, String>> stations = Map.of(
            0, new TreeMap<>(Map.of(9010, "Волна", 10170, "Дорожное", 10450, "Ретро")),
            2, new TreeMap<>(Map.of(549, "Маяк", 1044, "Сигнал")));
    /** Preset slots per band: slot to frequency, filled by a scan. */
    private final Map<Integer, TreeMap<Integer, Integer>> presets = Map.of(
            0, new TreeMap<>(), 2, new TreeMap<>());
    private final int[] region = {0, 10800, 8750, 1620, 522, 5, 9};
    private final int[] last = {8750, 0, 522};
    private int band, frequency = 8750, source, flags, rds;
    private boolean open;

    public TWUtil(int mode) { }

    public int open(short[] filter) { open = true; return 0; }
    public void start() { }
    public void stop() { }
    public void close() { open = false; handlers.clear(); }
    public void addHandler(String tag, Handler handler) { handlers.put(tag, handler); }
    public void removeHandler(String tag) { handlers.remove(tag); }

    private void send(int what, int arg1, int arg2, Object obj) {
        for (Handler handler : handlers.values())
            Message.obtain(handler, what, arg1, arg2, obj).sendToTarget();
    }

    private String name() { return stations.get(band).getOrDefault(frequency, ""); }
    private void status() { send(0x0401, 0, flags | (name().isEmpty() ? 0 : STEREO), null); }
    private void report() { send(0x0401, 2, frequency, name()); }
    private int min() { return region[band == 2 ? 4 : 2]; }
    private int max() { return region[band == 2 ? 3 : 1]; }

    private void moveTo(int khz) {
        frequency = khz;
        last[band] = khz;
    }

    public int write(int type, int value, int extra) {
        if (!open) return -1;
        switch (type) {
            case 0x0301:
                if (value == 0xC0) source = extra == 1 ? 1 : 0;
                send(0x0301, source, 0, null);
                return 0;
            case 0x0406:
                for (int parameter = 1; parameter < region.length; parameter++)
                    send(0x0406, parameter, region[parameter], null);
                return 0;
            case 0x0401:
                return status(value, extra);
            case 0x0402:
                if (value == 0) {
                    int asked = extra == 2 ? 2 : 0;
                    for (Map.Entry<Integer, Integer> preset : presets.get(asked).entrySet())
                        send(0x0402, preset.getKey(), preset.getValue(),
                                stations.get(asked).getOrDefault(preset.getValue(), ""));
                    return 0;
                }
                if (extra < min() || extra > max()) return -2;
                flags &= ~SEARCHING;
                moveTo(extra);
                status();
                report();
                return 0;
            case 0x0404:
                if (value == 1 || value == 2) {
                    int bit = value == 1 ? AF : TA;
                    rds = extra == 1 ? rds | bit : rds & ~bit;
                } else if (value != 0xFF) return 0;
                send(0x0404, (name().isEmpty() ? 0 : (0x7000 + frequency) << 16) | rds, 10, name());
                return 0;
            case 0x0405:
                if (value == 0xFF) send(0x0405, 0, 0, name().isEmpty() ? "" : name() + " · в эфире");
                return 0;
            case 0x9E00: case 0x9E11:
                return 0;
            default:
                return -1;
        }
    }

    private int status(int value, int extra) {
        switch (value) {
            case 0xFF:
                status();
                send(0x0401, 1, band, null);
                report();
                return 0;
            case 5:
                if (extra != 0 && extra != 2) return -2;
                band = extra;
                frequency = last[band];
                send(0x0401, 1, band, null);
                report();
                return 0;
            case 1: {
                TreeMap<Integer, String> list = stations.get(band);
                Integer found = extra == 0 ? list.higherKey(frequency) : list.lowerKey(frequency);
                if (found == null) found = extra == 0 ? list.firstKey() : list.lastKey();
                flags |= SEARCHING;
                status();
                moveTo(found);
                flags &= ~SEARCHING;
                report();
                status();
                return 0;
            }
            case 0: {
                TreeMap<Integer, Integer> found = presets.get(band);
                flags |= SEARCHING;
                status();
                found.clear();
                for (Map.Entry<Integer, String> station : stations.get(band).entrySet()) {
                    moveTo(station.getKey());
                    report();
                    send(0x0402, found.size(), station.getKey(), station.getValue());
                    found.put(found.size(), station.getKey());
                }
                moveTo(found.get(0));
                flags &= ~SEARCHING;
                report();
                status();
                return 0;
            }
            case 4: case 6:
                int bit = value == 4 ? LOCAL : MONO;
                flags = extra == 1 ? flags | bit : flags & ~bit;
                status();
                return 0;
            default:
                return -1;
        }
    }
}
