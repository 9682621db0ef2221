/*
 * Runs the second stage of the purchase animation that animatePurchase starts. When the fade-in
 * ends, this listener clears the fragment's animating flag and queues a fade-out of the count
 * circle and label. That fade-out begins after a 2000 ms pause and lasts 200 ms. The next stage,
 * PurchaseFinishListener, gets this listener so that it can reach the same fragment, views and
 * background circle.
 */
package it.norrezo.android.ticketappy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

// fades out the purchase count after a delay
class PurchaseAnimationListener implements Animator.AnimatorListener {
    /**
     * The four fields are read later by PurchaseFinishListener and by the listeners it creates.
     * strokeCircle and countView are the views being faded; backgroundCircle is the ring whose
     * stroke is highlighted afterwards.
     */
    final TicketListFragment fragment;
    final Circle strokeCircle;
    final TextView countView;
    final Circle backgroundCircle;

    PurchaseAnimationListener(TicketListFragment fragment, Circle strokeCircle, TextView countView, Circle backgroundCircle) {
        this.fragment = fragment;
        this.strokeCircle = strokeCircle;
        this.countView = countView;
        this.backgroundCircle = backgroundCircle;
    }

    @Override
    public void onAnimationStart(final Animator animation) {

    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Clearing animating here lets DetailsSheetBehavior respond to scrolling again while the
        // count stays on screen for the 2000 ms delay.
        fragment.animating = false;
        // animate circle fade out
        ObjectAnimator circleFadeOut2 = ObjectAnimator.ofFloat(strokeCircle, "alpha", 0.0f);
        // animate label fade out
        ObjectAnimator labelFadeOut = ObjectAnimator.ofFloat(countView,"alpha",0.0f);
        // Both fades share one set, so the circle and the "+n" label vanish together. With the
        // 2000 ms start delay and 200 ms duration, they finish 2.2 s after the fade-in ends.
        AnimatorSet mAnimationSet2 = new AnimatorSet();
        mAnimationSet2.setDuration(200);
        mAnimationSet2.setStartDelay(2000);
        mAnimationSet2.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimationSet2.play(circleFadeOut2).with(labelFadeOut);
        mAnimationSet2.addListener(new PurchaseFinishListener(this));
        mAnimationSet2.start();
    }

    @Override
    public void onAnimationCancel(final Animator animation) {

    }

    @Override
    public void onAnimationRepeat(final Animator animation) {

    }
}
