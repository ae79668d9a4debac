package ru.torrarix.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.SubServer;

/**
 * Test helpers: the subscription stand-in on the port of plazmo.base, with keys "raw-…" answered
 * by code, headers and body that a test sets; waiting for the app's threads; the device's part.
 */
final class Rig {
    static int code;
    static String body;
    static final Map<String, String> headers = new HashMap<>();
    private static HttpServer server;

    static synchronized void serve() throws Exception {
        code = 200; body = ""; headers.clear();
        if (server != null) return;
        server = SubServer.start(URI.create(System.getProperty("plazmo.base")).getPort(), Paths.get("stubs/subs.txt"));
        server.createContext("/sub/raw-", ex -> {
            headers.forEach(ex.getResponseHeaders()::add);
            SubServer.send(ex, code, body);
        });
    }

    /** Runs the main looper until ok holds (8 s at most). */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !ok.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ok.getAsBoolean());
    }

    /** What the screen (or the open dialog) shows. */
    static String screen(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        Device.texts(Device.screen(a), sb);
        return sb.toString();
    }

    static void tap(Activity a, String what) {
        assertTrue(what, Device.tap(Device.screen(a), what));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service gets the intents that the app started, as the system would hand them on. */
    static PlazmoVpnService deliver(ServiceController<PlazmoVpnService> svc) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            svc.get().onStartCommand(i, 0, 1);
        return svc.get();
    }

    static ServiceController<PlazmoVpnService> service() {
        return Robolectric.buildService(PlazmoVpnService.class).create();
    }

    /** Brings the shared VPN state back to idle. */
    static void stopVpn() {
        service().get().onStartCommand(new Intent("ru.torrarix.vpn.STOP"), 0, 1);
    }
}
