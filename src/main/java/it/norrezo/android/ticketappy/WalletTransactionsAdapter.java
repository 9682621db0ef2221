/*
 * Feeds a sticky-header RecyclerView with wallet transactions. setTransactions puts the whole list
 * into a single section, or into none when the list is empty. Each row shows an icon, a label, a
 * euro amount, a details line and the creation date. Credits show their expiry in the details line
 * and turn red once their status is "expired"; debits show their description, if any, and a minus
 * sign. Headers are never shown, a footer follows only the last section, and row clicks go to the
 * ItemClickListener with section and position.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zakariya.stickyheaders.SectioningAdapter;

import app.support.AppHelper;

import it.norrezo.android.ticketappy.model.WalletTransaction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WalletTransactionsAdapter extends SectioningAdapter {
    /**
     * Holds TransactionSection objects; setTransactions keeps at most one.
     */
    private ArrayList sections = new ArrayList();
    private ItemClickListener listener;
    private final Context context;
    /**
     * Amounts are formatted as euros in the default locale's style, e.g. 12.5 shows as €12.50 in
     * US English.
     */
    NumberFormat currencyFormat;
    /**
     * Colour for non-expired rows; the constructor replaces this default with the theme's primary
     * text colour.
     */
    int textColor = Color.BLACK;

    public WalletTransactionsAdapter(Context mContext) {
        this.context = mContext;
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormat.setCurrency(Currency.getInstance("EUR"));
        TypedValue typedValue = new TypedValue();
        // android:text is resolved in the theme, and its data is used as a style resource from
        // which textColorPrimary is read. The fallback is white when that style has no such
        // colour, and the TypedArray is recycled after the single read.
        mContext.getTheme().resolveAttribute(android.R.attr.text, typedValue, true);
        TypedArray typedArray = mContext.obtainStyledAttributes(
                typedValue.data, new int[] { android.R.attr.textColorPrimary });
        textColor = typedArray.getColor(0, Color.WHITE);
        typedArray.recycle();
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        TransactionSection s = (TransactionSection) sections.get(sectionIndex);
        return s.transactions.size();
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        // Only the last section gets a footer: with one section that is section 0, and with none
        // there is no footer.
        return sectionIndex == sections.size() - 1;
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // No section has a header, so onBindHeaderViewHolder has nothing to bind.
        return false;
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder sectionViewHolder, int sectionIndex, int itemIndex) {
        TransactionSection s = (TransactionSection) sections.get(sectionIndex);
        HeaderViewHolder holderTrans = (HeaderViewHolder) sectionViewHolder;
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder itemViewHolder, int sectionIndex, int itemIndex, int itemType) {

        TransactionSection s = (TransactionSection) sections.get(sectionIndex);
        TransactionViewHolder holderTrans = (TransactionViewHolder) itemViewHolder;
        WalletTransaction trn = (WalletTransaction) s.transactions.get(itemIndex);
        // The type "credit" selects the credit display; every other type is shown as a debit.
        // getType must not return null.
        if (trn.getType().equals("credit")) {
            holderTrans.iconView.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
            // Holders are reused between credit and debit rows, so each branch sets visibility and
            // colours itself instead of relying on the previous row's state.
            holderTrans.detailsView.setVisibility(View.VISIBLE);
            holderTrans.labelView.setText(context.getResources().getText(R.string.transactions_credit_label));
            // The expiration date is only read for credits. Its time is shown numerically with
            // date, year and time after the expired or expiring label.
            Date expDate = AppHelper.instance.parseDate(trn.getExpirationDate());
            // getAmount is text parsed as a double, e.g. "10" shows as €10.00 in US English.
            holderTrans.amountView.setText(currencyFormat.format(Double.parseDouble(trn.getAmount())));
            if (trn.getStatus().equals("expired")) {
                holderTrans.detailsView.setText(String.format("%s %s", context.getResources().getString(R.string.wallet_expired), DateUtils.formatDateTime(context, expDate.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)));
                holderTrans.detailsView.setTextColor(Color.RED);
                holderTrans.amountView.setTextColor(Color.RED);
            } else {
                holderTrans.detailsView.setText(String.format("%s %s", context.getResources().getString(R.string.wallet_expiring), DateUtils.formatDateTime(context, expDate.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)));
                holderTrans.detailsView.setTextColor(textColor);
                holderTrans.amountView.setTextColor(textColor);
            }
        } else {
            holderTrans.iconView.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
            if (trn.getDescription() != null) {
                holderTrans.detailsView.setVisibility(View.VISIBLE);
                holderTrans.detailsView.setTextColor(textColor);
                holderTrans.detailsView.setText(trn.getDescription());
            } else {
                holderTrans.detailsView.setVisibility(View.GONE);
            }
            holderTrans.labelView.setText(context.getResources().getText(R.string.transactions_debit_label));
            holderTrans.amountView.setTextColor(textColor);
            // Debits get a leading minus before the formatted amount, e.g. "3.2" shows as -€3.20
            // in US English.
            holderTrans.amountView.setText(String.format("-%s", currencyFormat.format(Double.parseDouble(trn.getAmount()))));
        }
        // Every row, credit or debit, shows its creation date and time in numeric form.
        Date crtDate = AppHelper.instance.parseDate(trn.getCreationDate());
        holderTrans.dateView.setText(DateUtils.formatDateTime(context, crtDate.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE));
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int header_resid) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wallet_header_view, parent, false);
        return new WalletTransactionsAdapter.HeaderViewHolder(view);
    }

    @Override
    public TransactionViewHolder onCreateItemViewHolder(ViewGroup parent, int item_resid) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wallet_transaction_view, parent, false);
        return new WalletTransactionsAdapter.TransactionViewHolder(view);
    }
    @Override
    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footer_resid) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wallet_footer_view, parent, false);
        return new SectioningAdapter.FooterViewHolder(view);
    }

    public class TransactionViewHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {

        TextView dateView;
        TextView detailsView;
        TextView amountView;
        TextView labelView;
        ImageView iconView;

        TransactionViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.wallet_loading_date);
            detailsView = (TextView) itemView.findViewById(R.id.wallet_loading_details);
            labelView = (TextView) itemView.findViewById(R.id.wallet_loading_label);
            amountView = (TextView) itemView.findViewById(R.id.wallet_loading_amount);
            iconView = (ImageView) itemView.findViewById(R.id.wallet_loading_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the section and the position within it. With a single section, that position
            // is the index in the list passed to setTransactions.
            if (WalletTransactionsAdapter.this.listener != null) WalletTransactionsAdapter.this.listener.onItemClick(v, getSection(), getPositionInSection());
        }
    }

    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {

        TextView titleView;
        ImageButton actionButton;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.wallet_header_title);
            actionButton = (ImageButton) itemView.findViewById(R.id.wallet_add_button);
        }
    }

    private class TransactionSection {
        /**
         * Refers to the caller's list itself, since setTransactions assigns it directly.
         */
        List transactions = null;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int section, int position);
    }

    /**
     * items must not be null. An empty list leaves zero sections, so nothing is shown, not even
     * the footer; otherwise all items go into one section. notifyAllSectionsDataSetChanged then
     * rebinds every section.
     */
    public void setTransactions(List items) {
        sections.clear();
        WalletTransactionsAdapter.TransactionSection d = new WalletTransactionsAdapter.TransactionSection();
        d.transactions = items;
        if (items.size() > 0) {
            sections.add(d);
        }
        // refresh all sections
        notifyAllSectionsDataSetChanged();
    }
}
