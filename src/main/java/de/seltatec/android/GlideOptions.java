package de.seltatec.android;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import g2.f_2;
import g2.m;

import i2.j_2;

import p2.o_2;

import x2.a_2;
import x2.g_2;

/**
 * Overrides only narrow the return type to GlideOptions so chained calls keep this type; behaviour
 * is the superclass's.
 */
public final class GlideOptions extends g_2 {

  @Override
  public GlideOptions U() {
    return (GlideOptions) super.U();
  }

  @Override
  public GlideOptions V() {
    return (GlideOptions) super.V();
  }

  @Override
  public GlideOptions Y(int width, int height) {
    return (GlideOptions) super.Y(width, height);
  }

  @Override
  public GlideOptions Z(Priority priority) {
    return (GlideOptions) super.Z(priority);
  }

  @Override
  public <Y> GlideOptions e0(g2.h_2<Y> option, Y value) {
    return (GlideOptions) super.e0(option, value);
  }

  @Override
  public GlideOptions f0(f_2 key) {
    return (GlideOptions) super.f0(key);
  }

  @Override
  public GlideOptions g0(float sizeMultiplier) {
    return (GlideOptions) super.g0(sizeMultiplier);
  }

  @Override
  public GlideOptions h0(boolean skipMemoryCache) {
    return (GlideOptions) super.h0(skipMemoryCache);
  }

  @Override
  public GlideOptions i0(m<Bitmap> transformation) {
    return (GlideOptions) super.i0(transformation);
  }

  @Override
  public GlideOptions n0(boolean isTransformationRequired) {
    return (GlideOptions) super.n0(isTransformationRequired);
  }

  @Override
  public GlideOptions c(a_2<?> options) {
    return (GlideOptions) super.c(options);
  }

  @Override
  public GlideOptions d() {
    return (GlideOptions) super.d();
  }

  /**
   * Narrowed so a cloned options object can still be chained as GlideOptions.
   */
  @Override
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions f(Class<?> resourceClass) {
    return (GlideOptions) super.f(resourceClass);
  }

  @Override
  public GlideOptions h(j_2 diskCacheStrategy) {
    return (GlideOptions) super.h(diskCacheStrategy);
  }

  @Override
  public GlideOptions i() {
    return (GlideOptions) super.i();
  }

  @Override
  public GlideOptions j(o_2 strategy) {
    return (GlideOptions) super.j(strategy);
  }

  @Override
  public GlideOptions S() {
    return (GlideOptions) super.S();
  }

  @Override
  public GlideOptions T() {
    return (GlideOptions) super.T();
  }
}
