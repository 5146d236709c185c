/*
 * Vector drawable that recolours named paths of an icon resource when built and can be drawn into
 * a bitmap. The constructor sets fill and stroke of paths primary1 up to primaryN, stopping at the
 * first one missing, then of fill1 and border1 when they exist.
 */
package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable;

import com.sdsmdg.harjot.vectormaster.models.PathModel;

public class IconDrawable extends VectorMasterDrawable {

  /**
   * Render drawable to bitmap
   */
  public Bitmap renderToBitmap() {
    // Sized to the drawable's intrinsic width and height; createBitmap throws for a zero size, so
    // the vector must report a positive one.
    Bitmap mutableBitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(mutableBitmap);
    // Bounds cover the whole bitmap, so draw scales the vector to fill it.
    this.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    this.draw(canvas);
    return mutableBitmap;
  }

  public IconDrawable(Context context, int iconResId, Integer mainColor, Integer fillColor, Integer customBorderColor, int numLayers) {
    super(context, iconResId);
    for (int i = 1; i <= numLayers; i++) {
      PathModel layer = getPathModelByName("primary" + i);
      if (layer == null)
        break;
      layer.setFillColor(mainColor);
      layer.setStrokeColor(mainColor);
    }
    PathModel fillLayer = getPathModelByName("fill1");
    if (fillLayer != null) {
      fillLayer.setFillColor(fillColor);
      fillLayer.setStrokeColor(fillColor);
    }
    PathModel borderLayer = getPathModelByName("border1");
    if (borderLayer != null) {
      borderLayer.setFillColor(customBorderColor);
      borderLayer.setStrokeColor(customBorderColor);
    }
  }
}
