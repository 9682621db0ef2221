package sdkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import device.keystore.AndroidKeyStoreProvider;
import sdk.APIProvider;
import sdk.APIResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    @Rule
    public SdkServerRule sdkServer = new SdkServerRule();
    private Application app;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void start() {
        APIProvider.initAndUpdate(app, SdkServerRule.RESELLER_ID, SdkServerRule.RESELLER_KEY, sdkServer.handler);
        APIResponse reply = sdkServer.await(1);
        assertEquals(reply.getMessage(), APIResponse.Status.ok, reply.getStatus());
        assertNotNull(APIProvider.getFlashPassForToday());
    }
}
