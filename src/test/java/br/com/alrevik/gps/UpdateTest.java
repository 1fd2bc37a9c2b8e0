/*
 * Runs the update flow through MainActivity and the background job against the services, whose
 * replies the services.sha256 and services.minimum properties change. job() runs UpdateJobService
 * once to its end, later() makes the next check due, and offered() waits for the update dialog
 * opened from the menu. answer() delivers an installer status through the session's PendingIntent.
 * The tests cover notification rules, install success, failure and hash mismatch, a required
 * minimum blocking navigation, and UpdateInstallReceiver's handling of each status.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update the app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * System properties and static flags outlive each test inside the JVM, so they are reset after
     * every test.
     */
    @After public void reset() {
        System.clearProperty("services.sha256"); System.clearProperty("services.minimum");
        NavigationService.running = false; UpdateManager.installing = false;
    }

    static void job() throws Exception {
        // The job is created directly and started without JobParameters; the test waits until the
        // shadow records it as finished.
        UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        job.onStartJob(null);
        RumoStart.await(() -> shadowOf(job).getIsJobFinished());
    }

    /** Half an hour passes since the last check. */
    static void later() {
        // Backdating update.checked by 31 minutes makes the next job's check due again.
        UpdateManager.store(RuntimeEnvironment.getApplication()).edit().putLong("update.checked", System.currentTimeMillis() - Duration.ofMinutes(31).toMillis()).apply();
    }

    @Test public void theJobNotifiesANewerVersionOnceAndNotWhileNavigating() throws Exception {
        // The activity is paused so that the job runs with no activity resumed.
        RumoStart.launch(); RumoStart.controller.pause();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // While navigation runs, the job posts no notification.
        NavigationService.running = true;
        job();
        assertEquals(0, shadowOf(notifications).size());
        NavigationService.running = false; later();
        job();
        assertEquals("Atualização do Rumo disponível", shadowOf(shadowOf(notifications).getNotification(UpdateManager.NOTIFICATION)).getContentTitle());
        // A build already notified is not notified again, even after the notification has been
        // cleared.
        notifications.cancelAll(); later();
        job();
        assertEquals(0, shadowOf(notifications).size());
    }

    static AlertDialog offered(MainActivity activity) throws Exception {
        MenusTest.menu(activity, 2, 3);
        // Waits until the dialog on screen is the one titled "Atualização disponível".
        RumoStart.await(() -> MenusTest.dialog().isShowing() && shadowOf(MenusTest.dialog()).getTitle().equals("Atualização disponível"));
        return MenusTest.dialog();
    }

    /**
     * Plays the installer's answer through the session's status intent (Robolectric's own answer
     * to a commit carries no status, which the receiver takes as a failure).
     */
    static void answer(PackageInstaller installer, int session, int status) throws Exception {
        // Exactly one installer session must exist with that id before it is answered.
        assertEquals(1, installer.getAllSessions().stream().filter(info -> info.getSessionId() == session).count());
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE looks up the PendingIntent the app made for this session, with the
        // session id as request code, instead of making a new one. FLAG_MUTABLE lets the fill-in
        // intent add the status extra.
        PendingIntent.getBroadcast(app, session, new Intent(UpdateInstallReceiver.ACTION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        RumoStart.idle();
    }

    @Test public void installingVerifiesTheApkAndTheInstallerAnswerFinishesTheFlow() throws Exception {
        MainActivity activity = RumoStart.launch();
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        offered(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RumoStart.await(() -> activity.status.getText().toString().equals("Instalando atualização…"));
        // The session id the flow stored is read back so the answer reaches that session.
        answer(installer, UpdateManager.store(activity).getInt("update.session", -1), PackageInstaller.STATUS_SUCCESS);
        assertEquals("Atualização instalada", activity.status.getText().toString());

        offered(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RumoStart.await(() -> activity.status.getText().toString().equals("Instalando atualização…"));
        answer(installer, UpdateManager.store(activity).getInt("update.session", -1), PackageInstaller.STATUS_FAILURE);
        assertEquals("Não foi possível instalar a atualização", activity.status.getText().toString());

        // A wrong SHA-256 fails verification before any session is opened, so the session count
        // stays the same.
        System.setProperty("services.sha256", "ab".repeat(32));
        int sessions = installer.getAllSessions().size();
        offered(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RumoStart.await(() -> activity.status.getText().toString().equals("Não foi possível instalar a atualização: SHA-256 não confere"));
        assertEquals(sessions, installer.getAllSessions().size());
    }

    @Test public void aRequiredMinimumBlocksNavigationAndOffersTheUpdate() throws Exception {
        // A minimum of 721 makes an update required for this run.
        System.setProperty("services.minimum", "721");
        MainActivity activity = DriveTest.northFirst();
        offered(activity).dismiss();
        // Guiar is refused with a message and no service is set; the update offer is then shown
        // again.
        RumoStart.find(activity.panel, "Guiar").performClick();
        assertEquals("Atualização obrigatória pendente: instale a nova versão para navegar", activity.status.getText().toString());
        assertNull(activity.service);
        RumoStart.await(() -> MenusTest.dialog().isShowing() && shadowOf(MenusTest.dialog()).getTitle().equals("Atualização disponível"));
    }

    @Test public void theReceiverFollowsTheInstallerStatus() throws Exception {
        MainActivity activity = RumoStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent pending = new Intent(UpdateInstallReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm);
        // A pending-user-action status starts the confirmation intent it carries.
        receiver.onReceive(app, pending);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // A success status on an intent not addressed to this package does not report the install
        // as done.
        receiver.onReceive(app, new Intent(UpdateInstallReceiver.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        RumoStart.idle();
        assertFalse(activity.status.getText().toString().equals("Atualização instalada"));

        // While the activity is paused, the pending-user-action status drops the stored session
        // (back to -1). The confirmation is not started, as the final assert shows.
        UpdateManager.store(app).edit().putInt("update.session", 7).apply();
        RumoStart.controller.pause();
        receiver.onReceive(app, pending);
        assertEquals(-1, UpdateManager.store(app).getInt("update.session", -1));

        // An intent without a status is stored as STATUS_FAILURE.
        receiver.onReceive(app, new Intent(UpdateInstallReceiver.ACTION).setPackage(app.getPackageName()));
        assertEquals(PackageInstaller.STATUS_FAILURE, UpdateManager.store(app).getInt("update.status", 0));
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
