/*
 * Receives package-installer status broadcasts for update sessions and routes each outcome to
 * UpdateManager: confirmation, cancellation, success or failure.
 */
package br.com.alrevik.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Installer status callback for update sessions. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    public static final String ACTION =
            "br.com.alrevik.gps.UPDATE_INSTALL_STATUS";

    @Override public void onReceive(Context context, Intent intent) {
        // Ignores intents whose action differs or that are not explicitly addressed to this
        // package.
        if (intent == null || !ACTION.equals(intent.getAction())
                || !context.getPackageName().equals(intent.getPackage())) return;
        // A missing status extra is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // When user confirmation is needed, the installer's intent is handed to UpdateManager. If
        // the extra is absent or that call returns false, receiver work is cancelled instead.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null || !UpdateManager.startConfirmationIfForeground(confirm)) {
                UpdateManager.cancelReceiverWork(context);
            }
        } else {
            // Every other status is recorded first; only STATUS_SUCCESS takes the success path,
            // and all the rest report a failure.
            UpdateManager.recordStatus(context, status);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                UpdateManager.finishSuccess(context);
            } else UpdateManager.reportInstallFailure(context, null);
        }
    }
}
