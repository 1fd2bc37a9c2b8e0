/*
 * Keeps the app current by reading an update manifest, remembering what it offers in one
 * preferences file, and then either notifying from the periodic job or asking on the resumed
 * screen. fetch parses and checks the manifest through parse and stores the check time, the
 * remembered minimum build and the raw offer text. checkBackground, checkNow and resumed use fetch
 * or that stored text. install runs on the single worker thread: it downloads and hashes the APK,
 * writes it into a PackageInstaller session whose id is stored, and commits with a status
 * broadcast. The later methods show the confirmation, abandon the session or report the outcome,
 * sharing the volatile installing flag and the foreground screen across threads.
 */
package br.com.alrevik.gps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Self-update: check, notify, download, verify and install. */
final class UpdateManager {
    /**
     * The manifest address. fetch refuses to run unless UpdatePolicy.configured accepts it, and
     * parse only takes APK links on the same HTTPS origin.
     */
    static final String MANIFEST = "https://app-updates.example/rumo/update.json";
    /**
     * A fixed id, so each newer notification replaces the last one and clearNotification cancels
     * the same one checkBackground posted.
     */
    static final int NOTIFICATION = 72;
    /** The resumed screen, which can show offers and confirmations; null in the background. */
    static volatile MainActivity foreground;
    /**
     * Set by install before its task is queued, and cleared by cancelReceiverWork, finishSuccess
     * and reportInstallFailure. While it is true, install returns at once and resumed counts it as
     * busy, like navigation.
     */
    static volatile boolean installing;
    /**
     * Checks and downloads run one after another on this one thread, so a background check, a
     * manual check and a download never overlap.
     */
    private static final ExecutorService work = Executors.newSingleThreadExecutor();

    /**
     * version is the offered build, minimum the lowest build allowed, size the APK length in
     * bytes, and apk and sha256 the download address and expected hash.
     */
    static final class Update { long version, minimum, size; String name, apk, sha256; }

    private UpdateManager() { }

    /**
     * All update state lives in this private file, under the "autoUpdate" key and keys starting
     * with "update.".
     */
    static SharedPreferences store(Context context) { return context.getSharedPreferences("rumo", Context.MODE_PRIVATE); }

    /** The Ajustes setting, on unless turned off. */
    static boolean automatic(Context context) { return store(context).getBoolean("autoUpdate", true); }

    /**
     * Returns the long version code of the running package, or 0 when the lookup fails.
     */
    static long installed(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode(); }
        catch (PackageManager.NameNotFoundException error) { return 0; }
    }

    /** A required build above this one, remembered from the manifests read, blocks navigation. */
    static boolean pending(Context context) { return RequiredUpdatePolicy.pending(store(context).getLong("update.minimum", 0), installed(context)); }

    /**
     * versionCode, apk, sha256 and size are required, and getLong and getString throw when they
     * are missing. minimumVersionCode defaults to 0, and versionName defaults to the version code
     * as text, so a manifest with versionCode 12 and no name shows "12".
     */
    static Update parse(JSONObject json) throws Exception {
        Update update = new Update();
        update.version = json.getLong("versionCode"); update.minimum = json.optLong("minimumVersionCode", 0);
        update.name = json.optString("versionName", String.valueOf(update.version));
        update.apk = json.getString("apk"); update.sha256 = json.getString("sha256"); update.size = json.getLong("size");
        // resumed reparses the stored offer through here, so a stored offer passes the same
        // origin, hash-format and size checks again.
        if (!UpdatePolicy.sameHttpsOrigin(MANIFEST, update.apk) || !UpdatePolicy.validSha256(update.sha256) || !UpdatePolicy.validSize(update.size))
            throw new IOException("Manifesto de atualização inválido");
        return update;
    }

    /** Reads the manifest and remembers its minimum build; null when it offers nothing newer. */
    static Update fetch(Context context) throws Exception {
        if (!UpdatePolicy.configured(MANIFEST)) throw new IOException("Canal de atualização não configurado");
        byte[] body = Net.request(MANIFEST, null);
        // The limit is checked after the whole body has been read, so it bounds what is parsed and
        // stored, not what is downloaded.
        if (body.length > UpdatePolicy.MAX_MANIFEST_BYTES) throw new IOException("Manifesto muito grande");
        String text = new String(body, StandardCharsets.UTF_8);
        Update update = parse(new JSONObject(text));
        boolean newer = UpdatePolicy.updateIsNewer(update.version, installed(context));
        // Every successful read records the check time and clears the failure stamp, which
        // restarts the shouldCheck and retryDue intervals. The new minimum goes through
        // RequiredUpdatePolicy.remember together with the stored one, and pending reads the
        // result.
        SharedPreferences.Editor edit = store(context).edit().putLong("update.checked", System.currentTimeMillis()).remove("update.failed")
                .putLong("update.minimum", RequiredUpdatePolicy.remember(store(context).getLong("update.minimum", 0), update.minimum));
        (newer ? edit.putString("update.offer", text) : edit.remove("update.offer")).apply();
        return newer ? update : null;
    }

    /** The periodic job's check: notifies once per newer version, only in the background and not while navigating. */
    static void checkBackground(Context context, AtomicBoolean stopped, Runnable done) {
        // The queued task holds the application context rather than the given one.
        Context app = context.getApplicationContext();
        work.execute(() -> {
            try {
                SharedPreferences store = store(app); long now = System.currentTimeMillis();
                // Returns early when stopped, when automatic updates are off, when the last check
                // is too recent, or while a failed check's retry wait runs. The finally block
                // still calls done in every case.
                if (stopped.get() || !automatic(app) || !UpdatePolicy.shouldCheck(false, store.getLong("update.checked", 0), now)
                        || !UpdatePolicy.retryDue(store.getLong("update.failed", 0), now)) return;
                Update update;
                // A failed read stamps update.failed with this run's time for retryDue, and leaves
                // update.checked unchanged.
                try { update = fetch(app); } catch (Exception error) { store.edit().putLong("update.failed", now).apply(); return; }
                NotificationManager notifications = app.getSystemService(NotificationManager.class);
                // Below API 33 there is no runtime notification permission, so only the app-wide
                // enabled state counts there.
                boolean canNotify = (Build.VERSION.SDK_INT < 33 || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                        && notifications.areNotificationsEnabled();
                // mayNotify receives whether a screen is resumed, whether navigation runs, whether
                // notifying is possible, and the offered and last notified versions. The stop flag
                // is read again because the fetch may have taken a while.
                if (update == null || stopped.get() || !BackgroundUpdatePolicy.mayNotify(true, foreground != null, NavigationService.running, canNotify,
                        update.version, store.getLong("update.notified", 0))) return;
                // The channel is created before every notify. Creating it again with the same id
                // does not add a second channel.
                notifications.createNotificationChannel(new NotificationChannel("updates", "Atualizações", NotificationManager.IMPORTANCE_DEFAULT));
                notifications.notify(NOTIFICATION, new Notification.Builder(app, "updates")
                        .setSmallIcon(app.getResources().getIdentifier("ic_update", "drawable", app.getPackageName()))
                        .setContentTitle("Atualização do Rumo disponível").setContentText("Versão " + update.name + " pronta para instalar")
                        .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                        .setAutoCancel(true).build());
                // This stored version is what mayNotify compares on the next runs, so one version
                // is announced only once.
                store.edit().putLong("update.notified", update.version).apply();
            } finally { done.run(); }
        });
    }

    /** "Procurar atualização": asks the user when a newer version is offered. */
    static void checkNow(MainActivity activity) {
        // The result comes back through activity.ui.post, because offer builds a dialog and must
        // run on the UI thread.
        activity.message("Procurando atualização…");
        work.execute(() -> {
            try {
                // Unlike checkBackground, this ignores the autoUpdate setting and the check and
                // retry intervals.
                Update update = fetch(activity);
                activity.ui.post(() -> { if (update == null) activity.message("O Rumo está atualizado"); else offer(activity, update); });
            } catch (Exception error) { activity.ui.post(() -> activity.message("Não foi possível procurar atualização: " + error.getMessage())); }
        });
    }

    /** The screen came to the foreground: a due offer of a known update asks the user. */
    static void resumed(MainActivity activity) {
        // The screen is recorded before any early return, so checkBackground and
        // startConfirmationIfForeground see it even when nothing is offered.
        foreground = activity;
        String offer = store(activity).getString("update.offer", null);
        if (offer == null || !automatic(activity)) return;
        try {
            Update update = parse(new JSONObject(offer));
            // The stored offer is compared with the installed build again, because it may already
            // be installed. A running install or navigation counts as busy, and offerDue respects
            // the snooze set by "Depois".
            if (UpdatePolicy.canPresent(UpdatePolicy.updateIsNewer(update.version, installed(activity)), installing || NavigationService.running, false)
                    && UpdatePolicy.offerDue(store(activity).getLong("update.offerAt", 0), System.currentTimeMillis())) offer(activity, update);
        } catch (Exception unreadable) { store(activity).edit().remove("update.offer").apply(); }
    }

    static void offer(MainActivity activity, Update update) {
        // The size is shown in whole KB, rounded down and at least 1. For example, 500 bytes shows
        // 1 KB and 3,500,000 bytes shows 3417 KB.
        new AlertDialog.Builder(activity).setTitle("Atualização disponível")
                .setMessage("Versão " + update.name + " · " + Math.max(1, update.size / 1024) + " KB")
                .setPositiveButton("Instalar", (d, b) -> install(activity, update))
                .setNegativeButton("Depois", (d, b) -> store(activity).edit().putLong("update.offerAt", System.currentTimeMillis() + UpdatePolicy.SNOOZE_MS).apply())
                .show();
    }

    /** Downloads the APK, checks its size and SHA-256, writes it into an installer session and commits it. */
    static void install(MainActivity activity, Update update) {
        // installing is set on the calling thread before the task is queued, so a second tap on
        // "Instalar" returns here.
        if (installing) return;
        installing = true; activity.message("Baixando atualização…");
        Context app = activity.getApplicationContext();
        work.execute(() -> {
            try {
                byte[] apk = Net.request(update.apk, null);
                // The download must match the manifest size exactly, and that size must itself
                // pass validSize.
                if (apk.length != update.size || !UpdatePolicy.validSize(apk.length)) throw new IOException("tamanho não confere");
                StringBuilder hash = new StringBuilder();
                // Each byte becomes two lowercase hex digits. %x treats a negative byte as
                // unsigned, so -1 becomes "ff" and the whole digest is 64 characters.
                for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", value));
                // The expected value goes through normalizedHash so that it compares in the same
                // form as this lowercase hex.
                if (!hash.toString().equals(UpdatePolicy.normalizedHash(update.sha256))) throw new IOException("SHA-256 não confere");
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(app.getPackageName());
                int id = installer.createSession(params);
                // The session id is stored before writing, so cancelReceiverWork can abandon this
                // session later by id.
                store(app).edit().putInt("update.session", id).apply();
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    // fsync flushes the written bytes to the session before commit reads them.
                    try (OutputStream out = session.openWrite("rumo.apk", 0, apk.length)) { out.write(apk); session.fsync(out); }
                    Intent status = new Intent(UpdateInstallReceiver.ACTION).setPackage(app.getPackageName());
                    // The session id is the request code, so each session gets its own
                    // PendingIntent. It must be mutable because the installer adds its status
                    // extras to the broadcast.
                    session.commit(PendingIntent.getBroadcast(app, id, status, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                }
                // This only means the commit was handed over; the outcome arrives later through
                // the broadcast. Any exception before this point goes to reportInstallFailure,
                // which clears installing.
                activity.ui.post(() -> activity.message("Instalando atualização…"));
            } catch (Exception error) { reportInstallFailure(app, error.getMessage()); }
        });
    }

    /**
     * Launches the installer's confirmation over the resumed screen and returns true. It returns
     * false, launching nothing, when no screen is resumed.
     */
    static boolean startConfirmationIfForeground(Intent confirm) {
        MainActivity activity = foreground;
        if (activity == null) return false;
        activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** The installer's confirmation could not be shown: the session is abandoned. */
    static void cancelReceiverWork(Context context) {
        // The session is abandoned only if an id was stored. A RuntimeException, such as one for a
        // session that is already gone, is ignored, and the stored id is removed either way.
        installing = false;
        int id = store(context).getInt("update.session", -1);
        if (id >= 0) try { context.getPackageManager().getPackageInstaller().abandonSession(id); } catch (RuntimeException gone) { }
        store(context).edit().remove("update.session").apply();
    }

    /**
     * Keeps only the latest status code; each call overwrites the one before.
     */
    static void recordStatus(Context context, int status) { store(context).edit().putInt("update.status", status).apply(); }

    /**
     * Drops the offer and the session id, and cancels the notification. runOnUiThread lets this be
     * called from any thread.
     */
    static void finishSuccess(Context context) {
        installing = false;
        store(context).edit().remove("update.offer").remove("update.session").apply();
        clearNotification(context);
        MainActivity activity = foreground;
        if (activity != null) activity.runOnUiThread(() -> activity.message("Atualização instalada"));
    }

    /**
     * Clears installing so "Instalar" works again. The stored offer and session id stay as they
     * are. A null message gives the text with no detail after it.
     */
    static void reportInstallFailure(Context context, String message) {
        installing = false;
        String text = "Não foi possível instalar a atualização" + (message == null ? "" : ": " + message);
        MainActivity activity = foreground;
        if (activity != null) activity.runOnUiThread(() -> activity.message(text));
    }

    static void clearNotification(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // getSystemService can return null, so the cancel is guarded.
        if (notifications != null) notifications.cancel(NOTIFICATION);
    }
}
