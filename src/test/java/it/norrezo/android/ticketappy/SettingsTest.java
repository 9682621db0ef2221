/*
 * Tests the settings section and the consent and account-deletion screens it opens, using
 * HomeRig's logged-in home, section lookup, row and activity-opening helpers. Consent tests read
 * the switches row by row and check the answers kept in the Config stored in SessionData after
 * saves reach the backend. The deletion test walks through the slide, the typed-confirmation
 * dialog and the result handed back to the home. Background work is awaited with Browser.waitFor,
 * and timed steps run by idling the main looper.
 */
package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppHelper;
import com.ncorti.slidetoact.SlideToActView;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.AcceptanceRequest;
import it.norrezo.android.ticketappy.model.api.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The settings section (SettingsFragment, SettingsAdapter) and the screens it opens: the
 * consents (ConsentsSettingsActivity/Fragment, updateAcceptanceRequests; review mode as the home
 * opens it) and the deletion of the account (DeleteUserActivity/Fragment, userServices, the slide,
 * ConfirmDeleteDialog, deleteUser).
 */
public class SettingsTest extends HomeRig {

    /**
     * Each consent row is a child of the container holding its own switch and text, indexed in the
     * order the screen adds them.
     */
    private static AcceptanceRequestSwitch switchOf(LinearLayout rows, int row) {
        return rows.getChildAt(row).findViewById(R.id.acceptance_request_switch);
    }

    private static String textOf(LinearLayout rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.acceptance_request_text)).getText().toString();
    }

    /** the consent's saved response in the stored Config: {value, date} */
    private static String[] saved(int id) {
        for (AcceptanceRequest request : ((Config) SessionData.INSTANCE.get("SD_Config")).getAcceptanceRequests()) {
            if (request.getId() == id) {
                return new String[] {String.valueOf(request.getSavedResponse().getValue()), request.getSavedResponse().getDate()};
            }
        }
        return null;
    }

    @Test
    public void consentsFromTheSettingsSaveOnlyTheChangedOptionalOnes() throws Exception {
        SGMHomeActivity home = loggedInHome();
        // answers given from now on bear a later date than those given at registration
        backend.state().clockOffset = 120_000;
        RecyclerView list = ((SettingsFragment) section(home, "settings")).recyclerView;
        // With a user logged in there are two rows: consents at 0 and account deletion at 1. The
        // last test sees one row after logout.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        ConsentsSettingsActivity consents = open(ConsentsSettingsActivity.class, shadowOf(home).getNextStartedActivity());
        LinearLayout rows = consents.findViewById(R.id.switch_container);
        assertEquals(3, rows.getChildCount());
        assertEquals("I have read the terms of service and the privacy notice. *", textOf(rows, 0));
        // The required consent, whose text ends with " *", cannot be switched off from settings.
        assertFalse(switchOf(rows, 0).isEnabled());
        // the saved answers, not the defaults (news is off by default)
        assertTrue(switchOf(rows, 0).isChecked() && switchOf(rows, 1).isChecked() && switchOf(rows, 2).isChecked());
        assertEquals(View.VISIBLE, consents.saveButton.getVisibility());
        assertFalse(consents.saveButton.isEnabled());
        switchOf(rows, 1).setChecked(false);
        // Save is enabled only while a switch differs from its saved answer; turning it back
        // disables save again.
        assertTrue(consents.saveButton.isEnabled());
        switchOf(rows, 1).setChecked(true);
        assertFalse(consents.saveButton.isEnabled());

        switchOf(rows, 1).setChecked(false);
        String[] trips = saved(3);
        consents.saveButton.performClick();
        // The save completes in the background. Consent 2 must read "0" with a new date, while
        // consent 3 keeps both value and date, showing only the changed consent was sent.
        Browser.waitFor(() -> saved(2)[0].equals("0"));
        assertFalse(saved(2)[1].equals(trips[1]));
        assertEquals(List.of(trips), List.of(saved(3)));
        assertFalse(consents.saveButton.isEnabled());

        // the consent's document opens in a Custom Tab
        rows.getChildAt(0).findViewById(R.id.acceptance_request_text).performClick();
        Intent tab = shadowOf(consents).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Browser.BASE + "ticketappy-web/pages/privacy", tab.getDataString());
    }

    @Test
    public void consentsReviewAsksTheNewVersionsAndHoldsTheUserUntilTheRequiredOnesAreGiven() throws Exception {
        // Publishing new versions of consents 1 and 2 makes the home start the consent screen for
        // review right after login.
        backend.state().newConsentVersion(1);
        backend.state().newConsentVersion(2);
        SGMHomeActivity home = loggedInHome();
        Intent review = shadowOf(home).getNextStartedActivity();
        assertEquals(ConsentsSettingsActivity.class.getName(), review.getComponent().getClassName());
        ConsentsSettingsActivity consents = open(ConsentsSettingsActivity.class, review);
        LinearLayout rows = consents.findViewById(R.id.switch_container);
        // only the consents asked again; the required one starts off
        assertEquals(2, rows.getChildCount());
        // Asked again, the required consent starts unanswered and, unlike in settings, can be
        // switched.
        assertFalse(switchOf(rows, 0).isChecked());
        assertTrue(switchOf(rows, 0).isEnabled());
        assertEquals(View.VISIBLE, consents.reviewButton.getVisibility());

        // Back is ignored in review mode: the screen stays until the required consents are given.
        consents.onBackPressed();
        assertFalse(consents.isFinishing());
        // Confirming while the required consent is off shows the required-consent alert instead of
        // saving.
        consents.reviewButton.performClick();
        assertEquals(consents.getString(R.string.required_alert_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        switchOf(rows, 0).setChecked(true);
        consents.reviewButton.performClick();
        Browser.waitFor(consents::isFinishing);
        // After the review, the backend has nothing left with "ask" true; consent 1 is saved as
        // given and consent 2, left off, as declined.
        String asked = Browser.send("GET", Browser.BASE + "appyservices/acceptanceRequests", AppHelper.INSTANCE.getHeaders());
        assertFalse(asked, asked.contains("\"ask\":true"));
        assertEquals("1", saved(1)[0]);
        assertEquals("0", saved(2)[0]);
    }

    /**
     * Depth-first search for the first EditText under a view, so the dialog's input is reached
     * without its id; it returns null when there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** the slide, then the confirmation dialog it opens */
    private static AlertDialog slide(SlideToActView swipe) {
        // completeSlider finishes the slide in code. Two seconds of looper time let the screen
        // react, and its confirmation is taken as the latest dialog shown.
        swipe.completeSlider();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the dialog's field when text is given, presses the button, then idles two seconds
     * so its handling and any follow-up dialog run.
     */
    private static void answer(AlertDialog dialog, String typed, int button) {
        if (typed != null) field(dialog.getWindow().getDecorView()).setText(typed);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void accountThatOnlyUsedSgmIsDeletedOnceTheTypedConfirmationMatchesThenLogsOut() throws Exception {
        SGMHomeActivity home = loggedInHome();
        row(((SettingsFragment) section(home, "settings")).recyclerView, 1).performClick();
        // The deletion screen is started for a result, which is later fed back to the home with
        // receiveResult.
        ShadowActivity.IntentForResult delete = shadowOf(home).getNextStartedActivityForResult();
        DeleteUserActivity screen = open(DeleteUserActivity.class, delete.intent);
        SlideToActView swipe = screen.findViewById(R.id.swipeButton);
        TextView description = screen.findViewById(R.id.description);
        assertEquals(screen.getString(R.string.slide_delete_text), swipe.getText().toString());
        // The slide starts disabled and is enabled later; the test waits for that before reading
        // the description.
        assertFalse(swipe.isEnabled());
        Browser.waitFor(swipe::isEnabled);
        assertEquals(screen.getString(R.string.user_delete_description), description.getText().toString());

        // cancel: the slider goes back
        answer(slide(swipe), null, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(swipe.isCompleted());
        // another word: the dialog comes back
        AlertDialog first = slide(swipe);
        answer(first, "CANCELLA", DialogInterface.BUTTON_POSITIVE);
        // Checked by identity, since the first dialog object still showing would not count as a
        // new one.
        Browser.waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        // "elimina" is accepted where "CANCELLA" was not, and the screen then finishes.
        answer((AlertDialog) ShadowDialog.getLatestDialog(), "elimina", DialogInterface.BUTTON_POSITIVE);
        Browser.waitFor(screen::isFinishing);
        // After the request, the account can still log in, and the answer carries "U001".
        assertTrue(Browser.send("POST", Browser.BASE + "appyservices/login", null, "email", "ada@example.com", "password", "secret").contains("U001"));

        // the home told, logs out and opens the login
        shadowOf(home).receiveResult(delete.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(home.getString(R.string.user_delete_request_ok),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Four seconds later the success message has closed by itself, and the login screen has
        // been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // without a user: no deletion row
        assertEquals(1, ((SettingsFragment) section(home, "settings")).recyclerView.getAdapter().getItemCount());
    }
}
