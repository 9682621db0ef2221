/*
 * Handles the second stage of the purchase badge animation. When
 * HomeFragment.animateCountIncrease's pop-in set ends, it waits, fades the fill circle and count
 * label to transparent over 200 ms, and hands the end to FadeOutListener. The fragment and the
 * three views held here are read by the later stages through these fields.
 */
package it.norrezo.android.ticketappy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

class ScaleEndListener implements Animator.AnimatorListener {
    final HomeFragment fragment;
    final Circle fillCircle;
    final TextView countView;
    final Circle ringCircle;

    ScaleEndListener(HomeFragment fragment, Circle fillCircle, TextView countView, Circle ringCircle) {
        this.fragment = fragment;
        this.fillCircle = fillCircle;
        this.countView = countView;
        this.ringCircle = ringCircle;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.i(HomeFragment.TAG, "SCALE ANIMATION COMPLETED");
        ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(this.fillCircle, View.ALPHA, 0.0F);
        ObjectAnimator alphaAnimator2 = ObjectAnimator.ofFloat(this.countView, View.ALPHA, 0.0F);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200L);
        // The delay keeps the +count visible for 2000 ms before the fade begins.
        animatorSet.setStartDelay(2000L);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(alphaAnimator).with(alphaAnimator2);
        animatorSet.addListener(new FadeOutListener(this));
        animatorSet.start();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
