/*
 * Restores the background ring after the stroke-width highlight ends. It sets its final size back
 * to 1 and its width to the fragment's normal strokeWidth, then clears the animation so that the
 * fill-after state no longer applies.
 */
package it.norrezo.android.ticketappy;

import android.view.animation.Animation;

class StrokeResetListener implements Animation.AnimationListener {
    final PurchaseFinishListener finishListener;

    StrokeResetListener(PurchaseFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The ring's width returns to strokeWidth (4 dp in pixels) with no animation. So the
        // highlight ends with a jump from 10 px back to the normal width.
        finishListener.purchaseAnimation.backgroundCircle.setFinalSize(1);
        finishListener.purchaseAnimation.backgroundCircle.setStrokeWidth(finishListener.purchaseAnimation.fragment.strokeWidth);
        // Clearing the animation drops the fill-after state that PurchaseFinishListener enabled,
        // so the width set just above is the one that stays.
        finishListener.purchaseAnimation.backgroundCircle.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
