/*
 * Tracks whether the head unit's stock theme is in night mode, listening for two day/night
 * broadcast actions and one theme-switch-success action. The receiver saves the last night flag
 * under "stockNight" in the "radio" preferences and runs the callback only when that flag is new
 * or has changed. While registered, a main-looper poll asks for the current state every 5 s, and
 * the answer comes back through the same receiver. start() registers and polls at once; stop()
 * ends both.
 */
package ru.alderia.fm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class StockTheme {
    static final String LAUNCHER = "com.android.launcher.intent.action.DAY_NIGHT_CHANGED";
    static final String VARIETY = "cn.cardoor.variety.intent.action.DAY_NIGHT_CHANGED";
    private final Context context;
    private final Runnable changed;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private boolean registered;
    /**
     * Stops rescheduling itself once registered is false, so the loop ends after stop() even if a
     * run was already queued.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!registered) return;
            request();
            timer.postDelayed(this, 5000);
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // This action carries no night flag, so it only triggers a fresh request; the answer
            // arrives later as one of the day/night actions.
            if ("cn.cardoor.variety.intent.action.THEME_SWITCH_SUCCESS".equals(i.getAction())) {
                request();
                return;
            }
            Boolean night = night(i);
            if (night == null) return;

            SharedPreferences p = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
            // A missing key counts as a change, so the first report after install always runs the
            // callback, whether it says night or day.
            boolean changed =
                    !p.contains("stockNight") ||
                            p.getBoolean("stockNight", false) != night;
            p.edit().putBoolean("stockNight", night).apply();
            Log.d("AldeRiaFM",
                    "Stock theme: night=" + night +
                            ", mode=" + i.getStringExtra("curLaunchMode"));
            // The qualified name is needed because the local boolean hides the Runnable field.
            if (changed) StockTheme.this.changed.run();
        }
    };

    StockTheme(Context c, Runnable changed) { context = c; this.changed = changed; }

    /**
     * Returns null for a null intent, for any other action, or when the isNight extra is absent;
     * the receiver then does nothing.
     */
    static Boolean night(Intent i) {
        if (i == null ||
                (!VARIETY.equals(i.getAction()) && !LAUNCHER.equals(i.getAction())) ||
                !i.hasExtra("isNight")) return null;
        return i.getBooleanExtra("isNight", false);
    }

    void start() {
        // Guards against registering the same receiver twice.
        if (registered) return;
        IntentFilter f = new IntentFilter(VARIETY);
        f.addAction(LAUNCHER);
        f.addAction("cn.cardoor.variety.intent.action.THEME_SWITCH_SUCCESS");
        // On API 33 and later the receiver is registered with an explicit exported flag, so
        // broadcasts sent by other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(receiver, f);
        // Set before the first poll so that poll passes its registered guard and sends a request
        // immediately.
        registered = true;
        poll.run();
    }

    private void request() {
        // Targets one package explicitly and carries this app's package name and a tag with the
        // request.
        context.sendBroadcast(new Intent("cn.cardoor.variety.intent.action.DAY_NIGHT_RECEIVE")
                .setPackage("com.dofun.variety")
                .putExtra("packageName", context.getPackageName())
                .putExtra("customTag", "AldeRiaFM"));
    }

    void stop() {
        // Removing the poll first stops it even when registration never happened.
        timer.removeCallbacks(poll);
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
