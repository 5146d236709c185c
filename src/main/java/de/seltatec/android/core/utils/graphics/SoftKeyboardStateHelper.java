/*
 * Tracks soft keyboard visibility from global layout passes and tells a caller-supplied list of
 * listeners when it appears or disappears. The instance only receives onGlobalLayout once
 * registered with a view's ViewTreeObserver. Each pass compares the root view's height with the
 * visible window frame and flips keyboardVisible only on a change, so listeners hear once per show
 * or hide.
 */
package de.seltatec.android.core.utils.graphics;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;

public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

    /**
     * Held by reference, so later changes to the caller's list take effect; null entries are
     * skipped.
     */
    private List<SoftKeyboardStateListener> listeners;

    private View view;
    private boolean keyboardVisible = false;
    private int keyboardHeight;

    public SoftKeyboardStateHelper(View view, List<SoftKeyboardStateListener> listeners) {
        this.view = view;
        this.listeners = listeners;
    }

    private void notifyKeyboardHidden() {
        // notify listeners
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        // set known keyboardheight
        this.keyboardHeight = keyboardHeight;

        // notify listeners
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    @Override
    public void onGlobalLayout() {

        final Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);

        final int screenHeight = view.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - (r.bottom - r.top);

        // Example: root height 1920 and a visible frame from 0 to 1100 give 820, above 100, so
        // listeners get onKeyboardShown(820). A difference of exactly 100 changes nothing in
        // either state.
        if (!keyboardVisible && keypadHeight > 100) {
            // keyboard is opened
            keyboardVisible = true;
            notifyKeyboardShown(keypadHeight);
        } else if (keyboardVisible && keypadHeight < 100) {
            // keyboard is closed
            keyboardVisible = false;
            notifyKeyboardHidden();
        }
    }
}
