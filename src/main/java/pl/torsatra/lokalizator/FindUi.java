package pl.torsatra.lokalizator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The few view builders that the app's screens share, so both screens look alike. */
final class FindUi {
    static final int BG = 0xfff4f6fa, INK = 0xff16202e, MUTED = 0xff5b6677;
    private static final int ACCENT = 0xff1f5fbf;
    private FindUi() {}
    static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    static TextView text(Context c, String value, int sp, int colour, boolean bold) {
        TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(colour);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }
    /** A primary action is filled with the accent colour; a plain one is outlined on white. */
    static Button action(Context c, String label, boolean primary) {
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTextColor(primary ? Color.WHITE : ACCENT);
        GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(c, 10));
        shape.setColor(primary ? ACCENT : Color.WHITE); shape.setStroke(dp(c, 1), ACCENT);
        b.setBackground(shape); b.setMinHeight(dp(c, 44));
        return b;
    }
}
