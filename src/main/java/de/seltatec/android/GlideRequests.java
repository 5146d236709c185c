/*
 * A RequestManager subclass that returns GlideRequest builders instead of plain RequestBuilders.
 * as() creates each builder, and asBitmap, asDrawable and load cast what the parent returns, so
 * those casts hold only if the parent builds its builders through as(). setRequestOptions keeps
 * the stored default options in GlideOptions form.
 */
package de.seltatec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {

  public GlideRequests(
      Glide glide,
      Lifecycle lifecycle,
      RequestManagerTreeNode treeNode,
      Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @Override
  public GlideRequest<Drawable> load(String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    // Options that are already GlideOptions are stored as they are; any other RequestOptions, for
    // example one with override(100, 100), is copied onto a fresh GlideOptions, so this override
    // never passes a plain RequestOptions on.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }

  @Override
  public <ResourceType> GlideRequest<ResourceType> as(
      Class<ResourceType> resourceClass) {
    // glide and context are fields inherited from RequestManager; passing this makes the new
    // builder belong to this manager.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }
}
