package ru.torrarix.vpn;

import android.content.Context;

/** Выбранный сервер: ключ "selected" в настройках "plazmo", его же сбрасывает Subscription.activate. */
final class Prefs {
    static int selected(Context c) { return Subscription.prefs(c).getInt("selected", 0); }

    static void setSelected(Context c, int i) { Subscription.prefs(c).edit().putInt("selected", i).apply(); }
}
