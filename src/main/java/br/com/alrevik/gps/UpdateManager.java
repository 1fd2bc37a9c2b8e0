package br.com.alrevik.gps;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

/** Self-update: check, notify, download, verify and install. */
final class UpdateManager {
    private UpdateManager() { }

    /** The Ajustes setting, on unless turned off. */
    static boolean automatic(Context context) { return context.getSharedPreferences("rumo", Context.MODE_PRIVATE).getBoolean("autoUpdate", true); }
    static void checkNow(android.app.Activity activity) { }
    static void clearNotification(Context context) { }
    static void checkBackground(Context context, AtomicBoolean stopped, Runnable done) { done.run(); }
    static boolean startConfirmationIfForeground(Intent confirm) { return false; }
    static void cancelReceiverWork(Context context) { }
    static void recordStatus(Context context, int status) { }
    static void finishSuccess(Context context) { }
    static void reportInstallFailure(Context context, String message) { }
}
