package com.beardedhen.androidbootstrap.l.b;

public enum c_2 {

  XS, SM, MD, LG, XL;

  /**
   * Unknown indexes fall back to MD, which has the neutral scale of 1.0.
   */
  public static c_2 b(int index) {
    switch (index) {
      case 0:
        return XS;
      case 1:
        return SM;
      case 2:
        return MD;
      case 3:
        return LG;
      case 4:
        return XL;
      default:
        return MD;
    }
  }

  /**
   * Returns the relative scale of the component to the default
   *
   * @return scale, which may be above or below one depending on the size
   */
  public float c() {
    // For example, a 20-unit size becomes 14 at XS and 32 at XL.
    switch (this) {
      case XS:
        return .70f;
      case SM:
        return .85f;
      case LG:
        return 1.3f;
      case XL:
        return 1.6f;
      default:
        return 1.0f;
    }
  }


}
