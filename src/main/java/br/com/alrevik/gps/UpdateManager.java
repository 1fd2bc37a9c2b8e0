package br.com.alrevik.gps;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

/** Self-update: check, notify, download, verify and install. */
final class UpdateManager {
    private UpdateManager() { }

    static boolean automatic(Context context) { return false; }
    static void clearNotification(Context context) { }
    static void checkBackground(Context context, AtomicBoolean stopped, Runnable done) { done.run(); }
    static boolean startConfirmationIfForeground(Intent confirm) { return false; }
    static void cancelReceiverWork(Context context) { }
    static void recordStatus(Context context, int status) { }
    static void finishSuccess(Context context) { }
    static void reportInstallFailure(Context context, String message) { }
}
