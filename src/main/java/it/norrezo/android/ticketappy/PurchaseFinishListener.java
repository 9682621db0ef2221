/*
 * Ends the purchase animation after the count has faded out. It hides the count label and the
 * overlay circle. Then, if the background ring is thinner than 10 px, it runs two 300 ms
 * animations at once: a color change handled by StrokeColorUpdateListener, and a stroke-width grow
 * to 10 done by the fragment's CircleStrokeAnimation. StrokeResetListener then restores the ring's
 * size and normal width.
 */
package it.norrezo.android.ticketappy;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

// after the fade out, highlights the circle stroke
class PurchaseFinishListener implements Animator.AnimatorListener {
    /**
     * Holds the previous stage, which is the only route to the fragment and to the three views
     * being animated.
     */
    final PurchaseAnimationListener purchaseAnimation;
    
    PurchaseFinishListener(PurchaseAnimationListener purchaseAnimation) {
        this.purchaseAnimation = purchaseAnimation;
    }

    @Override
    public void onAnimationStart(final Animator animation) {

    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // INVISIBLE rather than GONE keeps the overlay views' space in the layout, so
        // animatePurchase can show them again without a layout change.
        purchaseAnimation.countView.setVisibility(View.INVISIBLE);
        purchaseAnimation.strokeCircle.setVisibility(View.INVISIBLE);

        // The highlight only runs while the ring is thinner than the 10 px target. For example, at
        // density 2 the fragment's strokeWidth is 8 px, so it runs; at density 3 it is 12 px, so
        // the highlight is skipped entirely.
        if (purchaseAnimation.backgroundCircle.getStrokeWidth() < 10) {
            // The ArgbEvaluator blends the two colors channel by channel, and each frame's color
            // is pushed to the ring by StrokeColorUpdateListener.
            ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#adadad"), Color.parseColor("#b90101"));
            colorAnimator.setDuration(300);
            colorAnimator.addUpdateListener(new StrokeColorUpdateListener(this));
            colorAnimator.start();
            // CircleStrokeAnimation is an inner class of the fragment, so it must be created
            // through the fragment instance. It starts from the ring's current width and ends at
            // 10.
            Animation sizeAnimation = purchaseAnimation.fragment.new CircleStrokeAnimation(purchaseAnimation.backgroundCircle, 10);
            sizeAnimation.setDuration(300);
            sizeAnimation.setInterpolator(new DecelerateInterpolator());
            // Fill-after keeps the final 10 px width in place until StrokeResetListener clears the
            // animation.
            sizeAnimation.setFillAfter(true);
            sizeAnimation.setFillEnabled(true);
            sizeAnimation.setAnimationListener(new StrokeResetListener(this));
            purchaseAnimation.backgroundCircle.startAnimation(sizeAnimation);
            purchaseAnimation.fragment.animating = false;
        }
    }

    @Override
    public void onAnimationCancel(final Animator animation) {

    }

    @Override
    public void onAnimationRepeat(final Animator animation) {

    }
}
