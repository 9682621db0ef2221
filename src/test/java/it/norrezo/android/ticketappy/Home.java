package it.norrezo.android.ticketappy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppHelper;
import backend.BackendRule;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.Section;

import org.robolectric.Robolectric;

/** The home of a logged-in user, its drawer sections by id, and the rows of the lists they show. */
final class Home {
    private Home() {
    }

    /**
     * SGM's home as the app opens it for a logged-in user (stored token, empty session), once its
     * start-up chain (getConfig, postLogin, userData) is through
     */
    static SGMHomeActivity start(BackendRule backend, Application app) throws Exception {
        Browser.logIn(backend, app, Browser.SGM);
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", AppHelper.INSTANCE.getHeaders().get("XAO-TOKEN"));
        SessionData.INSTANCE.remove("SD_LoggedUser");
        SessionData.INSTANCE.remove("SD_Config");
        SGMHomeActivity home = Robolectric.buildActivity(SGMHomeActivity.class).setup().get();
        Browser.waitFor(() -> AppHelper.INSTANCE.getUserId(app) != null);
        return home;
    }

    /** taps the drawer's row of the section with that id and returns the fragment it shows */
    static Fragment open(HomeActivity home, String id) {
        for (int i = 0; i < home.getSections(false).size(); i++) {
            if (((Section) home.getSections(false).get(i)).getId().equals(id)) {
                home.drawerAdapter.getView(i, null, null).performClick();
            }
        }
        return shown(home);
    }

    static Fragment shown(HomeActivity home) {
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** the list's row at that position, once laid out */
    static View row(RecyclerView list, int position) throws Exception {
        Browser.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** runs what the main looper holds (e.g. a dialog button's click) */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
