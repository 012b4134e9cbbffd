package ru.alderia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private SharedPreferences prefs;
    private AppUpdates updates;

    @Before public void setUp() throws Exception {
        java.lang.reflect.Field instance = AppUpdates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new UpdateServer(0);
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        prefs = app.getSharedPreferences("app_updates", 0);
        prefs.edit().putString("endpoint", server.endpoint()).commit();
        updates = AppUpdates.get(app);
    }

    @After public void tearDown() { server.stop(); }

    private File apk(String content) throws Exception {
        File file = File.createTempFile("update", ".apk");
        Files.writeString(file.toPath(), content);
        return file;
    }

    /** Waits until the updater's own thread has done what was queued, then runs the posted callbacks. */
    private void drain() throws Exception {
        java.lang.reflect.Field io = AppUpdates.class.getDeclaredField("io");
        io.setAccessible(true);
        ((java.util.concurrent.ExecutorService) io.get(updates)).submit(() -> { }).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private String check() throws Exception {
        updates.checkAsync();
        drain();
        return updates.state().message;
    }

    @Test public void startupCheckStoresTheManifestAndQueuesTheDownload() throws Exception {
        server.publish(apk("version two"), 2, "1.1", 26, UpdateServer.KEY);
        updates.start();
        drain();
        assertTrue(updates.state().downloading);
        assertEquals("1.1", updates.state().info.version);
        assertTrue(prefs.getString("manifest", "").contains("signature"));
        DownloadManager.Request request = Shadows.shadowOf(app.getSystemService(DownloadManager.class))
                .getRequest(prefs.getLong("download_id", -1));
        assertEquals(server.endpoint().replace("fm/update.php", "apk/AldeRiaFM-2.apk"),
                Shadows.shadowOf(request).getUri().toString());
    }

    @Test public void manualCheckWithNothingPublishedSaysSo() throws Exception {
        assertEquals("Новых версий пока нет.", check());
    }

    @Test public void refusesABadSignatureARollbackAndAChangedRepublish() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        File otherKey = File.createTempFile("other", ".pem");
        Files.writeString(otherKey.toPath(), "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder()
                .encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        String refused = "Не удалось проверить обновления. Попробуйте позже.";
        server.publish(apk("forged"), 3, "1.2", 26, otherKey);
        assertEquals(refused, check());
        assertNull(prefs.getString("manifest", null));

        prefs.edit().putLong("highest_code", 5).commit();
        server.publish(apk("old"), 3, "1.2", 26, UpdateServer.KEY);
        assertEquals(refused, check());
        assertNull(prefs.getString("manifest", null));

        prefs.edit().putLong("highest_code", 0).commit();
        assertEquals("", check());
        String stored = prefs.getString("manifest", null);
        server.publish(apk("changed"), 3, "1.2", 26, UpdateServer.KEY);
        assertEquals(refused, check());
        assertEquals(stored, prefs.getString("manifest", null));
    }

    @Test public void updateScreenShowsTheUpdateAndChecksOnRequest() throws Exception {
        server.publish(apk("version two"), 2, "1.1", 26, UpdateServer.KEY);
        UpdateActivity screen = Robolectric.setupActivity(UpdateActivity.class);
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Проверить обновления", android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        drain();
        assertTrue(MainActivityTest.texts(screen.getWindow().getDecorView()).contains("Загрузка версии 1.1 · 0%"));
        assertFalse(updates.state().ready);
    }
}
