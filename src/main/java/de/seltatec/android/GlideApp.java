/*
 * Static entry points that pass an Activity, Context, Fragment or FragmentActivity to Glide.with
 * and cast the returned RequestManager to GlideRequests. The cast throws ClassCastException if
 * Glide hands back another RequestManager subclass.
 */
package de.seltatec.android;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideApp {
  @Deprecated
  public static GlideRequests withActivity(Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests withContext(Context context) {
    return (GlideRequests) Glide.with(context);
  }
  public static GlideRequests withFragment(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  public static GlideRequests withFragmentActivity(FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }
  private GlideApp() { }
}
