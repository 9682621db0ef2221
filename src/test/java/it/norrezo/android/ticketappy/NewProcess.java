package it.norrezo.android.ticketappy;

import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.support.AppConfig;
import device.keystore.AndroidKeyStoreProvider;
import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.SessionData;
import sdk.APIProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What a new process of the app starts with, for each test: Robolectric calls this before it
 * creates each test's application, but keeps the static state of the app's classes from test to
 * test, and the activities an earlier test left alive would still answer its notifications and
 * network replies. So: an empty AndroidKeyStore (like the fresh preferences that hold its keys'
 * ciphertexts), no requests, observers or session data, no request headers but those the
 * application sets, and no SDK singletons made from an earlier test's context.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        APIClient.INSTANCE.removeAll();
        SessionData.INSTANCE.removeAll();
        AppConfig.INSTANCE.headers().clear();
        try {
            ((Map<?, ?>) field(Broadcaster.class, "observers").get(Broadcaster.INSTANCE)).clear();
            APIProvider.close();
            field(DatabaseHelper.class, "instance").set(null, null);
            field(DatabaseHelper.class, "passPhrase").set(null, null);
            field(PreferenceStore.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
