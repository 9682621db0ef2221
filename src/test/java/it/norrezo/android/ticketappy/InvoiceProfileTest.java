/*
 * Robolectric tests for the invoice profile form that the payment panel's invoice switch opens.
 * The first test logs in and opens the shop. It takes the Intent the switch starts and builds the
 * form from that same Intent. It walks the form's checks and saves a company profile. It then
 * hands the form's result back to the shop and buys, so the invoice JSON the purchase sends can be
 * compared with the form's result extra. The second test sets a particular current city before the
 * form is built and checks that the form is then fixed to company mode.
 */
package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.BuyTicketTest.dialogText;
import static it.norrezo.android.ticketappy.BuyTicketTest.press;
import static it.norrezo.android.ticketappy.BuyTicketTest.type;
import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import app.support.AppHelper;
import backend.BackendRule;
import com.hbb20.CountryCodePicker;
import it.norrezo.android.ticketappy.model.City;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The invoice profile (InvoiceProfileSelectionActivity/Fragment) asked for by the payment
 * panel's invoice switch: its checks, its save and its return to the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceProfileTest {

    /**
     * Its state() is read at the end of the first test to get the invoice data recorded for the
     * purchased item.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private Application app;

    @Before
    public void start() {
        // Runs before any activity is built, because the AndroidX libraries the app uses start
        // from manifest content providers that Robolectric does not create.
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through create, start and resume, so its fragment's views exist
     * when the controller is returned.
     */
    private static ActivityController<InvoiceProfileSelectionActivity> form(Intent intent) {
        return Robolectric.buildActivity(InvoiceProfileSelectionActivity.class, intent).setup();
    }

    @Test
    public void companyProfileIsCheckedSavedAndSentWithThePurchase() throws Exception {
        Browser.logIn(backend, app, Browser.SGM);
        ActivityController<BuyTicketActivity> shop = BuyTicketTest.shop(app, "101");
        PaymentFragment payment = BuyTicketTest.choose(shop);
        // The 300 ms idle lets the switch's click start the profile activity before the shop's
        // next started Intent is read.
        payment.getView().findViewById(R.id.invoice_select_switch).performClick();
        BuyTicketTest.idle(Duration.ofMillis(300));
        Intent asked = shadowOf(shop.get()).getNextStartedActivity();
        assertEquals(InvoiceProfileSelectionActivity.class.getName(), asked.getComponent().getClassName());

        ActivityController<InvoiceProfileSelectionActivity> controller = form(asked);
        // The root view is reached through the save button so that every field of the form's
        // layout can be found from one view.
        View root = controller.get().findViewById(R.id.saveButton).getRootView();
        // An empty save is rejected by putting focus on the name field rather than by storing
        // anything.
        root.findViewById(R.id.saveButton).performClick();
        assertTrue(root.findViewById(R.id.nameField).hasFocus());

        // Company mode hides the private-person fields, so the later saves are checked only
        // against the company fields.
        root.findViewById(R.id.companyRadioButton).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.privateFieldsLayout).getVisibility());
        type(root, R.id.sdiCodeField, "ABC1234");
        // Once an SDI code is typed the PEC field can no longer take focus; clicking it shows a
        // warning made of two strings joined with no separator.
        assertFalse(root.findViewById(R.id.pecField).isFocusable());
        root.findViewById(R.id.pecField).performClick();
        assertEquals(app.getString(R.string.kWarning) + app.getString(R.string.kCodicedestinatarioDescription), dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);

        type(root, R.id.businessNameField, "Rossi Srl");
        type(root, R.id.vatField, "01234567890");
        type(root, R.id.addressField, "Via Roma 1");
        type(root, R.id.cityField, "Roma");
        type(root, R.id.provinceField, "RM");
        type(root, R.id.capField, "00100");
        root.findViewById(R.id.saveButton).performClick();
        // Everything but the country is filled in, and the save still stores nothing.
        assertNull(AppHelper.INSTANCE.loadInvoiceData(app));
        // The state field opens a picker dialog; it is dismissed and the country is set on the
        // CountryCodePicker directly instead.
        root.findViewById(R.id.stateField).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ((CountryCodePicker) root.findViewById(R.id.ccp)).setCountryForNameCode("IT");

        root.findViewById(R.id.saveButton).performClick();
        assertEquals("Rossi Srl", AppHelper.INSTANCE.loadInvoiceData(app).getBusinessName());
        // A successful save stores the profile and asks for confirmation with a message that
        // repeats the SDI code.
        assertTrue(dialogText().contains("ABC1234"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Intent result = shadowOf(controller.get()).getResultIntent();
        // The result extra is a JSON string, and the country set on the picker appears in it as
        // codice_stato "IT"; the whole JSON is the failure message.
        assertTrue(result.getStringExtra("invoiceData"), result.getStringExtra("invoiceData").contains("\"codice_stato\":\"IT\""));

        // Returns the result to the shop under the same Intent the switch started, as if the form
        // had finished.
        shadowOf(shop.get()).receiveResult(asked, Activity.RESULT_OK, result);
        payment.getView().findViewById(R.id.viva_option).performClick();
        payment.getView().findViewById(R.id.btn_buy).performClick();
        // The purchase is sent once the shop starts its next activity, so the pending payment
        // exists only after this wait.
        waitFor(() -> shadowOf(shop.get()).peekNextStartedActivity() != null);
        String item = AppHelper.INSTANCE.getPendingCreditCardPayment(app).get("purchased_item");
        // The purchased item's id from the pending card payment looks up what the backend got,
        // which must equal the form's extra exactly.
        assertEquals(result.getStringExtra("invoiceData"), backend.state().invoiceData(item));
        shop.pause().stop().destroy();
    }

    @Test
    public void atacProfileIsAlwaysACompany() {
        // The city is stored before the form is built, so the form reads it when it is created.
        AppHelper.INSTANCE.setCurrentCity(app, new City("1", "Atac", "Atac", "atac", 0));
        View root = form(new Intent(app, InvoiceProfileSelectionActivity.class)).get().findViewById(R.id.saveButton).getRootView();
        assertEquals(View.GONE, root.findViewById(R.id.typeRadioGroup).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.atacNoticeTextView).getVisibility());
        assertTrue(((RadioButton) root.findViewById(R.id.companyRadioButton)).isChecked());
        // With the type choice hidden and company checked, an empty save puts focus on the
        // business name field instead of the name field.
        root.findViewById(R.id.saveButton).performClick();
        assertTrue(root.findViewById(R.id.businessNameField).hasFocus());
    }
}
