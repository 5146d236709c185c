package de.seltatec.android.view.common.slideanimation;

import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * When the animation ends, the container keeps the final right margin and right gravity through
 * its layout params. The container and the right margin are given to the constructor, which
 * also listens to the animation's end.
 */
public class ExpandAnimation extends TranslateAnimation implements
		Animation.AnimationListener {
	private LinearLayout container;
	int rightMargin;

	protected ExpandAnimation(LinearLayout container, int rightMargin) {
		super(0.0f, 0.0f, 0.0f, 0.0f);
		this.container = container;
		this.rightMargin = rightMargin;
		setAnimationListener(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Assumes the container sits inside a FrameLayout, otherwise the cast fails.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.container
				.getLayoutParams();
		lp.rightMargin = rightMargin;
		lp.gravity = Gravity.RIGHT;

		// The animation is cleared before the new params are applied, so the translation is not
		// added on top of the new margin.
		this.container.clearAnimation();
		this.container.setLayoutParams(lp);
		this.container.requestLayout();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Nothing to do
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Nothing to do
	}
}
