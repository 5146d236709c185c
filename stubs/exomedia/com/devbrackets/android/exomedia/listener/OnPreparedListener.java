/*
 * Stand-in for ExoMedia's OnPreparedListener (com.devbrackets.android.exomedia; ExoMedia 4.3.0 is
 * not served and 5.0.0 needs media3 1.1.0, which is not served either).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
