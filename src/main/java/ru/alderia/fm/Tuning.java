/*
 * Converts frequencies between text and integers. Band 2 uses the number as written, and every
 * other band uses hundredths of the written value. Parsed values are checked against range and
 * step, and the class also builds keys, normalizes bands and steps with wraparound.
 */
package ru.alderia.fm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Единое преобразование МГц/кГц и проверка допустимой частоты перед командой тюнеру. */
public final class Tuning {
    private Tuning() { }

    public static String format(int band, int khz) {
        return band == 2 ? Integer.toString(khz) : String.format(Locale.US, "%.2f", khz / 100.0);
    }

    public static int parse(int band, String text, int min, int max, int step) {
        BigDecimal parsed = new BigDecimal(text.trim().replace(',', '.'));
        int value = parsed.multiply(BigDecimal.valueOf(band == 2 ? 1 : 100))
                .setScale(0, RoundingMode.UNNECESSARY).intValueExact();
        // The value must also lie on the step grid counted from min; with min 8750 and step 5,
        // 8753 is rejected.
        if (value < min || value > max || step < 1 || (value - min) % step != 0)
            throw new IllegalArgumentException("Частота вне диапазона или шага тюнера");
        return value;
    }

    public static String key(int band, int frequency) {
        return (band == 2 ? "AM_" : "FM_") + frequency;
    }

    public static int band(int rawBand) {
        return rawBand == 2 ? 2 : 0;
    }

    public static int step(int frequency, int direction, int min, int max, int step) {
        // Steps past an edge wrap to the other end, so one step up from max returns min.
        int candidate = frequency + direction * step;
        if (candidate > max) return min;
        if (candidate < min) return max;
        return candidate;
    }
}
