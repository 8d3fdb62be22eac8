package com.beardedhen.androidbootstrap.m;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.beardedhen.androidbootstrap.k;

/**
 * Span that applies the typeface loaded for the given font to the text it covers.
 */
public class a_2 extends TypefaceSpan {

  private final Context d;
  private final b_2 e;

  public a_2(Context context, b_2 brand) {
    // The typeface is set in both draw and measure, so measured width matches what is drawn.
    super(brand.c().toString());
    // The application context is kept so that the span does not hold on to an activity.
    d = context.getApplicationContext();

    this.e = brand;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setTypeface(k.b(d, e));
  }

  @Override
  public void updateMeasureState(TextPaint paint) {
    paint.setTypeface(k.b(d, e));
  }
}
