/*
 * Builds a swipeable pager of ticket detail pages. onCreateView fills the raw tickets list once,
 * from the argument or from stored tickets, and an inner PagerAdapter reads that list by position.
 * The list may hold either of two ticket types, so getPageTitle and instantiateItem branch on
 * instanceof Ticket and treat anything else as a PurchasedTicket. When the host is
 * ActiveTicketsActivity, its tab layout is wired to the pager, so the tab labels come from
 * getPageTitle.
 */
package it.norrezo.android.ticketappy;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.support.AppHelper;

import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.Ticket;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

import sdk.APIProvider;
import status.TicketState;

/**
 * The pages of ActiveTicketsActivity under its tabs, one a ticket: the ticket passed as
 * "ticket_info" (a Ticket or a PurchasedTicket), or without one every active ticket stored for
 * the city (Atac: the SDK's, other cities: the downloaded tickets).
 */
public class ActiveTicketsFragmentSlider extends Fragment {
    /**
     * A raw list shared with TicketPagerAdapter. It holds Ticket or PurchasedTicket objects and is
     * replaced on each onCreateView.
     */
    protected ArrayList tickets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_tickets_slider, container, false);
        tickets = new ArrayList();

        // A ticket passed as an argument gives exactly one page and skips both stored lookups.
        if (getArguments() != null && getArguments().getSerializable("ticket_info") != null) {
            tickets.add(getArguments().getSerializable("ticket_info"));
        } else {
            City city = AppHelper.instance.getCity(requireContext());
            // The city's operator picks the source; a null city falls through to the stored-ticket
            // branch.
            if (city != null && city.getOperator().equals("Atac")) {
                try {
                    tickets.addAll(APIProvider.getStoredPurchasedTicketsWithState(PurchasedTicket.TicketStateEnum.ACTIVE));
                } catch (Exception error) {
                    // no SDK session or no stored tickets: no pages
                }
            } else {
                // Only tickets whose status is ACTIVE become pages, kept in the order
                // getStoredTickets returns them.
                for (Ticket ticket : AppHelper.instance.getStoredTickets())
                    if (ticket.getStatusEnum() == TicketState.ACTIVE) tickets.add(ticket);
            }
        }

        ViewPager pager = view.findViewById(R.id.ticket_pager);
        pager.setAdapter(new TicketPagerAdapter());
        // Outside ActiveTicketsActivity the pager still pages, but no tabs are shown.
        if (getActivity() instanceof ActiveTicketsActivity)
            ((ActiveTicketsActivity) getActivity()).getTabLayout().setupWithViewPager(pager);
        return view;
    }

    private String formatDate(Date date) {
        // A null date stays null, so addLine drops that row. Otherwise the date, year and time are
        // shown in numeric form, following the context's locale.
        return date == null ? null : DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    private void addLine(StringBuilder lines, int label, String value) {
        // Appends the label, a space, the value and a newline. A null value omits the whole line,
        // which is how missing dates and prices vanish from a page.
        if (value != null) lines.append(getString(label)).append(' ').append(value).append('\n');
    }

    private class TicketPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Object ticket = tickets.get(position);
            // SDK type names are trimmed; Ticket type names are used as they are.
            return ticket instanceof Ticket ? ((Ticket) ticket).getTypeName() : ((PurchasedTicket) ticket).getTicketTypeName().trim();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.view_active_ticket_page, container, false);
            Object ticket = tickets.get(position);
            // Every price is formatted as euro; the default locale decides the symbol placement
            // and separators.
            NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.getDefault());
            currency.setCurrency(Currency.getInstance("EUR"));
            StringBuilder lines = new StringBuilder();
            // Holds the enum name so both ticket types share one status mapping. ACTIVE and
            // INACTIVE get their own labels, and any other name shows the expired label.
            String state;

            if (ticket instanceof Ticket) {
                Ticket t = (Ticket) ticket;
                state = t.getStatusEnum().name();
                lines.append("ID: ").append(t.getId()).append('\n');
                // The Ticket price is a decimal string; for example, "1.5" prints as €1.50 in a US
                // English locale.
                addLine(lines, R.string.ticket_price, currency.format(Float.parseFloat(t.getPrice())));
                addLine(lines, R.string.ticket_purchased_on, formatDate(AppHelper.instance.parseDate(t.getPurchaseDate())));
                addLine(lines, R.string.activation_date, formatDate(AppHelper.instance.parseDate(t.getActivationDate())));
                addLine(lines, R.string.valid_until, formatDate(AppHelper.instance.parseDate(t.getExpirationDate())));
            } else {
                PurchasedTicket t = (PurchasedTicket) ticket;
                state = t.getTicketState().name();
                lines.append("ID: ").append(t.getTicketId()).append('\n');
                // The SDK price is an integer divided by 100, so 150 prints as €1.50 in a US
                // English locale.
                addLine(lines, R.string.ticket_price, currency.format(t.getPrice() / 100.0));
                addLine(lines, R.string.ticket_purchased_on, formatDate(t.getPurchaseDate()));
                addLine(lines, R.string.activation_date, formatDate(t.getActivationTime()));
                addLine(lines, R.string.valid_until, formatDate(t.getExpireDate()));
            }

            ((TextView) page.findViewById(R.id.ticket_type)).setText(getPageTitle(position));
            ((TextView) page.findViewById(R.id.ticket_status)).setText(state.equals("ACTIVE") ? R.string.ticket_section_active :
                    state.equals("INACTIVE") ? R.string.ticket_section_inactive : R.string.ticket_section_expired);
            ((TextView) page.findViewById(R.id.ticket_details)).setText(lines.toString().trim());
            // The page must be attached here, because PagerAdapter expects instantiateItem to add
            // the view it returns as the key.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, using the key returned there.
            container.removeView((View) object);
        }
    }
}
