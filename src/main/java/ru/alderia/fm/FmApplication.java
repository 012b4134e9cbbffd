/*
 * Starts the AppUpdates instance for this context when the application process is created.
 */
package ru.alderia.fm;

import android.app.Application;

public final class FmApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AppUpdates.get(this).start();
    }
}
