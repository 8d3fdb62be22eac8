/*
 * Supplies Bootstrap brand colors. Each constant holds a background color resource and a text
 * color resource, and the text falls back to the platform white when only one resource is given.
 * The getters resolve these against a Context through the color helper: they return a color
 * directly, darken the background by a fixed fraction, or replace the background's alpha.
 */
package com.beardedhen.androidbootstrap.l.b;

import android.content.Context;

import com.beardedhen.androidbootstrap.h;
import com.beardedhen.androidbootstrap.n.a_2;

public enum b_2 implements com.beardedhen.androidbootstrap.l.a.a_2 {

  PRIMARY(h.bootstrap_brand_primary),
  SUCCESS(h.bootstrap_brand_success),
  INFO(h.bootstrap_brand_info),
  WARNING(h.bootstrap_brand_warning),
  DANGER(h.bootstrap_brand_danger),
  SECONDARY(h.bootstrap_brand_secondary_fill, h.bootstrap_brand_secondary_text),
  REGULAR(h.bootstrap_gray_light);

  private final int e;
  private final int d;

  b_2(int res) {
    this.e = res;
    this.d = android.R.color.white;
  }

  b_2(int background, int text) {
    this.e = background;
    this.d = text;
  }

  /**
   * Maps an integer index to a brand. Unlike declaration order, 5 is REGULAR and 6 is SECONDARY,
   * and any other value falls back to REGULAR.
   */
  public static b_2 b(int index) {
    switch (index) {
      case 0:
        return PRIMARY;
      case 1:
        return SUCCESS;
      case 2:
        return INFO;
      case 3:
        return WARNING;
      case 4:
        return DANGER;
      case 5:
        return REGULAR;
      case 6:
        return SECONDARY;
      default:
        return REGULAR;
    }
  }

  @Override
  public int E(Context context) {
    return a_2.b(context, e, -25);
  }

  @Override
  public int I(Context context) {
    // Darkens each channel by the fraction; for example, a red of 200 at 0.025 loses 5 and becomes
    // 195.
    return a_2.a(context, e, .025f);
  }

  @Override
  public int j(Context context) {
    return a_2.b(context, e, 165);
  }

  @Override
  public int m(Context context) {
    return a_2.d(e, context);
  }

  @Override
  public int p(Context context) {
    return a_2.a(context, e, .125f);
  }

  @Override
  public int r(Context context) {
    return a_2.a(context, e, .15f);
  }

  @Override
  public int s(Context context) {
    return a_2.d(d, context);

  }

  @Override
  public int u(Context context) {
    return a_2.d(d, context);
  }

  @Override
  public int M(Context context) {
    return a_2.d(d, context);
  }
}
