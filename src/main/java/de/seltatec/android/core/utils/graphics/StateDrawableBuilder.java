/*
 * Fluent builder: each setter stores one optional drawable and returns the builder for chaining,
 * and build turns the stored drawables into a StateListDrawable in a fixed order.
 */
package de.seltatec.android.core.utils.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds a StateListDrawable from a drawable per state; unset states are left out.
 */
public class StateDrawableBuilder
{
    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    private Drawable pressedDrawable;
    private Drawable disabledDrawable;

    public StateDrawableBuilder setNormalDrawable(Drawable normalDrawable)
    {
        this.normalDrawable = normalDrawable;
        return this;
    }

    public StateDrawableBuilder setSelectedDrawable(Drawable selectedDrawable)
    {
        this.selectedDrawable = selectedDrawable;
        return this;
    }

    public StateDrawableBuilder setPressedDrawable(Drawable pressedDrawable)
    {
        this.pressedDrawable = pressedDrawable;
        return this;
    }

    public StateDrawableBuilder setDisabledDrawable(Drawable disabledDrawable)
    {
        this.disabledDrawable = disabledDrawable;
        return this;
    }

    public StateListDrawable build()
    {
        StateListDrawable drawable = new StateListDrawable();

        // StateListDrawable uses the first state set that matches, so disabled is added first: a
        // view that is pressed but disabled still shows the disabled drawable.
        if(disabledDrawable != null)
        {
            drawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
        }
        if(pressedDrawable != null)
        {
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }
        if(selectedDrawable != null)
        {
            drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        }
        // The empty state set matches every state, so it must come last or it would hide the
        // entries added before it. With no drawables set, the result has no states at all.
        if(normalDrawable != null)
        {
            drawable.addState(new int[]{}, normalDrawable);
        }
        return drawable;
    }
}
