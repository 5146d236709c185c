package de.seltatec.android;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import g2.m;

import i2.j_2;

import java.io.File;

import p2.o_2;

import x2.a_2;
import x2.f_2;

/**
 * Typed request builder whose overrides only narrow return types so chains keep GlideRequest; each
 * cast relies on the superclass returning this same builder type.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

  GlideRequest(
      Glide glide,
      RequestManager requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public GlideRequest<TranscodeType> o0(f_2<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>) super.o0(requestListener);
  }

  @Override
  public GlideRequest<TranscodeType> c(a_2<?> other) {
    return (GlideRequest<TranscodeType>) super.c(other);
  }

  @Override
  public GlideRequest<TranscodeType> clone() {
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  public GlideRequest<TranscodeType> f(Class<?> resourceClass) {
    return (GlideRequest<TranscodeType>) super.f(resourceClass);
  }

  @Override
  public GlideRequest<TranscodeType> h(j_2 diskCacheStrategy) {
    return (GlideRequest<TranscodeType>) super.h(diskCacheStrategy);
  }

  @Override
  public GlideRequest<TranscodeType> i() {
    return (GlideRequest<TranscodeType>) super.i();
  }

  @Override
  public GlideRequest<TranscodeType> j(o_2 downsampleStrategy) {
    return (GlideRequest<TranscodeType>) super.j(downsampleStrategy);
  }

  /**
   * Wraps k() under a readable name; the cast assumes k() returns this builder.
   */
  public GlideRequest<TranscodeType> dontTransition() {
    return (GlideRequest<TranscodeType>) super.k();
  }

  @Override
  public GlideRequest<TranscodeType> B0(f_2<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>) super.B0(requestListener);
  }

  /**
   * Routes a File through the superclass load overload under a distinct name.
   */
  public GlideRequest<TranscodeType> loadFile(File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }
  @Override
  public GlideRequest<TranscodeType> D0(Object model) {
    return (GlideRequest<TranscodeType>) super.D0(model);
  }
  @Override
  public GlideRequest<TranscodeType> load(String file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }


  @Override
  public GlideRequest<TranscodeType> S() {
    return (GlideRequest<TranscodeType>) super.S();
  }

  @Override
  public GlideRequest<TranscodeType> T() {
    return (GlideRequest<TranscodeType>) super.T();
  }

  @Override
  public GlideRequest<TranscodeType> U() {
    return (GlideRequest<TranscodeType>) super.U();
  }

  @Override
  public GlideRequest<TranscodeType> V() {
    return (GlideRequest<TranscodeType>) super.V();
  }

  @Override
  public GlideRequest<TranscodeType> Y(int width, int height) {
    return (GlideRequest<TranscodeType>) super.Y(width, height);
  }

  @Override
  public GlideRequest<TranscodeType> Z(Priority priority) {
    return (GlideRequest<TranscodeType>) super.Z(priority);
  }

  @Override
  public <Y> GlideRequest<TranscodeType> e0(g2.h_2<Y> option,
      Y value) {
    return (GlideRequest<TranscodeType>) super.e0(option, value);
  }

  @Override
  public GlideRequest<TranscodeType> f0(g2.f_2 key) {
    return (GlideRequest<TranscodeType>) super.f0(key);
  }

  @Override
  public GlideRequest<TranscodeType> g0(float sizeMultiplier) {
    return (GlideRequest<TranscodeType>) super.g0(sizeMultiplier);
  }

  @Override
  public GlideRequest<TranscodeType> h0(boolean skipMemoryCache) {
    return (GlideRequest<TranscodeType>) super.h0(skipMemoryCache);
  }

  @Override
  public GlideRequest<TranscodeType> i0(m<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.i0(transformation);
  }

  /**
   * Varargs form applying several bitmap transformations through m0.
   */
  public GlideRequest<TranscodeType> transformBitmaps(m<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>) super.m0(transformations);
  }

  @Override
  public GlideRequest<TranscodeType> n0(boolean isRequired) {
    return (GlideRequest<TranscodeType>) super.n0(isRequired);
  }

}
