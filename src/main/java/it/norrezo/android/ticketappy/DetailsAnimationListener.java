/*
 * Hides the ticket list views once the fade-to-details animation finishes. The fragment builds it
 * in showDetails and passes itself in, so that the listener can reach the list, header and buy
 * containers.
 */
package it.norrezo.android.ticketappy;

import android.animation.Animator;
import android.view.View;

/**
 * Only onAnimationEnd does anything. It runs once the fade-out has finished, so the views are
 * hidden only after they have reached zero alpha.
 */
class DetailsAnimationListener implements Animator.AnimatorListener {
    final TicketListFragment fragment;

    DetailsAnimationListener(TicketListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(final Animator animation) {

    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Setting these three views to GONE takes them out of layout while the details box is
        // shown; backButtonPressed makes the list and header visible again before fading them back
        // in. The no-ticket view is faded but left in place.
        fragment.recyclerView.setVisibility(View.GONE);
        fragment.listContainer.setVisibility(View.GONE);
        fragment.buyContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(final Animator animation) {

    }

    @Override
    public void onAnimationRepeat(final Animator animation) {

    }
}
