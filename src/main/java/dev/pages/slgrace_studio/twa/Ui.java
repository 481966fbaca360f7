/*
 * Builds views in code: dp-to-pixel conversion, vertical columns, layout params, styled text
 * views, rounded buttons, fixed-height spacers and hex color parsing.
 */
package dev.pages.slgrace_studio.twa;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {

  /**
   * Multiplies by the display density, so at density 2.0, 10 dp gives 20 px; callers cast the
   * result to int, which truncates.
   */
  public static float dp(Activity a, float v) {
    return v * a.getResources().getDisplayMetrics().density;
  }

  public static LinearLayout column(Activity a) {
    LinearLayout x = new LinearLayout(a);
    x.setOrientation(LinearLayout.VERTICAL);
    return x;
  }

  public static LinearLayout.LayoutParams wrap() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Puts the full margin on left and right and half of it on top and bottom; 16 dp at density 2.0
   * gives 32 px sides and 16 px top and bottom.
   */
  public static LinearLayout.LayoutParams wrapM(Activity a, int dpV) {
    LinearLayout.LayoutParams lp = wrap();
    int m = (int) dp(a, dpV);
    lp.setMargins(m, m/2, m, m/2);
    return lp;
  }

  public static TextView tv(Activity a, String s, float sp, int color, boolean bold) {
    TextView t = new TextView(a);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  public static Button btn(Activity a, String s, int bg, int fg) {
    Button b = new Button(a);
    b.setText(s);
    b.setTextColor(fg);
    b.setTextSize(15);
    b.setAllCaps(false);
    // Replaces the default button background, so the fill takes bg and the corners round at 10 dp.
    GradientDrawable d = new GradientDrawable();
    d.setColor(bg);
    d.setCornerRadius(dp(a, 10));
    b.setBackground(d);
    b.setPadding((int) dp(a, 14), (int) dp(a, 10), (int) dp(a, 14), (int) dp(a, 10));
    return b;
  }

  public static View gap(Activity a, int dpH) {
    View v = new View(a);
    v.setLayoutParams(new LinearLayout.LayoutParams(1, (int) dp(a, dpH)));
    return v;
  }

  public static void center(TextView t) {
    t.setGravity(Gravity.CENTER);
  }

  public static int col(String hex) {
    // Color.parseColor accepts forms like #RRGGBB and throws IllegalArgumentException for strings
    // it cannot parse.
    return Color.parseColor(hex);
  }

  private Ui() {}
}
