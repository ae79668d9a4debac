/*
 * Drives the app's single activity: without a stored key it builds a key-entry form that
 * normalizes the key and activates it on a worker thread, and once a key exists it builds the main
 * layout, shows the cached subscription and refreshes it from the network. Views are created in
 * code, kept in fields and refilled by render whenever the subscription, the selected server index
 * or the ping text changes, while renderState colours the power toggle from the VPN service's
 * static state. Worker threads for activation, subscription fetch and TCP ping do not touch views
 * themselves but post results back through the main-looper Handler. The activity listens to the
 * service between onStart and onStop, and starts or stops it with START and STOP intents, START
 * carrying the selected index.
 */
package ru.torrarix.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ключа нет — экран ввода ключа; ключ есть — главный экран с тумблером VPN,
 * списком серверов и данными подписки.
 */
public class MainActivity extends Activity implements PlazmoVpnService.Listener {

    /**
     * Request code for the system VPN consent screen; onActivityResult matches it before starting
     * the service.
     */
    private static final int REQ_VPN = 10;

    /**
     * Main-screen views assigned in buildUi; footer is also assigned by showKeyScreen, because
     * both screens write their link text through setFooterText.
     */
    private TextView version, serverTitle, serverLine, subLine1, subLine2, statusText, footer;
    /**
     * Stays null until buildUi runs, which renderState uses to tell whether the main screen exists
     * yet.
     */
    private Icons.Power power;
    private FlowLayout codes;
    /**
     * Cached subscription at first, replaced by each successful fetch; null means nothing is
     * loaded, and toggle and showProfile then trigger a fetch instead of acting.
     */
    private Subscription sub;
    /**
     * Index into sub.servers, persisted through Prefs; after a refresh it may point past the list,
     * so render resets it to 0 and measurePing clamps it.
     */
    private int selected;
    /**
     * Latency text for the currently selected server only, appended to serverLine; select clears
     * it so an old value never shows next to a new server.
     */
    private String pingText = "";

    // Тёмная палитра интерфейса.
    static final int GRAY      = 0xFF8E8E93;
    static final int RED       = 0xFFFF5A4E;
    static final int GREEN     = 0xFF34C759;
    static final int ORANGE    = 0xFFFFA726;
    static final int WHITE     = 0xFFF2F2F2;
    static final int CARD      = 0xFF13161C;   // фон карточек
    static final int CARD_STROKE = 0xFF232731;
    static final int BLUE      = 0xFF3D8BFF;
    static final int BTN       = 0xFF4A4A4C;

    // Один моноширинный для всего: JetBrains Mono (положен в assets).
    private Typeface mono;

    /**
     * Main-thread handler through which worker threads and onState hand their results to the UI.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The font is loaded before either screen is built because the text helper applies it to every
     * view; any failure falls back to the platform monospace face.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            mono = Typeface.createFromAsset(getAssets(), "JetBrainsMono-Regular.ttf");
        } catch (Exception e) {
            mono = Typeface.MONOSPACE;
        }
        // Ключа нет — экран ввода ключа.
        if (!Subscription.hasKey(this)) { showKeyScreen(); return; }
        openMain();
    }

    /**
     * Order matters: buildUi must create the views before render fills them, and render shows the
     * cached data at once while refreshSubscription fetches fresh data in the background.
     */
    private void openMain() {
        selected = Prefs.selected(this);
        buildUi();
        sub = Subscription.cached(this);
        render();
        refreshSubscription();
        // From API 33 posting notifications needs a runtime grant; the outcome of this request is
        // not checked here.
        if (Build.VERSION.SDK_INT >= 33 && ApiCompat.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ApiCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
    }

    /**
     * Listening only while visible; the renderState call on start catches up with any state change
     * missed while stopped.
     */
    @Override protected void onStart() { super.onStart(); PlazmoVpnService.addListener(this); renderState(); }
    @Override protected void onStop()  { PlazmoVpnService.removeListener(this); super.onStop(); }

    // ---------- helpers ----------

    private int dp(float v){ return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /**
     * Base factory for every text view: mono font, colour, size in sp and slightly looser line and
     * letter spacing; callers override what they need.
     */
    private TextView text(int color, float sp) {
        TextView t = new TextView(this);
        t.setTypeface(mono);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setLineSpacing(0, 1.15f);
        t.setLetterSpacing(0.02f);
        return t;
    }
    /**
     * Full-width, wrap-content params whose top margin is taken in pixels, so callers pass
     * converted values such as lp(dp(12)).
     */
    private LinearLayout.LayoutParams lp(int top){
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = top; return p;
    }
    /**
     * A stroke of 0 means no outline; every stroke colour passed in this class has a non-zero
     * alpha byte, so none is mistaken for 0.
     */
    private GradientDrawable round(int fill, int stroke, float rdp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill); g.setCornerRadius(dp(rdp));
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    /** Фон экрана: тёмный вертикальный градиент до чёрного. */
    private Drawable backdrop() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF0F1622, 0xFF07090D, 0xFF000000});
    }

    /** Блок-карточка со скруглёнными углами и обводкой. */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(round(CARD, CARD_STROKE, 18));
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        return c;
    }

    /** Подпись блока — маленькая серая. */
    private TextView label(String s) {
        TextView t = text(GRAY, 13);
        t.setText(s); t.setLetterSpacing(0.05f);
        return t;
    }

    // ---------- главный экран ----------

    private void buildUi() {
        // Builds the main screen from scratch and replaces the content view; the fields assigned
        // here are what render and renderState later fill.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(backdrop());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20); col.setPadding(pad, dp(36), pad, dp(16));
        scroll.addView(col); root.addView(scroll);

        // Шапка: СЛЕВА — тумблер VPN, СПРАВА — профиль
        // с данными подписки (клик → окно с подробностями).
        FrameLayout header = new FrameLayout(this);

        power = new Icons.Power(this);
        power.setOnClickListener(v -> toggle());
        power.setContentDescription("Подключить или отключить VPN");
        header.addView(power, new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.START | Gravity.CENTER_VERTICAL));

        Icons.Person profile = new Icons.Person(this);
        profile.setOnClickListener(v -> showProfile());
        profile.setContentDescription("Подписка");
        profile.setBackground(round(CARD, CARD_STROKE, 22));
        profile.setPadding(dp(9), dp(9), dp(9), dp(9));
        header.addView(profile, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.CENTER_VERTICAL));
        col.addView(header, lp(0));

        // --- VPN серверы: блок + сетка кодов ---
        LinearLayout serverCard = card();
        serverTitle = text(GRAY, 13); serverTitle.setLetterSpacing(0.05f);
        serverCard.addView(serverTitle, lp(0));
        serverLine = text(WHITE, 16);
        serverCard.addView(serverLine, lp(dp(6)));
        // Only the container is created here; render removes and re-adds the server chips on each
        // call.
        codes = new FlowLayout(this, dp(8), dp(8));
        serverCard.addView(codes, lp(dp(12)));
        col.addView(serverCard, lp(dp(20)));

        // --- Трафик и срок подписки ---
        LinearLayout subCard = card();
        subCard.addView(label("Твоя подписка:"), lp(0));
        // Both subscription lines are filled by render; refreshSubscription also writes sync and
        // error status into the second one.
        subLine1 = text(ORANGE, 16); subCard.addView(subLine1, lp(dp(6)));
        subLine2 = text(ORANGE, 16); subCard.addView(subLine2, lp(dp(2)));
        col.addView(subCard, lp(dp(12)));

        // Строка состояния VPN.
        statusText = text(GRAY, 15); statusText.setPadding(dp(4), 0, dp(4), 0);
        col.addView(statusText, lp(dp(18)));

        View spacer = new View(this);
        // Zero-height view with weight 1 absorbs the leftover height, so together with
        // setFillViewport the footer rows sit at the bottom of short screens and just follow the
        // content on tall ones.
        col.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        // Подпись-дисклеймер бета-версии с ссылкой на сайт поддержки.
        footer = text(GRAY, 12); footer.setMovementMethod(LinkMovementMethod.getInstance());
        // The link movement method set on footer is what lets the ClickableSpan from setFooterText
        // react to taps.
        col.addView(footer, lp(dp(28)));

        // Строка внизу: версия (тап → настройки: ключ, дата привязки) и журнал.
        FrameLayout foot = new FrameLayout(this);
        LinearLayout verBtn = new LinearLayout(this);
        verBtn.setOrientation(LinearLayout.HORIZONTAL);
        verBtn.setGravity(Gravity.CENTER_VERTICAL);
        verBtn.addView(new Icons.Gear(this), new LinearLayout.LayoutParams(dp(18), dp(18)));
        version = text(GRAY, 13); version.setText("  v1.0.3");
        verBtn.addView(version);
        verBtn.setPadding(0, dp(10), dp(10), dp(10));
        verBtn.setOnClickListener(v -> showSettings());
        foot.addView(verBtn, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START));

        TextView log = text(BLUE, 13); log.setText("Журнал");
        log.setPadding(dp(10), dp(10), 0, dp(10));
        log.setOnClickListener(v -> showLog());
        foot.addView(log, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END));
        col.addView(foot, lp(dp(12)));

        // Системные полосы (статус-бар сверху, навигация снизу) — фон тянется за баром,
        // контент отступает на их размер.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            // Pads the scroll view rather than the root, so the gradient backdrop stays under the
            // system bars while the content clears them; consuming the insets keeps them from
            // being applied again further down.
            scroll.setPadding(ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                              ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom());
            return ins.consumeSystemWindowInsets();
        });

        // Replacing the content view discards the key screen when openMain runs after activation.
        setContentView(root);
    }

    // ---------- ввод ключа (первый запуск) ----------

    private void showKeyScreen() {
        // First-run screen: checks the typed key locally with normalizeKey, activates it on a
        // worker thread and, on success, switches to the main screen through openMain.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(backdrop());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20); col.setPadding(pad, dp(36), pad, dp(16));
        scroll.addView(col); root.addView(scroll);

        // Логотип + приветствие.
        Icons.Power logo = new Icons.Power(this);
        // Same colours as the disconnected toggle in renderState.
        logo.setColors(BTN, 0xFFFFFFFF);
        col.addView(logo, new LinearLayout.LayoutParams(dp(76), dp(76)));

        TextView hi = text(WHITE, 20); hi.setTypeface(mono, Typeface.BOLD);
        hi.setText("Добро пожаловать в PlazmoVPN");
        col.addView(hi, lp(dp(22)));

        TextView subtitle = text(GRAY, 15);
        subtitle.setText("Введи свой ключ доступа. Он привяжется к этому устройству "
            + "и останется, пока приложение не удалят.");
        col.addView(subtitle, lp(dp(12)));

        // Поле ввода + кнопка «Вставить».
        col.addView(label("Ключ:"), lp(dp(24)));
        EditText input = new EditText(this);
        input.setTypeface(mono); input.setTextColor(ORANGE);
        input.setHintTextColor(0xFF555559); input.setHint("например TWlzaGEs…");
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setSingleLine(true);
        // The visible-password variation with no suggestions keeps the keyboard from
        // autocorrecting or learning the key while still showing it as plain text.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                         | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                         | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setBackground(round(CARD, CARD_STROKE, 14));
        input.setPadding(dp(14), dp(14), dp(14), dp(14));
        col.addView(input, lp(dp(8)));

        TextView hint = text(GRAY, 15);
        col.addView(hint, lp(dp(10)));

        TextView go = text(0xFFFFFFFF, 16);
        go.setText("Активировать"); go.setGravity(Gravity.CENTER);
        go.setBackground(round(BLUE, 0, 14));
        go.setPadding(dp(12), dp(14), dp(12), dp(14));
        col.addView(go, lp(dp(8)));

        TextView paste = text(GRAY, 14);
        paste.setText("Вставить из буфера обмена");
        paste.setPadding(dp(4), dp(12), dp(12), dp(12));
        // Takes only the first clip item, coerced to text and trimmed; no clipboard service, no
        // clip or an empty clip leave the field unchanged.
        paste.setOnClickListener(v -> {
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb == null || !cb.hasPrimaryClip() || cb.getPrimaryClip().getItemCount() == 0) return;
            CharSequence s = cb.getPrimaryClip().getItemAt(0).coerceToText(this);
            if (s != null) input.setText(s.toString().trim());
        });
        col.addView(paste, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View spacer = new View(this);
        col.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        // The key screen reuses the footer field so setFooterText can write into it; no
        // subscription exists yet, so the link gets the built-in address.
        footer = text(GRAY, 12); footer.setMovementMethod(LinkMovementMethod.getInstance());
        setFooterText("Ключ выдаёт администратор PlazmoVPN. Нет ключа или он не "
            + "подходит — напиши на ", "https://support.example");
        col.addView(footer, lp(dp(28)));

        // Отправка: «Активировать» и действие клавиатуры в поле.
        final boolean[] busy = new boolean[1];
        // The one-element array lets the lambdas change the flag; it is read and written only on
        // the main thread, so taps or Done presses during a check are ignored until a failure is
        // posted back.
        Runnable submit = () -> {
            if (busy[0]) return;
            // normalizeKey returns null for input it does not accept, and the error is shown
            // without any network call.
            String key = Subscription.normalizeKey(input.getText().toString());
            if (key == null) {
                hint.setTextColor(RED);
                hint.setText("Это не похоже на ключ. Вставь ключ или всю ссылку целиком.");
                return;
            }
            busy[0] = true;
            // Dimmed button text marks the check as in progress.
            go.setTextColor(0xB3FFFFFF);
            hint.setTextColor(ORANGE);
            hint.setText("Проверяю ключ…");
            new Thread(() -> {
                try {
                    // activate blocks, so it runs on the named worker thread; a KeyException
                    // carries a message shown to the user, while any other exception is reported
                    // as a connection failure.
                    Subscription s = Subscription.activate(MainActivity.this, key);
                    AppLog.i("Ключ привязан, серверов: " + s.servers.size());
                    ui.post(() -> {
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE);
                        // The keyboard is hidden while input still has its window token, before
                        // openMain replaces the view tree.
                        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        openMain();
                    });
                } catch (Subscription.KeyException e) {
                    AppLog.i("Ключ отклонён: " + e.getMessage());
                    ui.post(() -> { busy[0] = false; go.setTextColor(0xFFFFFFFF);
                        hint.setTextColor(RED);
                        hint.setText("Ключ не подошёл: " + e.getMessage() + "."); });
                } catch (Exception e) {
                    AppLog.i("Проверка ключа: " + e);
                    ui.post(() -> { busy[0] = false; go.setTextColor(0xFFFFFFFF);
                        hint.setTextColor(RED);
                        hint.setText("Нет связи с сервером, попробуй ещё раз."); });
                }
            }, "activate").start();
        };
        go.setOnClickListener(v -> submit.run());
        // Any editor action submits, not only Done, and returning true consumes the event.
        input.setOnEditorActionListener((v, actionId, e) -> { submit.run(); return true; });

        root.setOnApplyWindowInsetsListener((v, ins) -> {
            scroll.setPadding(ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                              ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom());
            return ins.consumeSystemWindowInsets();
        });

        setContentView(root);
        // Focus on the field so the user can type or paste the key straight away.
        input.requestFocus();
    }

    // ---------- отрисовка ----------

    private void render() {
        // Chips are rebuilt on every call, so render can be re-run freely after a selection, a new
        // subscription or a ping result.
        codes.removeAllViews();
        // Placeholder state while no server list exists; setFooter(null) makes setFooterText use
        // its built-in address.
        if (sub == null || sub.servers.isEmpty()) {
            serverTitle.setText("VPN сервер:");
            serverLine.setText("загружаю список…");
            subLine1.setText("—"); subLine2.setText("");
            setFooter(null);
            renderState(); return;
        }
        // A refreshed list may be shorter than the stored index: with selected 3 and two servers
        // the first server is shown, and the stored preference is left as is.
        if (selected >= sub.servers.size()) selected = 0;
        Subscription.Server cur = sub.servers.get(selected);
        serverTitle.setText("VPN сервер:");
        serverLine.setText(cur.host + " " + cur.flag + " " + cur.country
            + (pingText.isEmpty() ? "" : "  " + pingText));

        // Серверы — сеткой кодов с переносом. Активный — синий.
        for (int i = 0; i < sub.servers.size(); i++) {
            Subscription.Server sv = sub.servers.get(i);
            boolean active = (i == selected);
            // The active chip gets white text on solid blue; the others get blue text on a
            // translucent blue fill with a stroke.
            TextView chip = text(active ? 0xFFFFFFFF : BLUE, 15);
            chip.setText(sv.label);
            chip.setBackground(active ? round(BLUE, 0, 12)
                                      : round(0x1A3D8BFF, 0x403D8BFF, 12));
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            // idx copies i because the lambda needs an effectively final value.
            final int idx = i;
            chip.setOnClickListener(v -> select(idx));
            codes.addView(chip);
        }

        // expire is in Unix seconds, hence the multiplication by 1000L for Date; 0 or less means
        // no end date, and the line then reports the traffic limit instead, e.g. total 0 gives the
        // no-limit text.
        subLine1.setText(sub.expire > 0
            ? "Активна до " + new SimpleDateFormat("d MMMM yyyy", new Locale("ru"))
                .format(new Date(sub.expire * 1000L))
            : "Бессрочная · " + (sub.total > 0 ? "лимит " + bytes(sub.total) : "без лимита трафика"));
        // Used traffic is upload plus download, shown against total only when a limit exists.
        String used = "Использовано " + bytes(sub.upload + sub.download);
        subLine2.setText(sub.total > 0 ? used + " из " + bytes(sub.total) : used);
        setFooter(sub.supportUrl);
        renderState();
    }

    /**
     * Подпись внизу с клик-ссылкой «сайт поддержки» — открывает адрес поддержки
     * из подписки. Честно говорю про бета-версию и возможные ошибки.
     */
    private void setFooter(final String supportUrl) {
        setFooterText("Приложение проходит бета-тестирование и может содержать "
            + "ошибки. Если что-то не работает, напиши на ", supportUrl);
    }

    /**
     * The span covers linkText minus its final period: "сайт поддержки." has 15 characters, so
     * with prefix length p the span is [p, p + 14) and 14 characters are clickable.
     */
    private void setFooterText(final String prefix, final String url) {
        final String linkText = "сайт поддержки.";
        SpannableString s = new SpannableString(prefix + linkText);
        // A null or empty URL falls back to the built-in address.
        final String target = (url == null || url.isEmpty()) ? "https://support.example" : url;
        // Точка в конец ссылки не входит.
        s.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) { open(target); }
            // Overrides the default link look: blue and not underlined.
            @Override public void updateDrawState(TextPaint ds) {
                ds.setColor(BLUE); ds.setUnderlineText(false);
            }
        }, prefix.length(), prefix.length() + linkText.length() - 1,
           Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        footer.setText(s);
    }

    /** Состояние: текст статуса и цвета тумблера. */
    private void renderState() {
        if (power == null) return;   // главный экран ещё не построен
        // State, label and detail all come from static accessors of the service; the default
        // branch covers every state other than the three named ones.
        switch (PlazmoVpnService.state()) {
            case CONNECTED:
                power.setColors(GREEN, 0xFFFFFFFF);
                statusText.setTextColor(GREEN);
                statusText.setText("Подключено. Весь трафик идёт через " + PlazmoVpnService.activeLabel()
                    + ". Нажми кнопку, чтобы отключиться.");
                break;
            case CONNECTING:
                power.setColors(ORANGE, 0xFF000000);
                statusText.setTextColor(ORANGE);
                statusText.setText("Подключаюсь…");
                break;
            case ERROR:
                power.setColors(BTN, 0xFFFFFFFF);
                statusText.setTextColor(RED);
                statusText.setText("Не удалось подключиться: " + PlazmoVpnService.detail()
                    + "\nПодробности в журнале.");
                break;
            default:
                power.setColors(BTN, 0xFFFFFFFF);
                statusText.setTextColor(GRAY);
                statusText.setText("Нажми кнопку, чтобы подключиться. Сервер можно сменить "
                    + "в любой момент — просто выбери другой код выше.");
        }
    }

    /**
     * Only posts renderState, so view updates run on the main thread whatever thread the service
     * calls from; renderState reads the detail itself, so the parameter is unused.
     */
    @Override public void onState(PlazmoVpnService.State st, String detail) { ui.post(this::renderState); }

    // ---------- действия ----------

    private void select(int idx) {
        // Persisting first means a recreated activity reopens the same server.
        selected = idx;
        Prefs.setSelected(this, idx);
        pingText = "";   // старый пинг относился к другому серверу
        render();
        // A fresh ping for the new server; the render just before shows its line without latency
        // meanwhile.
        measurePing();
        // Сервер сменился во время работы — переподключаем на новый.
        PlazmoVpnService.State st = PlazmoVpnService.state();
        // A new START with the new index is sent only while a tunnel is up or coming up; when idle
        // the choice just waits for the next toggle.
        if (st == PlazmoVpnService.State.CONNECTED || st == PlazmoVpnService.State.CONNECTING)
            startVpnService();
    }

    /**
     * Stops when connected or connecting; otherwise it needs a loaded subscription and the system
     * VPN consent. VpnService.prepare returns an intent only while consent is still missing, and
     * the start then happens from onActivityResult.
     */
    private void toggle() {
        PlazmoVpnService.State st = PlazmoVpnService.state();
        if (st == PlazmoVpnService.State.CONNECTED || st == PlazmoVpnService.State.CONNECTING) {
            startService(new Intent(this, PlazmoVpnService.class)
                .setAction("ru.torrarix.vpn.STOP"));
            return;
        }
        if (sub == null) { refreshSubscription(); return; }   // список ещё грузится
        Intent prep = VpnService.prepare(this);
        if (prep != null) startActivityForResult(prep, REQ_VPN);
        else startVpnService();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Any result other than RESULT_OK, including a dismissed consent screen, is only logged.
        if (req == REQ_VPN) { if (res == RESULT_OK) startVpnService(); else AppLog.i("Пользователь не разрешил VPN"); }
    }

    /**
     * From API 26 the service is started with startForegroundService, after which the platform
     * requires it to call startForeground promptly; older versions use startService.
     */
    private void startVpnService() {
        Intent i = new Intent(this, PlazmoVpnService.class)
            .setAction("ru.torrarix.vpn.START").putExtra("index", selected);
        if (Build.VERSION.SDK_INT >= 26) ApiCompat.startForegroundService(this, i);
        else startService(i);
    }

    /**
     * Writes status into subLine2, so buildUi must have run. On failure it re-renders the current
     * data and only then overwrites subLine2 with the error, which is why render comes first.
     */
    private void refreshSubscription() {
        subLine2.setText("Синхронизация…");
        new Thread(() -> {
            try {
                Subscription s = Subscription.fetch(this);
                AppLog.i("Подписка обновлена: " + s.servers.size() + " серверов");
                // Ping is measured again after each successful fetch because the server list may
                // have changed.
                ui.post(() -> { sub = s; render(); measurePing(); });
            } catch (Exception e) {
                AppLog.i("Подписка не обновилась: " + e);
                ui.post(() -> { render(); subLine2.setText("Нет связи с сервером подписки"); });
            }
        }, "sub").start();
    }

    /** Пинг — это время TCP-connect до хоста сервера. */
    private void measurePing() {
        if (sub == null || sub.servers.isEmpty()) return;
        // Clamped like render does, e.g. selected 5 with three servers pings index 2.
        final Subscription.Server sv = sub.servers.get(Math.min(selected, sub.servers.size() - 1));
        // idx captures the selection at start; the posted result is dropped if another server was
        // chosen meanwhile, so a slow ping never lands on the wrong server's line.
        final int idx = selected;
        new Thread(() -> {
            String result = "недоступен";
            try {
                long t0 = System.nanoTime();
                // The clock starts before the InetSocketAddress is built, and that constructor
                // resolves the host name, so lookup time is included; a timeout after 4000 ms or
                // any other failure leaves "недоступен".
                try (Socket s = new Socket()) { s.connect(new InetSocketAddress(sv.host, sv.port), 4000); }
                result = ((System.nanoTime() - t0) / 1_000_000L) + " мс";
            } catch (Exception ignored) {}
            final String r = result;
            ui.post(() -> { if (idx == selected) { pingText = r; render(); } });
        }, "ping").start();
    }

    /**
     * Any failure to open the URL, such as no app handling it, is swallowed.
     */
    private void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    /**
     * Divides by 1024 at least once and stops below 1024 or at ТБ, formatting with the Russian
     * decimal comma: 1536 gives "1,5 КБ", 5368709120 gives "5,0 ГБ"; values under 1024, negatives
     * included, are shown as bytes.
     */
    private String bytes(long n) {
        if (n < 1024) return n + " Б";
        String[] u = {"КБ", "МБ", "ГБ", "ТБ"}; double v = n; int i = -1;
        do { v /= 1024; i++; } while (v >= 1024 && i < u.length - 1);
        return String.format(new Locale("ru"), "%.1f %s", v, u[i]);
    }

    /**
     * Dark Material alert theme, matching the dark palette of the screens.
     */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    }

    // ---------- диалоги ----------

    private void showProfile() {
        // Without data there is nothing to show, so a fetch is started instead and the dialog does
        // not open.
        if (sub == null) { refreshSubscription(); return; }
        // expire is multiplied by 1000 as seconds, while fetchedAt goes to Date unchanged, so it
        // is taken as milliseconds.
        StringBuilder sb = new StringBuilder();
        sb.append("Профиль: ").append(sub.user.isEmpty() ? "—" : sub.user)
          .append("\nСервис: ").append(sub.title)
          .append("\nСерверов: ").append(sub.servers.size())
          .append("\nСкачано: ").append(bytes(sub.download))
          .append("\nОтправлено: ").append(bytes(sub.upload))
          .append("\nЛимит: ").append(sub.total > 0 ? bytes(sub.total) : "нет")
          .append("\nСрок: ").append(sub.expire > 0
              ? new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(sub.expire * 1000L))
              : "бессрочно")
          .append("\nОбновлено: ").append(new SimpleDateFormat("dd.MM HH:mm", Locale.US)
              .format(new Date(sub.fetchedAt)))
          .append("\n\n");
        for (Subscription.Server sv : sub.servers) sb.append(sv.label).append(" — ").append(sv.name).append('\n');

        TextView tv = text(WHITE, 13);
        tv.setText(sb); tv.setPadding(dp(20), dp(12), dp(20), 0);
        // The scroll view keeps long server lists inside the dialog.
        ScrollView sc = new ScrollView(this); sc.addView(tv);
        dialog().setTitle("Твоя подписка").setView(sc)
            .setPositiveButton("Обновить", (d, w) -> refreshSubscription())
            .setNegativeButton("Закрыть", null).show();
    }

    /** Настройки — по тапу на версию: ключ (маской) и дата привязки. */
    private void showSettings() {
        // A value of 0 or less leaves the bound-date line out of the message.
        long bound = Subscription.boundAt(this);
        String msg = "Ключ: " + Subscription.maskedKey(this) + "\n"
            + (bound > 0 ? "Привязан: " + new SimpleDateFormat("dd.MM.yyyy HH:mm",
                Locale.US).format(new Date(bound)) + "\n" : "")
            + "\nКлюч привязан к этому устройству. Привязка снимется "
            + "только при удалении приложения.";
        dialog().setTitle("PlazmoVPN v1.0.3").setMessage(msg)
            .setPositiveButton("Закрыть", null).show();
    }

    private void showLog() {
        TextView tv = text(0xFFCFCFCF, 11);
        // The log is read here for display and again on Copy, so Copy takes the log as it is at
        // tap time.
        tv.setText(AppLog.dump());
        tv.setTextIsSelectable(true);
        tv.setPadding(dp(16), dp(12), dp(16), dp(12));
        ScrollView sc = new ScrollView(this); sc.addView(tv);
        // Posted so the scroll runs after layout, when the text height is known, ending at the
        // bottom of the log.
        sc.post(() -> sc.fullScroll(View.FOCUS_DOWN));
        dialog().setTitle("Журнал").setView(sc)
            .setPositiveButton("Закрыть", null)
            .setNeutralButton("Копировать", (d, w) -> {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cb.setPrimaryClip(ClipData.newPlainText("log", AppLog.dump()));
            })
            .setNegativeButton("Очистить", (d, w) -> AppLog.clear())
            .show();
    }
}
