/*
 * Tests the splash screen and CitySelectionActivity against the server that BackendRule provides.
 * With a login token stored and no city, the splash screen asks getCities. On a reply it stores
 * the city with id "1" and starts AtacHomeActivity; on a failure it starts the selection screen
 * and stores nothing. The selection screen lists one row per city whose home activity is installed
 * and marks the stored city. Picking a row saves that city, drops the ticket history from the
 * session, sends Notification_CityChanged and starts that city's home with the caller's extra
 * passed on. A getCities failure leaves the list empty and shows a dialog.
 */
package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.AppConfig;
import app.support.AppHelper;
import backend.BackendRule;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.City;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The splash screen's city lookup (getCities) for a logged user with no stored city,
 * and the city selection screen, against the backend stand-in (cities Atac and SGM).
 */
@RunWith(RobolectricTestRunner.class)
public class CityTest {

    /**
     * Created fresh for each test, so a failure set with answerKo applies only within the test
     * that set it.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private Application app;

    @Before
    public void start() {
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void splashLooksTheServiceUpStoresItsCityAndOpensItsHome() throws Exception {
        // A stored login token without a saved city is the case in which the splash screen looks
        // the city up.
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", "token-1");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Browser.nextStarted yields the intent the splash screen launched; the stored city's id
        // confirms the lookup chose the same city as the home it opened.
        assertEquals("it.norrezo.android.ticketappy.AtacHomeActivity", Browser.nextStarted(splash).getComponent().getClassName());
        assertEquals("1", AppHelper.INSTANCE.getCurrentCity(app).getCityId());
    }

    @Test
    public void splashOpensCitySelectionWhenGetCitiesFails() throws Exception {
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", "token-1");
        // Making getCities answer ko with E500 sends the splash screen to the selection screen and
        // leaves the current city unset.
        backend.answerKo("ticketappy", "getCities", "E500", "Internal Server Error");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("it.norrezo.android.ticketappy.CitySelectionActivity", Browser.nextStarted(splash).getComponent().getClassName());
        assertNull(AppHelper.INSTANCE.getCurrentCity(app));
    }

    private LinearLayout cityList(CitySelectionActivity activity, int rows) throws InterruptedException {
        // The inner layout holds one child before the city rows, so rows equals the child count
        // minus one; for example, two cities give three children.
        LinearLayout list = activity.findViewById(R.id.fragment_city_selection_inner_layout);
        // The progress bar turning GONE marks the end of loading, whether the reply listed cities
        // or failed.
        waitFor(() -> activity.findViewById(R.id.fragment_city_selection_progress_bar).getVisibility() == View.GONE);
        assertEquals(rows, list.getChildCount() - 1);
        return list;
    }

    @Test
    public void citySelectionListsTheCitiesAndOpensThePickedOnesHome() throws Exception {
        // Saving city "1" beforehand makes its row show the selected mark, and the ticket history
        // entry lets the test see that a change of city clears it.
        AppConfig.INSTANCE.saveCity(app, new City("1", "Atac", "Atac", "atac", 0));
        SessionData.INSTANCE.set("SD_TicketHistory", "history of Atac", false);
        // The one-element array lets the observer lambda record the broadcast, because a local
        // variable captured by a lambda cannot be reassigned.
        boolean[] changed = new boolean[1];
        Broadcaster.INSTANCE.addObserver("Notification_CityChanged", (key, extras) -> changed[0] = true);
        CitySelectionActivity activity = Robolectric.buildActivity(CitySelectionActivity.class,
                new Intent().putExtra("canShowChangeDeviceRequest", true)).setup().get();

        LinearLayout list = cityList(activity, 2);
        View atac = list.getChildAt(1), sgm = list.getChildAt(2);
        assertEquals("Atac SGM", ((TextView) atac.findViewById(R.id.cat_name)).getText() + " " + ((TextView) sgm.findViewById(R.id.cat_name)).getText());
        assertEquals(View.VISIBLE, atac.findViewById(R.id.selectedCity).getVisibility());
        assertEquals(View.GONE, sgm.findViewById(R.id.selectedCity).getVisibility());
        assertNotNull(((ImageView) sgm.findViewById(R.id.cat_flag)).getDrawable());

        // Clicking the SGM row's wrapper picks it; the started intent, the saved city "2", the
        // cleared history, the broadcast and the finishing activity are checked in turn.
        sgm.findViewById(R.id.fragment_city_selection_main_wrapper).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals("it.norrezo.android.ticketappy.SGMHomeActivity", home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("canShowChangeDeviceRequest", false));
        assertEquals("2", AppConfig.INSTANCE.loadCity(app).getCityId());
        assertNull(SessionData.INSTANCE.get("SD_TicketHistory"));
        assertTrue(changed[0] && activity.isFinishing());
    }

    @Test
    public void citySelectionSkipsCitiesWithoutAHomeAndShowsServerErrors() throws Exception {
        // Removing AtacHomeActivity from the package manager leaves that city without a home, so
        // the list drops it and keeps the single SGM row.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "it.norrezo.android.ticketappy.AtacHomeActivity"));
        LinearLayout list = cityList(Robolectric.buildActivity(CitySelectionActivity.class).setup().get(), 1);
        assertEquals("SGM", ((TextView) list.getChildAt(1).findViewById(R.id.cat_name)).getText());

        backend.answerKo("ticketappy", "getCities", "E500", "Internal Server Error");
        // After a failed getCities reply, no row is added and an error dialog is left showing.
        cityList(Robolectric.buildActivity(CitySelectionActivity.class).setup().get(), 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
