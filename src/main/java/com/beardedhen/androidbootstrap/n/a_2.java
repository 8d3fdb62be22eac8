package com.beardedhen.androidbootstrap.n;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class a_2 {

  /**
   * Attempts to darken the specified color.
   *
   * @param context Any context, used to access resources
   * @param color   The color resource that is to be darkened
   * @param delta   0.0f for the exact color, 1.0f for black
   * @return The requested darkened color
   */
  public static int a(
    final Context context,
    int color,
    float delta
  ) {
    // Each RGB channel shrinks by delta times its value, and alpha is kept. With delta 0.2, a red
    // of 200 becomes 160.
    int darkenedColor = d(color, context);

    float red = Color.red(darkenedColor);
    red -= delta * red;
    // The clamp keeps channels at zero or above when delta exceeds 1.
    if (red <= 0) {
      red = 0;
    }

    float green = Color.green(darkenedColor);
    green -= delta * green;
    if (green <= 0) {
      green = 0;
    }

    float blue = Color.blue(darkenedColor);
    blue -= delta * blue;
    if (blue <= 0) {
      blue = 0;
    }

    int alpha = Color.alpha(darkenedColor);
    // The cast truncates, so 199.5 becomes 199.
    return Color.argb(alpha, (int) red, (int) green, (int) blue);
  }

  /**
   * Resolves the color resource, then replaces its alpha.
   */
  public static int b(final Context context, int id, int alpha) {
    return c(context, d(id, context), alpha);
  }

  /**
   * Keeps the RGB of color and swaps in the given alpha. The context is not read.
   */
  public static int c(final Context context, int color,
    int alpha) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    return Color.argb(alpha, r, g, b);
  }

  public static int d(int id, Context context) {
    // The theme-aware getColor exists only from API 23. Older versions fall back to the
    // single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getResources().getColor(id, context.getTheme());
    } else {
      return context.getResources().getColor(id);
    }
  }
}
