/*
 * Feeds each animated color value from the highlight animation into the background circle's stroke
 * color. It reaches the circle through the PurchaseFinishListener that created it.
 */
package it.norrezo.android.ticketappy;

import android.animation.ValueAnimator;

class StrokeColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final PurchaseFinishListener finishListener;

    StrokeColorUpdateListener(PurchaseFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // With ArgbEvaluator the animated value is a boxed Integer color, which is unboxed here by
        // the cast.
        finishListener.purchaseAnimation.backgroundCircle.setStrokeColor((int) animator.getAnimatedValue());
    }
}
