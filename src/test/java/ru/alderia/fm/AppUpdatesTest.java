package ru.alderia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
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
        // FmApplication has started the app's own updater; its first check ends before this one.
        updates = AppUpdates.get(app);
        drain();
        java.lang.reflect.Field instance = AppUpdates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new UpdateServer(0);
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        prefs = app.getSharedPreferences("app_updates", 0);
        prefs.edit().clear().putString("endpoint", server.endpoint()).commit();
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
        MainActivityTest.click(screen.getWindow().getDecorView(), "Проверить обновления");
        drain();
        assertTrue(MainActivityTest.texts(screen.getWindow().getDecorView()).contains("Загрузка версии 1.1 · 0%"));
        assertFalse(updates.state().ready);
    }

    private DownloadManager.Request request() {
        return Shadows.shadowOf(app.getSystemService(DownloadManager.class)).getRequest(prefs.getLong("download_id", -1));
    }

    /**
     * The system's side of the queued download, less its last missing bytes: DownloadManager writes the file from
     * the server's url where the request asked, marks it successful and broadcasts; JobScheduler then runs the job.
     */
    private void finishDownload(int missing) throws Exception {
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(request());
        try (java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream()) {
            byte[] bytes = in.readAllBytes();
            Files.write(new File(request.getDestination().getPath()).toPath(),
                    java.util.Arrays.copyOf(bytes, bytes.length - missing));
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.app.job.JobInfo scheduled = app.getSystemService(android.app.job.JobScheduler.class)
                .getPendingJob(AppUpdates.DOWNLOAD_JOB);
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        assertEquals(UpdateJob.class.getName(), scheduled.getService().getClassName());
        job.onStartJob((android.app.job.JobParameters) java.util.Arrays.stream(android.app.job.JobParameters.class
                .getConstructors()).filter(c -> c.getParameterCount() == 13).findFirst().get()
                .newInstance(null, null, scheduled.getId(), null, null, null, 0, false, false, false, null, null, null));
        drain();
        assertTrue(Shadows.shadowOf(job).getIsJobFinished());
    }

    @Test public void downloadCutShortFailsVerification() throws Exception {
        server.publish(apk("version two"), 2, "1.1", 26, UpdateServer.KEY);
        updates.start();
        drain();
        finishDownload(1);
        assertFalse(updates.state().ready);
        assertEquals("Файл обновления не прошёл проверку. Повторите загрузку.", updates.state().message);
    }

    @Test public void readyUpdateNotifiesAndInstallsThroughTheProvider() throws Exception {
        File published = apk("version two");
        server.publish(published, 2, "1.1", 26, UpdateServer.KEY);
        android.content.pm.SigningInfo signing = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        Shadows.shadowOf(signing).setSignatures(new android.content.pm.Signature[]{new android.content.pm.Signature("0102")});
        org.robolectric.shadows.ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        packages.setCanRequestPackageInstalls(true);
        updates.start();
        drain();
        // The system's APK parser.
        File downloaded = new File(Shadows.shadowOf(request()).getDestination().getPath());
        android.content.pm.PackageInfo archive = new android.content.pm.PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "1.1";
        archive.setLongVersionCode(2);
        archive.signingInfo = signing;
        File stored = updates.privateFile(updates.state().info);
        for (File path : new File[]{downloaded, new File(stored.getParentFile(), "pending.apk"), stored})
            packages.setPackageArchiveInfo(path.getAbsolutePath(), archive);
        finishDownload(0);
        assertTrue(updates.state().ready);
        Notification ready = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AppUpdates.NOTICE);
        Intent opened = Shadows.shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(UpdateActivity.class.getName(), opened.getComponent().getClassName());

        Robolectric.setupContentProvider(UpdateProvider.class, "ru.alderia.fm.updates");
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, opened).setup().get();
        MainActivityTest.click(screen.getWindow().getDecorView(), "Установить");
        drain();
        Intent installer = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
            assertEquals("version two", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
