/*
 * Robolectric tests that pin down the app's rules: how Subscription cuts and checks keys, reads
 * headers and body from the stub server that Rig.serve starts, and names servers; how XrayConfig
 * maps link parameters to Xray JSON; the TLS socket factory; FlowLayout wrapping; and
 * PlazmoVpnService's error and stop states. Rig's static code, body and headers are what the stub
 * answers for "raw-…" keys, so each test sets them before a fetch. The VPN state is static and
 * shared, so every test ends by sending STOP.
 */
package ru.torrarix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * serve resets the answer to 200 with an empty body and no headers before each test, and
     * starts the server only once per run.
     */
    @Before public void up() throws Exception { Rig.serve(); }

    @After public void down() { Rig.stopVpn(); }

    /**
     * A key is taken from the path after /sub/, with spaces, query, fragment and trailing slashes
     * dropped. Seven characters ("abc1234") fail while eight pass; an inner space or an empty path
     * gives null.
     */
    @Test public void keysAreCutFromLinksAndChecked() {
        assertEquals("abcd1234", Subscription.normalizeKey(" https://h/sub/abcd1234/?x=1#y "));
        assertEquals("abcd1234", Subscription.normalizeKey("abcd1234?x#y"));
        assertEquals("ab_cd-12", Subscription.normalizeKey("ab_cd-12//"));
        assertNull(Subscription.normalizeKey("abc1234"));
        assertNull(Subscription.normalizeKey("abcd 1234"));
        assertNull(Subscription.normalizeKey("https://h/sub/"));
    }

    private static final String LINK = "vless://u@h.example:8443?type=ws#🇩🇪 Германия";

    @Test public void subscriptionAnswerIsReadFromHeadersAndBody() throws Exception {
        Rig.headers.put("Profile-Title", "base64:" + Base64.getEncoder().encodeToString("Мой VPN".getBytes("UTF-8")));
        Rig.headers.put("Content-Disposition", "attachment; filename=\"anna\"");
        Rig.headers.put("Subscription-Userinfo", "upload=5; download=x; total; expire=7; total=9; other=1");
        Rig.body = Base64.getEncoder().encodeToString((LINK + "\r\nss://skip\n").getBytes("UTF-8"));
        Subscription s = Subscription.activate(app, "raw-b64");
        assertEquals("Мой VPN", s.title);
        assertEquals("anna", s.user);
        // The sum 21 is upload 5, download 0 for the unreadable "x", total 9 from the well-formed
        // pair, and expire 7; the bare "total" and "other" add nothing.
        assertEquals(5 + 0 + 9 + 7, s.upload + s.download + s.total + s.expire);
        assertEquals(1, s.servers.size());
        Rig.headers.clear();
        Rig.body = LINK + "\n" + LINK;
        // fetch reuses the key saved by activate, reads a plain (non-Base64) body and keeps
        // duplicate links. Without a Profile-Title header the title is "DemoVPN".
        s = Subscription.fetch(app);
        assertEquals("DemoVPN", s.title);
        assertEquals(2, s.servers.size());
        assertEquals(2, Subscription.cached(app).servers.size());
    }

    /**
     * plazmo-basic-0002 is a key from stubs/subs.txt. Each bad answer must throw: 401, 403 and 404
     * as a KeyException, and also 200, because the body is empty and so has no servers. 500 throws
     * some other exception. None of them may replace the saved key or the cached server list.
     */
    @Test public void rejectedKeysAndServerErrorsKeepTheEarlierKey() throws Exception {
        Subscription.activate(app, "plazmo-basic-0002");
        for (int code : new int[]{401, 403, 404, 200, 500}) {
            Rig.code = code;
            try {
                Subscription.activate(app, "raw-bad");
                fail();
            } catch (Exception e) {
                assertEquals(code != 500, e instanceof Subscription.KeyException);
            }
        }
        assertEquals("plazmo-basic-0002", Subscription.key(app));
        assertEquals("FI", Subscription.cached(app).servers.get(0).label);
    }

    /**
     * A flag gives the country code and "Reality" gives "·R". A name after " - " is dropped.
     * Repeats of the same plain label are numbered DE, DE2, DE3, while DE·GAME does not count
     * toward them. A link without a fragment is labelled SRV, and its host serves as the country.
     */
    @Test public void serverNamesGiveCodesAndLabels() {
        Subscription s = new Subscription();
        s.parseBody("vless://u@a:1#🇩🇪 Берлин Reality - VLESS\nvless://u@b#Финляндия CDN\n"
                + "vless://u@c:3#🇩🇪 Германия\nvless://u@d:4#🇩🇪 Игровой\nvless://u@e:5#🇩🇪 Германия\nvless://u@f:6\n"
                + "vless://u@g:7#🇩🇪 Германия");
        List<String> labels = new ArrayList<>();
        for (Subscription.Server sv : s.servers) labels.add(sv.label);
        assertEquals("[DE·R, FI·CDN, DE, DE·GAME, DE2, SRV, DE3]", labels.toString());
        Subscription.Server first = s.servers.get(0);
        assertEquals("🇩🇪 Берлин Reality", first.name);
        assertEquals("Берлин Reality", first.country);
        // The second link has no port, so 443 is used.
        assertEquals(443, s.servers.get(1).port);
        assertEquals("f", s.servers.get(5).country);
        Subscription back = Subscription.fromJson(s.toJson());
        assertEquals(s.servers.get(4).label, back.servers.get(4).label);
    }

    /**
     * The user id is percent-encoded, and a null third argument keeps the link's host as the
     * address; only the first outbound's streamSettings is returned.
     */
    private static JSONObject stream(String query) throws Exception {
        Subscription.Server sv = Subscription.parseServer("vless://id%40x@srv.example:443?" + query + "#n");
        JSONObject c = new JSONObject(XrayConfig.build(RuntimeEnvironment.getApplication(), sv, null));
        return c.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings");
    }

    @Test public void configFollowsTransportAndSecurity() throws Exception {
        assertEquals("/p", stream("type=ws&path=/p&host=h").getJSONObject("wsSettings").getString("path"));
        assertEquals("h", stream("type=httpupgrade&host=h").getJSONObject("httpupgradeSettings").getString("host"));
        assertEquals("svc", stream("type=grpc&serviceName=svc").getJSONObject("grpcSettings").getString("serviceName"));
        // splithttp becomes network "xhttp" with its mode, and kcp falls back to "tcp".
        JSONObject x = stream("type=splithttp&mode=packet-up");
        assertEquals("xhttp", x.getString("network"));
        assertEquals("packet-up", x.getJSONObject("xhttpSettings").getString("mode"));
        assertEquals("tcp", stream("type=kcp").getString("network"));
        // With no sni, host becomes the TLS serverName, and alpn is split at the comma into two
        // entries.
        JSONObject tls = stream("security=tls&host=cdn.example&fp=firefox&alpn=h2,http/1.1").getJSONObject("tlsSettings");
        assertEquals("cdn.example", tls.getString("serverName"));
        assertEquals("firefox", tls.getString("fingerprint"));
        assertEquals(2, tls.getJSONArray("alpn").length());
        JSONObject r = stream("security=reality&pbk=K&sid=S").getJSONObject("realitySettings");
        // For reality, serverName defaults to the link host, fingerprint to chrome and spiderX to
        // "/".
        assertEquals("srv.example chrome K S /", r.getString("serverName") + " " + r.getString("fingerprint")
                + " " + r.getString("publicKey") + " " + r.getString("shortId") + " " + r.getString("spiderX"));
        assertEquals("s.example", stream("security=tls&sni=s.example&host=h").getJSONObject("tlsSettings").getString("serverName"));
        Subscription.Server sv = Subscription.parseServer("vless://id%40x@srv.example:8443?flow=f#n");
        // The third argument replaces only the address; the port 8443 and the decoded id "id@x"
        // come from the link.
        JSONObject vnext = new JSONObject(XrayConfig.build(app, sv, "10.1.2.3")).getJSONArray("outbounds")
                .getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("10.1.2.3:8443", vnext.getString("address") + ":" + vnext.getInt("port"));
        assertEquals("id@x", vnext.getJSONArray("users").getJSONObject(0).getString("id"));
    }

    /**
     * The base context allows only TLSv1.1, and the stub server's port just gives a listening
     * socket to connect to. Sorting through TreeSet makes the check ignore the order of the
     * enabled protocols.
     */
    @Test public void tlsFactoryKeepsOnlyTls12And13() throws Exception {
        SSLContext old = SSLContext.getInstance("TLSv1.1");
        old.init(null, null, null);
        int port = java.net.URI.create(System.getProperty("plazmo.base")).getPort();
        try (Socket s = new Tls12SocketFactory(old.getSocketFactory()).createSocket("127.0.0.1", port)) {
            assertEquals("[TLSv1.2, TLSv1.3]", new TreeSet<>(Arrays.asList(((SSLSocket) s).getEnabledProtocols())).toString());
        }
    }

    @Test public void flowLayoutWrapsIntoRows() {
        // With spacing 10 across and 5 down, two 40-wide children fit in 95 (0–40, 50–90). The
        // third would need 100–140, so it wraps to top 20+5=25, and the height is 20+5+20=45.
        FlowLayout f = new FlowLayout(app, 10, 5);
        for (int i = 0; i < 3; i++) f.addView(new View(app), new ViewGroup.LayoutParams(40, 20));
        f.measure(MeasureSpec.makeMeasureSpec(95, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        f.layout(0, 0, 95, f.getMeasuredHeight());
        assertEquals(45, f.getMeasuredHeight());
        assertEquals(50, f.getChildAt(1).getLeft());
        assertEquals(25, f.getChildAt(2).getTop());
        assertEquals(0, f.getChildAt(2).getLeft());
    }

    /**
     * Calls onStartCommand directly with the server index, as Rig.deliver would pass on a started
     * intent.
     */
    private static void start(ServiceController<PlazmoVpnService> svc, int index) {
        svc.get().onStartCommand(new Intent("ru.torrarix.vpn.START").putExtra("index", index), 0, 1);
    }

    @Test public void serviceFailsCleanlyAndStopWinsOverConnecting() throws Exception {
        ServiceController<PlazmoVpnService> svc = Rig.service();
        // No subscription has been activated yet, so the start fails without a server list.
        start(svc, 0);
        Rig.await(() -> PlazmoVpnService.state() == PlazmoVpnService.State.ERROR);
        assertEquals("нет списка серверов", PlazmoVpnService.detail());
        Subscription.activate(app, "plazmo-demo-2026");
        svc = Rig.service();
        // The demo subscription's fifth server has a host that cannot be resolved. The failure
        // must also take the service out of the foreground and stop it.
        start(svc, 4);
        Rig.await(() -> PlazmoVpnService.state() == PlazmoVpnService.State.ERROR);
        assertEquals("адрес nowhere.invalid не найден", PlazmoVpnService.detail());
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        svc = Rig.service();
        synchronized (svc.get()) { // the connecting thread can't finish before the STOP
            start(svc, 0);
            svc.get().onStartCommand(new Intent("ru.torrarix.vpn.STOP"), 0, 2);
        }
        // After the lock is released the connecting thread may run. The state must still be IDLE,
        // and the log must not say it connected.
        Thread.sleep(500);
        assertEquals(PlazmoVpnService.State.IDLE, PlazmoVpnService.state());
        assertFalse(AppLog.dump().contains("Подключено через DE·R"));
    }
}
