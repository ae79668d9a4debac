/*
 * Stand-in for Xray-core. The real core is a native library that can't run here: this one takes
 * the same call, checks the config it is given (a vless outbound tagged "proxy" with a server) and
 * prints the config it runs and the TUN descriptor; it moves no traffic.
 */
package xray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XrayCore {
    private static boolean running;

    /** Starts the core on config (Xray JSON) over the TUN descriptor; throws on an unusable config. */
    public static synchronized void start(String config, int tunFd) throws Exception {
        JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject o = outbounds.getJSONObject(i);
            if (!"proxy".equals(o.optString("tag")) || !"vless".equals(o.optString("protocol"))) continue;
            JSONObject server = o.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            if (running) stop();
            System.out.println("xray: start on tun fd " + tunFd + ", server "
                    + server.getString("address") + ":" + server.getInt("port") + "\n" + config);
            running = true;
            return;
        }
        throw new Exception("no vless proxy outbound in config");
    }

    public static synchronized void stop() {
        if (running) System.out.println("xray: stopped");
        running = false;
    }
}
