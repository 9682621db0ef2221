/*
 * Handles the final stage of the purchase badge chain. When the ring widening from FadeOutListener
 * ends, it sets the ring fully sized at the fragment's thick stroke width and clears the
 * animation, so that width stays.
 */
package it.norrezo.android.ticketappy;

import android.view.animation.Animation;

class StrokeRestoreListener implements Animation.AnimationListener {
    final FadeOutListener fadeOut;

    StrokeRestoreListener(FadeOutListener fadeOut) {
        this.fadeOut = fadeOut;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.fadeOut.scaleEnd.ringCircle.setFinalSize(1.0F);
        this.fadeOut.scaleEnd.ringCircle.setStrokeWidth(this.fadeOut.scaleEnd.fragment.thickStrokeWidth);
        this.fadeOut.scaleEnd.ringCircle.clearAnimation();
    }
}
