package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Message;

import app.support.AppHelper;
import common.CommunicationResponse;
import exceptions.AccountDeferredException;
import exceptions.ConnectionStatusException;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import sdk.APIProvider;
import sdk.APIResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rules the Atac home rests on in ApiResponseHandler, the Handler of the SDK's replies: which
 * notification each request code, error code and exception becomes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseHandlerTest implements BroadcasterObserver {
    static final String[] KEYS = {"Notification_TimestampError", "Notification_AtacServerTimeReceived",
            "Notification_GetAtacTimeSuccess", "Notification_LoginDeviceAlreadyRegistered",
            "Notification_NewDeviceNumberSameAsOld", "Notification_AtacInitializeSDKFailed", "Notification_UpdateSDKFailed",
            "Notification_AccountLockedOut", "Notification_AtacLoginCompleted", "Notification_AtacShowPurchaseURL"};

    private Application app;
    private ApiResponseHandler handler;
    private final List<String> sent = new ArrayList<>();
    private final List<HashMap<String, Object>> extras = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a started SDK, no user logged in
        APIProvider.initAndUpdate(app, "reseller-1", "reseller-key-1", null);
        handler = new ApiResponseHandler(app);
        for (String key : KEYS) Broadcaster.INSTANCE.addObserver(key, this);
    }

    @Override
    public void onReceiveBroadcast(String key, HashMap<String, Object> extra) {
        sent.add(key);
        extras.add(extra);
    }

    /** the notifications the handler sends for this reply of the SDK */
    List<String> reply(Message message) {
        sent.clear();
        extras.clear();
        handler.handleMessage(message);
        return new ArrayList<>(sent);
    }

    /**
     * the server time this far from the phone's clock: the clock goes on before the handler reads
     * it, which takes a server time behind further off and brings one ahead nearer
     */
    static Message serverTime(long offset) {
        Bundle bundle = new Bundle();
        bundle.putLong(APIResponse.SERVER_TIME_LONG, System.currentTimeMillis() + offset);
        return CommunicationResponse.success(32, APIResponse.Status.ok, "Server time received", bundle);
    }

    @Test
    public void serverTimeIsCheckedAgainstTheStoredDeltaOrFiveSeconds() {
        handler.setCorrectionFactorUpdated(true);
        assertEquals(List.of("Notification_TimestampError"), reply(serverTime(-5_001)));
        assertEquals(List.of("Notification_AtacServerTimeReceived"), reply(serverTime(5_000)));
        PrefsHelper.INSTANCE.write(app, "user_data", "ATAC_TIME_OFFSET", "10");
        assertEquals(List.of("Notification_AtacServerTimeReceived"), reply(serverTime(10_000)));

        // offline, the cached time counts as a success of the connection test
        handler.setOffline(true);
        handler.setUseCachedTime(true);
        assertEquals(List.of("Notification_GetAtacTimeSuccess"), reply(serverTime(60_000)));
    }

    @Test
    public void sdkErrorCodesBecomeTheirNotifications() {
        assertEquals(List.of("Notification_LoginDeviceAlreadyRegistered"), reply(CommunicationResponse.failure(6, 115, "")));
        assertEquals(List.of("Notification_TimestampError"), reply(CommunicationResponse.failure(7, 154, "")));
        assertEquals(List.of("Notification_NewDeviceNumberSameAsOld"), reply(CommunicationResponse.failure(9, 163, "")));
        // an e-mail already registered logs in only with the credentials the handler was given
        assertEquals(List.of(), reply(CommunicationResponse.failure(6, 103, "")));
    }

    @Test
    public void aStartWithoutConnectionOrAnAccountLockStopsTheLogin() {
        assertEquals(List.of("Notification_AtacInitializeSDKFailed"), reply(CommunicationResponse.error(0, new ConnectionStatusException("offline"))));
        assertEquals("no_connection_no_login", extras.get(0).get("reason"));
        assertEquals(List.of("Notification_UpdateSDKFailed"), reply(CommunicationResponse.error(3, new ConnectionStatusException("offline"))));

        handler.setOffline(true);
        assertEquals(List.of("Notification_AtacInitializeSDKFailed"), reply(CommunicationResponse.success(0, "SDK initialized")));
        assertTrue(AppHelper.Companion.isOfflineMode());

        // a locked account: its login completes nothing until a start succeeds again
        AccountDeferredException locked = new AccountDeferredException(System.currentTimeMillis() + 3_600_000);
        assertEquals(List.of("Notification_AccountLockedOut"), reply(CommunicationResponse.error(7, locked)));
        assertEquals(locked.getMessage(), extras.get(0).get("message"));
        assertEquals(List.of(), reply(CommunicationResponse.success(7, "Logged in")));
        reply(CommunicationResponse.success(0, "SDK initialized"));
        assertEquals(List.of("Notification_AtacLoginCompleted"), reply(CommunicationResponse.success(7, "Logged in")));
    }

    @Test
    public void thePurchaseAddressLosesTheSpaceBeforeItsQuery() {
        assertEquals(List.of("Notification_AtacShowPurchaseURL"), reply(CommunicationResponse.success(28, "https://localhost:8443/purchase ?UserID=1")));
        assertEquals("https://localhost:8443/purchase?UserID=1", extras.get(0).get("url"));
    }
}
