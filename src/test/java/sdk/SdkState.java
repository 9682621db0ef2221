package sdk;

import app.db.DatabaseHelper;
import app.db.PreferenceStore;

import java.lang.reflect.Field;

/**
 * The SDK keeps its database and preferences in singletons made from the first context they see;
 * Robolectric gives each test a new application, files and preferences. Call reset() before a
 * test that starts the SDK.
 */
public final class SdkState {

    private SdkState() {
    }

    public static void reset() throws ReflectiveOperationException {
        APIProvider.close();
        clear(DatabaseHelper.class, "instance");
        clear(DatabaseHelper.class, "passPhrase");
        clear(PreferenceStore.class, "instance");
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
