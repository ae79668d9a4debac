package ru.torrarix.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowVpnBuilder;

/**
 * The start (README): Robolectric stands for the phone. Launches MainActivity and reads commands
 * from standard input: show, type TEXT, tap TEXT, clip TEXT, wait [S], restart, quit. Between
 * commands it does the device's part: runs the main looper, starts the services the app starts,
 * grants the VPN consent and prints opened links, permission requests and the VPN notification.
 * Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class Device {
    private ActivityController<MainActivity> activity;
    private ServiceController<PlazmoVpnService> service;
    private int startId;
    private String note = "";
    private Object permission;
    private Object tun;

    @Test public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int sp = line.indexOf(' ');
            String cmd = sp < 0 ? line : line.substring(0, sp), arg = sp < 0 ? "" : line.substring(sp + 1).trim();
            System.out.println("> " + line);
            switch (cmd) {
                case "quit": return;
                case "show": show(); break;
                case "type": type(arg); break;
                case "tap": if (!tap(screen(activity.get()), arg)) System.out.println("nothing to tap: " + arg); break;
                case "clip":
                    ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("clip", arg));
                    break;
                case "wait":
                    long end = System.currentTimeMillis() + (long) (1000 * (arg.isEmpty() ? 1 : Double.parseDouble(arg)));
                    while (System.currentTimeMillis() < end) { settle(); Thread.sleep(50); }
                    break;
                case "restart":
                    Dialog d = dialog();
                    if (d != null) d.dismiss();
                    activity.pause().stop().destroy();
                    activity = Robolectric.buildActivity(MainActivity.class).setup();
                    break;
                default: System.out.println("commands: show, type TEXT, tap TEXT, clip TEXT, wait [S], restart, quit");
            }
            settle();
        }
    }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The device's part between commands. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity sa = shadowOf(activity.get());
        // The system's VPN consent, answered as granted.
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode < 0 || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) continue;
            System.out.println("[system] VPN consent asked: granted");
            ShadowVpnService.setPrepareResult(null);
            sa.receiveResult(r.intent, Activity.RESULT_OK, null);
        }
        for (Intent i; (i = sa.getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction())) System.out.println("[system] opened " + i.getData());
        if (sa.getLastRequestedPermission() != null && sa.getLastRequestedPermission() != permission) {
            permission = sa.getLastRequestedPermission();
            System.out.println("[system] permission asked: " + Arrays.toString(sa.getLastRequestedPermission().requestedPermissions));
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(PlazmoVpnService.class, i).create();
            service.get().onStartCommand(i, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String now = "";
        if (service != null) {
            ShadowService ss = shadowOf(service.get());
            Notification n = ss.getLastForegroundNotification();
            if (n != null && !ss.isForegroundStopped())
                now = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (ss.isStoppedBySelf()) { service.destroy(); service = null; System.out.println("[system] VPN service stopped"); }
        }
        if (!now.equals(note)) System.out.println("[system] notification: " + (now.isEmpty() ? "none" : now));
        note = now;
        if (ShadowVpnBuilder.established != tun) {
            tun = ShadowVpnBuilder.established;
            System.out.println("[system] TUN up: " + tun);
        }
    }

    /** The open dialog's window, else the activity's. */
    static View screen(Activity a) {
        Dialog d = dialog();
        return (d != null ? d.getWindow() : a.getWindow()).getDecorView();
    }

    private void show() throws Exception {
        View root = activity.get().getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        texts(root, out);
        Dialog d = dialog();
        if (d != null) { out.append("--- dialog ---\n"); texts(d.getWindow().getDecorView(), out); }
        System.out.print(out);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        root.draw(c);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream f = new FileOutputStream("target/screen.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, f); }
    }

    /** Texts of shown views, hints of empty fields, descriptions of text-less views. */
    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : "";
        if (s.length() > 0) out.append(s.toString().trim()).append('\n');
        else if (v instanceof EditText && ((EditText) v).getHint() != null) out.append("[").append(((EditText) v).getHint()).append("]\n");
        else if (v.getContentDescription() != null) out.append("(").append(v.getContentDescription()).append(")\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private void type(String text) {
        View e = find(screen(activity.get()), v -> v instanceof EditText);
        if (e == null) System.out.println("no text field");
        else ((EditText) e).setText(text);
    }

    /** Taps a view by its text or description, else a link by its text; false when there is none. */
    static boolean tap(View root, String what) {
        View v = find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().trim().equals(what)
                || what.contentEquals(String.valueOf(x.getContentDescription())));
        if (v != null) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v.performClick();
        }
        View t = find(root, x -> link(x, what) != null);
        if (t != null) link(t, what).onClick(t);
        return t != null;
    }

    static ClickableSpan link(View v, String what) {
        if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) return null;
        Spanned s = (Spanned) ((TextView) v).getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
            if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(what)) return span;
        return null;
    }

    static View find(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }
}
