package com.beardedhen.androidbootstrap.m;

/**
 * An icon set: the icon font shipped in the app's assets.
 */
public enum b_2 {

  ICONS("fonts/icons.ttf");

  private final String fontPath;

  b_2(String fontPath) {
    this.fontPath = fontPath;
  }

  /**
   * @return the asset path of the set's font
   */
  public CharSequence c() {
    // k turns this into a String to use as its cache key.
    return fontPath;
  }
}
