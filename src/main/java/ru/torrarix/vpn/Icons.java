package ru.torrarix.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Значки-заглушки: один сплошной круг своего цвета, на кнопках без подписи — короткое слово. */
final class Icons {

    static class Shape extends View {
        int fill, fg;
        private final String word;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Shape(Context c, int fill, int fg, String word) {
            super(c);
            this.fill = fill; this.fg = fg; this.word = word;
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth() - getPaddingLeft() - getPaddingRight();
            float h = getHeight() - getPaddingTop() - getPaddingBottom();
            float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2, r = Math.min(w, h) / 2;
            paint.setColor(fill);
            c.drawCircle(cx, cy, r, paint);
            if (word == null) return;
            paint.setColor(fg);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(r * 0.75f);
            c.drawText(word, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /** Кнопка VPN: цвета круга и слова меняются с состоянием. */
    static final class Power extends Shape {
        Power(Context c) { super(c, MainActivity.BTN, 0xFFFFFFFF, "VPN"); }

        void setColors(int fill, int fg) { this.fill = fill; this.fg = fg; invalidate(); }
    }

    /** Профиль (личный кабинет). */
    static final class Person extends Shape {
        Person(Context c) { super(c, MainActivity.BLUE, 0xFFFFFFFF, "ЛК"); }
    }

    /** Настройки рядом с версией. */
    static final class Gear extends Shape {
        Gear(Context c) { super(c, MainActivity.GRAY, 0, null); }
    }
}
