/*
 * Works out, from shared preferences and the device night mode, whether the light or dark scheme
 * applies and which of five palettes to use. It then fixes the backdrop drawable and the colour
 * ints for that scheme. The constructor does all the work once and every field is final, so a
 * preference change needs a new instance. NAMES, both backdrop arrays and the day and night colour
 * tables are indexed in parallel and must keep the same length and order.
 */
package ru.alderia.fm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;

/** Palette catalog. Each entry pairs its backdrop image with its colors for day and night. */
final class FmPalette {
    static final String[] NAMES = {"Голубой · графит", "Бирюзовый · хвоя",
            "Лавандовый · слива", "Янтарный · шоколад", "Розовый · бордо"};
    private static final int[] DAY_BACKDROPS = {
        R.drawable.fm_bg_graphite_day, R.drawable.fm_bg_pine_day,
        R.drawable.fm_bg_plum_day, R.drawable.fm_bg_amber_day,
        R.drawable.fm_bg_burgundy_day };
    private static final int[] NIGHT_BACKDROPS = {
        R.drawable.fm_bg_graphite_night, R.drawable.fm_bg_pine_night,
        R.drawable.fm_bg_plum_night, R.drawable.fm_bg_amber_night,
        R.drawable.fm_bg_burgundy_night };

    final boolean light;
    final int backdrop;
    final int background;
    final int panel;
    final int selected;
    final int accent;
    final int ink;
    final int secondary;
    final int line;

    FmPalette(Context context, SharedPreferences prefs) {
        // A stored "theme" string wins. When it is absent, a boolean "day" preference picks
        // "light" or "dark", and the default is dark.
        String theme = prefs.getString("theme",
                prefs.getBoolean("day", false) ? "light" : "dark");
        // A stored "stockNight" boolean takes precedence. Only when it is absent is the current
        // configuration's night bit read.
        boolean systemNight = prefs.contains("stockNight")
                ? prefs.getBoolean("stockNight", false)
                : (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // && binds tighter than ||, so "system" means light only when night mode is off. Any other
        // string, such as "dark", gives the dark scheme.
        light = theme.equals("light") || theme.equals("system") && !systemNight;
        // Day and night keep separate palette choices. floorMod wraps any stored int into 0..4, so
        // -1 becomes 4 and 7 becomes 2.
        int index = Math.floorMod(prefs.getInt(light ? "paletteDay" : "paletteNight", 0), NAMES.length);
        backdrop = light ? DAY_BACKDROPS[index] : NIGHT_BACKDROPS[index];
        // The columns are background, panel, selected and accent. Rows follow the order of NAMES,
        // in both tables.
        String[][] day = {
            {"#EEF1F3", "#FFFFFF", "#DFEFFB", "#006EB6"},
            {"#ECF4F1", "#FFFFFF", "#D6EEE5", "#006B56"},
            {"#F1EFF7", "#FFFFFF", "#E7DFF5", "#67439D"},
            {"#F6F1E9", "#FFFFFF", "#F1E3CC", "#885500"},
            {"#F7EEF1", "#FFFFFF", "#F5DDE5", "#A32C59"} };
        String[][] night = {
            {"#0A0F15", "#19232D", "#142D40", "#54C7FF"},
            {"#0A1411", "#192A24", "#153E32", "#63DDB6"},
            {"#120F1A", "#252032", "#38294E", "#C4A0FF"},
            {"#17120B", "#2C251A", "#44321A", "#F0BE68"},
            {"#180E13", "#2D1E26", "#482335", "#FF9DBD"} };
        String[] c = light ? day[index] : night[index];
        background = parse(c[0]);
        panel = parse(c[1]);
        selected = parse(c[2]);
        accent = parse(c[3]);
        // Text, secondary and line colours depend only on light versus dark, not on the chosen
        // palette.
        ink = parse(light ? "#18232C" : "#F2F5F7");
        secondary = parse(light ? "#596873" : "#9AAAB6");
        line = parse(light ? "#CFD8DD" : "#34424D");
    }

    private static int parse(String value) {
        return Color.parseColor(value);
    }
}
