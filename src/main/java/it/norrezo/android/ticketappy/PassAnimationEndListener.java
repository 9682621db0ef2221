/*
 * Handles the last step of each pass's entry animation, when the info badge animation started by
 * PassAnimationListener ends. The footer fades in over 400 ms, and a pass with active tickets
 * starts its pulse. On the final pass of the list, it reveals the no-tickets overlay once if there
 * are no tickets and HOME_NOTICKETS_VIEW is not -1. It also asks the activity for an in-app review
 * when no ticket is active but some are expired.
 */
package it.norrezo.android.ticketappy;

import android.view.animation.Animation;

import it.norrezo.android.appengine.library.common.PrefsHelper;

class PassAnimationEndListener implements Animation.AnimationListener {
    final PassAnimationListener listener;

    PassAnimationEndListener(PassAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.listener.footerLayout.animate().alpha(1.0F).setDuration(400L);
        if (this.listener.index == this.listener.items.size() - 1) {
            if (this.listener.fragment.getContext() != null && (this.listener.fragment.tickets == null || this.listener.fragment.tickets.isEmpty()) && !HomeFragment.isNoTicketsShown(this.listener.fragment)) {
                // Reads 0 when the key is unset; onNoTicketsDismiss stores -1.
                int userInt = PrefsHelper.INSTANCE.read(this.listener.fragment.getContext(), "user_data", "HOME_NOTICKETS_VIEW", 0);
                if (userInt != -1) {
                    HomeFragment.setNoTicketsShown(this.listener.fragment, true);
                    HomeFragment.revealOverlay(this.listener.fragment);
                }
            }

            if (this.listener.fragment.activeCount == 0 && this.listener.fragment.expiredCount > 0 && this.listener.fragment.getActivity() instanceof HomeActivity) {
                ((HomeActivity) this.listener.fragment.getActivity()).requestInAppReview();
            }
        }

        if (this.listener.activeCount > 0) {
            Circle pulseCircle = this.listener.view.findViewById(R.id.pulseCircle);
            HomeFragment.startPulseAt(this.listener.fragment, this.listener.viewId, pulseCircle, this.listener.ringCircle);
        }
    }
}
