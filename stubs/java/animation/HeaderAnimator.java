package animation;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Part of the collapsing-header stand-in (see header.GuideTourBuilder): follows the list's scroll,
 * shrinks the header's container and applies the screen's animation at the progress reached (0
 * expanded, 1 collapsed). Screens extend it and override scrollTo/onScrolled and
 * buildAnimation/createAnimation (two names each for the same step).
 */
public class HeaderAnimator {
    private View headerView;
    private View container;
    private int minHeight;
    private int scrollRange;
    private int fullHeight;
    private double progress;

    public void attach(RecyclerView recyclerView, View headerView, View container, int minHeight, int scrollRange) {
        this.headerView = headerView;
        this.container = container;
        this.minHeight = minHeight;
        this.scrollRange = scrollRange;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                scrollTo(-list.computeVerticalScrollOffset());
            }
        });
    }

    public View getHeaderView() {
        return headerView;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * offset: 0 shows the whole header, -range (or less) collapses it.
     */
    public void scrollTo(int offset) {
        onScrolled(offset);
    }

    public void onScrolled(int offset) {
        if (container == null) return;
        if (fullHeight == 0) fullHeight = container.getHeight();
        int range = scrollRange >= 0 ? scrollRange : fullHeight - minHeight;
        if (range <= 0) return;
        int clamped = Math.max(-range, Math.min(0, offset));
        progress = -clamped / (double) range;
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = Math.max(0, fullHeight + clamped);
        container.setLayoutParams(params);
        HeaderAnimation animation = buildAnimation();
        if (animation != null) animation.apply(progress);
    }

    public HeaderAnimation buildAnimation() {
        return createAnimation();
    }

    public HeaderAnimation createAnimation() {
        return null;
    }
}
