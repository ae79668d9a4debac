/*
 * Keeps a subscription key in app preferences, downloads the subscription from BASE plus that key,
 * and turns the response into VLESS servers with short display labels. fetchUrl reads metadata
 * from response headers and the servers from the body. activate and fetch then store a JSON
 * snapshot under sub_cache, which cached rebuilds offline by reparsing the stored URIs. A rejected
 * key is raised as KeyException, apart from other HTTP or network errors, and a failed download
 * leaves the stored key as it was.
 */
package ru.torrarix.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Subscription {

    // Адрес сервера подписок; системное свойство plazmo.base подменяет его (запуск и тесты).
    public static final String BASE = System.getProperty("plazmo.base", "https://vpn.service.example/sub/");
    // допустимый вид ключа подписки
    private static final Pattern KEY_RE = Pattern.compile("[A-Za-z0-9_-]{8,128}");

    /**
     * Returns null until activate has stored a key; hasKey, url, maskedKey and cached all rely on
     * that null.
     */
    public static String key(Context c) { return prefs(c).getString("sub_key", null); }

    public static boolean hasKey(Context c) { return key(c) != null; }

    public static String url(Context c) { return BASE + key(c); }

    /** Нормализация ввода: голый ключ или полный URL, с хвостовым / , ?query
     * или #fragment. Возвращает ключ или null */
    public static String normalizeKey(String raw) {
        if (raw == null) return null;
        String k = raw.trim();
        // Everything after the first "/sub/" is taken as the key, then query and fragment are cut
        // and trailing slashes removed, e.g. "…/sub/abcDEF123/?x=1#f" becomes "abcDEF123".
        int i = k.indexOf("/sub/");
        if (i >= 0) k = k.substring(i + 5);
        i = k.indexOf('?');
        if (i >= 0) k = k.substring(0, i);
        i = k.indexOf('#');
        if (i >= 0) k = k.substring(0, i);
        while (k.endsWith("/")) k = k.substring(0, k.length() - 1);
        // The rest must be 8 to 128 letters, digits, '_' or '-'; a shorter key or one with spaces
        // gives null.
        return KEY_RE.matcher(k).matches() ? k : null;
    }

    /** Привязать ключ: проверить загрузкой и только потом сохранить. Если ключ
     * невалиден — поднимается KeyException и прежний ключ остаётся нетронутым */
    public static Subscription activate(Context c, String rawKey) throws Exception {
        // The download runs first; if it throws, nothing below runs and the stored key, cache and
        // selection stay as they were.
        Subscription s = fetchUrl(c, BASE + rawKey);
        // Key, bind time and cache go into one editor and are written together by apply; selected
        // is reset to 0 because the old index may not fit the new server list.
        prefs(c).edit()
                .putString("sub_key", rawKey)
                .putLong("bound_at", System.currentTimeMillis())
                .putString("sub_cache", s.toJson().toString())
                .remove("sub_url")
                .putInt("selected", 0)
                .apply();
        return s;
    }

    /**
     * Returns 0 when no bind time has been stored.
     */
    public static long boundAt(Context c) { return prefs(c).getLong("bound_at", 0); }

    public static String maskedKey(Context c) {
        String k = key(c);
        if (k == null) return "—";
        // Keys of up to 8 characters are shown whole; longer ones keep the first and last four,
        // e.g. "abcdefghij" becomes "abcd…ghij".
        if (k.length() <= 8) return k;
        return k.substring(0, 4) + "…" + k.substring(k.length() - 4);
    }

    /**
     * Every reader and writer here uses this one private preferences file, so they all see the
     * same keys.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("plazmo", Context.MODE_PRIVATE);
    }

    /** Полная загрузка подписки по сохранённому ключу (сеть) с обновлением кэша */
    public static Subscription fetch(Context c) throws Exception {
        if (!hasKey(c)) throw new Exception("ключ не введён");
        Subscription s = fetchUrl(c, url(c));
        // Only the cache is refreshed here; if fetchUrl throws, the old cache stays in place.
        prefs(c).edit().putString("sub_cache", s.toJson().toString()).apply();
        return s;
    }

    private static Subscription fetchUrl(Context c, String url) throws Exception {
        Net.Resp r = Net.get(c, url);
        // 404/403/401 — ключ не принят; прочие коды — ошибка сервера, это НЕ отзыв ключа
        if (r.code == 404 || r.code == 403 || r.code == 401)
            throw new KeyException("ключ не найден");
        // Other non-200 codes are a plain Exception, so callers can tell them apart from a
        // rejected key.
        if (r.code != 200) throw new Exception("HTTP " + r.code);

        Subscription s = new Subscription();
        String head = r.header("profile-title");
        if (head != null)
            s.title = head.startsWith("base64:")
                    ? new String(Base64.decode(head.substring(7), Base64.DEFAULT), UTF8) : head;
        String cd = r.header("content-disposition");
        if (cd != null && cd.contains("filename="))
            s.user = cd.substring(cd.indexOf("filename=") + 9).replace("\"", "").trim();
        String sup = r.header("support-url");
        if (sup != null) s.supportUrl = sup;
        String ui = r.header("subscription-userinfo");
        if (ui != null) {
            // Entries look like "upload=10; download=20; total=100; expire=0"; one without exactly
            // one '=', with a non-numeric value or with an unknown name is skipped, and its field
            // stays 0.
            for (String kv : ui.split(";")) {
                String[] p = kv.trim().split("=");
                if (p.length != 2) continue;
                try {
                    long v = Long.parseLong(p[1].trim());
                    switch (p[0].trim()) {
                        case "upload": s.upload = v; break;
                        case "download": s.download = v; break;
                        case "total": s.total = v; break;
                        case "expire": s.expire = v; break;
                    }
                } catch (Exception ignore) {}
            }
        }
        s.parseBody(new String(r.body, UTF8));
        s.fetchedAt = System.currentTimeMillis();
        // An empty server list counts as a rejected key, so activate does not save such a key.
        if (s.servers.isEmpty())
            throw new KeyException("по этому ключу нет серверов");
        return s;
    }

    /** Кэш последнего успешного обновления */
    public static Subscription cached(Context c) {
        // Null when no key is stored, when nothing is cached, or when the cached JSON can't be
        // rebuilt.
        if (!hasKey(c)) return null;
        String raw = prefs(c).getString("sub_cache", null);
        if (raw == null) return null;
        try { return fromJson(new JSONObject(raw)); } catch (Exception e) { return null; }
    }

    public String title = "DemoVPN", user = "", supportUrl = "";
    /**
     * Traffic values come straight from the userinfo header; fetchedAt is the local time of the
     * successful download in milliseconds.
     */
    public long upload, download, total, expire, fetchedAt;
    public final List<Server> servers = new ArrayList<>();

    void parseBody(String body) {
        body = body.trim();
        // A body without "://" is treated as Base64 of the link list; if decoding fails, the
        // trimmed text is parsed as it is.
        if (!body.contains("://")) {
            try { body = new String(Base64.decode(body, Base64.DEFAULT), UTF8); } catch (Exception ig) {}
        }
        // Lines may end in LF or CRLF; a vless line that parseServer can't read gives null and is
        // dropped.
        for (String line : body.split("\\r?\\n")) {
            line = line.trim();
            if (!line.startsWith("vless://")) continue;   // берём только vless://
            Server sv = parseServer(line);
            if (sv != null) servers.add(sv);
        }
        // лейбл = код страны + вид транспорта; одинаковые лейблы → нумеруем
        for (Server sv : servers) {
            String lab = sv.code;
            String nm = sv.name.toLowerCase(Locale.ROOT);
            // The suffix comes from the full name, checked in the order reality, cdn, game, e.g.
            // code DE with "Reality" in the name gives "DE·R".
            if (nm.contains("reality")) lab += "·R";
            else if (nm.contains("cdn")) lab += "·CDN";
            else if (nm.contains("игров") || nm.contains("game")) lab += "·GAME";
            sv.label = lab;
        }
        // The first server with a label keeps it. A later equal one gets the number of matches
        // plus one, e.g. the second "DE" becomes "DE2". Going from the end, the earlier labels
        // are counted before any of them is numbered.
        for (int i = servers.size() - 1; i >= 0; i--) {
            // With three servers labelled DE, i=2 counts two earlier DE and becomes DE3, i=1
            // counts one and becomes DE2, and index 0 stays DE.
            int same = 1;
            for (int j = 0; j < i; j++) if (servers.get(j).label.equals(servers.get(i).label)) same++;
            if (same > 1) servers.get(i).label += same;
        }
    }

    static Server parseServer(String uri) {
        try {
            // Any exception while reading the URI makes this return null, which parseBody skips.
            Uri u = Uri.parse(uri);
            Server sv = new Server();
            sv.uri = uri;
            sv.host = u.getHost();
            // Uri.getPort gives -1 when the URI has no port, so 443 is used.
            sv.port = u.getPort() > 0 ? u.getPort() : 443;
            String nm = u.getFragment();
            if (nm == null) nm = sv.host;
            // A trailing "- VLESS" with any spacing is removed, e.g. "Germany - VLESS" becomes
            // "Germany".
            nm = nm.replaceAll("\\s*-\\s*VLESS\\s*$", "").trim();
            sv.flag = flagOf(nm);
            // country is the name without the flag and without emoji in the U+1F300 to U+1FAFF
            // range, with runs of whitespace collapsed.
            sv.country = nm.replace(sv.flag, "").replaceAll("[\\x{1F300}-\\x{1FAFF}]", "")
                    .replaceAll("\\s+", " ").trim();
            // With a flag the code comes from its letters; without one, from the name table, which
            // falls back to "SRV".
            sv.code = sv.flag.isEmpty() ? codeByName(sv.country) : codeOf(sv.flag);
            sv.name = nm;
            return sv;
        } catch (Exception e) { return null; }
    }

    /** Первый флаг (пара региональных букв) в имени */
    static String flagOf(String s) {
        // Walks by code point, since each regional indicator takes two chars; a lone indicator is
        // skipped and only two in a row form a flag.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i), len = Character.charCount(cp);
            if (cp >= 0x1F1E6 && cp <= 0x1F1FF) {
                int i2 = i + len;
                if (i2 < s.length()) {
                    int cp2 = s.codePointAt(i2);
                    if (cp2 >= 0x1F1E6 && cp2 <= 0x1F1FF)
                        return s.substring(i, i2 + Character.charCount(cp2));
                }
            }
            i += len;
        }
        return "";
    }

    /** Код страны по русскому названию, когда в имени нет флага */
    private static final String[][] NAMES = {
        {"финлянд", "FI"}, {"герман", "DE"}, {"швец", "SE"}, {"нидерланд", "NL"},
        {"голланд", "NL"}, {"португал", "PT"}, {"серби", "RS"}, {"сингапур", "SG"},
        {"украин", "UA"}, {"британ", "UK"}, {"англи", "UK"}, {"сша", "US"},
        {"америк", "US"}, {"франц", "FR"}, {"польш", "PL"}, {"турц", "TR"},
        {"казах", "KZ"}, {"латви", "LV"}, {"эстон", "EE"}, {"литв", "LT"}, {"япон", "JP"},
        {"росси", "RU"}, {"австри", "AT"}, {"швейцар", "CH"}, {"чехи", "CZ"},
    };

    static String codeByName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Substring match on the lowercased name in table order, so the first listed stem found
        // wins.
        for (String[] p : NAMES) if (n.contains(p[0])) return p[1];
        return "SRV";
    }

    /** Флаг эмодзи → код страны (ASCII) */
    static String codeOf(String flag) {
        if (flag.isEmpty()) return "??";
        int a = flag.codePointAt(0);
        int b = flag.codePointAt(Character.charCount(a));
        // Each regional indicator maps to the letter at the same offset from 'A', e.g. the pair
        // for D and E gives "DE".
        return "" + (char) (a - 0x1F1E6 + 'A') + (char) (b - 0x1F1E6 + 'A');
    }

    JSONObject toJson() {
        // Checked JSON exceptions are rethrown as RuntimeException.
        try {
            JSONObject o = new JSONObject();
            o.put("title", title).put("user", user).put("support", supportUrl)
             .put("up", upload).put("down", download).put("total", total)
             .put("expire", expire).put("at", fetchedAt);
            JSONArray arr = new JSONArray();
            // Only each server's original URI is stored; fromJson rebuilds the parsed fields and
            // labels through parseBody.
            for (Server sv : servers) arr.put(sv.uri);
            o.put("servers", arr);
            return o;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static Subscription fromJson(JSONObject o) {
        Subscription s = new Subscription();
        s.title = o.optString("title", s.title);
        // Missing numbers read as 0 and missing strings as empty; only title keeps its default.
        s.user = o.optString("user");
        s.supportUrl = o.optString("support");
        s.upload = o.optLong("up");
        s.download = o.optLong("down");
        s.total = o.optLong("total");
        s.expire = o.optLong("expire");
        s.fetchedAt = o.optLong("at");
        JSONArray arr = o.optJSONArray("servers");
        StringBuilder sb = new StringBuilder();
        // URIs are rejoined one per line, so parseBody handles them the same way as a downloaded
        // body.
        if (arr != null) for (int i = 0; i < arr.length(); i++) sb.append(arr.optString(i)).append('\n');
        s.parseBody(sb.toString());
        return s;
    }

    /** Ключ не принят: HTTP 401/403/404 или подписка без единого сервера */
    public static final class KeyException extends Exception {
        KeyException(String m) { super(m); }
    }

    /**
     * Percent-decodes as UTF-8, also turning '+' into a space; if decoding throws, the input is
     * returned unchanged.
     */
    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Один VLESS-сервер: имя, страна, адрес и исходный vless:// как есть (из
     * него собирается xray-конфиг) */
    public static final class Server {
        /**
         * uri is kept verbatim for XrayConfig; label is set by parseBody, not by parseServer.
         */
        public String uri, name, country, flag, code, label, host;
        public int port;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
}
