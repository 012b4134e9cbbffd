package ru.alderia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RadioService> controller;
    private RadioService service;

    @Before public void setUp() {
        controller = Robolectric.buildService(RadioService.class).create();
        service = controller.get();
        idle(0);
    }

    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void hardware(int what, int arg1, int arg2) throws Exception {
        java.lang.reflect.Field events = TopwayRadio.class.getDeclaredField("events");
        events.setAccessible(true);
        Message.obtain((Handler) events.get(service.radio), what, arg1, arg2).sendToTarget();
        idle(0);
    }

    private String fm() { return service.state.band + ":" + service.state.frequency + ":" + service.state.ps; }

    @Test public void playsTunesBothBandsStepsSeeksAndPauses() {
        assertTrue(service.state.connected);
        service.play();
        idle(0);
        assertTrue(service.state.playing);
        assertEquals(1, service.state.source);
        service.tune(0, 10170);
        idle(300);
        assertEquals("0:10170:Дорожное", fm());
        service.tune(2, 1044);
        idle(300);
        assertEquals("2:1044:Сигнал", fm());
        service.step(1);
        idle(300);
        assertEquals("2:1053:", fm());
        service.seek(false);
        idle(300);
        assertEquals("2:1044:Сигнал", fm());
        assertEquals(2, service.store.prefs.getInt("band", 0));
        Notification shown = Shadows.shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        assertEquals("Пауза", shown.actions[1].title.toString());
        controller.withIntent(new Intent(RadioService.TOGGLE)).startCommand(0, 1);
        idle(0);
        assertFalse(service.state.playing);
        assertEquals(0, service.state.source);
    }

    @Test public void scanImportsTilesAndNextFollowsThemOrTheFavorites() {
        service.scan();
        idle(3000);
        assertEquals(3, service.store.slotCount(0));
        assertEquals("Волна", service.store.slot(0, 0).name);
        assertEquals("0:9010:Волна", fm());
        service.next(1);
        idle(300);
        assertEquals(10170, service.state.frequency);
        service.next(-1);
        idle(300);
        assertEquals(9010, service.state.frequency);
        service.store.favorite(service.store.slot(0, 2), true);
        service.store.prefs.edit().putBoolean("mediaFavorites", true).apply();
        service.next(1);
        idle(300);
        assertEquals(10450, service.state.frequency);
    }

    @Test public void tileSearchSavesTheFoundStationToTheTile() {
        service.play();
        idle(300);
        service.searchTile(0, 4);
        idle(3000);
        assertEquals(9010, service.store.slot(0, 4).frequency);
        assertEquals("Станция сохранена в плитку 5", service.notice);
        service.state.band = 2;
        service.searchTile(0, 1);
        assertEquals("Сначала переключите диапазон", service.notice);
    }

    @Test public void learnedKeysDriveTheRadioOnlyWhilePlaying() throws Exception {
        service.store.prefs.edit().putString("key_seekNext", "3:17").putString("key_toggle", "3:18").apply();
        hardware(0x0201, 17, 3);
        assertEquals(8750, service.state.frequency);
        service.play();
        idle(0);
        hardware(0x0201, 17, 3);
        assertEquals(9010, service.state.frequency);
        hardware(0x0201, 18, 3);
        assertFalse(service.state.playing);
        int[] learned = new int[2];
        service.keyLearner = (group, code) -> { learned[0] = group; learned[1] = code; };
        hardware(0x0201, 5, 7);
        assertEquals("7:5", learned[0] + ":" + learned[1]);
    }

    /** Sends the command broadcast as a client does and returns its result code and data. */
    private String command(Intent intent, long millis) {
        String[] out = new String[1];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { out[0] = getResultCode() + " " + getResultData(); }
        }, null, Activity.RESULT_CANCELED, null, null);
        idle(millis);
        return out[0];
    }

    @Test public void radioCommandsAnswerWithTheirResult() {
        Shadows.shadowOf(app).grantPermissions("ru.alderia.fm.permission.CONTROL_RADIO");
        assertEquals("1 null", command(new Intent(RadioCommand.ACTION).putExtra("command", "tune_fm").putExtra("frequency", 10450), 300));
        assertEquals("0:10450:Ретро", fm());
        command(new Intent(RadioCommand.ACTION).putExtra("command", "band"), 300);
        assertEquals("2:522:", fm());
        assertEquals("2 Неизвестная команда радио",
                command(new Intent(RadioCommand.ACTION).putExtra("command", "tune_fm").putExtra("frequency", 6400), 0));
        assertEquals("1 null", command(new Intent(RadioCommand.ACTION).putExtra("command", "close"), 0));
        assertFalse(service.state.playing);
    }

    @Test public void widgetShowsTheSavedStationAndItsButtonsStartTheService() {
        int id = Shadows.shadowOf(AppWidgetManager.getInstance(app)).createWidget(RadioWidget.class, R.layout.widget);
        service.scan();
        idle(3000);
        android.view.View widget = Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("Волна · 90.10 МГц", ((TextView) widget.findViewById(R.id.widget_station)).getText().toString());
        Shadows.shadowOf(app).clearStartedServices();
        widget.findViewById(R.id.widget_play).performClick();
        assertEquals(RadioService.TOGGLE, Shadows.shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void stockThemeSavesTheNightFlag() {
        app.sendBroadcast(new Intent(StockTheme.LAUNCHER).putExtra("isNight", true));
        idle(0);
        assertTrue(service.store.prefs.getBoolean("stockNight", false));
    }
}
