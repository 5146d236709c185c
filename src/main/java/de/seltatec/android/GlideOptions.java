/*
 * A RequestOptions subclass that overrides each builder method to return GlideOptions instead of
 * the parent type, so a chain such as options.override(200, 200).priority(p).dontAnimate() keeps
 * the subclass type from start to end. Every override forwards the call unchanged to
 * RequestOptions and only narrows the result by casting. GlideRequests uses this type as the one
 * form in which it stores its default request options.
 */
package de.seltatec.android;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Holds no state of its own; every setting lives in the RequestOptions parent. Each cast below
 * throws ClassCastException if the parent returns an object of another runtime class.
 */
public final class GlideOptions extends RequestOptions {

  @Override
  public GlideOptions optionalCircleCrop() {
    return (GlideOptions) super.optionalCircleCrop();
  }

  @Override
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @Override
  public GlideOptions override(int width, int height) {
    // Width and height are the target size in pixels that the parent records for loading.
    return (GlideOptions) super.override(width, height);
  }

  @Override
  public GlideOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  public <Y> GlideOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
    return (GlideOptions) super.set(option, value);
  }

  @Override
  public GlideOptions signature(Key key) {
    return (GlideOptions) super.signature(key);
  }

  @Override
  public GlideOptions sizeMultiplier(float sizeMultiplier) {
    return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
    return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
  }

  @Override
  public GlideOptions transform(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  @Override
  public GlideOptions useAnimationPool(boolean isTransformationRequired) {
    return (GlideOptions) super.useAnimationPool(isTransformationRequired);
  }

  @Override
  public GlideOptions apply(BaseRequestOptions<?> options) {
    return (GlideOptions) super.apply(options);
  }

  @Override
  public GlideOptions autoClone() {
    // Forwards to the parent and keeps the GlideOptions type in the result.
    return (GlideOptions) super.autoClone();
  }

  @Override
  public GlideOptions clone() {
    // Returns a copy; the cast fails if super.clone() yields another class.
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions decode(Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }

  @Override
  public GlideOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public GlideOptions dontAnimate() {
    return (GlideOptions) super.dontAnimate();
  }

  @Override
  public GlideOptions downsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @Override
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }
}
