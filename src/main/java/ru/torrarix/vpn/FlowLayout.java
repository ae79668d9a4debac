package ru.torrarix.vpn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Дети слева направо с переносом на новую строку (коды серверов). */
final class FlowLayout extends ViewGroup {
    private final int hgap, vgap;

    FlowLayout(Context c, int hgap, int vgap) {
        super(c);
        this.hgap = hgap; this.vgap = vgap;
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        measureChildren(wSpec, hSpec);
        int max = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int h = flow(max, false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(flowWidth + getPaddingLeft() + getPaddingRight(), wSpec),
                resolveSize(h, hSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /** Самая широкая строка последней раскладки. */
    private int flowWidth;

    /** Раскладка в строки шириной max; возвращает высоту содержимого. */
    private int flow(int max, boolean place) {
        int x = 0, y = 0, rowH = 0;
        flowWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View ch = getChildAt(i);
            if (ch.getVisibility() == GONE) continue;
            int w = ch.getMeasuredWidth(), h = ch.getMeasuredHeight();
            if (x > 0 && x + w > max) { x = 0; y += rowH + vgap; rowH = 0; }
            if (place) ch.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + w, getPaddingTop() + y + h);
            flowWidth = Math.max(flowWidth, x + w);
            x += w + hgap;
            rowH = Math.max(rowH, h);
        }
        return y + rowH;
    }
}
