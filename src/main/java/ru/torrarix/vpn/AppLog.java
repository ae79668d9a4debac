package ru.torrarix.vpn;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Журнал приложения: строки с временем, общие для активити и VPN-сервиса (один процесс). */
final class AppLog {
    private static final StringBuilder lines = new StringBuilder();

    static synchronized void i(String msg) {
        Log.i("PlazmoVPN", msg);
        lines.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()))
             .append("  ").append(msg).append('\n');
    }

    static synchronized String dump() { return lines.toString(); }

    static synchronized void clear() { lines.setLength(0); }
}
