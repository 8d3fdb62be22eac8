package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.graphics.Typeface;

import com.beardedhen.androidbootstrap.m.b_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the typeface of an icon set from the assets, once per font path.
 */
public class k {

  /**
   * Cache keyed by font asset path. Entries are never evicted, so each font is loaded at most once
   * per process.
   */
  private static final Map<String, Typeface> a = new HashMap<>();

  public static Typeface b(Context context, b_2 iconSet) {
    String path = iconSet.c().toString();
    // Lookup and insert share one lock, so two threads asking for the same font cannot both create
    // it.
    synchronized (a) {
      Typeface typeface = a.get(path);
      if (typeface == null) {
        // When creation throws, nothing is put in the cache and the next call tries again.
        typeface = Typeface.createFromAsset(context.getAssets(), path);
        a.put(path, typeface);
      }
      return typeface;
    }
  }
}
