package com.beardedhen.androidbootstrap.l.a;

import android.content.Context;

import java.io.Serializable;

/**
 * A set of colors derived from a brand's background and text color resources.
 */
public interface a_2 extends Serializable {

  /**
   * Implementations return packed ARGB color ints. The Context is needed to resolve color
   * resources.
   */
  int E(Context context);

  int I(Context context);

  int M(Context context);

  int j(Context context);

  int m(Context context);

  int p(Context context);

  int r(Context context);

  int s(Context context);

  int u(Context context);

}
