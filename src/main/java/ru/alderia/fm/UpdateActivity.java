/*
 * The update screen that the ready-notification and the main screen's settings open. It shows
 * AppUpdates.state() and lets the user check now, retry the download and install the update.
 */
package ru.alderia.fm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UpdateActivity extends Activity {
    private AppUpdates updates;
    private TextView status;
    private TextView message;
    private Button check;
    private Button retry;
    private Button install;
    /**
     * Kept as one instance so unlisten removes the same object that listen added.
     */
    private final Runnable render = this::render;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = AppUpdates.get(this);
        // Reads the same "radio" preferences as the main screen, so both use the same palette.
        FmPalette palette = new FmPalette(this, getSharedPreferences("radio", MODE_PRIVATE));
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(palette.background);
        TextView title = text(root, palette.ink, 24);
        title.setText("Обновления AldeRiaFM");
        status = text(root, palette.ink, 18);
        message = text(root, palette.secondary, 16);
        check = button(root, "Проверить обновления", v -> updates.checkAsync());
        retry = button(root, "Повторить загрузку", v -> updates.retryAsync());
        install = button(root, "Установить", v -> updates.install(this));
        setContentView(root);
    }

    private TextView text(LinearLayout root, int color, int size) {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(size);
        root.addView(view);
        return view;
    }

    private Button button(LinearLayout root, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(click);
        root.addView(button);
        return button;
    }

    @Override protected void onStart() {
        super.onStart();
        // The listener is added before the refresh is requested; render is not called here, so the
        // texts appear with the first callback.
        updates.listen(render);
        updates.refreshAsync();
    }

    @Override protected void onStop() {
        updates.unlisten(render);
        super.onStop();
    }

    private void render() {
        AppUpdates.State state = updates.state();
        String version = state.info == null ? "" : state.info.version;
        // Precedence is checking, then downloading, then ready, then a known update, and only then
        // "no new versions".
        if (state.checking) status.setText("Проверка обновлений…");
        else if (state.downloading) status.setText("Загрузка версии " + version
                + (state.progress < 0 ? "…" : " · " + state.progress + "%"));
        else if (state.ready) status.setText("Версия " + version + " готова к установке");
        else if (state.info != null) status.setText("Доступна версия " + version);
        else status.setText("Новых версий нет");
        message.setText(state.message);
        // Checking again is disabled while a check runs.
        check.setEnabled(!state.checking);
        // Retry appears only for a known update that is neither downloading nor ready; install
        // appears only when it is ready.
        retry.setVisibility(state.info != null && !state.downloading && !state.ready
                ? View.VISIBLE : View.GONE);
        install.setVisibility(state.ready ? View.VISIBLE : View.GONE);
    }
}
