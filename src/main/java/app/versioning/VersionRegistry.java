/*
 * Holds one lazily created, process-wide set of version entries and hands it out as a read-only
 * view.
 */
package app.versioning;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A registry of in-library versions, read by {@code VersionSource} objects.
 */
public class VersionRegistry {

    private final Set<AppConfig> entries = new HashSet<>();

    private static volatile VersionRegistry instance;

    VersionRegistry() {
    }

    /**
     * The volatile field lets the unlocked first read see a fully built instance. The second read
     * under the lock keeps two racing threads from each creating one.
     */
    public static VersionRegistry getInstance() {
        VersionRegistry result = instance;
        if (result == null) {
            synchronized (VersionRegistry.class) {
                result = instance;
                if (result == null) {
                    instance = result = new VersionRegistry();
                }
            }
        }
        return result;
    }

    /**
     * The unmodifiable wrapper is a view backed by the live set, not a snapshot.
     */
    Set<AppConfig> getEntries() {
        synchronized (entries) {
            return Collections.unmodifiableSet(entries);
        }
    }
}
