/*
 * Runs as the third stage of the purchase badge animation that HomeFragment.animateCountIncrease
 * starts. When ScaleEndListener's fade-out set ends, it hides the count label and the fill circle.
 * If the ring is still thinner than 10, it also recolors and widens the ring. Every view it
 * touches comes from the wrapped ScaleEndListener, and StrokeRestoreListener takes over when the
 * widening ends.
 */
package it.norrezo.android.ticketappy;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

class FadeOutListener implements Animator.AnimatorListener {
    final ScaleEndListener scaleEnd;

    FadeOutListener(ScaleEndListener scaleEnd) {
        this.scaleEnd = scaleEnd;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.scaleEnd.countView.setVisibility(View.INVISIBLE);
        this.scaleEnd.fillCircle.setVisibility(View.INVISIBLE);
        // A ring that is already 10 or wider skips both animations, so StrokeRestoreListener never
        // runs for it.
        if (this.scaleEnd.ringCircle.getStrokeWidth() < 10.0F) {
            // The ring color moves from the thin-stroke color to the active stroke color over 300
            // ms, the same colors renderPasses uses for passes without and with tickets.
            ValueAnimator colorAnimate = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#adadad"), Color.parseColor("#b90101"));
            colorAnimate.setDuration(300L);
            Circle ringPointer = this.scaleEnd.ringCircle;
            colorAnimate.addUpdateListener(valueAnim -> ringPointer.setStrokeColor((Integer) valueAnim.getAnimatedValue()));
            colorAnimate.start();
            // Grows the stroke from its current width to 10 over 300 ms, alongside the color
            // change; fill-after keeps the final width drawn until StrokeRestoreListener sets it.
            Animation animation2 = new HomeFragment.CircleStrokeAnimation(this.scaleEnd.ringCircle, 10);
            animation2.setDuration(300L);
            animation2.setInterpolator(new DecelerateInterpolator());
            animation2.setFillAfter(true);
            animation2.setFillEnabled(true);
            animation2.setAnimationListener(new StrokeRestoreListener(this));
            this.scaleEnd.ringCircle.startAnimation(animation2);
        }

    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
