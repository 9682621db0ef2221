/*
 * Builds a version string from scope/value pairs. Entries injected at construction are formatted
 * once and kept. The shared registry's entries are formatted again and appended on each
 * getVersionInfo call, so later registry contents show up without rebuilding this object.
 */
package app.versioning;

import F0.q_2;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionInfo implements VersionSource {

    private final String serializedEntries;

    private final VersionRegistry registry;

    /**
     * Creates the component that provides this {@code VersionSource}.
     */
    public static F0.d_2 createComponent() {
        return F0.d_2.c(VersionSource.class)
                .b(q_2.l(AppConfig.class))
                .f(container -> new LibraryVersionInfo(
                        container.d(AppConfig.class), VersionRegistry.getInstance()))
                        .d();
    }

    LibraryVersionInfo(Set<AppConfig> explicitEntries, VersionRegistry registry) {
        this.serializedEntries = formatEntries(explicitEntries);
        this.registry = registry;
    }

    /**
     * Joins entries as scope/value in the set's iteration order, with one space between entries
     * and none trailing. For example, two entries give "a/1 b/2", and an empty set gives an empty
     * string.
     */
    private static String formatEntries(Set<AppConfig> entries) {
        StringBuilder result = new StringBuilder();
        Iterator<AppConfig> it = entries.iterator();
        while (it.hasNext()) {
            AppConfig next = it.next();
            result.append(next.getScope());
            result.append('/');
            result.append(next.getValue());
            if (it.hasNext()) {
                result.append(' ');
            }
        }
        return result.toString();
    }

    @Override
    public String getVersionInfo() {
        // Returning early when the registry is empty keeps a separator space from being appended
        // after the explicit entries.
        if (registry.getEntries().isEmpty()) {
            return serializedEntries;
        }
        return serializedEntries + " " + formatEntries(registry.getEntries());
    }
}
