package app.versioning;

/**
 * A lookup mechanism for a version string.
 */
public abstract class VersionLookup {

    /**
     * Returns the version string held by {@code kotlin.KotlinVersion.CURRENT}.
     *
     * In the exceptional case where that class cannot be found, this returns {@code null}.
     *
     * @return the version string
     */
    public static String getVersion() {
        // Class loading happens on this access, so an absent class shows up here as
        // NoClassDefFoundError.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
