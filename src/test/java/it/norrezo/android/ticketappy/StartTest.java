/*
 * Robolectric tests of what the application sets up when it starts and of where the splash screen
 * sends the user. start() installs the manifest providers and then takes the running application.
 * The first test reads the request headers from AppConfig and AppHelper and the keystore debug
 * log, then sends a broadcast and reads the activity the application starts. The second test
 * builds the splash twice, before and after a login token and a current city are stored, and
 * compares the next activity started each time.
 */
package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import app.support.AppConfig;
import app.support.AppHelper;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.ticketappy.model.City;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (BootstrapApplication.onCreate) and the splash screen's routing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void start() {
        ManifestProviders.install();
        // Read after the install call, so the application under test is created with the providers
        // already in place.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationSetsHeadersLoadsKeystoreAndWatchesTimestampErrors() {
        assertTrue(app instanceof BootstrapApplication);
        assertEquals("it.norrezo.ticketappy", AppConfig.INSTANCE.headers().get("XAO-APP-ID"));
        assertEquals("android", AppHelper.INSTANCE.getHeaders().get("XAO-OS"));
        assertTrue(ShadowLog.getLogsForTag("BootstrapApplication").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("Keystore cert loaded")));

        // The payload is null, and the broadcast name alone is enough. The next started activity
        // is read from the application's shadow, because no activity is open in this test.
        Broadcaster.INSTANCE.send("Notification_TimestampError", null);
        assertEquals("it.norrezo.android.ticketappy.TimestampErrorActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashRoutesByLoginTokenAndStoredCity() {
        // Nothing is stored yet in this fresh environment, so the splash has no token and routes
        // to login.
        Intent next = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get())
                .getNextStartedActivity();
        assertEquals("it.norrezo.android.ticketappy.LoginActivity", next.getComponent().getClassName());

        // The token goes into the "user_data" preferences under "LOGIN_TOKEN", and the city
        // carries "SGM" and "sgm". With both stored, the same splash routes to SGMHomeActivity
        // instead.
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", "token-1");
        AppHelper.INSTANCE.setCurrentCity(app, new City("2", "Milano", "SGM", "sgm", 0));
        next = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get())
                .getNextStartedActivity();
        assertEquals("it.norrezo.android.ticketappy.SGMHomeActivity", next.getComponent().getClassName());
    }
}
