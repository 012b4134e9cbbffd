/*
 * The app's main screen. It binds RadioService and shows the player (backdrop, wave animation,
 * frequency, station, RDS text, connection state, frequency scale and transport buttons), the
 * band's station tiles with their editor, and the settings. Every action goes through the bound
 * service and its StationStore; the screen redraws from the service's listener callback.
 */
package ru.alderia.fm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult, told apart again in applyPicked.
     */
    private static final int EXPORT = 1, IMPORT = 2, LOGO = 3;
    /**
     * Parallel to KEY_LABELS: index i is both the preference suffix and the label for the same
     * function.
     */
    private static final String[] KEY_FUNCTIONS = {"next", "prev", "seekNext", "seekPrev", "toggle"};
    private static final String[] KEY_LABELS = {"Следующая станция", "Предыдущая станция",
            "Поиск вперёд", "Поиск назад", "Слушать / пауза"};
    /**
     * Null while unbound; onStop and onServiceDisconnected clear it.
     */
    RadioService service;
    private SharedPreferences prefs;
    private FmPalette palette;
    private WaveBackdrop wave;
    private TextView frequency, unit, station, rds, connection, error, notice;
    private FrequencyScale scale;
    private Button play;
    private LinearLayout player, stations;
    private GridLayout tiles;
    /**
     * The station key whose logo is being picked, kept here because the picker answers later in
     * onActivityResult.
     */
    private String logoKey = "";
    /** A document picker's answer waits here until the service is bound. */
    private int pendingRequest;
    private Uri pendingUri;
    /**
     * One Runnable instance is kept so that unlisten in onStop removes exactly what listen
     * registered; a fresh method reference would be a different object.
     */
    private final Runnable render = this::render;
    private final ServiceConnection connectionToService = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RadioService.LocalBinder) binder).service();
            service.listen(render);
            // Applies a picker result that arrived before the binding completed.
            applyPicked();
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("radio", MODE_PRIVATE);
        palette = new FmPalette(this, prefs);
        // Children stack in adding order: the solid colour, then the palette backdrop, the wave
        // animation and finally the controls on top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(palette.background);
        root.addView(new PaletteBackdrop(this, palette));
        wave = new WaveBackdrop(this, palette.accent, prefs.getInt("wave", WaveBackdrop.BARS));
        root.addView(wave);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        root.addView(content);

        LinearLayout nav = row(content);
        navButton(nav, "Диапазон", R.drawable.ic_nav_band, v -> switchBand());
        navButton(nav, "Режим", R.drawable.ic_nav_mode, v -> switchWave());
        // Passes true while the player is visible, so the button toggles between player and tiles.
        navButton(nav, "Станции", R.drawable.ic_nav_stations, v -> showStations(player.getVisibility() == View.VISIBLE));
        navButton(nav, "Настройки", R.drawable.ic_nav_settings, v -> settings());

        player = new LinearLayout(this);
        player.setOrientation(LinearLayout.VERTICAL);
        player.setGravity(Gravity.CENTER_HORIZONTAL);
        // Height 0 with weight 1 lets the player, like the stations panel, take the space left
        // under the nav row.
        content.addView(player, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout tuned = row(player);
        tuned.setGravity(Gravity.CENTER);
        frequency = text(tuned, palette.ink, 56);
        // -1 means no tile, so the dialog tunes instead of saving.
        frequency.setOnClickListener(v -> frequencyDialog(-1));
        unit = text(tuned, palette.secondary, 22);
        station = text(player, palette.ink, 26);
        rds = text(player, palette.secondary, 16);
        connection = text(player, palette.secondary, 14);
        error = text(player, 0xFFE5534B, 14);
        notice = text(player, palette.accent, 14);
        // Dragging only previews the text, releasing tunes the service, and cancelling redraws
        // from the service's real state.
        scale = new FrequencyScale(this, palette, new FrequencyScale.Listener() {
            public void preview(int value) {
                if (service != null) frequency.setText(Tuning.format(service.state.band, value));
            }
            public void commit(int value) { if (service != null) service.tune(service.state.band, value); }
            public void cancel() { render(); }
        });
        player.addView(scale, new LinearLayout.LayoutParams(-1, dp(96)));
        LinearLayout transport = row(player);
        transport.setGravity(Gravity.CENTER);
        button(transport, "⏮", v -> service.next(-1));
        button(transport, "« Поиск", v -> service.seek(false));
        button(transport, "−", v -> service.step(-1));
        play = button(transport, "Слушать", v -> { if (service.state.playing) service.pause(); else service.play(); });
        button(transport, "+", v -> service.step(1));
        button(transport, "Поиск »", v -> service.seek(true));
        button(transport, "⏭", v -> service.next(1));

        stations = new LinearLayout(this);
        stations.setOrientation(LinearLayout.VERTICAL);
        stations.setVisibility(View.GONE);
        content.addView(stations, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = row(stations);
        // addSlot throws IllegalStateException when the band has no room; its message is shown and
        // the screen redrawn either way.
        button(actions, "Добавить плитку", v -> { try { service.store.addSlot(service.state.band); } catch (IllegalStateException full) { toast(full.getMessage()); } render(); });
        button(actions, "Сканировать", v -> service.scan());
        button(actions, "Пресеты тюнера", v -> service.importHardwarePresets());
        button(actions, "Все станции", v -> stationList(false));
        button(actions, "Избранное", v -> stationList(true));
        ScrollView scroll = new ScrollView(this);
        tiles = new GridLayout(this);
        tiles.setColumnCount(3);
        scroll.addView(tiles);
        stations.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        wave.setEnabledAnimation(true);
        // Binding is asynchronous; the listener is registered only in onServiceConnected.
        bindService(new Intent(this, RadioService.class), connectionToService, BIND_AUTO_CREATE);
    }

    @Override protected void onStop() {
        wave.setEnabledAnimation(false);
        if (service != null) {
            // Clears a pending key-learning callback so the service no longer calls into this
            // stopped screen's dialog.
            service.keyLearner = null;
            service.unlisten(render);
        }
        unbindService(connectionToService);
        service = null;
        super.onStop();
    }

    /**
     * Scales by screen density and truncates: at density 1.5, dp(16) gives 24 pixels.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    private LinearLayout row(ViewGroup parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row);
        return row;
    }

    private TextView text(ViewGroup parent, int color, int size) {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        parent.addView(view);
        return view;
    }

    private Button button(ViewGroup parent, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(click);
        parent.addView(button);
        return button;
    }

    private void navButton(ViewGroup parent, String label, int icon, View.OnClickListener click) {
        button(parent, label, click).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, palette.light ? R.style.FmDialogLight : R.style.FmDialogDark);
    }

    private void render() {
        if (service == null) return;
        // The head unit's day/night broadcast can change the palette the saved preferences give.
        if (new FmPalette(this, prefs).backdrop != palette.backdrop) { recreate(); return; }
        RadioState state = service.state;
        frequency.setText(state.formatted());
        unit.setText(" " + state.unit());
        StationStore.Station known = service.store.get(state.band, state.frequency);
        // A stored non-empty name wins; otherwise StationStore derives one from the band,
        // frequency and received PS text.
        station.setText(known != null && !known.name.isEmpty() ? known.name
                : StationStore.receivedName(state.band, state.frequency, state.ps));
        rds.setText(state.text);
        connection.setText(state.connection);
        error.setText(state.error);
        notice.setText(service.notice);
        play.setText(state.playing ? "Пауза" : "Слушать");
        wave.setPlaying(state.playing);
        scale.update(state.band, state.min(), state.max(), state.step(), state.frequency);
        // Tiles are rebuilt only while their panel is showing.
        if (stations.getVisibility() == View.VISIBLE) renderTiles();
    }

    private void showStations(boolean show) {
        player.setVisibility(show ? View.GONE : View.VISIBLE);
        stations.setVisibility(show ? View.VISIBLE : View.GONE);
        render();
    }

    private void renderTiles() {
        tiles.removeAllViews();
        RadioState state = service.state;
        StationStore store = service.store;
        for (int i = 0; i < store.slotCount(state.band); i++) {
            // The lambdas need an effectively final copy of the loop index.
            int slot = i;
            StationStore.Station tile = store.slot(state.band, i);
            Button view = button(tiles, tile == null ? "Пусто"
                    : (tile.favorite ? "★ " : "") + (tile.name.isEmpty() ? "" : tile.name + "\n")
                    + Tuning.format(tile.band, tile.frequency), v -> {
                // An empty tile opens its editor, while a filled one tunes; a long press always
                // opens the editor.
                if (tile == null) tileEditor(slot);
                else service.tune(tile.band, tile.frequency);
            });
            view.setOnLongClickListener(v -> { tileEditor(slot); return true; });
            view.setTextColor(palette.ink);
            // The tile matching the current station's key is highlighted.
            view.setBackgroundColor(tile != null && tile.key().equals(state.key()) ? palette.selected : palette.panel);
            Bitmap logo = tile == null ? null : store.bitmap(tile.key());
            if (logo != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), logo);
                // setCompoundDrawables uses the drawable's own bounds, so they are set to 48dp
                // here.
                drawable.setBounds(0, 0, dp(48), dp(48));
                view.setCompoundDrawables(null, drawable, null, null);
            }
        }
    }

    private void stationList(boolean favorites) {
        List<StationStore.Station> list = service.store.list(service.state.band, favorites);
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = Tuning.format(list.get(i).band, list.get(i).frequency)
                + " " + (list.get(i).band == 2 ? "кГц" : "МГц") + " " + list.get(i).name;
        dialog().setTitle(favorites ? "Избранное" : "Все станции")
                .setItems(names, (d, which) -> service.tune(list.get(which).band, list.get(which).frequency))
                .setNegativeButton("Закрыть", null).show();
    }

    private void tileEditor(int slot) {
        int band = service.state.band;
        StationStore store = service.store;
        StationStore.Station tile = store.slot(band, slot);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setHint("Название");
        Switch favorite = new Switch(this);
        favorite.setText("Избранное");
        // The name and favourite fields are shown only for a filled tile; an empty one can only be
        // assigned.
        if (tile != null) { name.setText(tile.name); favorite.setChecked(tile.favorite); form.addView(name); form.addView(favorite); }
        AlertDialog editor = dialog().setTitle("Плитка " + (slot + 1)).setView(form)
                .setNegativeButton("Закрыть", null).create();
        if (tile != null) {
            button(form, "Сохранить", v -> { store.save(band, tile.frequency, name.getText().toString(), favorite.isChecked()); editor.dismiss(); render(); });
            button(form, "Логотип", v -> {
                logoKey = tile.key();
                // The picked image comes back through onActivityResult and applyPicked, which use
                // logoKey.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), LOGO);
                editor.dismiss();
            });
            button(form, "Очистить плитку", v -> { store.clearSlot(band, slot); editor.dismiss(); render(); });
            button(form, "Удалить станцию", v -> { store.remove(tile); editor.dismiss(); render(); });
        } else button(form, "Сохранить текущую частоту", v -> {
            // Assigns the frequency being played now, with its received PS text.
            store.assign(band, slot, service.state.frequency, service.state.ps); editor.dismiss(); render(); });
        button(form, "Задать частоту", v -> { editor.dismiss(); frequencyDialog(slot); });
        button(form, "Найти станцию", v -> { service.searchTile(band, slot); editor.dismiss(); });
        button(form, "Отменить поиск", v -> { service.cancelTileSearch(); editor.dismiss(); });
        // Move buttons appear only where a neighbouring slot exists.
        if (slot > 0) button(form, "Сдвинуть влево", v -> { store.moveSlot(band, slot, slot - 1); editor.dismiss(); render(); });
        if (slot + 1 < store.slotCount(band)) button(form, "Сдвинуть вправо", v -> { store.moveSlot(band, slot, slot + 1); editor.dismiss(); render(); });
        button(form, "Удалить плитку", v -> { store.removeSlot(band, slot); editor.dismiss(); render(); });
        ScrollView scroll = new ScrollView(this);
        // The scroll view replaces form as the dialog's content and wraps it, so buttons added
        // after create still appear.
        editor.setView(scroll);
        scroll.addView(form);
        editor.show();
    }

    /** Asks for a frequency; with a slot it is saved to that tile, otherwise it is tuned. */
    private void frequencyDialog(int slot) {
        if (service == null) return;
        RadioState state = service.state;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setHint(Tuning.format(state.band, state.min()) + "–" + Tuning.format(state.band, state.max()) + " " + state.unit());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(input);
        EditText name = null;
        Switch favorite = null;
        if (slot >= 0) {
            name = new EditText(this);
            name.setHint("Название");
            form.addView(name);
            favorite = new Switch(this);
            favorite.setText("Избранное");
            form.addView(favorite);
        }
        AlertDialog frequencyDialog = dialog().setTitle(slot < 0 ? "Частота" : "Частота плитки " + (slot + 1))
                .setView(form).setPositiveButton("Применить", null).setNegativeButton("Отмена", null).show();
        frequencyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ApplyClickListener(this, slot,
                input, state.min(), state.max(), state.step(), favorite, name, state.band, slot >= 0, state, frequencyDialog));
    }

    /** The frequency dialog's apply button: a bad value shows Tuning's error and changes nothing. */
    public static void applyFrequency(MainActivity activity, int slot, EditText input, int minValue,
            int maxValue, int step, Switch favorite, EditText nameInput, int band, boolean toTile, RadioState state,
            AlertDialog dialog, View view) {
        int value;
        try {
            value = Tuning.parse(band, input.getText().toString(), minValue, maxValue, step);
        } catch (NumberFormatException | ArithmeticException wrong) {
            input.setError("Введите частоту, например " + Tuning.format(band, minValue));
            return;
        } catch (IllegalArgumentException outside) {
            input.setError(outside.getMessage());
            return;
        }
        // The screen may have unbound while the dialog was open.
        if (activity.service == null) return;
        if (toTile) {
            StationStore store = activity.service.store;
            store.assign(band, slot, value, "");
            String name = nameInput.getText().toString();
            // save runs only when there is a non-blank name or the favourite switch is on;
            // otherwise the tile holds just the frequency.
            if (!name.trim().isEmpty() || favorite.isChecked()) store.save(band, value, name, favorite.isChecked());
        } else activity.service.tune(band, value);
        dialog.dismiss();
        activity.render();
    }

    private void switchBand() {
        if (service == null) return;
        RadioState state = service.state;
        // Band 2 switches to band 0 at fmMin, and any other band switches to band 2 at amMin.
        int band = state.band == 2 ? 0 : 2;
        service.tune(band, band == 0 ? state.fmMin : state.amMin);
    }

    private void switchWave() {
        // Cycles the stored mode 0, 1, 2, 0, and recreate rebuilds the wave view with it.
        prefs.edit().putInt("wave", (prefs.getInt("wave", WaveBackdrop.BARS) + 1) % 3).apply();
        recreate();
    }

    private void settings() {
        if (service == null) return;
        String[] items = {"Тема", "Палитра дня", "Палитра ночи", "Следующая/предыдущая: только избранные",
                "Настройки тюнера", "Кнопки на руле", "Экспорт станций", "Импорт станций", "Диагностика",
                "Обновления приложения"};
        dialog().setTitle("Настройки").setItems(items, (d, which) -> {
            // Cases follow the order of items; any index past 8 opens the update screen.
            switch (which) {
                case 0: choose("Тема", new String[]{"Светлая", "Тёмная", "Как в системе"},
                        java.util.Arrays.asList("light", "dark", "system").indexOf(prefs.getString("theme", "dark")),
                        i -> prefs.edit().putString("theme", new String[]{"light", "dark", "system"}[i]).apply()); break;
                case 1: choose("Палитра дня", FmPalette.NAMES, prefs.getInt("paletteDay", 0),
                        i -> prefs.edit().putInt("paletteDay", i).apply()); break;
                case 2: choose("Палитра ночи", FmPalette.NAMES, prefs.getInt("paletteNight", 0),
                        i -> prefs.edit().putInt("paletteNight", i).apply()); break;
                // Each toggle is saved at once; the Done button only closes the dialog.
                case 3: dialog().setTitle(items[3]).setMultiChoiceItems(new String[]{"Только избранные"},
                        new boolean[]{prefs.getBoolean("mediaFavorites", false)},
                        (x, i, on) -> prefs.edit().putBoolean("mediaFavorites", on).apply())
                        .setPositiveButton("Готово", null).show(); break;
                case 4: tunerOptions(); break;
                case 5: dialog().setTitle("Кнопки на руле").setItems(KEY_LABELS, (x, i) -> learnKey(i)).show(); break;
                case 6: startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "AldeRiaFM.zip"), EXPORT); break;
                case 7: startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), IMPORT); break;
                case 8: dialog().setTitle("Диагностика").setMessage("Последняя команда: " + service.state.lastCommand
                        + "\n" + service.state.traceReport()).setPositiveButton("Закрыть", null).show(); break;
                default: startActivity(new Intent(this, UpdateActivity.class));
            }
        }).show();
    }

    private interface Choice { void chosen(int index); }

    /** A single-choice dialog whose choice is saved and then applied by recreating the screen. */
    private void choose(String title, String[] names, int checked, Choice choice) {
        dialog().setTitle(title).setSingleChoiceItems(names, checked, (d, i) -> {
            choice.chosen(i);
            d.dismiss();
            recreate();
        }).show();
    }

    private void tunerOptions() {
        RadioState state = service.state;
        String[] names = {"Местный приём (LOC)", "Моно", "RDS: альтернативные частоты (AF)", "RDS: дорожные сообщения (TA)"};
        // The checks show the state as it was when the dialog opened, and each toggle is sent to
        // the radio at once.
        dialog().setTitle("Настройки тюнера").setMultiChoiceItems(names, new boolean[]{state.local, state.mono, state.af, state.ta},
                (d, i, on) -> {
                    if (i == 0) service.radio.local(on);
                    else if (i == 1) service.radio.mono(on);
                    else service.radio.rds(i - 1, on);
                }).setNeutralButton("Остановить поиск", (d, i) -> service.radio.stopScan())
                .setPositiveButton("Готово", null).show();
    }

    private void learnKey(int function) {
        // The dialog is created first so the learner can dismiss it once a key is saved.
        AlertDialog learning = dialog().setTitle(KEY_LABELS[function])
                .setMessage("Нажмите кнопку на руле. Сейчас: " + prefs.getString("key_" + KEY_FUNCTIONS[function], "не задана"))
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Сбросить", (d, i) -> prefs.edit().remove("key_" + KEY_FUNCTIONS[function]).apply())
                .create();
        // Any dismissal, whether cancel, reset or a saved key, stops learning.
        learning.setOnDismissListener(d -> { if (service != null) service.keyLearner = null; });
        service.keyLearner = (group, code) -> {
            // Saved as "group:code" under the preference "key_" plus the function name.
            prefs.edit().putString("key_" + KEY_FUNCTIONS[function], group + ":" + code).apply();
            toast("Кнопка сохранена: " + group + ":" + code);
            learning.dismiss();
        };
        learning.show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and answers without a document are ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        pendingRequest = request;
        pendingUri = data.getData();
        // The bind started in onStart completes asynchronously, so service is often still null
        // here and onServiceConnected applies the result instead.
        if (service != null) applyPicked();
    }

    private void applyPicked() {
        if (pendingUri == null) return;
        Uri uri = pendingUri;
        // Cleared before the store call, so a failing operation is not repeated on the next
        // connection.
        pendingUri = null;
        StationStore store = service.store;
        try {
            if (pendingRequest == EXPORT) { store.exportBackup(uri); toast("Станции сохранены"); }
            else if (pendingRequest == IMPORT) { store.importBackup(uri); toast("Станции загружены"); }
            else if (pendingRequest == LOGO) { store.importLogo(logoKey, uri); toast("Логотип сохранён"); }
        } catch (Exception failure) {
            toast("Ошибка: " + failure.getMessage());
        }
        render();
    }
}
