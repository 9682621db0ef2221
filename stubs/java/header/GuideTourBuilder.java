package header;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import animation.HeaderAnimator;

/**
 * Stand-in for the collapsing-header library the screens use (no served package does it): binds a
 * header to a RecyclerView so that, as the list scrolls, the header's container (the view with the
 * given id, inside the header or else in the list's window) shrinks by up to its scroll range (the
 * container's height less the minimum height, or the range given) and the animator follows the
 * progress. The screens call it under several names; each one is the same call here.
 */
public class GuideTourBuilder {
    private final RecyclerView recyclerView;
    private int containerId;
    private View headerView;
    private int minHeight;
    private int scrollRange = -1;
    private HeaderAnimator animator;

    private GuideTourBuilder(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static GuideTourBuilder forRecycler(RecyclerView recyclerView) {
        return new GuideTourBuilder(recyclerView);
    }

    public static GuideTourBuilder forView(RecyclerView recyclerView) {
        return forRecycler(recyclerView);
    }

    public static GuideTourBuilder with(RecyclerView recyclerView) {
        return forRecycler(recyclerView);
    }

    public GuideTourBuilder anchor(int containerId, View headerView) {
        this.containerId = containerId;
        this.headerView = headerView;
        return this;
    }

    public GuideTourBuilder attach(int containerId, View headerView) {
        return anchor(containerId, headerView);
    }

    public GuideTourBuilder addStep(int containerId, View headerView) {
        return anchor(containerId, headerView);
    }

    public GuideTourBuilder setHeader(int containerId, View headerView) {
        return anchor(containerId, headerView);
    }

    public GuideTourBuilder scrollRange(int scrollRange) {
        this.scrollRange = scrollRange;
        return this;
    }

    public GuideTourBuilder setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        return this;
    }

    public GuideTourBuilder animator(HeaderAnimator animator) {
        this.animator = animator;
        return this;
    }

    public GuideTourBuilder setBehavior(HeaderAnimator animator) {
        return animator(animator);
    }

    public void build() {
        View container = headerView.findViewById(containerId);
        if (container == null) container = recyclerView.getRootView().findViewById(containerId);
        (animator != null ? animator : new HeaderAnimator()).attach(recyclerView, headerView, container, minHeight, scrollRange);
    }

    public void show() {
        build();
    }
}
