package ru.alderia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as Android does: the service Android would create, then the launcher activity. */
    static MainActivity start() { return launch().get(); }

    static ActivityController<MainActivity> launch() {
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class), service.onBind(null));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The visible texts of a view tree, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    static List<EditText> edits(View view) {
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(edits(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void item(int index) {
        Shadows.shadowOf(dialog()).clickOnItem(index);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    @Test public void startsAndShowsThePlayer() {
        MainActivity activity = start();
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(activity.service.state.connected);
        assertTrue(shown.toString(), shown.contains("87.50"));
        assertTrue(shown.toString(), shown.contains("Topway · данные тюнера получены"));
        assertTrue(shown.toString(), shown.contains("Слушать"));
    }

    @Test public void frequencyDialogTunesAndRejectsBadValues() {
        MainActivity activity = start();
        click(activity.getWindow().getDecorView(), "87.50");
        AlertDialog frequency = dialog();
        EditText input = edits(frequency.getWindow().getDecorView()).get(0);
        for (String wrong : new String[]{"", "abc", "120"}) {
            input.setText(wrong);
            frequency.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(input.getError() != null && frequency.isShowing());
        }
        assertEquals("Частота вне диапазона или шага тюнера", input.getError().toString());
        input.setText("101,7");
        frequency.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertFalse(frequency.isShowing());
        assertEquals(10170, activity.service.state.frequency);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Дорожное"));
    }

    @Test public void stationsPageScansTunesAndEditsTiles() {
        MainActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        StationStore store = activity.service.store;
        click(screen, "Станции");
        click(screen, "Сканировать");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        click(screen, "Ретро");
        assertEquals(10450, activity.service.state.frequency);
        click(screen, "Добавить плитку");
        click(screen, "Пусто");
        click(dialog().getWindow().getDecorView(), "Задать частоту");
        List<EditText> fields = edits(dialog().getWindow().getDecorView());
        fields.get(0).setText("99.00");
        fields.get(1).setText("Моя");
        click(dialog().getWindow().getDecorView(), "Избранное");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Моя", store.slot(0, 3).name);
        assertTrue(store.slot(0, 3).favorite);
        assertTrue(texts(screen).contains("★ Моя\n99.00"));
        ArrayList<View> tile = new ArrayList<>();
        screen.findViewsWithText(tile, "Волна", View.FIND_VIEWS_WITH_TEXT);
        tile.get(0).performLongClick();
        click(dialog().getWindow().getDecorView(), "Сдвинуть вправо");
        assertEquals(9010, store.slot(0, 1).frequency);
        tile.clear();
        screen.findViewsWithText(tile, "Волна", View.FIND_VIEWS_WITH_TEXT);
        tile.get(0).performLongClick();
        click(dialog().getWindow().getDecorView(), "Удалить станцию");
        assertEquals(null, store.get(0, 9010));
        assertEquals(null, store.slot(0, 1));
        store.save(0, 10450, "Ретро".repeat(30), false);
        assertEquals(100, new StationStore(activity).get(0, 10450).name.length());
    }

    @Test public void backupExportsImportsAndRefusesAFileThatIsNoBackup() throws Exception {
        MainActivity activity = start();
        StationStore store = activity.service.store;
        store.save(0, 10170, "Дорога", true);
        java.io.File backup = java.io.File.createTempFile("stations", ".zip"), other = java.io.File.createTempFile("other", ".txt");
        java.nio.file.Files.writeString(other.toPath(), "not a backup");
        pick(activity, 6, backup);
        pick(activity, 7, other);
        assertEquals("Ошибка: Нет stations.json", ShadowToast.getTextOfLatestToast());
        assertEquals("Дорога", store.get(0, 10170).name);
        store.remove(store.get(0, 10170));
        pick(activity, 7, backup);
        assertEquals("Дорога", store.get(0, 10170).name);
    }

    /** Opens a settings entry whose document picker answers with the file. */
    private static void pick(MainActivity activity, int entry, java.io.File file) {
        click(activity.getWindow().getDecorView(), "Настройки");
        item(entry);
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivity();
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
    }

    @Test public void tunerOptionsKeepTheRdsChoices() {
        MainActivity activity = start();
        RadioState state = activity.service.state;
        click(activity.getWindow().getDecorView(), "Настройки");
        item(4);
        item(2);
        item(3);
        dialog().dismiss();
        click(activity.getWindow().getDecorView(), "Настройки");
        item(4);
        assertTrue(dialog().getListView().isItemChecked(2) && dialog().getListView().isItemChecked(3));
        assertTrue(state.af && state.ta);
        item(3);
        assertTrue(state.af);
        assertFalse(state.ta);
    }

    /** The main screen's background colour after the head unit's day/night broadcast. */
    private static int background(ActivityController<MainActivity> screen, Intent broadcast) {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        return ((android.graphics.drawable.ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    @Test public void systemThemeFollowsTheHeadUnitsDayAndNight() {
        RuntimeEnvironment.getApplication().getSharedPreferences("radio", 0).edit().putString("theme", "system")
                .putInt("paletteDay", 4).putInt("paletteNight", 3).apply();
        ActivityController<MainActivity> screen = launch();
        assertEquals(0xFF17120B, background(screen, new Intent(StockTheme.LAUNCHER).putExtra("isNight", true)));
        assertEquals(0xFFF7EEF1, background(screen, new Intent(StockTheme.VARIETY).putExtra("isNight", false)));
        MainActivity shown = screen.get();
        assertEquals(0xFFF7EEF1, background(screen, new Intent(StockTheme.LAUNCHER)));
        assertTrue(shown == screen.get());
    }

    @Test public void settingsLearnKeysSaveTheThemeAndOpenUpdates() {
        MainActivity activity = start();
        SharedPreferences prefs = activity.service.store.prefs;
        click(activity.getWindow().getDecorView(), "Настройки");
        item(5);
        item(0);
        activity.service.keyLearner.onKey(3, 17);
        assertEquals("3:17", prefs.getString("key_next", ""));
        click(activity.getWindow().getDecorView(), "Настройки");
        item(9);
        assertEquals(UpdateActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity.getWindow().getDecorView(), "Настройки");
        item(0);
        item(0);
        assertEquals("light", prefs.getString("theme", ""));
    }
}
