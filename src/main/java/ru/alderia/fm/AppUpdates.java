/*
 * Keeps the installed app up to date from a signed update manifest. A manifest is fetched over
 * HTTP and checked against a bundled public key, then stored in shared preferences. The APK it
 * names is downloaded with DownloadManager, copied into private storage and checked again for
 * size, SHA-256, package identity, version and signer set before the installer is offered. All
 * checking, restoring and downloading work runs on one single-thread executor, so those steps
 * never overlap. Each result is published as an immutable State snapshot, and listeners are told
 * on the main thread. The preference keys last_check, last_attempt, highest_code, manifest,
 * download_id and notified_code carry progress across process restarts.
 */
package ru.alderia.fm;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton reached through get. Callers read state() after any listener callback
 * rather than receiving values directly.
 */
final class AppUpdates {
    static final String ENDPOINT = "https://radio-updates.example/fm/update.php";
    /**
     * PERIODIC_JOB lets schedule detect an already pending job. NOTICE is used both as the
     * ready-notification id and as its PendingIntent request code.
     */
    static final int PERIODIC_JOB = 21601;
    static final int DOWNLOAD_JOB = 21602;
    static final int NOTICE = 21603;
    /**
     * INTERVAL is 12 hours (43,200,000 ms). It sets the job period and the minimum gap between
     * successful checks. RETRY is 1 hour (3,600,000 ms). It sets the minimum gap between attempts
     * and the job backoff.
     */
    static final long INTERVAL = 12L * 60L * 60L * 1000L;
    static final long RETRY = 60L * 60L * 1000L;

    /**
     * Guarded by the synchronized get.
     */
    private static AppUpdates instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * Listener callbacks are always posted here, so UI code can touch views directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread serializes check, restore, inspect and enqueue, so the preference keys and the
     * download record are never changed by two tasks at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets the main thread iterate while listen or unlisten run. Adding the same
     * Runnable twice keeps one entry.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * Replaced as a whole, never mutated, so a reader on any thread sees a consistent snapshot. It
     * starts with no update and progress -1.
     */
    private volatile State state = new State(null, false, false, false, -1, "");
    /**
     * Guarded by the synchronized start, so the job is scheduled and the first check is queued
     * once per process.
     */
    private boolean started;
    /**
     * Absolute path of the private APK that last passed verifyApk, so repeated inspect calls skip
     * rehashing. An empty value means nothing is verified. It is reset by enqueue and clear.
     */
    private String verified = "";

    /**
     * Snapshot of the update UI. progress is -1 when unknown and otherwise 0 to 100. message is
     * user-facing text, empty when there is nothing to show.
     */
    static final class State {
        final UpdateInfo info;
        final boolean checking;
        final boolean downloading;
        final boolean ready;
        final int progress;
        final String message;

        State(UpdateInfo info, boolean checking, boolean downloading,
              boolean ready, int progress, String message) {
            this.info = info;
            this.checking = checking;
            this.downloading = downloading;
            this.ready = ready;
            this.progress = progress;
            this.message = message;
        }
    }

    /**
     * Keeps only the application context, so the singleton never holds on to an Activity.
     */
    static synchronized AppUpdates get(Context context) {
        if (instance == null) {
            instance = new AppUpdates(context.getApplicationContext());
        }
        return instance;
    }

    private AppUpdates(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        downloads = context.getSystemService(DownloadManager.class);
    }

    State state() {
        return state;
    }

    /**
     * Posts the listener once right away, so a new listener renders the current state without
     * waiting for the next change.
     */
    void listen(Runnable listener) {
        listeners.add(listener);
        main.post(listener);
    }

    void unlisten(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Swaps in the new snapshot, then posts one pass over all listeners. A listener reads state()
     * when it runs, which may already be newer than the snapshot built here.
     */
    private void state(UpdateInfo info, boolean checking, boolean downloading,
                       boolean ready, int progress, String message) {
        state = new State(info, checking, downloading, ready, progress, message);
        main.post(() -> {
            for (Runnable listener : listeners) {
                listener.run();
            }
        });
    }

    /**
     * Idempotent. The first call schedules the periodic job, then restores state from storage and
     * runs a non-manual check on the io thread.
     */
    synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        schedule(context);
        io.execute(() -> {
            restore();
            check(false);
        });
    }

    /**
     * Returns early when the job is already pending, so calling this again does not reschedule it
     * or restart its period.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(PERIODIC_JOB) != null) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(PERIODIC_JOB,
                new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL)
                .setPersisted(true)
                .setBackoffCriteria(RETRY, JobInfo.BACKOFF_POLICY_LINEAR)
                .build());
    }

    /**
     * Manual check. It ignores both due timers and reports results through the message text.
     */
    void checkAsync() {
        io.execute(() -> check(true));
    }

    /**
     * Same work as the first run in start, but it can be called any number of times.
     */
    void checkIfDueAsync() {
        io.execute(() -> {
            restore();
            check(false);
        });
    }

    void refreshAsync() {
        io.execute(this::restore);
    }

    /**
     * done is posted to the main thread even when restore or check throws, so a caller waiting on
     * it is always released.
     */
    void maintenance(boolean skipCheck, Runnable done) {
        io.execute(() -> {
            try {
                restore();
                if (!skipCheck) {
                    check(false);
                }
            } finally {
                main.post(done);
            }
        });
    }

    /**
     * The key resource is read with a 4096-byte cap. Turning the text into a key is left to
     * UpdateInfo.publicKey.
     */
    private PublicKey publicKey() throws Exception {
        try (InputStream input = context.getResources()
                .openRawResource(R.raw.update_public_key)) {
            return UpdateInfo.publicKey(new String(readBounded(input, 4096),
                    StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the key resource on every call. Any exception means the response is not accepted.
     */
    UpdateInfo parse(String response) throws Exception {
        return UpdateInfo.verify(response, publicKey());
    }

    /**
     * Returns null both when no manifest is stored and when the stored one no longer verifies, so
     * callers treat either case as no known update.
     */
    private UpdateInfo cached() {
        try {
            String response = prefs.getString("manifest", null);
            return response == null ? null : parse(response);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * True only when the active network reports internet capability. No request is made here.
     */
    private boolean online() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null
                ? null
                : manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void check(boolean manual) {
        long now = System.currentTimeMillis();
        // An automatic check runs only when the last successful check is at least 12 hours old and
        // the last attempt at least 1 hour old. For example, last_check 13 hours ago and
        // last_attempt 30 minutes ago means it is skipped.
        if (!manual && (!due(now, prefs.getLong("last_check", 0L), INTERVAL)
                || !due(now, prefs.getLong("last_attempt", 0L), RETRY))) {
            return;
        }
        if (!online()) {
            if (manual) {
                message("Нет подключения к интернету. Попробуйте позже.");
            }
            return;
        }
        // The attempt is recorded before any network work, so a failing server is still tried at
        // most once per RETRY by automatic checks.
        prefs.edit().putLong("last_attempt", now).apply();
        State current = state;
        state(current.info, true, current.downloading, current.ready, current.progress, "");
        try {
            String response = fetch();
            // fetch returns null for HTTP 204. That still counts as a successful check, and
            // restore rebuilds state from whatever manifest is already stored.
            if (response == null) {
                prefs.edit().putLong("last_check", now).apply();
                restore();
                if (manual && state.info == null) {
                    message("Новых версий пока нет.");
                }
                return;
            }
            UpdateInfo update = parse(response);
            // Never accept a manifest older than the newest one already seen.
            long highest = prefs.getLong("highest_code", 0);
            // The stored highest code only rises, so a validly signed but older manifest is always
            // refused.
            if (update.code < highest) {
                throw new SecurityException("Update rollback");
            }
            UpdateInfo cached = cached();
            // For a code already stored, a different hash or size is refused rather than replacing
            // the stored manifest.
            if (cached != null && cached.code == update.code
                    && (!cached.sha256.equals(update.sha256)
                    || cached.size != update.size)) {
                throw new SecurityException("Changed published update");
            }
            // highest_code is raised only after the rollback and republish checks have passed.
            prefs.edit().putLong("last_check", now)
                    .putLong("highest_code", update.code).apply();
            // The installed version is the same or newer, so clear drops the manifest, the
            // download record, the private files and the notification.
            if (update.code <= installedCode()) {
                clear();
                if (manual) {
                    message("Установлена последняя версия.");
                }
                return;
            }
            // The incompatible update is shown but not stored, so restore and retryAsync will not
            // start a download for it.
            if (update.minSdk > Build.VERSION.SDK_INT) {
                state(update, false, false, false, -1,
                        "Для этой версии нужен Android API " + update.minSdk
                                + " или новее.");
                return;
            }
            // For a new code or hash, clear removes the old download and files first. commit makes
            // the manifest durable before any download is queued, because restore and install rely
            // on it.
            if (cached == null || cached.code != update.code
                    || !cached.sha256.equals(update.sha256)) {
                clear();
                if (!prefs.edit().putString("manifest", response).commit()) {
                    throw new IOException("Manifest storage");
                }
            }
            // inspect returns true when the file is ready or still downloading, and false when a
            // fresh download is needed.
            if (!inspect(update)) {
                enqueue(update);
            }
        } catch (Exception error) {
            // Any failure here (network, signature, rollback, republish, storage) ends the
            // checking flag. The text is shown only for manual checks.
            State failed = state;
            state(failed.info, false, failed.downloading, failed.ready, failed.progress,
                    manual ? "Не удалось проверить обновления. Попробуйте позже." : "");
        }
    }

    /**
     * Keeps the update, download and progress fields, clears checking, and sets the text.
     */
    private void message(String value) {
        State current = state;
        state(current.info, false, current.downloading, current.ready, current.progress, value);
    }

    private long installedCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        return code(info);
    }

    /**
     * From API 28 this uses the long version code, which includes the major part. Older releases
     * only have the int versionCode.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * Must name the same path that enqueue passes to setDestinationInExternalFilesDir, "updates/"
     * plus filename, or inspect would hash the wrong file.
     */
    private File downloadFile(UpdateInfo update) throws IOException {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) {
            throw new IOException("No download storage");
        }
        return new File(root, "updates/" + filename(update));
    }

    /**
     * The private copy in filesDir/updates is the only file that install and sharedFile ever
     * serve.
     */
    File privateFile(UpdateInfo update) {
        return new File(new File(context.getFilesDir(), "updates"), filename(update));
    }

    /**
     * Combines the version code with the first 16 hex digits of the hash. Code 57 gives
     * "AldeRiaFM-57-" plus 16 hex digits plus ".apk", so a republished file with another hash gets
     * a different name.
     */
    static String filename(UpdateInfo update) {
        return "AldeRiaFM-" + update.code + "-"
                + update.sha256.substring(0, 16) + ".apk";
    }

    /**
     * Rebuilds state from stored data alone, with no network. Updates that need a newer SDK are
     * left without a state change.
     */
    private void restore() {
        try {
            UpdateInfo update = cached();
            if (update == null || update.code <= installedCode()) {
                clear();
                return;
            }
            if (update.minSdk <= Build.VERSION.SDK_INT) {
                inspect(update);
            }
        } catch (Exception error) {
            // Reached when a private file failed verification and could not be deleted, or when
            // the package or download query threw.
            state(state.info, false, false, false, -1,
                    "Не удалось проверить загруженный файл. Повторите загрузку.");
        }
    }

    /**
     * Tries three sources in order: the verified private file, the DownloadManager record, then
     * nothing. It returns true for ready or downloading and false when the caller should enqueue.
     */
    private boolean inspect(UpdateInfo update) throws Exception {
        File stored = privateFile(update);
        if (stored.isFile()) {
            // Hashes and parses the file only once per path. After that, the cached path stands
            // until enqueue or clear resets it.
            if (!verified.equals(stored.getAbsolutePath())) {
                try {
                    verifyApk(stored, update);
                    verified = stored.getAbsolutePath();
                } catch (Exception error) {
                    // A bad private file is deleted, so the next pass falls through to the
                    // download record. If deletion fails, an IOException is thrown instead of the
                    // verification error.
                    if (!stored.delete()) {
                        throw new IOException("Invalid private update");
                    }
                    throw error;
                }
            }
            state(update, false, false, true, 100, "");
            notifyReady(update);
            return true;
        }
        long id = prefs.getLong("download_id", -1);
        // No download is recorded, so the update is known but not yet fetched.
        if (id < 0) {
            state(update, false, false, false, -1, "");
            return false;
        }
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            // The record is gone from DownloadManager, so the stale id is dropped and the update
            // shows as not downloaded.
            if (cursor == null || !cursor.moveToFirst()) {
                prefs.edit().remove("download_id").apply();
                state(update, false, false, false, -1, "");
                return false;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED) {
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long current = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // With a total of 10,000,000 bytes and 2,500,000 done, progress is 25. An unknown
                // total (0 or less) gives -1, and the min caps the result at 100.
                int progress = total <= 0
                        ? -1
                        : (int) Math.min(100, current * 100 / total);
                state(update, false, true, false, progress,
                        status == DownloadManager.STATUS_PAUSED
                                ? "Загрузка продолжится при доступной сети."
                                : "");
                return true;
            }
            // Any other status that is not success counts as failure. The record and the id are
            // removed, so a retry queues a fresh download.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                downloads.remove(id);
                prefs.edit().remove("download_id").apply();
                state(update, false, false, false, -1,
                        "Не удалось загрузить обновление. Проверьте сеть и свободное место.");
                return false;
            }
            try {
                // Copy the verified download into private storage and verify it again there.
                File source = downloadFile(update);
                verifyApk(source, update);
                File parent = stored.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("No private storage");
                }
                // The copy is written to pending.apk and fsynced before the rename, so the final
                // name only ever holds a complete file that has been verified twice.
                File pending = new File(parent, "pending.apk");
                try (InputStream input = new FileInputStream(source);
                     FileOutputStream output = new FileOutputStream(pending)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                    output.getFD().sync();
                }
                verifyApk(pending, update);
                if (!pending.renameTo(stored)) {
                    throw new IOException("Cannot store verified update");
                }
                verified = stored.getAbsolutePath();
                downloads.remove(id);
                prefs.edit().remove("download_id").apply();
                state(update, false, false, true, 100, "");
                notifyReady(update);
                return true;
            } catch (Exception invalid) {
                downloads.remove(id);
                prefs.edit().remove("download_id").apply();
                state(update, false, false, false, -1,
                        "Файл обновления не прошёл проверку. Повторите загрузку.");
                return false;
            }
        }
    }

    /**
     * With no stored manifest, this falls back to a manual check. Otherwise it resumes from the
     * stored manifest without contacting the server.
     */
    void retryAsync() {
        io.execute(() -> {
            try {
                UpdateInfo update = cached();
                if (update == null) {
                    check(true);
                    return;
                }
                if (update.code <= installedCode()) {
                    clear();
                } else if (update.minSdk > Build.VERSION.SDK_INT) {
                    message("Версия несовместима с этой системой Android.");
                } else if (!inspect(update)) {
                    enqueue(update);
                }
            } catch (Exception error) {
                message("Не удалось начать загрузку. Проверьте свободное место.");
            }
        });
    }

    private void enqueue(UpdateInfo update) throws IOException {
        File target = downloadFile(update);
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("No download directory");
        }
        // The APK is held twice (download plus private copy), so both locations need its size plus
        // 8 MiB free. A 20 MiB update needs 28 MiB in each.
        if (directory.getUsableSpace() < update.size + 8L * 1024 * 1024
                || context.getFilesDir().getUsableSpace()
                < update.size + 8L * 1024 * 1024) {
            throw new IOException("No space");
        }
        // Only one download is tracked, so any earlier request is cancelled first.
        long previous = prefs.getLong("download_id", -1);
        if (previous >= 0) {
            downloads.remove(previous);
        }
        // A stale file at the target path is removed, so it cannot be mistaken for the new
        // download.
        if (target.exists() && !target.delete()) {
            throw new IOException("Old download");
        }
        // Metered networks are allowed but roaming is not. While roaming, the download can sit
        // paused, which inspect reports as waiting for a network.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(update.url))
                .setTitle("AldeRiaFM " + update.version)
                .setDescription("Загрузка обновления")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                        "updates/" + target.getName()));
        // commit persists the id before returning. If it cannot be stored, the download is
        // cancelled, because it could never be tracked or cleaned up.
        if (!prefs.edit().putLong("download_id", id).commit()) {
            downloads.remove(id);
            throw new IOException("Download storage");
        }
        // A new download means any previous verification no longer applies.
        verified = "";
        state(update, false, true, false, 0, "");
    }

    /**
     * Cheap checks run first: existence, exact size, then a full SHA-256 compare. Then the archive
     * must match the manifest's package name, version code and version name. It must be strictly
     * newer than the installed app and signed by exactly the same non-empty signer set.
     */
    void verifyApk(File file, UpdateInfo update) throws Exception {
        if (!file.isFile() || file.length() != update.size
                || !hash(file).equals(update.sha256)) {
            throw new SecurityException("Update bytes mismatch");
        }
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || code(archive) != update.code
                || !update.version.equals(archive.versionName)
                || update.code <= code(installed)) {
            throw new SecurityException("Update package mismatch");
        }
        Set<String> newSigners = signers(archive);
        Set<String> oldSigners = signers(installed);
        if (newSigners.isEmpty() || !newSigners.equals(oldSigners)) {
            throw new SecurityException("Update signer mismatch");
        }
    }

    /**
     * Each certificate becomes a lowercase SHA-256 hex string. From API 28 only the signers of the
     * APK contents are taken. The set is empty when no signatures are present, which verifyApk
     * rejects.
     */
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null
                    ? null
                    : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        Set<String> result = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                result.add(hex(digest.digest(signature.toByteArray())));
            }
        }
        return result;
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Two lowercase hex digits per byte. Masking with 255 makes negative bytes print correctly, so
     * -1 becomes "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return builder.toString();
    }

    /**
     * The private APK is re-verified on the io thread right before the installer is launched. Only
     * the activity work is posted to the main thread.
     */
    void install(Activity activity) {
        io.execute(() -> {
            try {
                UpdateInfo update = cached();
                if (update == null) {
                    throw new SecurityException("No update");
                }
                verifyApk(privateFile(update), update);
                Uri uri = UpdateProvider.uri(context, update);
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setDataAndType(uri,
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The URI is also set as ClipData, so the read grant travels with the intent.
                install.setClipData(ClipData.newRawUri("AldeRiaFM", install.getData()));
                main.post(() -> {
                    // If the activity went away during verification, nothing is started.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    try {
                        // Without install permission, this opens the settings page for this
                        // package and returns. Installation needs another call to install
                        // afterwards.
                        if (!activity.getPackageManager().canRequestPackageInstalls()) {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName())));
                            return;
                        }
                        activity.startActivity(install);
                    } catch (ActivityNotFoundException | SecurityException error) {
                        message("Не удалось открыть установку. Проверьте разрешение установки приложений.");
                    }
                });
            } catch (Exception error) {
                message("Файл обновления недоступен или не прошёл проверку. Повторите загрузку.");
            }
        });
    }

    /**
     * Returns the private APK only for the exact URI UpdateProvider builds for the current
     * manifest, and re-verifies the file on every call. Every failure, including a mismatched URI,
     * becomes FileNotFoundException.
     */
    File sharedFile(Uri uri) throws FileNotFoundException {
        try {
            UpdateInfo update = cached();
            if (update == null
                    || !UpdateProvider.uri(context, update).equals(uri)) {
                throw new SecurityException();
            }
            File apk = privateFile(update);
            verifyApk(apk, update);
            return apk;
        } catch (Exception error) {
            throw new FileNotFoundException("Update unavailable");
        }
    }

    /**
     * Resets everything tied to an update: the download record, the stored manifest, the verified
     * path, every private update file and the notification. highest_code and notified_code are
     * kept.
     */
    private void clear() {
        long id = prefs.getLong("download_id", -1);
        if (id >= 0) {
            downloads.remove(id);
        }
        prefs.edit().remove("manifest").remove("download_id").apply();
        verified = "";
        File[] files = new File(context.getFilesDir(), "updates").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
        context.getSystemService(NotificationManager.class).cancel(NOTICE);
        state(null, false, false, false, -1, "");
    }

    /**
     * The "endpoint" preference, when set, points the check at another server, such as one on
     * this machine; ENDPOINT stays the default.
     * Redirects are not followed, so any 3xx status fails with the non-200 error. A 204 yields
     * null, and a 200 body is capped at 32768 bytes.
     */
    private String fetch() throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(prefs.getString("endpoint", ENDPOINT)).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update HTTP status");
            }
            try (InputStream input = connection.getInputStream()) {
                return new String(readBounded(input, 32768), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Throws as soon as the total would exceed the limit. With a limit of 4096, exactly 4096 bytes
     * are accepted and 4097 are refused.
     */
    static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) {
                throw new IOException("Response too large");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * notified_code allows one notification per version code, so repeated inspect calls on a ready
     * file do not alert again. A SecurityException from the notification calls is ignored.
     */
    private void notifyReady(UpdateInfo update) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("updates",
                    "Обновления AldeRiaFM", NotificationManager.IMPORTANCE_DEFAULT));
            if (!manager.areNotificationsEnabled()
                    || prefs.getLong("notified_code", 0) == update.code) {
                return;
            }
            Intent intent = new Intent(context, UpdateActivity.class);
            PendingIntent pending = PendingIntent.getActivity(context, NOTICE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notice = new Notification.Builder(context, "updates")
                    .setSmallIcon(R.drawable.ic_radio)
                    .setContentTitle("AldeRiaFM " + update.version + " готова к установке")
                    .setContentText("Нажмите, чтобы обновить приложение")
                    .setContentIntent(pending)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build();
            manager.notify(NOTICE, notice);
            prefs.edit().putLong("notified_code", update.code).apply();
        } catch (SecurityException ignored) {
        }
    }

    // A clock moved backwards also counts as due.
    private static boolean due(long current, long previous, long interval) {
        // A previous value of 0 means never recorded, which is due at once. With current 100,
        // previous 50 and interval 60, the gap of 50 is not due.
        return previous == 0 || current < previous
                || current - previous >= interval;
    }
}
