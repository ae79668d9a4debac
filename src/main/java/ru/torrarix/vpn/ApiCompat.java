/*
 * Thin static wrappers that forward to Android calls added in newer API levels (self-permission
 * checks, notification channels and builders, foreground service start and stop), taking the
 * activity or service as receiver so callers can keep each call behind an SDK_INT check, as
 * MainActivity does.
 */
package ru.torrarix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Обёртки над вызовами API, появившимися в новых версиях Android. */
final class ApiCompat {
    static int checkPermission(MainActivity a, String p) { return a.checkSelfPermission(p); }
    static Notification.Builder newNotificationBuilder(Context c, String id) {
        return new Notification.Builder(c, id);
    }
    static NotificationChannel newChannel(String id, CharSequence n, int imp) {
        return new NotificationChannel(id, n, imp);
    }
    static ComponentName startForegroundService(MainActivity a, Intent i) {
        return a.startForegroundService(i);
    }
    static void requestPermissions(MainActivity a, String[] p, int r) { a.requestPermissions(p, r); }
    /**
     * Int-flags form of stopForeground, available from API level 24.
     */
    static void stopForeground(PlazmoVpnService s, int flags) { s.stopForeground(flags); }
    /**
     * Three-argument startForeground passes a foreground service type and needs API level 29.
     */
    static void startForeground(PlazmoVpnService s, int id, Notification n, int type) {
        s.startForeground(id, n, type);
    }
}
