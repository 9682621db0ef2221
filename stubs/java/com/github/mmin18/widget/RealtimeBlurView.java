// Stand-in for RealtimeBlurView (com.github.mmin18, a renderer not served on Maven Central): a plain
// view with no blur; what the layout gives it as background shows through it.
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
