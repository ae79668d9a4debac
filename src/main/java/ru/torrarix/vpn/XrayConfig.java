package ru.torrarix.vpn;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** VLESS-ссылка → JSON-конфиг Xray-core: tun inbound xray0 и vless proxy-outbound;
 * локальные сети идут напрямую, остальной трафик — в proxy. Безопасность tls или
 * reality; транспорты tcp / ws / xhttp / httpupgrade / grpc — из query-параметра `type` */
public final class XrayConfig {

    /** server — выбранный vless-сервер из подписки. serverAddress — адрес, к
     * которому подключаться вместо server.host (если не null). */
    public static String build(Context ctx, Subscription.Server server, String serverAddress) throws Exception {
        Uri u = Uri.parse(server.uri);
        // The URI's user info part holds the VLESS id and is percent-decoded before use.
        String id = Subscription.dec(u.getUserInfo());          // uuid
        String net = q(u, "type", "tcp");
        String security = q(u, "security", "none");   // "reality" → realitySettings

        JSONObject user = new JSONObject().put("id", id)
                .put("encryption", q(u, "encryption", "none")).put("level", 8);
        String flow = q(u, "flow", "");
        if (!flow.isEmpty()) user.put("flow", flow);

        // A non-null serverAddress replaces only the address to dial; SNI below still falls back
        // to the host parameter or server.host.
        JSONObject vnext = new JSONObject().put("address", serverAddress != null ? serverAddress : server.host)
                .put("port", server.port)
                .put("users", new JSONArray().put(user));

        JSONObject streamSettings = new JSONObject()
                .put("network", net)
                .put("security", security);

        String host = q(u, "host", "");
        String path = q(u, "path", "/");
        String sni = q(u, "sni", "");
        // SNI is taken from "sni", else from "host", else from the server's own host.
        if (sni.isEmpty()) sni = !host.isEmpty() ? host : server.host;
        String fp = q(u, "fp", "");

        // "splithttp" is written as "xhttp", and any unknown type falls back to tcp with no
        // transport settings.
        switch (net) {
            case "ws":
                JSONObject wsSettings = new JSONObject().put("path", path);
                if (!host.isEmpty()) wsSettings.put("host", host);
                streamSettings.put("wsSettings", wsSettings);
                break;
            case "httpupgrade":
                JSONObject http = new JSONObject().put("path", path);
                if (!host.isEmpty()) http.put("host", host);
                streamSettings.put("httpupgradeSettings", http);
                break;
            case "grpc":
                streamSettings.put("grpcSettings",
                        new JSONObject().put("serviceName", q(u, "serviceName", "")));
                break;
            case "xhttp":
            case "splithttp": {
                JSONObject xs = new JSONObject().put("path", path)
                        .put("mode", q(u, "mode", "auto"));
                if (!host.isEmpty()) xs.put("host", host);
                streamSettings.put("network", "xhttp").put("xhttpSettings", xs);
                break;
            }
            default:
                streamSettings.put("network", "tcp");
        }

        // Any other security value is written as given, with no settings object.
        switch (security) {
            case "tls": {
                JSONObject tls = new JSONObject()
                        .put("serverName", sni)
                        .put("allowInsecure", false);
                if (!fp.isEmpty()) tls.put("fingerprint", fp);
                String alpn = q(u, "alpn", "");
                if (!alpn.isEmpty())
                    tls.put("alpn", new JSONArray(Arrays.asList(alpn.split(","))));
                // ниже API 25 корневые сертификаты для проверки берутся из assets/roots.pem
                if (Build.VERSION.SDK_INT < 25) tls.put("certificates", new JSONArray()
                        .put(new JSONObject().put("usage", "verify").put("certificate", pemLines(ctx))));
                streamSettings.put("tlsSettings", tls);
                break;
            }
            case "reality":
                streamSettings.put("realitySettings", new JSONObject()
                        .put("serverName", sni)
                        .put("fingerprint", fp.isEmpty() ? "chrome" : fp)
                        .put("publicKey", q(u, "pbk", ""))
                        .put("shortId", q(u, "sid", ""))
                        .put("spiderX", q(u, "spx", "/")));
        }

        JSONObject proxy = new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vless")
                .put("settings", new JSONObject()
                        .put("vnext", new JSONArray().put(vnext)))
                .put("streamSettings", streamSettings)
                .put("mux", new JSONObject().put("enabled", false));

        // The inbound's userLevel 8 matches the user level above and the policy level below.
        JSONObject tunInbound = new JSONObject().put("tag", "tun").put("port", 0)
                .put("protocol", "tun")
                .put("settings", new JSONObject().put("name", "xray0").put("mtu", 1500).put("userLevel", 8))
                .put("sniffing", new JSONObject().put("enabled", true)
                        .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
                        .put("routeOnly", true));  // распознанный домен — только для матча правил routing'а

        // proxy is listed first, which Xray uses as the default outbound when no rule matches.
        JSONArray outbounds = new JSONArray()
                .put(proxy)
                .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));

        // Rules are checked in order: private, loopback, link-local and CGNAT ranges go direct
        // first, then all TCP and UDP goes to proxy.
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("type", "field").put("outboundTag", "direct")
                        .put("ip", new JSONArray()
                                .put("10.0.0.0/8").put("172.16.0.0/12").put("192.168.0.0/16")
                                .put("127.0.0.0/8").put("169.254.0.0/16").put("100.64.0.0/10")
                                .put("fc00::/7").put("fe80::/10")))
                .put(new JSONObject().put("type", "field").put("outboundTag", "proxy")
                        .put("network", "tcp,udp"));

        return new JSONObject()
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("inbounds", new JSONArray().put(tunInbound))
                .put("outbounds", outbounds)
                .put("routing", new JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
                .put("policy", new JSONObject()
                        .put("levels", new JSONObject().put("8",
                                new JSONObject().put("handshake", 4).put("connIdle", 300)
                                        .put("uplinkOnly", 1).put("downlinkOnly", 1))))
                .toString(2);
    }

    private static JSONArray pemLines(Context ctx) throws Exception {
        JSONArray a = new JSONArray();
        BufferedReader br = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open("roots.pem"), "UTF-8"));
        String line;
        // Each non-blank line of roots.pem, trimmed, becomes one array element.
        while ((line = br.readLine()) != null)
            if (!line.trim().isEmpty()) a.put(line.trim());
        br.close();
        return a;
    }

    private static String q(Uri u, String k, String d) {
        String v = u.getQueryParameter(k);
        // A parameter that is present but empty returns "" rather than the default.
        return v != null ? v : d;
    }
}
