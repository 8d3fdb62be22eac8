/*
 * Exposes the library's brand colour names as int constants bound to the app's R.color ids, so
 * callers in this package need no import of the app's R class.
 */
package com.beardedhen.androidbootstrap;

import com.dortalor.easyaccess.R;

/**
 * The brand colour ids, pointing at the app's colour resources.
 */
public final class h {

  public static final int bootstrap_brand_primary = R.color.bootstrap_brand_primary;
  public static final int bootstrap_brand_success = R.color.bootstrap_brand_success;
  public static final int bootstrap_brand_info = R.color.bootstrap_brand_info;
  public static final int bootstrap_brand_warning = R.color.bootstrap_brand_warning;
  public static final int bootstrap_brand_danger = R.color.bootstrap_brand_danger;
  /**
   * The secondary brand colour has two entries: one to fill with and one for text drawn on that
   * fill.
   */
  public static final int bootstrap_brand_secondary_fill = R.color.bootstrap_brand_secondary_fill;
  public static final int bootstrap_brand_secondary_text = R.color.bootstrap_brand_secondary_text;
  public static final int bootstrap_gray_light = R.color.bootstrap_gray_light;
}
