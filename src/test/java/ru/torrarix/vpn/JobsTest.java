package ru.torrarix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torrarix.vpn.Rig.await;
import static ru.torrarix.vpn.Rig.screen;
import static ru.torrarix.vpn.Rig.tap;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import stubs.ShadowVpnBuilder;

/** One test a job of the app, driven as a user or the system would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { Rig.serve(); }

    @After public void down() { Rig.stopVpn(); }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The main screen of the demo key, with its refresh done. */
    private MainActivity main() throws Exception {
        Subscription.activate(app, "plazmo-demo-2026");
        MainActivity a = launch().get();
        await(() -> screen(a).contains(" мс"));
        return a;
    }

    private static void type(Activity a, String text) {
        ((EditText) Device.find(Device.screen(a), v -> v instanceof EditText)).setText(text);
    }

    private static TextView view(Activity a, String text) {
        return (TextView) Device.find(Device.screen(a), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    @Test public void firstLaunchShowsKeyScreen() {
        String s = screen(launch().get());
        for (String t : new String[]{"Добро пожаловать в PlazmoVPN", "[например TWlzaGEs…]", "Активировать",
                "Вставить из буфера обмена", "напиши на сайт поддержки."})
            assertTrue(t, s.contains(t));
    }

    @Test public void textThatIsNoKeyIsRefusedAtOnce() {
        MainActivity a = launch().get();
        type(a, "не ключ");
        tap(a, "Активировать");
        assertTrue(screen(a).contains("Это не похоже на ключ"));
        assertNull(Subscription.key(app));
    }

    @Test public void activationStoresTheKeyOrSaysWhy() throws Exception {
        Rig.code = 500;
        MainActivity a = launch().get();
        type(a, "raw-down-1");
        tap(a, "Активировать");
        await(() -> screen(a).contains("Нет связи с сервером, попробуй ещё раз."));
        type(a, "https://vpn.service.example/sub/nosuch-key/?a=1#b");
        tap(a, "Активировать");
        await(() -> screen(a).contains("Ключ не подошёл: ключ не найден."));
        type(a, "https://vpn.service.example/sub/plazmo-demo-2026/?a=1#b");
        tap(a, "Активировать");
        await(() -> screen(a).contains("VPN сервер:"));
        assertEquals("plazmo-demo-2026", Subscription.key(app));
        assertTrue(Subscription.boundAt(app) > 0);
        assertEquals(6, Subscription.cached(app).servers.size());
    }

    @Test public void pastePutsClipboardIntoKeyField() {
        MainActivity a = launch().get();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("k", "  plazmo-basic-0002 "));
        tap(a, "Вставить из буфера обмена");
        assertTrue(screen(a).contains("plazmo-basic-0002\n"));
    }

    @Test public void mainScreenShowsSubscriptionAndKeepsCacheWhenRefreshFails() throws Exception {
        String s = screen(main());
        for (String t : new String[]{"127.0.0.1 🇩🇪 Германия Reality", "DE·R\nDE·CDN\nDE\nDE2\nNL·GAME\nFI\n",
                "Активна до 1 января 2027", "Использовано 6,7 ГБ из 100,0 ГБ"})
            assertTrue(t, s.contains(t));
        Subscription.prefs(app).edit().putString("sub_key", "raw-gone").commit();
        Rig.code = 500;
        MainActivity a = launch().get();
        await(() -> screen(a).contains("Нет связи с сервером подписки"));
        assertTrue(screen(a).contains("NL·GAME"));
    }

    @Test public void chosenServerIsActivePingedAndKept() throws Exception {
        MainActivity a = main();
        tap(a, "DE2");
        assertEquals(0xFFFFFFFF, view(a, "DE2").getCurrentTextColor());
        assertEquals(MainActivity.BLUE, view(a, "DE·R").getCurrentTextColor());
        await(() -> screen(a).contains("127.0.0.1 🇩🇪 Германия  недоступен"));
        MainActivity again = launch().get();
        assertEquals(0xFFFFFFFF, view(again, "DE2").getCurrentTextColor());
    }

    @Test public void powerButtonConnectsReconnectsAndDisconnects() throws Exception {
        MainActivity a = main();
        ShadowActivity sa = shadowOf(a);
        sa.getNextStartedActivityForResult();   // the notification permission
        tap(a, "Подключить или отключить VPN");
        ShadowActivity.IntentForResult consent = sa.getNextStartedActivityForResult();
        sa.receiveResult(consent.intent, Activity.RESULT_OK, null);
        ServiceController<PlazmoVpnService> svc = Rig.service();
        synchronized (svc.get()) { // the connecting thread waits until this is seen
            Rig.deliver(svc);
            assertTrue(screen(a).contains("Подключаюсь…"));
        }
        await(() -> screen(a).contains("Подключено. Весь трафик идёт через DE·R."));
        tap(a, "FI");
        Rig.deliver(svc);
        await(() -> screen(a).contains("через FI."));
        tap(a, "Подключить или отключить VPN");
        Rig.deliver(svc);
        assertTrue(screen(a).contains("Нажми кнопку, чтобы подключиться."));
        tap(a, "NL·GAME");
        tap(a, "Подключить или отключить VPN");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Rig.deliver(Rig.service());
        await(() -> screen(a).contains("Не удалось подключиться: адрес nowhere.invalid не найден"));
    }

    @Test public void serviceRunsTheTunnelUntilRevoked() throws Exception {
        Subscription.activate(app, "plazmo-demo-2026");
        ServiceController<PlazmoVpnService> svc = Rig.service();
        svc.get().onStartCommand(new Intent("ru.torrarix.vpn.START").putExtra("index", 5), 0, 1);
        await(() -> PlazmoVpnService.state() == PlazmoVpnService.State.CONNECTED);
        assertEquals("FI", PlazmoVpnService.activeLabel());
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("Подключено через FI", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowVpnBuilder.established.containsAll(Arrays.asList(
                "route 0.0.0.0/0", "route ::/0", "exclude ru.torrarix.vpn")));
        svc.get().onRevoke();
        assertEquals(PlazmoVpnService.State.IDLE, PlazmoVpnService.state());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
    }

    @Test public void profileDialogShowsSubscriptionAndRefreshes() throws Exception {
        MainActivity a = main();
        tap(a, "Подписка");
        String s = screen(a);
        for (String t : new String[]{"Профиль: ivan", "Сервис: Plazmo Демо", "Серверов: 6", "Лимит: 100,0 ГБ",
                "Срок: 01.01.2027", "NL·GAME — 🇳🇱 Нидерланды игровой"})
            assertTrue(t, s.contains(t));
        AppLog.clear();
        tap(a, "Обновить");
        await(() -> AppLog.dump().contains("Подписка обновлена: 6 серверов"));
    }

    @Test public void settingsShowMaskedKeyAndBindDate() throws Exception {
        MainActivity a = main();
        tap(a, "v1.0.3");
        assertTrue(screen(a).contains("Ключ: plaz…2026\nПривязан: "));
    }

    @Test public void logDialogShowsCopiesAndClears() throws Exception {
        MainActivity a = main();
        AppLog.i("строка журнала");
        tap(a, "Журнал");
        assertTrue(screen(a).contains("строка журнала"));
        tap(a, "Копировать");
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().contains("строка журнала"));
        tap(a, "Журнал");
        tap(a, "Очистить");
        assertEquals("", AppLog.dump());
    }

    @Test public void supportLinkOpensSubscriptionsAddressOrTheFixedOne() throws Exception {
        MainActivity a = main();
        tap(a, "сайт поддержки");
        assertEquals("https://help.plazmo.example/chat", shadowOf(a).getNextStartedActivity().getDataString());
        Subscription.activate(app, "plazmo-basic-0002");
        MainActivity b = launch().get();
        tap(b, "сайт поддержки");
        assertEquals("https://support.example", shadowOf(b).getNextStartedActivity().getDataString());
    }

    @Test public void mainScreenAsksForNotifications() throws Exception {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main()).getLastRequestedPermission().requestedPermissions[0]);
    }
}
