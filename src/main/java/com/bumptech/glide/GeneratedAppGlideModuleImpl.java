package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import de.seltatec.android.GlideRequests;
import de.seltatec.android.SeltatecAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor adds for the app's {@link SeltatecAppGlideModule}: Glide finds
 * this class by name, applies the module and hands out {@link GlideRequests} from Glide.with(..).
 * The processor is not run because the generated API (GlideApp, GlideRequests ...) is committed.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final SeltatecAppGlideModule appGlideModule;

  /**
   * The Context is not used, but the constructor keeps it because Glide creates this class by name
   * with a Context argument.
   */
  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new SeltatecAppGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    // Both hooks go straight to the app module, so its options and components are the only ones
    // added here.
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    // The app module decides whether Glide also reads modules from the manifest.
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    // Empty: no module class is excluded.
    return Collections.emptySet();
  }

  @NonNull
  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return new RequestManagerRetriever.RequestManagerFactory() {
      @NonNull
      @Override
      public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
          @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Every RequestManager handed out is a GlideRequests, so the generated request API can be
        // used on the result of Glide.with(..).
        return new GlideRequests(glide, lifecycle, treeNode, context);
      }
    };
  }
}
