package de.seltatec.android;

import v2.a_2;

/**
 * Empty subclass; its presence lets Glide's generated API classes be built.
 */
public class SeltatecAppGlideModule extends a_2 {
}
