package device.keystore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's start, for the AndroidKeyStore: Robolectric calls this before it creates each test's
 * application, so every test (and the app's run) finds a fresh, empty key store, like the fresh
 * preferences that hold the keys' ciphertexts.
 */
public class InstallAndroidKeyStore implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
