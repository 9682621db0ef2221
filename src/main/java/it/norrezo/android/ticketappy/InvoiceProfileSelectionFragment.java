/*
 * Lets the user fill in an invoicing profile as either a private person or a company, prefilled
 * from the InvoiceData stored through AppHelper. onCreateView binds the views, registers them by
 * key in initFieldMaps, and shows either the private or the company groups. When the selected city
 * has the one service name checked there, it forces company mode and hides the type choice. Two
 * text watchers make the PEC and recipient-code fields exclude each other. Save validates the
 * checked type's required fields, stores the data, reloads it for a summary dialog, and that
 * dialog's exit action returns the data as JSON in the activity result. Cancel finishes the
 * activity without setting a result.
 */
package it.norrezo.android.ticketappy;

import com.squareup.moshi.Moshi;

import app.support.AppHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import kotlin.Unit;

import com.hbb20.CountryCodePicker;

import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.InvoiceData;

import java.util.ArrayList;
import java.util.HashMap;

public class InvoiceProfileSelectionFragment extends Fragment {

    /**
     * Tag shared by every Log call in this fragment.
     */
    protected static String logTag = "InvoiceFormFragment";

    protected View rootView;
    protected EditText nameField;
    protected EditText surnameField;
    protected EditText businessNameField;
    protected EditText vatField;
    protected EditText addressField;
    protected EditText cityField;
    protected EditText provinceField;
    protected EditText postalCodeField;
    protected EditText countryField;
    protected EditText pecField;
    protected EditText sdiCodeField;
    protected TextView saveButton;
    protected TextView cancelButton;
    protected TextView companyFieldsLabel;
    protected TextView secondaryLabel;
    protected TextView tertiaryLabel;
    protected TextView typeLabel;
    protected RadioGroup typeRadioGroup;
    protected RadioButton privateRadioButton;
    protected RadioButton companyRadioButton;
    protected LinearLayout privateLayout;
    protected LinearLayout privateDetailsLayout;
    protected LinearLayout companyLayout;
    protected LinearLayout companyDetailsLayout;
    protected LinearLayout switchLayout;
    protected SwitchCompat switchOption;
    protected CountryCodePicker countryPicker;

    /**
     * Set only when the arguments carry "invoiceID". The save button's update label is chosen by
     * checking the bundle directly, not this field.
     */
    protected String invoiceId;

    /**
     * Picker name code of the chosen country, taken from stored data or from the picker's change
     * listener. It is saved with the profile and used to reopen the picker dialog. It stays null
     * when there is no stored data and no pick has been made.
     */
    protected String selectedCountryCode;
    public AlertDialog alertDialog = null;

    protected TextView atacNoticeView;

    /**
     * Raw maps filled by initFieldMaps: fieldsByKey links form keys such as "piva" to their
     * EditText, and requiredKeys fixes the order in which validateRequiredFields checks them.
     * Because the collections are raw, the validator has to cast both the list and each looked-up
     * field.
     */
    protected HashMap fieldsByKey = new HashMap();
    protected ArrayList requiredKeys = new ArrayList();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            // ADJUST_RESIZE makes the window shrink when the soft keyboard opens rather than being
            // covered by it.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Clears every ViewModel held by the host activity's store each time this fragment
            // attaches, so each of them gets its onCleared call.
            getActivity().getViewModelStore().clear();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(logTag, "On Create Options Menu");

        // Removes any items the activity or other fragments placed in the menu, so this screen
        // shows none. The callback only runs because onCreateView calls setHasOptionsMenu(true).
        menu.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(logTag, "onCreateView!");
        // enabling support for options menu in fragments
        setHasOptionsMenu(true);

        // Arguments are optional. "invoiceID" and "errorMsg" are the only keys read, and each is
        // checked with containsKey before use.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("invoiceID")) {
            invoiceId = bundle.getString("invoiceID");
            Log.i(logTag, "ID Fattura: " + invoiceId);
        }

        rootView = inflater.inflate(R.layout.fragment_invoice_selection, container, false);

        nameField = rootView.findViewById(R.id.nameField);
        surnameField = rootView.findViewById(R.id.surnameField);
        businessNameField = rootView.findViewById(R.id.businessNameField);
        vatField = rootView.findViewById(R.id.vatField);
        addressField = rootView.findViewById(R.id.addressField);
        cityField = rootView.findViewById(R.id.cityField);
        provinceField = rootView.findViewById(R.id.provinceField);
        postalCodeField = rootView.findViewById(R.id.capField);
        countryField = rootView.findViewById(R.id.stateField);
        pecField = rootView.findViewById(R.id.pecField);
        sdiCodeField = rootView.findViewById(R.id.sdiCodeField);
        typeRadioGroup = rootView.findViewById(R.id.typeRadioGroup);

        // A passed error message is shown in errorTextView, which is otherwise left as the layout
        // defines it.
        if (bundle != null && bundle.containsKey("errorMsg") ) {
            TextView textView = rootView.findViewById(R.id.errorTextView);
            textView.setText(bundle.getString("errorMsg"));
            textView.setVisibility(View.VISIBLE);
        }

        pecField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // layout
        privateLayout = rootView.findViewById(R.id.privateFieldsLayout);
        privateDetailsLayout = rootView.findViewById(R.id.privateAddressFieldsLayout);

        companyLayout = rootView.findViewById(R.id.companyFieldsLayout);
        companyDetailsLayout = rootView.findViewById(R.id.companyAddressFieldsLayout);

        // label
        companyFieldsLabel = rootView.findViewById(R.id.companyFieldsTextView);
        secondaryLabel = rootView.findViewById(R.id.companyAddressFieldsTextView);
        tertiaryLabel = rootView.findViewById(R.id.privateAddressFieldsTextView);
        typeLabel = rootView.findViewById(R.id.typeLabel);

        // Radio
        privateRadioButton = rootView.findViewById(R.id.privateRadioButton);
        companyRadioButton = rootView.findViewById(R.id.companyRadioButton);

        // switch
        switchLayout = rootView.findViewById(R.id.switchLayout);
        switchOption = rootView.findViewById(R.id.switchOption);

        // picker for countries
        countryPicker = rootView.findViewById(R.id.ccp);

        // The picker's dialog lists countries without phone or name codes, with "it" set as the
        // preferred country.
        countryPicker.setCcpDialogShowPhoneCode(false);
        countryPicker.setCcpDialogShowNameCode(false);
        countryPicker.setCountryPreference("it");

        // aggiorna il testo del TextField con il paese selezionato dal picker
        countryPicker.setOnCountryChangeListener(() -> updateCountryName());

        // The country field cannot be typed into: it takes no focus and TYPE_NULL keeps the
        // keyboard away. Its text changes only through updateCountryName or the prefill.
        countryField.setFocusable(false);
        countryField.setClickable(true);
        countryField.setInputType(InputType.TYPE_NULL);

        // Tapping the country field opens the picker dialog, whose change listener then writes the
        // name and code back.
        countryField.setOnClickListener(v -> restoreSelectedCountry(v));

        // gestisci il cambiamento di impostazione di tipologia fattura
        View.OnClickListener typeListener = v -> onInvoiceTypeChanged(v);

        privateRadioButton.setOnClickListener(typeListener);
        companyRadioButton.setOnClickListener(typeListener);

        // cambia comportamento PEC - C.Destinatario
        pecField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While PEC has any text, the recipient-code field is locked: it is not focusable,
                // has no keyboard, is dimmed to 30% alpha, and a tap shows a warning. These
                // watchers also fire on setText, so the prefill applies the same lock.
                if (pecField.length() > 0) {
                    sdiCodeField.setFocusable(false);
                    sdiCodeField.setClickable(true);
                    sdiCodeField.setInputType(InputType.TYPE_NULL);
                    sdiCodeField.setAlpha(0.3f);
                    sdiCodeField.setOnClickListener(v -> showFieldAlert(v));
                }
                else {
                    // setFocusableInTouchMode(true) also turns plain focusability back on, which
                    // undoes the setFocusable(false) from the locked branch.
                    sdiCodeField.setFocusableInTouchMode(true);
                    sdiCodeField.setClickable(true);
                    sdiCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
                    sdiCodeField.setAlpha(1f);
                    sdiCodeField.setOnClickListener(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            // Warns why the recipient-code field is locked. It passes a title, the message, true,
            // an OK label and nulls for the remaining buttons and actions. The host activity is
            // cast to BaseActivity, and nothing is shown once the fragment is detached.
            private void showFieldAlert(View v) {

                BaseActivity activityv = (BaseActivity) getActivity();
                if (activityv != null) {

                    activityv.showAlertDialog(getActivity().getResources().getString(R.string.kWarning),
                            getActivity().getResources().getString(R.string.kPecCodDestDescription),
                            true, getActivity().getResources().getString(R.string.kAppOk),
                            null,
                            null, null,
                            null, null);

                }
            }
        });

        // cambia comportamento Cod.Destinatario - PEC
        sdiCodeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the PEC watcher: any text in the recipient code locks the PEC field
                // the same way, and clearing it unlocks PEC.
                if (sdiCodeField.length() > 0) {
                    pecField.setFocusable(false);
                    pecField.setClickable(true);
                    pecField.setInputType(InputType.TYPE_NULL);
                    pecField.setAlpha(0.3f);
                    pecField.setOnClickListener(v -> showFieldAlert(v));
                }
                else {
                    pecField.setFocusableInTouchMode(true);
                    pecField.setClickable(true);
                    // The email-address variation is restored here to match what onCreateView set
                    // on PEC before any lock.
                    pecField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    pecField.setAlpha(1f);
                    pecField.setOnClickListener(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            // Same warning dialog as for PEC, with the message that explains why the PEC field is
            // locked.
            private void showFieldAlert(View v) {

                BaseActivity activityv = (BaseActivity) getActivity();
                if (activityv != null) {

                    activityv.showAlertDialog(getActivity().getResources().getString(R.string.kWarning),
                            getActivity().getResources().getString(R.string.kCodicedestinatarioDescription),
                            true, getActivity().getResources().getString(R.string.kAppOk),
                            null,
                            null, null,
                            null, null);

                }
            }
        });

        // avviso per ATAC
        atacNoticeView = rootView.findViewById(R.id.atacNoticeTextView);

        // Must run after the findViewById calls above, because the map stores the view references
        // as they are at this moment.
        initFieldMaps();

        AppHelper appHelper = AppHelper.instance;

        // loadInvoiceData can return null when nothing is stored, and getSelectedCity can return
        // null, so both are checked before use.
        InvoiceData invoiceData = appHelper.loadInvoiceData(requireContext());
        City selectedCity = appHelper.getSelectedCity(requireContext());
        // For this service only the company profile is offered. The type group is hidden, and
        // companyRadioButton is checked so that validation and save take the company branch. Every
        // company and address field is prefilled, whatever type was stored.
        if (selectedCity != null && selectedCity.getServiceName().equals("Atac")) {

            atacNoticeView.setVisibility(View.VISIBLE);
            atacNoticeView.setText(Html.fromHtml(getString(R.string.kAtacNoticeWarning)));
            typeRadioGroup.setVisibility(View.GONE);
            companyRadioButton.setChecked(true);
            privateLayout.setVisibility(View.GONE);
            privateDetailsLayout.setVisibility(View.GONE);
            companyFieldsLabel.setVisibility(View.VISIBLE);
            businessNameField.setVisibility(View.VISIBLE);
            companyLayout.setVisibility(View.VISIBLE);
            companyDetailsLayout.setVisibility(View.VISIBLE);
            typeLabel.setText(R.string.kCompanyFields);
            if (invoiceData != null) {
                businessNameField.setText(invoiceData.getBusinessName());
                pecField.setText(invoiceData.getPec());
                sdiCodeField.setText(invoiceData.getRecipientCode());
                vatField.setText(invoiceData.getVatNumber());
                addressField.setText(invoiceData.getAddress());
                cityField.setText(invoiceData.getCity());
                provinceField.setText(invoiceData.getProvince());
                postalCodeField.setText(invoiceData.getPostalCode());
                countryField.setText(invoiceData.getCountry());
                selectedCountryCode = invoiceData.getCountryCode();
            }
        }
        else {

            // imposta i valori di partenza dalle preferenze caricate
            if (invoiceData != null && invoiceData.getType() != null &&
                    !invoiceData.getType().isEmpty()) {

                // A stored type other than "privato" or "azienda" matches neither branch, and then
                // only the shared address fields below get filled.
                if (invoiceData.getType().equals("privato")) {
                    privateRadioButton.setChecked(true);
                    privateLayout.setVisibility(View.VISIBLE);
                    privateDetailsLayout.setVisibility(View.VISIBLE);
                    companyFieldsLabel.setVisibility(View.GONE);
                    businessNameField.setVisibility(View.GONE);
                    companyLayout.setVisibility(View.GONE);
                    companyDetailsLayout.setVisibility(View.GONE);
                    typeLabel.setText(R.string.kPrivateFields);
                    nameField.setText(invoiceData.getFirstName());
                    surnameField.setText(invoiceData.getLastName());
                }
                else if (invoiceData.getType().equals("azienda")) {
                    companyRadioButton.setChecked(true);
                    privateLayout.setVisibility(View.GONE);
                    privateDetailsLayout.setVisibility(View.GONE);
                    companyFieldsLabel.setVisibility(View.VISIBLE);
                    businessNameField.setVisibility(View.VISIBLE);
                    companyLayout.setVisibility(View.VISIBLE);
                    companyDetailsLayout.setVisibility(View.VISIBLE);
                    typeLabel.setText(R.string.kCompanyFields);
                    businessNameField.setText(invoiceData.getBusinessName());
                    pecField.setText(invoiceData.getPec());
                    sdiCodeField.setText(invoiceData.getRecipientCode());
                }
                // VAT and address fields are shared by both types, so they are prefilled whichever
                // type was stored.
                vatField.setText(invoiceData.getVatNumber());
                addressField.setText(invoiceData.getAddress());
                cityField.setText(invoiceData.getCity());
                provinceField.setText(invoiceData.getProvince());
                postalCodeField.setText(invoiceData.getPostalCode());
                countryField.setText(invoiceData.getCountry());
                selectedCountryCode = invoiceData.getCountryCode();
            }
        }

        // The switch is hidden and unchecked here, so the company save sends false from it unless
        // something else checks it.
        switchLayout.setVisibility(View.GONE);
        switchOption.setChecked(false);

        // BUTTONS
        // prepara i tasti per il salvataggio e l'annullamento
        saveButton = rootView.findViewById(R.id.saveButton);
        // When an invoice ID is passed, the save button reads as update instead.
        if (bundle != null && bundle.containsKey("invoiceID")) {
            saveButton.setText(R.string.kUpdate);
        }

        saveButton.setOnClickListener(v -> onSaveClicked(v));

        cancelButton = rootView.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        return rootView;
    }

    /**
     * Listener for picker changes. It shows the selected country's name in the read-only field and
     * keeps the picker's name code for saving and for the next dialog.
     */
    private void updateCountryName() {
        countryField.setText(countryPicker.getSelectedCountryName());
        selectedCountryCode = countryPicker.getSelectedCountryNameCode();
    }

    private void restoreSelectedCountry(View view) {
        // Passes the last code to the picker's dialog. That code is null if no country has been
        // stored or picked yet.
        countryPicker.launchCountrySelectionDialog(selectedCountryCode);
    }

    /**
     * Reads the checked button from the group rather than from the clicked view, then switches
     * which groups are visible. Text in hidden fields is kept, but saveInvoice reads only the
     * fields of the checked type.
     */
    private void onInvoiceTypeChanged(View view) {
        int selectedId = typeRadioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = rootView.findViewById(selectedId);
        if (radioButton.equals(privateRadioButton)) {
            privateLayout.setVisibility(View.VISIBLE);
            privateDetailsLayout.setVisibility(View.VISIBLE);
            companyFieldsLabel.setVisibility(View.GONE);
            businessNameField.setVisibility(View.GONE);
            companyLayout.setVisibility(View.GONE);
            companyDetailsLayout.setVisibility(View.GONE);
            typeLabel.setText(R.string.kPrivateFields);
        }
        else if (radioButton.equals(companyRadioButton)) {
            privateLayout.setVisibility(View.GONE);
            privateDetailsLayout.setVisibility(View.GONE);
            companyFieldsLabel.setVisibility(View.VISIBLE);
            businessNameField.setVisibility(View.VISIBLE);
            companyLayout.setVisibility(View.VISIBLE);
            companyDetailsLayout.setVisibility(View.VISIBLE);
            typeLabel.setText(R.string.kCompanyFields);
        }
    }

    private void onSaveClicked(View view) {

        // On failure the first empty required field already has focus and nothing is saved. On
        // success the keyboard is hidden only if some view holds focus with a window token.
        if (validateRequiredFields()) {
            InputMethodManager inputMgr = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMgr != null && getActivity() != null && getActivity().getCurrentFocus() != null
                    && getActivity().getCurrentFocus().getWindowToken() != null) {
                inputMgr.hideSoftInputFromWindow(getActivity()
                        .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            saveInvoice();
        }
    }

    private void onCancelClicked(View view) {
        // Finishes without setResult, so the caller gets the activity's default result and no
        // "invoiceData" extra.
        requireActivity().finish();
    }

    // salva i dati della fattura
    protected void saveInvoice() {
        Log.d(logTag, "Save DATA");
        // The checked button, not the clicked one, decides the type. Neither branch runs unless
        // the checked id is one of the two radio buttons.
        int selectedId = typeRadioGroup.getCheckedRadioButtonId();
        // find the radiobutton by returned id
        RadioButton radioButton = rootView.findViewById(selectedId);

        if (radioButton.equals(privateRadioButton)) {
            // The private profile stores a null business name. After the country code it stores
            // null PEC, recipient code and switch value, so those fields are dropped even if they
            // hold text.
            InvoiceData data = new InvoiceData("privato", null, nameField.getText().toString(),
                    surnameField.getText().toString(), vatField.getText().toString(),
                    addressField.getText().toString(), cityField.getText().toString(),
                    provinceField.getText().toString(), postalCodeField.getText().toString(),
                    countryField.getText().toString(), selectedCountryCode, null, null, null);

            AppHelper.instance.saveInvoiceData(requireContext(), data);

        } else if (radioButton.equals(companyRadioButton)) {

            // The company profile stores null first and last names. PEC and recipient code are
            // both passed as typed, even though the watchers normally let only one of them hold
            // text.
            InvoiceData data = new InvoiceData("azienda", businessNameField.getText().toString(),
                    null, null, vatField.getText().toString(),
                    addressField.getText().toString(), cityField.getText().toString(),
                    provinceField.getText().toString(), postalCodeField.getText().toString(),
                    countryField.getText().toString(), selectedCountryCode,
                    pecField.getText().toString(), sdiCodeField.getText().toString(), switchOption.isChecked());

            AppHelper.instance.saveInvoiceData(requireContext(), data);
        }
        // The summary is built from the data reloaded from storage, not from the fields, so it
        // shows what AppHelper actually returns.
        String messageText = getActivity().getResources().getString(R.string.kProfileSavedConfirmation) + "\n";

        AppHelper appHelper = AppHelper.instance;
        InvoiceData savedData = appHelper.loadInvoiceData(requireContext());

        // Each type adds its own labelled lines, and the VAT number appears under that type's
        // section label, kCompanyFields or kPrivateFields.
        if (savedData.getType().equals("azienda")) {
            messageText += "\n" + getActivity().getResources().getString(R.string.kProfileType) + ": " +
                    getActivity().getResources().getString(R.string.kCompanyType);
            messageText += "\n" + getActivity().getResources().getString(R.string.kBusinessName) + ": " +
                    savedData.getBusinessName();
            messageText += "\n" + getActivity().getResources().getString(R.string.kCompanyFields) + ": " +
                    savedData.getVatNumber();
        }
        else if (savedData.getType().equals("privato")) {
            messageText += "\n" + getActivity().getResources().getString(R.string.kProfileType) + ": "  +
                    getActivity().getResources().getString(R.string.kPrivateType);
            messageText += "\n" + getActivity().getResources().getString(R.string.kName2) + ": "  +
                    savedData.getFirstName();
            messageText += "\n" + getActivity().getResources().getString(R.string.kLastName) + ": "  +
                    savedData.getLastName();
            messageText += "\n" + getActivity().getResources().getString(R.string.kPrivateFields) + ": " +
                    savedData.getVatNumber();
        }
        messageText += "\n" + getActivity().getResources().getString(R.string.kAddress) + ": " +
                savedData.getAddress();
        // The province goes in parentheses after the city, so city "Roma" with province "RM" reads
        // "Roma (RM)".
        messageText += "\n" + getActivity().getResources().getString(R.string.kCity) + ": "  +
                savedData.getCity() + " (" + savedData.getProvince() + ")";
        messageText += "\n" + getActivity().getResources().getString(R.string.kPostalCode) + ": " +
                savedData.getPostalCode();
        messageText += "\n" + getActivity().getResources().getString(R.string.kState3) + ": "  +
                savedData.getCountry();

        // At most one delivery line is added for companies. PEC wins when both values are
        // non-empty, and the recipient code shows only when PEC is null or empty.
        if (savedData.getType().equals("azienda")) {
            if (savedData.getPec() != null && !savedData.getPec().isEmpty()) {
                messageText += "\n" + getActivity().getResources().getString(R.string.kPEC) + ": " +
                        savedData.getPec();
            } else if (savedData.getRecipientCode() != null && !savedData.getRecipientCode().isEmpty()) {

                messageText += "\n" + getActivity().getResources().getString(R.string.kInvoiceRecipientCode) +
                        ": " + savedData.getRecipientCode();
            }
        }

        ((BaseActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.kInvoiceProfileSavedTitle),
                messageText,
                true, getActivity().getResources().getString(R.string.kAppCancel),
                null,
                getActivity().getResources().getString(R.string.kStandardExit),
                () -> returnInvoiceResult(savedData),
                null, null);
    }
    /**
     * Exit action of the summary dialog, whose other button has no action and leaves the user on
     * the form. It serializes the saved data to JSON with a new Moshi, returns it under
     * "invoiceData" with RESULT_OK and finishes. It returns null typed as Unit to fit the dialog's
     * callback type, and does nothing once the fragment is detached.
     */
    private Unit returnInvoiceResult(InvoiceData invoiceData) {
        if (getActivity() != null) {
            String serializedResults = new Moshi.Builder().build()
                    .adapter(InvoiceData.class)
                    .toJson(invoiceData);

            Intent resultIntent = new Intent();

            resultIntent.putExtra("invoiceData", serializedResults);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // With only a default case, every item goes to the superclass handling.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Walks requiredKeys in list order and skips keys that are not required for the checked type.
     * "pec" and "codice_destinatario" are never checked. It returns false at the first empty field
     * and focuses it. Example for a company: "rag_sociale" is filled, "nome" and "cognome" are
     * skipped, "piva" is empty, so the VAT field gets focus and false is returned.
     */
    protected boolean validateRequiredFields() {
        int selectedId = typeRadioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = rootView.findViewById(selectedId);

        for (String key : (ArrayList<String>)requiredKeys) {
            if (radioButton.equals(privateRadioButton)) {
                if (!key.equals("nome") &&
                        !key.equals("cognome") &&
                        !key.equals("piva") &&
                        !key.equals("indirizzo") &&
                        !key.equals("citta") &&
                        !key.equals("provincia") &&
                        !key.equals("cap") &&
                        !key.equals("stato")) {
                    continue;
                }

                EditText fieldView = (EditText)fieldsByKey.get(key);
                // Only length zero counts as empty, so text made only of spaces passes.
                if (fieldView.getText().toString().length() == 0) {
                    fieldView.requestFocus();
                    return false;
                }
            }
            else if (radioButton.equals(companyRadioButton)) {
                if (!key.equals("rag_sociale") &&
                        !key.equals("piva") &&
                        !key.equals("stato") &&
                        !key.equals("indirizzo") &&
                        !key.equals("citta") &&
                        !key.equals("provincia") &&
                        !key.equals("cap")) {
                    continue;
                }

                EditText fieldView = (EditText)fieldsByKey.get(key);
                if (fieldView.getText().toString().length() == 0) {
                    fieldView.requestFocus();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills both collections with the views found in onCreateView. A later call puts new views
     * into the map over the old ones, while the list gains repeated keys that only repeat the same
     * check.
     */
    protected void initFieldMaps() {
        requiredKeys.add("rag_sociale");
        requiredKeys.add("nome");
        requiredKeys.add("cognome");
        requiredKeys.add("piva");
        requiredKeys.add("indirizzo");
        requiredKeys.add("citta");
        requiredKeys.add("provincia");
        requiredKeys.add("cap");
        requiredKeys.add("stato");
        requiredKeys.add("pec");
        // Registered in both collections, yet neither validation branch ever lists these last two
        // keys.
        requiredKeys.add("codice_destinatario");

        fieldsByKey.put("rag_sociale", businessNameField);
        fieldsByKey.put("nome", nameField);
        fieldsByKey.put("cognome", surnameField);
        fieldsByKey.put("piva", vatField);
        fieldsByKey.put("indirizzo", addressField);
        fieldsByKey.put("citta", cityField);
        fieldsByKey.put("provincia", provinceField);
        fieldsByKey.put("cap", postalCodeField);
        fieldsByKey.put("stato", countryField);
        fieldsByKey.put("pec", pecField);
        fieldsByKey.put("codice_destinatario", sdiCodeField);
    }
}
