/*
 * Shows either the saved credit card, as a summary with its last four digits and a remove button,
 * or the add-card container when no card is saved. Card state lives in AppHelper.instance. The
 * remove button opens a confirmation dialog through the hosting CreditCardSettingsActivity, and
 * only the dialog's continue action calls removeCard, which clears the stored card and swaps the
 * two containers.
 */
package it.norrezo.android.ticketappy;

import app.support.AppHelper;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.Unit;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;

/*
 * settings fragment
 */
public class CreditCardSettingsFragment extends Fragment implements BackButtonPressedListener {

    protected static String TAG = "CreditCardSettingsFragment";

    private ScrollView scrollView;
    private LinearLayout cardInfoContainer;
    private LinearLayout addCardContainer;
    private Button removeCardButton;
    private TextView cardNumberText;

    public CreditCardSettingsFragment() {
        Log.d(TAG, "CreditCardSettingsFragment Constructor");
    }

    private void onRemoveCardClicked () {
        showRemoveCardDialog();
    }

    /**
     * Returns Unit so it can serve as the dialog's continue callback. It clears the stored card
     * and its saved flag, then shows the add-card container in place of the card info.
     */
    private Unit removeCard () {
        AppHelper.instance.removeCreditCard(requireContext());
        AppHelper.instance.setCreditCardSaved(requireContext(), false);
        cardInfoContainer.setVisibility(View.GONE);
        addCardContainer.setVisibility(View.VISIBLE);
        return null;
    }

    /**
     * The cancel button has no action, so dismissing the dialog that way leaves the card in place.
     */
    private void showRemoveCardDialog () {
        ((CreditCardSettingsActivity)getActivity()).showAlertDialog(
                null, getActivity().getResources().getString(R.string.confirm_remove_card_msg), true,
                getActivity().getResources().getString(R.string.dialog_cancel), null,
                getActivity().getResources().getString(R.string.dialog_continue),
                () -> removeCard(),
                null, null
        );

    }

    /**
     * Pops this fragment manager's back stack if it has entries; otherwise it closes the activity.
     */
    public void backButtonPressed () {
        if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        }
        else {
            getActivity().finish();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);
        View bookView = inflater.inflate(R.layout.fragment_credit_card_settings, container, false);

        scrollView = (ScrollView) bookView.findViewById(R.id.outer_scroll_view);
        cardInfoContainer = (LinearLayout)scrollView.findViewById(R.id.credit_card_settings_container);
        addCardContainer = (LinearLayout)scrollView.findViewById(R.id.add_credit_card_settings_container);
        removeCardButton = (Button)scrollView.findViewById(R.id.bt_remove_card);
        cardNumberText = (TextView)scrollView.findViewById(R.id.credit_card_preference_text);

        removeCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveCardClicked();
            }
        });

        setRetainInstance(true);

        // The card view is shown only when a card is flagged as saved and its number is non-empty.
        // The summary takes the last four characters, so a number ending in 1234 shows 1234.
        if (AppHelper.instance.hasSavedCreditCard(requireContext()) && AppHelper.instance.getCreditCardNumber(requireContext()) != null && !AppHelper.instance.getCreditCardNumber(requireContext()).equals("")) {
            cardNumberText.setText(getActivity().getResources().getString(R.string.credit_card_settings_summary_text,
                    AppHelper.instance.getCreditCardNumber(requireContext()).substring(AppHelper.instance.getCreditCardNumber(requireContext()).length() - 4)));
            cardInfoContainer.setVisibility(View.VISIBLE);
            addCardContainer.setVisibility(View.GONE);
        }
        else {
            cardInfoContainer.setVisibility(View.GONE);
            addCardContainer.setVisibility(View.VISIBLE);
        }

        return bookView;
    }
}
