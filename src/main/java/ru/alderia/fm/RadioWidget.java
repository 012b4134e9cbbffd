/*
 * Draws the home-screen widget from the saved band and frequency, not from live service state, so
 * it can be drawn without the service running. The service calls update after each batched
 * refresh, and the prev, play and next buttons start RadioService with the PREV, TOGGLE and NEXT
 * actions.
 */
package ru.alderia.fm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class RadioWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context);
    }

    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, RadioWidget.class));
        // With no widgets placed, it returns before creating a StationStore.
        if (ids.length == 0) return;
        StationStore store = new StationStore(context);
        int band = store.prefs.getInt("band", 0);
        int frequency = store.prefs.getInt("frequency", 8750);
        StationStore.Station station = store.get(band, frequency);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // For example, a named station on band 0 shows "name · " plus the formatted frequency and
        // " МГц", while an unnamed one shows only the frequency and unit.
        views.setTextViewText(R.id.widget_station, (station == null || station.name.isEmpty()
                ? "" : station.name + " · ") + Tuning.format(band, frequency)
                + (band == 2 ? " кГц" : " МГц"));
        views.setOnClickPendingIntent(R.id.widget_station, PendingIntent.getActivity(context, 10,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE));
        int[] buttons = {R.id.widget_prev, R.id.widget_play, R.id.widget_next};
        String[] actions = {RadioService.PREV, RadioService.TOGGLE, RadioService.NEXT};
        // Request codes 20, 21 and 22 keep the button intents apart from each other and from the
        // content intent, which uses 10.
        for (int i = 0; i < buttons.length; i++) views.setOnClickPendingIntent(buttons[i],
                PendingIntent.getForegroundService(context, 20 + i,
                        new Intent(context, RadioService.class).setAction(actions[i]),
                        PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}
