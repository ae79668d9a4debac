package ru.torrarix.vpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** GET по HTTP(S): код ответа, тело (и у ошибки тоже) и заголовки без учёта регистра. */
final class Net {

    static final class Resp {
        final int code;
        final byte[] body;
        private final Map<String, List<String>> headers;

        Resp(int code, byte[] body, Map<String, List<String>> headers) {
            this.code = code; this.body = body; this.headers = headers;
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }
    }

    static Resp get(Context c, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Старые Android включают TLS 1.2 не везде — оставляем только TLS 1.2/1.3.
        if (conn instanceof HttpsURLConnection)
            ((HttpsURLConnection) conn).setSSLSocketFactory(
                    new Tls12SocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()));
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
            }
            return new Resp(code, out.toByteArray(), conn.getHeaderFields());
        } finally {
            conn.disconnect();
        }
    }
}
