package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.BASE;
import static it.norrezo.android.ticketappy.Browser.send;
import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppHelper;
import backend.BackendRule;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.Section;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the home's tests share: the backend stand-in with a user, the SGM city stored, a session of
 * this device (or of another one) opened as the login screen opens it, the home started as the
 * splash screen starts it, and the taps and waits on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
abstract class HomeRig {

    @Rule
    public BackendRule backend = new BackendRule();

    Application app;
    ActivityController<SGMHomeActivity> controller;
    private final List<ActivityController<?>> others = new ArrayList<>();
    final Map<String, HashMap<String, Object>> broadcasts = new HashMap<>();
    private final BroadcasterObserver observer = (key, data) -> broadcasts.put(key, data);

    @Before
    public void start() {
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        AppHelper.INSTANCE.setCurrentCity(app, Browser.SGM);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        for (ActivityController<?> other : others) other.pause().stop().destroy();
    }

    void listen(String... keys) {
        for (String key : keys) Broadcaster.INSTANCE.addObserver(key, observer);
    }

    /** logs in on a device as the login screen does, and answers the session token */
    static String login(String device) throws Exception {
        return Browser.login(device).getToken();
    }

    String device() {
        return AppHelper.INSTANCE.getDeviceId(app);
    }

    /** a call of another device (or of this one's session) to the backend stand-in */
    static JSONObject call(String method, String path, String token, String device, String... form) throws Exception {
        return new JSONObject(send(method, BASE + path, Map.of("XAO-TOKEN", token, "XAO-DEVICE-ID", device), form));
    }

    /** the home the app opens for the stored city, logged in with that session token */
    SGMHomeActivity home(String token, Intent intent) {
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", token);
        controller = Robolectric.buildActivity(SGMHomeActivity.class, intent).setup();
        return controller.get();
    }

    /** another screen the home started, started as Android starts it */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> other = Robolectric.buildActivity(type, intent).setup();
        others.add(other);
        return other.get();
    }

    /** the home the app opens for the stored city once its start-up chain (getConfig, postLogin, userData) is through */
    SGMHomeActivity loggedInHome() throws Exception {
        SGMHomeActivity home = home(login(device()), null);
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        waitFor(() -> true);
        return home;
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** taps the drawer's row of the section with that id and returns the fragment it shows */
    static Fragment section(HomeActivity home, String id) {
        for (int i = 0; i < home.getSections(false).size(); i++) {
            if (((Section) home.getSections(false).get(i)).getId().equals(id)) {
                home.drawerAdapter.getView(i, null, null).performClick();
            }
        }
        return shown(home);
    }

    /** the fragment the home shows, once what the main looper holds has run */
    static Fragment shown(HomeActivity home) {
        idle(Duration.ZERO);
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** the list's row at that position, once laid out */
    static View row(RecyclerView list, int position) throws Exception {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
    }

    static void click(Activity activity, int position) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.getChildAt(position + drawer.getHeaderViewsCount()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(BaseActivity activity, int button) {
        activity.getAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** whether the activity's last alert dialog is showing (none shown yet: false) */
    static boolean dialogShown(BaseActivity activity) {
        try {
            return activity.getAlertDialog().isShowing();
        } catch (RuntimeException noneYet) {
            return false;
        }
    }

    static String dialogMessage(BaseActivity activity) {
        return ((TextView) activity.getAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
