package animation;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

/**
 * Part of the collapsing-header stand-in (see header.GuideTourBuilder): the views a header moves
 * as it collapses, each given its value at the collapsed end (translation, scale, alpha) and
 * placed in proportion to the progress (0 expanded, 1 collapsed).
 */
public class HeaderAnimation {
    private final List<DoubleConsumer> steps = new ArrayList<>();

    public static HeaderAnimation create() {
        return new HeaderAnimation();
    }

    public HeaderAnimation translate(View view, Point offset) {
        steps.add(p -> {
            view.setTranslationX((float) (offset.x * p));
            view.setTranslationY((float) (offset.y * p));
        });
        return this;
    }

    public HeaderAnimation scale(View view, float scaleX, float scaleY) {
        steps.add(p -> {
            view.setScaleX((float) (1 + (scaleX - 1) * p));
            view.setScaleY((float) (1 + (scaleY - 1) * p));
        });
        return this;
    }

    public HeaderAnimation alpha(View view, float alpha) {
        steps.add(p -> view.setAlpha((float) (1 + (alpha - 1) * p)));
        return this;
    }

    public HeaderAnimation fade(View view, float alpha) {
        return alpha(view, alpha);
    }

    void apply(double progress) {
        for (DoubleConsumer step : steps) step.accept(progress);
    }
}
