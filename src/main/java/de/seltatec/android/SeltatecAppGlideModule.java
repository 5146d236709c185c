/*
 * Declares an AppGlideModule subclass that overrides no methods.
 */
package de.seltatec.android;

import com.bumptech.glide.module.AppGlideModule;

public class SeltatecAppGlideModule extends AppGlideModule {
}
