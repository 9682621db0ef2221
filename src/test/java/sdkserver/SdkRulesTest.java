package sdkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sdkserver.SdkServerRule.RESELLER_ID;
import static sdkserver.SdkServerRule.RESELLER_KEY;

import android.app.Application;

import app.db.DatabaseHelper;
import exceptions.AccountDeferredException;
import exceptions.OtherDeviceAlreadyRegisteredException;
import sdk.APIProvider;
import sdk.APIResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the SDK's calls rest on: signed requests and answers, the server certificate's name,
 * the purchase URL's hash, and the server's error codes that the SDK and the app branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    @Rule
    public SdkServerRule sdkServer = new SdkServerRule();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the SDK and its data update with the given reseller key and returns the reply to
     * request 1, the id the start-and-update reply carries.
     */
    private APIResponse update(String resellerKey) {
        APIProvider.initAndUpdate(app, RESELLER_ID, resellerKey, sdkServer.handler);
        return sdkServer.await(1);
    }

    /**
     * Status is checked before code, so a successful reply fails on its status; the reply's
     * message is the failure text in both checks.
     */
    private static void assertError(int code, APIResponse reply) {
        assertEquals(reply.getMessage(), APIResponse.Status.error, reply.getStatus());
        assertEquals(reply.getMessage(), code, reply.getErrorCode());
    }

    @Test
    public void answersAreRefusedWhenTheirSignatureDoesNotMatch() {
        // changed after the server signed it: the SDK refuses the answer
        sdkServer.server.setTamperAnswers(true);
        assertError(997, update(RESELLER_KEY));
        // With tampering off, the same start succeeds, so the earlier error comes from the altered
        // answer and not from the test's setup.
        sdkServer.server.setTamperAnswers(false);
        assertEquals(APIResponse.Status.ok, update(RESELLER_KEY).getStatus());
    }

    @Test
    public void aServerCertificateForAnotherNameIsRefused() throws Exception {
        // Restarts the server on the same port with the certificate from othername.p12; the SDK's
        // start is then expected to end in error 998.
        sdkServer.start("othername.p12");
        assertError(998, update(RESELLER_KEY));
    }

    @Test
    public void thePurchasePageChecksTheHashOfItsUrl() throws Exception {
        assertEquals(APIResponse.Status.ok, update(RESELLER_KEY).getStatus());
        APIProvider.registerUser("Ann", SdkJobsTest.EMAIL, SdkJobsTest.PASSWORD, sdkServer.handler);
        sdkServer.await(6);
        APIProvider.getPurchaseURL(sdkServer.handler, APIProvider.Language.ITA);
        // The purchase URL arrives as the message of the reply to request 28.
        String url = sdkServer.await(28).getMessage();
        assertTrue(SdkServerRule.open(url).contains("id=\"contentDiv\""));
        // Changing the Lang parameter while leaving the hash unchanged makes the page come back
        // without contentDiv.
        assertFalse(SdkServerRule.open(url.replace("Lang=ITA", "Lang=ENG")).contains("id=\"contentDiv\""));
    }

    @Test
    public void serverErrorsReachTheAppWithTheirCodes() {
        assertEquals(APIResponse.Status.ok, update(RESELLER_KEY).getStatus());
        APIProvider.registerUser("Ann", SdkJobsTest.EMAIL, SdkJobsTest.PASSWORD, sdkServer.handler);
        sdkServer.await(6);
        APIProvider.logOut(sdkServer.handler);
        sdkServer.await(5);

        APIProvider.loginUser(SdkJobsTest.EMAIL, "wrong-password", sdkServer.handler);
        assertError(SdkServer.WRONG_EMAIL_OR_PASSWORD, sdkServer.await(7));

        // another device: the account is registered on the first one (116)
        DatabaseHelper.getInstance(app).dropTableIfExists("DeviceID");
        // With the DeviceID table dropped, init gives a new device id, so the login below comes
        // from a device the account is not registered on.
        APIProvider.init(app, RESELLER_ID, RESELLER_KEY, sdkServer.handler);
        sdkServer.await(0);
        APIProvider.loginUser(SdkJobsTest.EMAIL, SdkJobsTest.PASSWORD, sdkServer.handler);
        assertTrue(sdkServer.await(7).getException() instanceof OtherDeviceAlreadyRegisteredException);

        // moved to it, the account is locked for a while (165)
        sdkServer.server.setDeviceChangeLockout(3_600_000);
        // With a one-hour lockout (3,600,000 ms) set, moving the account to this device replies
        // with AccountDeferredException instead of succeeding.
        APIProvider.loginUserWithNewDevice(SdkJobsTest.EMAIL, SdkJobsTest.PASSWORD, "secret2", sdkServer.handler);
        assertTrue(sdkServer.await(9).getException() instanceof AccountDeferredException);
        APIProvider.downloadPurchasedTickets(sdkServer.handler);
        // The lockout also holds for other account calls: the ticket download, request 19, carries
        // the same exception.
        assertTrue(sdkServer.await(19).getException() instanceof AccountDeferredException);
    }
}
