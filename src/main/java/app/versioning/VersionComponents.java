package app.versioning;

import F0.q_2;

import android.content.Context;

/**
 * Collection of factory methods for creating version components for common cases.
 */
public abstract class VersionComponents {

    /** Creates a basic component for a static value. */
    public static F0.d_2 createComponent(String scope, String value) {
        // The AppConfig is created once, when this component is built.
        return F0.d_2.i(AppConfig.create(scope, value), AppConfig.class);
    }

    /** Creates a basic component for a Context derived value. */
    public static F0.d_2 createContextComponent(
            String scope, ValueExtractor valueExtractor) {
        // The extractor runs inside the factory, so the value is read only when the container
        // creates the AppConfig.
        return F0.d_2.j(AppConfig.class)
                .b(q_2.j(Context.class))
                .f(container -> AppConfig.create(
                        scope, valueExtractor.extract((Context) container.a(Context.class))))
                        .d();
    }

    public interface ValueExtractor {
        /**
         * Called with the container's Context, passed as Object.
         */
        String extract(Object context);
    }
}
