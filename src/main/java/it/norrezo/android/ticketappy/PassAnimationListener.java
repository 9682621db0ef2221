/*
 * Continues one pass view's entry animation after its ring sweep from HomeFragment.renderPasses
 * ends. It pins the ring fully drawn and fits the price label inside the ring, using the view's
 * measured width. It then fades in the content and starts the info badge animation, whose end
 * PassAnimationEndListener handles. The fields carry the views, index, list and active count
 * captured for that pass.
 */
package it.norrezo.android.ticketappy;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

class PassAnimationListener implements Animation.AnimationListener {
    final HomeFragment fragment;
    final int index;
    final View view;
    final Circle ringCircle;
    final TicketNameLabel priceLabel;
    final RelativeLayout contentLayout;
    final RelativeLayout badgeLayout;
    final LinearLayout footerLayout;
    final ArrayList items;
    final int activeCount;
    final int viewId;

    PassAnimationListener(HomeFragment fragment, int index, View view, Circle strokeCircle, TicketNameLabel priceLabel, RelativeLayout passContent, RelativeLayout passInfo, LinearLayout formatLayout, ArrayList list, int activeTickets, int viewId) {
        this.fragment = fragment;
        this.index = index;
        this.view = view;
        this.ringCircle = strokeCircle;
        this.priceLabel = priceLabel;
        this.contentLayout = passContent;
        this.badgeLayout = passInfo;
        this.footerLayout = formatLayout;
        this.items = list;
        this.activeCount = activeTickets;
        this.viewId = viewId;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int olderWidth = this.view.getWidth();
        Log.i("CIRCLE ANIMATION", "FINISHED ANIMATION FOR TAG " + this.index + " WIDTH " + olderWidth);
        // The end state is set explicitly before the animation is cleared, so the ring stays full
        // once fill-after no longer holds it.
        this.ringCircle.setAngle(360.0F);
        this.ringCircle.setFinalSize(1.0F);
        this.ringCircle.clearAnimation();
        ViewGroup.MarginLayoutParams lmarginSetting = (ViewGroup.MarginLayoutParams) this.priceLabel.getLayoutParams();
        // Margins and width are percentages of the view width W, rounded up. For W = 300:
        // available 138, inner 123, text 188; left = 56 + 50 - 6 = 100, plus right 7.5, gives 107
        // after truncation; right 7, bottom 50, label width 123.
        double multiplierPortions = 45.8;
        double availableSpace = Math.ceil(multiplierPortions * (double) olderWidth / 100.0);
        double innerPortions = 40.8;
        double actualSpace = Math.ceil(innerPortions * (double) olderWidth / 100.0);
        double multiplierTexts = 62.37;
        double textSpace = Math.ceil(multiplierTexts * (double) olderWidth / 100.0);
        double leftMargin = Math.ceil(((double) olderWidth - textSpace) / 2.0) + (textSpace - availableSpace) - 6.0;
        double rightMargin = (availableSpace - actualSpace) / 2.0;
        leftMargin = leftMargin + rightMargin;
        lmarginSetting.setMargins((int) leftMargin, 0, (int) rightMargin, olderWidth / 6);
        this.priceLabel.setTextSize(20.0F);
        this.priceLabel.setMaxLines(1);
        // Autosizes from 8 to 20 sp in 1 sp steps, so a long price shrinks to fit on one line
        // within the computed width.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.priceLabel, 8, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.priceLabel.getLayoutParams();
        params.width = (int) actualSpace;
        this.priceLabel.setLayoutParams(params);
        this.contentLayout.animate().alpha(1.0F).setDuration(400L);
        Animation animation2;
        animation2 = AnimationUtils.loadAnimation(this.fragment.getContext(), R.anim.pass_info_appear);
        animation2.setDuration(400L);
        animation2.setFillAfter(true);
        animation2.setInterpolator(new AccelerateDecelerateInterpolator());
        // Reset before start, so the loaded animation begins from its first frame.
        animation2.reset();
        this.badgeLayout.setVisibility(View.VISIBLE);
        animation2.setAnimationListener(new PassAnimationEndListener(this));
        this.badgeLayout.startAnimation(animation2);
    }
}
