package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import f8.b_2;

import h8.c_2;

public class IconDrawable extends b_2 {

  /**
   * Render drawable to bitmap
   */
  public Bitmap renderToBitmap() {
    Bitmap mutableBitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(mutableBitmap);
    this.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    this.draw(canvas);
    return mutableBitmap;
  }

  public IconDrawable(Context context, int iconResId, Integer mainColor, Integer fillColor, Integer customBorderColor, int numLayers) {
    super(context, iconResId);
    for (int i = 1; i <= numLayers; i++) {
      c_2 layer = d("primary" + i);
      if (layer == null)
        break;
      layer.k(mainColor);
      layer.p(mainColor);
    }
    c_2 layer2 = d("fill1");
    if (layer2 != null) {
      layer2.k(fillColor);
      layer2.p(fillColor);
    }
    c_2 layer3 = d("border1");
    if (layer3 != null) {
      layer3.k(customBorderColor);
      layer3.p(customBorderColor);
    }
  }
}
