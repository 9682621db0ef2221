/*
 * Feeds a sticky-header RecyclerView list of tickets, accepting two ticket models, PurchasedTicket
 * and Ticket, mixed in one raw list. setItems keeps the caller's list and regroups it into up to
 * three sections (active, inactive, expired), and every SectioningAdapter callback reads those
 * sections by index. onBindItemViewHolder then fills a recycled TicketViewHolder with price,
 * validity, dates and a seconds-based countdown bar, resetting styles first because holders are
 * reused across tickets. removeItem edits the stored list and re-runs setItems, so setItems must
 * have been called before it. Clicks go to the listener set with setListener, while the expired
 * header's button sends a broadcast instead.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.ticketappy.model.Ticket;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import modules.ticketManagerModule.TicketData.PurchasedTicket;
import org.zakariya.stickyheaders.SectioningAdapter;
import app.support.AppHelper;
import status.TicketState;

import static android.text.format.DateUtils.FORMAT_NUMERIC_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;
import static android.text.format.DateUtils.FORMAT_SHOW_YEAR;

/**
 * Section order and indices depend on which groups are non-empty, so any index a caller holds is
 * only meaningful until the next setItems.
 */
public class TicketListAdapter extends SectioningAdapter
{
    /**
     * Used for theme lookups, string and colour resources, date formatting and loading the pulse
     * animation.
     */
    private final Context context;
    /**
     * The raw list given to setItems, stored by reference rather than copied, so removeItem
     * removes from the caller's own list object; null until setItems runs.
     */
    private List items;
    /**
     * Rebuilt by setItems only; it holds just the non-empty groups, in the fixed order active,
     * inactive, expired, so section 0 is whichever of those comes first.
     */
    private final ArrayList<Section2> sections = new ArrayList<>();
    /**
     * Parses every date string of the Ticket model in the default time zone; text that does not
     * fit yyyy-MM-dd HH:mm:ss makes parse throw ParseException, which each caller below catches.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * May be null, in which case TicketViewHolder.onClick does nothing.
     */
    private TicketListAdapter.OnItemClickListener listener;
    /**
     * Theme colours read once in the constructor; primaryTextColor is handed to the countdown
     * helper and backgroundColor tints the filled primary progress of the bar.
     */
    int primaryTextColor, backgroundColor;

    /**
     * One group of tickets: the header title shown for it and its tickets in the order setItems
     * met them.
     */
    private static class Section2
    {
        String title;
        ArrayList items = new ArrayList();
    }

    /**
     * Resolves android.R.attr.text from the theme and uses the resulting data value as the style
     * resource from which textColorPrimary and then colorBackground are read, each falling back to
     * white when absent. Each TypedArray is recycled before the next one is obtained, as
     * TypedArray requires.
     */
    public TicketListAdapter(Context ctx)
    {
        context = ctx;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = ctx.getTheme();
        theme.resolveAttribute(android.R.attr.text, typedValue, true);
        TypedArray arr = ctx.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});
        primaryTextColor = arr.getColor(0, Color.WHITE);
        arr.recycle();
        arr = ctx.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorBackground});
        backgroundColor = arr.getColor(0, Color.WHITE);
        arr.recycle();
    }

    /**
     * Removes the ticket shown at a flat adapter position: the position is split into its section
     * and the index inside that section, the object found there is removed from items, and the
     * sections are rebuilt.
     */
    public void removeItem(int position)
    {
        Log.i("ListAdapter", "REMOVING ITEM "+position);
        int section = getSectionForAdapterPosition(position);
        // getItem returns Object, so the List.remove(Object) overload is chosen: it drops the
        // first element equal to that ticket instead of treating a number as an index.
        items.remove(getItem(section, getPositionOfItemInSection(section, position)));
        // Going through setItems keeps sections in step with items, so a group emptied by this
        // removal loses its section and header.
        setItems(items);
    }

    /**
     * section is a section index and position the index inside it, not a flat adapter position.
     */
    public void refreshItem(int section, int position)
    {
        notifySectionItemChanged(section, position);
    }

    /**
     * Rebinds every row without regrouping; only setItems moves tickets between sections when
     * their states change.
     */
    public void reloadData()
    {
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Holds the header title and the clear button that onBindHeaderViewHolder shows only for the
     * expired group.
     */
    public static class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder
    {
        ImageButton clearButton;
        TextView titleView;

        HeaderViewHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.header_title);
            clearButton = view.findViewById(R.id.clearButton);
        }
    }

    /**
     * Row holder whose views onBindItemViewHolder fills; it also listens for clicks on the whole
     * row.
     */
    public class TicketViewHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener
    {
        TextView idView;
        TextView typeView;
        TextView priceView;
        TextView purchaseView;
        TextView activationView;
        TextView startView;
        TextView expiryView;
        ProgressBar progressBar;
        RelativeLayout activeLayout;
        RelativeLayout inactiveLayout;
        TextView validityView;
        TextView statusView;
        /**
         * The ticket id as text, written on every bind for either model.
         */
        String ticketId;

        TicketViewHolder(View view)
        {
            super(view);
            typeView = view.findViewById(R.id.type_view);
            priceView = view.findViewById(R.id.price_view);
            purchaseView = view.findViewById(R.id.purchaseDateView);
            activationView = view.findViewById(R.id.activationView);
            startView = view.findViewById(R.id.startView);
            expiryView = view.findViewById(R.id.expiryView);
            idView = view.findViewById(R.id.id_view);
            activeLayout = view.findViewById(R.id.activeLayout);
            inactiveLayout = view.findViewById(R.id.inactiveLayout);
            progressBar = view.findViewById(R.id.progressBar);
            validityView = view.findViewById(R.id.validityView);
            statusView = view.findViewById(R.id.statusView);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // With no listener set the click is dropped.
            if (listener != null)
                listener.onItemClick(view, getSection(), getPositionInSection());
        }
    }

    /**
     * TicketViewHolder passes the section index as the second argument and the index within that
     * section as the third.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, int section);
    }

    /**
     * The first argument picks the section and the second the element within it, which is how
     * removeItem passes them; out-of-range values throw IndexOutOfBoundsException.
     */
    Object getItem(int item, int section)
    {
        return (sections.get(item).items.get(section));
    }

    /**
     * Inflated with attachToRoot false because the RecyclerView attaches the row itself; every
     * section shares this one header layout whatever headerType is.
     */
    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType)
    {
        View view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.view_item_section_header, parent, false);
        return new HeaderViewHolder(view);
    }

    /**
     * Every ticket of either model uses the same row layout whatever itemType is.
     */
    @Override
    public TicketViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType)
    {
        View view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.view_item_ticket, parent, false);
        return new TicketViewHolder(view);
    }

    /**
     * Replaces any previous listener; passing null turns click forwarding off.
     */
    void setListener(TicketListAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the list, regroups every ticket by its state and refreshes the whole adapter.
     * Example: one INACTIVE Ticket plus two EXPIRED PurchasedTickets give two sections, inactive
     * at index 0 and expired at index 1 holding both tickets.
     */
    public void setItems(List items)
    {
        this.items = items;

        // stuff each ticket into the correct section

        this.sections.clear();

        // Titles are read from string resources on each call, and onBindHeaderViewHolder
        // recognises the expired group by comparing against this same text.
        Section2 activeSection = new Section2();
        activeSection.title = context.getResources().getString(R.string.ticket_section_active);

        Section2 inactiveSection = new Section2();
        inactiveSection.title = context.getResources().getString(R.string.ticket_section_inactive);

        Section2 expiredSection = new Section2();
        expiredSection.title = context.getResources().getString(R.string.ticket_section_expired);

        // An object of neither model, or in none of the three states, matches no branch: it is not
        // shown, though it stays in items.
        for (Object itemObject : items)
        {
            // && binds tighter than ||, so each test reads as a PurchasedTicket in that state or a
            // Ticket with that status, and the instanceof check before each cast keeps the cast
            // from failing.
            if (itemObject instanceof PurchasedTicket &&
                    ((PurchasedTicket) itemObject).getTicketState() == PurchasedTicket.TicketStateEnum.ACTIVE ||
                itemObject instanceof Ticket &&
                    ((Ticket) itemObject).getStatusEnum().equals(TicketState.ACTIVE))
            {
                activeSection.items.add(itemObject);
            }
            else if (itemObject instanceof PurchasedTicket &&
                    ((PurchasedTicket) itemObject).getTicketState() == PurchasedTicket.TicketStateEnum.INACTIVE ||
                itemObject instanceof Ticket &&
                    ((Ticket) itemObject).getStatusEnum().equals(TicketState.INACTIVE))
            {
                inactiveSection.items.add(itemObject);
            }
            else if (itemObject instanceof PurchasedTicket &&
                    ((PurchasedTicket) itemObject).getTicketState() == PurchasedTicket.TicketStateEnum.EXPIRED ||
                itemObject instanceof Ticket &&
                    ((Ticket) itemObject).getStatusEnum().equals(TicketState.EXPIRED))
            {
                expiredSection.items.add(itemObject);
            }
        }

        // Empty groups get no section, so no header is drawn for them and the following groups
        // move to lower indices.
        if (activeSection.items.size() > 0)
            sections.add(activeSection);
        if (inactiveSection.items.size() > 0)
            sections.add(inactiveSection);
        if (expiredSection.items.size() > 0)
            sections.add(expiredSection);

        // A full refresh, because regrouping can change both the number of sections and their
        // members at once.
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public boolean doesSectionHaveFooter(int iSection)
    {
        // Only the last section gets a footer; with no sections size() - 1 is -1 and no index
        // matches.
        return iSection == sections.size() - 1;
    }

    /**
     * Footer rows are never bound with data, so the base FooterViewHolder is enough.
     */
    @Override
    public SectioningAdapter.FooterViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int i)
    {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.view_item_section_footer, viewGroup, false);
        return new SectioningAdapter.FooterViewHolder(view);
    }

    /**
     * Every section shows its title header, even one holding a single ticket.
     */
    @Override
    public boolean doesSectionHaveHeader(int iSection)
    {
        return true;
    }

    /**
     * Never zero, since setItems adds no empty group.
     */
    @Override
    public int getNumberOfItemsInSection(int iSection)
    {
        return sections.get(iSection).items.size();
    }

    /**
     * Zero before setItems runs or when no ticket matched any state, and then the list shows
     * nothing.
     */
    @Override
    public int getNumberOfSections()
    {
        return sections.size();
    }

    /**
     * Sets the title and decides whether this header offers the clear button.
     */
    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder holder, int iSection, int iPosition)
    {
        Section2 section = sections.get(iSection);
        HeaderViewHolder vh = (HeaderViewHolder)holder;
        vh.titleView.setText(section.title);
        // The expired group is found by its title text, because its index depends on which other
        // groups exist.
        if (section.title.equals(context.getResources().getString(R.string.ticket_section_expired)))
        {
            vh.clearButton.setVisibility(View.VISIBLE);
            // The button does not touch this adapter: it sends Notification_RemoveExpiredTickets
            // with a null payload, and the sections here change only when setItems runs again.
            vh.clearButton.setOnClickListener(v -> {
                Broadcaster.INSTANCE.send("Notification_RemoveExpiredTickets", null);
            });
        }
        else
        {
            // Needed for recycled headers: one that last showed the expired group would otherwise
            // keep a visible button and its listener.
            vh.clearButton.setVisibility(View.GONE);
            vh.clearButton.setOnClickListener(null);
        }
    }

    /**
     * Fills one ticket row; iSection and j pick the ticket. Views a branch below does not set keep
     * the values from the row's previous bind.
     */
    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder holder, int iSection, int j, int iItemAdapterPosition)
    {
        Section2 section = sections.get(iSection);
        TicketViewHolder vh = (TicketViewHolder)holder;
        Object itemObject = section.items.get(j);

        // startDate and expiryDate start null, and the Ticket path tests them against null to
        // learn whether parsing succeeded.
        Date currentDate, startDate = null, expiryDate = null;

        // Restores the default styling first, because the non-numeric validity branches swap the
        // bold/normal faces and the two text colours between validityView and statusView on this
        // reused holder.
        vh.validityView.setTypeface(vh.validityView.getTypeface(), Typeface.BOLD);
        vh.statusView.setTypeface(vh.statusView.getTypeface(), Typeface.NORMAL);
        vh.validityView.setTextColor(context.getResources().getColor(R.color.textTitleBackground));
        vh.statusView.setTextColor(context.getResources().getColor(R.color.textValueBackground));
        if (itemObject instanceof PurchasedTicket)
        {
            PurchasedTicket ticket = (PurchasedTicket) itemObject;
            vh.typeView.setText(((PurchasedTicket) itemObject).getTicketTypeName().trim());
            // Both models format the price in euros; the default locale only decides symbol
            // position and separators.
            NumberFormat n = NumberFormat.getCurrencyInstance(Locale.getDefault());
            n.setCurrency(Currency.getInstance("EUR"));
            // getPrice() is divided by 100 as a double: 250 becomes 2.5 and shows after the
            // ticket_price label, as €2.50 under Locale.US.
            vh.priceView.setText(String.format("%s: %s", context.getResources().getText(R.string.ticket_price), n.format((double) ticket.getPrice() / 100.0)));
            vh.idView.setText(String.format("ID: %d", ticket.getTicketId()));
            vh.ticketId = String.format("%1$s", ticket.getTicketId());
            // Default text, the validity length with the ticket_minutes unit; the ACTIVE branch
            // replaces it with the countdown while time remains.
            vh.validityView.setText(String.format("%d", ticket.getTimeOfValidity()));
            vh.statusView.setText(context.getResources().getText(R.string.ticket_minutes));

            // A positive getPeriodOfValidity() makes the ticket measured from getStartDate() to
            // getEndDate(); zero or less makes it measured from getActivationTime() for
            // getTimeOfValidity() minutes.
            boolean periodOfValidity = true;
            if (ticket.getPeriodOfValidity() <= 0)
                periodOfValidity = false;

            if (ticket.getTicketState() == PurchasedTicket.TicketStateEnum.ACTIVE)
            {
                if (periodOfValidity)
                {
                    String date = DateUtils.formatDateTime(context, ticket.getPurchaseDate().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                    vh.purchaseView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_purchased_on), date));
                    vh.purchaseView.setVisibility(View.VISIBLE);
                }
                else
                {
                    vh.purchaseView.setText("");
                    vh.purchaseView.setVisibility(View.GONE);
                }
                if (periodOfValidity)
                {
                    // Date.equals compares millisecond values, so the two must be the same instant
                    // to take the start-only branch.
                    if (!ticket.getActivationTime().equals(ticket.getStartDate()))
                    {
                        vh.startView.setVisibility(View.VISIBLE);
                        vh.activationView.setVisibility(View.VISIBLE);
                        String sd = DateUtils.formatDateTime(context, ticket.getStartDate().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        String ad = DateUtils.formatDateTime(context, ticket.getActivationTime().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        vh.startView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_start_time), sd));
                        vh.activationView.setText(String.format("%s %s", context.getResources().getText(R.string.activation_date), ad));
                    }
                    else
                    {
                        vh.startView.setVisibility(View.VISIBLE);
                        vh.activationView.setVisibility(View.GONE);
                        String sd = DateUtils.formatDateTime(context, ticket.getStartDate().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        vh.startView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_start_time), sd));
                    }
                }
                else
                {
                    vh.activationView.setVisibility(View.VISIBLE);
                    vh.startView.setVisibility(View.GONE);
                    String ad = DateUtils.formatDateTime(context, ticket.getActivationTime().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                    vh.activationView.setText(String.format("%s %s", context.getResources().getText(R.string.activation_date), ad));
                }
                // Leaves activationView visible in every ACTIVE case, whichever branch above ran.
                vh.activationView.setVisibility(View.VISIBLE);
                String expDate = DateUtils.formatDateTime(context, ticket.getExpireDate().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                vh.expiryView.setText(String.format("%s %s", context.getResources().getText(R.string.valid_until), expDate));
                vh.expiryView.setVisibility(View.VISIBLE);

                // A period ticket whose start still lies ahead gets no status block; a duration
                // ticket always shows it.
                currentDate = Calendar.getInstance().getTime();
                if (periodOfValidity && currentDate.getTime() - ticket.getStartDate().getTime() < 0)
                {
                    vh.activeLayout.setVisibility(View.GONE);
                }
                else
                {
                    vh.activeLayout.setVisibility(View.VISIBLE);

                    // activate progress bar
                    vh.progressBar.setVisibility(View.VISIBLE);

                    // Progress works in seconds. Example, duration ticket with getTimeOfValidity()
                    // 90 activated 20 minutes ago: max 5400, diff 1200, remaining 4200.
                    long diff;
                    if (periodOfValidity)
                    {
                        diff = (currentDate.getTime() - ticket.getStartDate().getTime()) / 1000;
                        // The millisecond span is divided by 1000 and cast to int, and diff is
                        // cast to int the same way below.
                        vh.progressBar.setMax((int) ((ticket.getEndDate().getTime() - ticket.getStartDate().getTime()) / 1000));
                    }
                    else
                    {
                        diff = (currentDate.getTime() - ticket.getActivationTime().getTime()) / 1000;
                        vh.progressBar.setMax(ticket.getTimeOfValidity() * 60);
                    }

                    // fill the bar with the background colour
                    vh.progressBar.setProgress(vh.progressBar.getMax());
                    vh.progressBar.setProgressTintList(ColorStateList.valueOf(backgroundColor));
                    // Turns negative once the ticket has outlived its span.
                    int remaining = vh.progressBar.getMax() - (int) diff;
                    vh.progressBar.setSecondaryProgress(remaining);

                    // initialise the countdown text
                    if (remaining > 0)
                    {
                        // Skipped when remaining is zero or less, so validityView and statusView
                        // then keep the length-and-unit text set above.
                        AppHelper.Companion.setRemainingTime(context,
                                remaining,
                                vh.validityView,
                                vh.statusView, true, true, primaryTextColor);
                    }

                    // switch color to red when <=5min
                    if (remaining <= 300)
                    {
                        // 300 seconds is five minutes: at 300 or below, including any negative
                        // remainder, the remaining part turns red; above it, the #007AFF tint is
                        // used.
                        vh.progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(Color.RED));
                    }
                    else
                    {
                        vh.progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(Color.parseColor("#007AFF")));
                    }
                }
            }
            else if (ticket.getTicketState() == PurchasedTicket.TicketStateEnum.INACTIVE)
            {
                // A ticket not yet activated shows its purchase time and full validity, with
                // expiry, activation and the bar hidden.
                String purDate = DateUtils.formatDateTime(context, ticket.getPurchaseDate().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                vh.purchaseView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_purchased_on), purDate));
                vh.purchaseView.setVisibility(View.VISIBLE);

                vh.activationView.setText("");
                vh.activationView.setVisibility(View.GONE);

                // hide expiry date
                vh.expiryView.setText("");
                vh.expiryView.setVisibility(View.GONE);

                vh.activeLayout.setVisibility(View.VISIBLE);

                // hide progress bar
                vh.progressBar.setVisibility(View.GONE);

                // The full length in seconds (minutes × 60), passed with the first flag false
                // where the running countdown passes true.
                AppHelper.Companion.setRemainingTime(context,
                    ticket.getTimeOfValidity() * 60,
                    vh.validityView,
                    vh.statusView, false, true, primaryTextColor);
            }
            else if (ticket.getTicketState() == PurchasedTicket.TicketStateEnum.EXPIRED)
            {
                // Expired tickets show activation and expiry under the date_of_expiration label,
                // with the status block hidden.
                vh.purchaseView.setText("");
                vh.purchaseView.setVisibility(View.GONE);
                String acDate = DateUtils.formatDateTime(context, ticket.getActivationTime().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                vh.activationView.setText(String.format("%s %s", context.getResources().getText(R.string.activation_date), acDate));
                vh.activationView.setVisibility(View.VISIBLE);
                String expDate = DateUtils.formatDateTime(context, ticket.getExpireDate().getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                vh.expiryView.setText(String.format("%s %s", context.getResources().getText(R.string.date_of_expiration), expDate));
                vh.expiryView.setVisibility(View.VISIBLE);
                vh.activeLayout.setVisibility(View.GONE);
            }
        }
        else if (itemObject instanceof Ticket)
        {
            Ticket ticket = (Ticket) itemObject;
            vh.typeView.setText(ticket.getTypeName());
            NumberFormat n = NumberFormat.getCurrencyInstance(Locale.getDefault());
            n.setCurrency(Currency.getInstance("EUR"));
            // Ticket prices arrive as text and are not divided: "2.50" formats as 2.5 euros. Text
            // Float.parseFloat rejects throws NumberFormatException, which this method does not
            // catch.
            vh.priceView.setText(String.format("%s: %s", context.getResources().getText(R.string.ticket_price), n.format(Float.parseFloat(ticket.getPrice()))));
            vh.idView.setText(String.format("ID: %s", ticket.getId()));
            vh.ticketId = String.format("%1$s", ticket.getId());

            // Digits only means a length in minutes; anything else, including an empty string, is
            // treated as a keyword shown after the valid_until2 label with the two text styles
            // swapped.
            if (ticket.getValidity().matches("[0-9]+"))
            {
                vh.validityView.setText(ticket.getValidity());
                vh.statusView.setText(context.getResources().getText(R.string.minutes));
            }
            else
            {
                vh.validityView.setText(context.getResources().getText(R.string.valid_until2));
                vh.statusView.setTypeface(vh.validityView.getTypeface(), Typeface.BOLD);
                vh.validityView.setTypeface(vh.statusView.getTypeface(), Typeface.NORMAL);
                vh.statusView.setTextColor(context.getResources().getColor(R.color.textTitleBackground));
                vh.validityView.setTextColor(context.getResources().getColor(R.color.textValueBackground));
                if ("end-of-trip".equals(ticket.getValidity()))
                {
                    vh.statusView.setText(context.getResources().getText(R.string.end_of_trip));
                }
                else if ("end-of-month".equals(ticket.getValidity()))
                {
                    vh.statusView.setText(context.getResources().getText(R.string.end_of_month));
                }
                else if ("end-of-week".equals(ticket.getValidity()))
                {
                    vh.statusView.setText(context.getResources().getText(R.string.end_of_week));
                }
                else
                {
                    // An unknown keyword clears both texts; only the INACTIVE branch below also
                    // understands until: values.
                    vh.validityView.setText("");
                    vh.statusView.setText("");
                }
            }

            // Only type subscription is measured from start to expiry; other types count their
            // numeric validity from the start date.
            boolean periodOfValidity = ticket.getType().equals("subscription");

            // An ACTIVE ticket lacking either date string matches none of the branches below, so
            // only its price, id and validity text are set.
            if (ticket.getStatusEnum().equals(TicketState.ACTIVE) && ticket.getStartDate() != null && ticket.getExpirationDate() != null)
            {
                if (periodOfValidity)
                {
                    try
                    {
                        // A ParseException here skips only the purchase line, leaving purchaseView
                        // as the previous bind left it.
                        Date purchaseDate = dateFormat.parse(ticket.getPurchaseDate());
                        if (purchaseDate != null)
                        {
                            String date = DateUtils.formatDateTime(context, purchaseDate.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                            vh.purchaseView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_purchased_on), date));
                            vh.purchaseView.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    vh.purchaseView.setText("");
                    vh.purchaseView.setVisibility(View.GONE);
                }

                Date activationDate = null;

                try
                {
                    // Both parses share one try: if the start date fails, the activation date is
                    // not parsed either and startDate stays null, which skips the date block
                    // below.
                    startDate = dateFormat.parse(ticket.getStartDate());
                    activationDate = dateFormat.parse(ticket.getActivationDate());
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                if (startDate != null)
                {
                    if (periodOfValidity)
                    {
                        // For subscriptions, equal start and activation instants show only the
                        // start line, and differing ones show both.
                        if (startDate.equals(activationDate))
                        {
                            vh.startView.setVisibility(View.VISIBLE);
                            vh.activationView.setVisibility(View.GONE);
                            String sd = DateUtils.formatDateTime(context, startDate.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                            vh.startView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_start_time), sd));
                        }
                        else
                        {
                            vh.startView.setVisibility(View.VISIBLE);
                            vh.activationView.setVisibility(View.VISIBLE);
                            String sd = DateUtils.formatDateTime(context, startDate.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                            String ad = DateUtils.formatDateTime(context, activationDate.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                            vh.startView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_start_time), sd));
                            vh.activationView.setText(String.format("%s %s", context.getResources().getText(R.string.activation_date), ad));
                        }
                    }
                    else
                    {
                        vh.startView.setVisibility(View.GONE);
                        vh.activationView.setVisibility(View.VISIBLE);
                        // Non-subscription tickets show their start date under the activation_date
                        // label.
                        String ad = DateUtils.formatDateTime(context, startDate.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        vh.activationView.setText(String.format("%s %s", context.getResources().getText(R.string.activation_date), ad));
                        vh.activationView.setVisibility(View.VISIBLE);
                    }
                    currentDate = Calendar.getInstance().getTime();
                    // A ticket whose start differs from its activation and has not yet been
                    // reached shows inactiveLayout in place of activeLayout; any other case shows
                    // the reverse.
                    if (!startDate.equals(activationDate) && currentDate.getTime() - startDate.getTime() <= 0)
                    {
                        vh.activeLayout.setVisibility(View.GONE);
                        vh.inactiveLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        vh.activeLayout.setVisibility(View.VISIBLE);
                        vh.inactiveLayout.setVisibility(View.GONE);
                    }
                }

                // show expire date
                try
                {
                    // expiryDate stays null on failure, and the expiry test and subscription bar
                    // length below then leave it out.
                    expiryDate = dateFormat.parse(ticket.getExpirationDate());
                    if (expiryDate != null)
                    {
                        String expDate = DateUtils.formatDateTime(context, expiryDate.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        vh.expiryView.setText(String.format("%s %s", context.getResources().getText(R.string.valid_until), expDate));
                        vh.expiryView.setVisibility(View.VISIBLE);
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // For end-of-trip tickets the valid_trip text replaces any expiry date line.
                if ("end-of-trip".equals(ticket.getValidity()))
                {
                    vh.expiryView.setText(context.getResources().getText(R.string.valid_trip));
                    vh.expiryView.setVisibility(View.VISIBLE);
                }

                // adjust layouts
                currentDate = Calendar.getInstance().getTime();
                // A subscription not yet started hides the status block, overriding the layout
                // choice made above; every other case shows the bar.
                if (periodOfValidity && startDate != null && (currentDate.getTime() - startDate.getTime() < 0))
                {
                    // hide status
                    vh.activeLayout.setVisibility(View.GONE);
                }
                else
                {
                    vh.activeLayout.setVisibility(View.VISIBLE);

                    // activate progress bar
                    vh.progressBar.setVisibility(View.VISIBLE);

                    // Stays 0 when startDate is null, so remaining then equals the bar's current
                    // max.
                    long diff = 0 ;

                    // ticket expired
                    if (expiryDate != null && (expiryDate.getTime() - currentDate.getTime()) <= 0)
                    {
                        // Once the expiry instant is reached the bar is filled red, the pulse
                        // stops, validityView is hidden and statusView reads ticket_expired in
                        // red. The ticket stays in the active section until its status changes and
                        // setItems runs.
                        vh.progressBar.setSecondaryProgress(vh.progressBar.getMax());
                        vh.progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(Color.WHITE));
                        vh.progressBar.setProgress(vh.progressBar.getMax());
                        vh.progressBar.setProgressTintList(ColorStateList.valueOf(Color.RED));
                        vh.progressBar.clearAnimation();
                        vh.validityView.setText("");
                        vh.validityView.setVisibility(View.GONE);
                        vh.statusView.setText(context.getResources().getText(R.string.ticket_expired));
                        vh.statusView.setTextColor(context.getResources().getColor(R.color.finn_red));
                    }
                    else
                    {
                        // found stays false only for a ticket with a start date whose validity is
                        // not all digits and that is not a subscription with a parsed expiry; that
                        // case gets no countdown.
                        boolean found = false;

                        vh.validityView.setVisibility(View.VISIBLE);

                        if (startDate != null)
                        {
                            // Seconds since the start. Example: validity "75" started 30 minutes
                            // ago gives max 4500, diff 1800, remaining 2700, above 300, so the
                            // #007AFF tint.
                            diff = (currentDate.getTime() - startDate.getTime()) / 1000;
                            if (periodOfValidity && expiryDate != null)
                            {
                                found = true;
                                vh.progressBar.clearAnimation();
                                vh.progressBar.setMax((int) ((expiryDate.getTime() - startDate.getTime()) / 1000));
                            }
                            else if (!ticket.getValidity().matches("[0-9]+"))
                            {
                                // Keyword validities such as end-of-trip get a fixed 600-second
                                // bar that pulses; the animation starts only when none is running,
                                // so rebinding does not restart it.
                                vh.progressBar.setMax(10 * 60);
                                if (vh.progressBar.getAnimation() == null)
                                {
                                    Animation pulse = AnimationUtils.loadAnimation(context, R.anim.icon_pulse);
                                    vh.progressBar.startAnimation(pulse);
                                }
                            }
                            else
                            {
                                found = true;
                                vh.progressBar.clearAnimation();
                                // The regex in the else-if ensures digits, but a value too large
                                // for int still makes parseInt throw NumberFormatException.
                                vh.progressBar.setMax(Integer.parseInt(ticket.getValidity()) * 60);
                            }
                        }
                        else
                        {
                            // Without a start date nothing is measured: diff stays 0 and max keeps
                            // whatever value the bar already had.
                            vh.progressBar.clearAnimation();
                            found = true;
                        }

                        // fill the bar with the background colour
                        vh.progressBar.setProgress(vh.progressBar.getMax());
                        vh.progressBar.setProgressTintList(ColorStateList.valueOf(backgroundColor));

                        // ticket counting down
                        if (found)
                        {
                            // diff is cast to int before subtracting; ProgressBar clamps a
                            // negative result to 0, and the countdown text is then skipped.
                            int remaining = vh.progressBar.getMax() - (int) diff;
                            vh.progressBar.setSecondaryProgress(remaining);

                            // initialise the countdown text
                            if (remaining > 0)
                            {
                                AppHelper.Companion.setRemainingTime(context,
                                    remaining,
                                    vh.validityView,
                                    vh.statusView, true, true, primaryTextColor);
                            }

                            // switch color to red when <=5min
                            if (remaining <= 300)
                            {
                                vh.progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(Color.RED));
                            }
                            else
                            {
                                vh.progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(Color.parseColor("#007AFF")));
                            }
                            // Overwrites statusView's colour after the countdown helper, including
                            // the title colour the non-numeric validity branch set earlier in this
                            // bind.
                            vh.statusView.setTextColor(context.getResources().getColor(R.color.textValueBackground));
                        }

                        // no running countdown: fill the bar
                        else
                        {
                            // A ticket without a countdown shows a full bar in the #007AFF tint.
                            vh.progressBar.setSecondaryProgress(vh.progressBar.getMax());
                            vh.progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(Color.parseColor("#007AFF")));
                        }
                    }
                }
            }
            else if (ticket.getStatusEnum().equals(TicketState.INACTIVE))
            {
                try
                {
                    // The purchase date reuses the startDate local. Everything down to the
                    // validity text sits in this try, so a ParseException here skips all of it and
                    // the row keeps its previous views.
                    startDate = dateFormat.parse(ticket.getPurchaseDate());
                    if (startDate != null)
                    {
                        String date = DateUtils.formatDateTime(context, startDate.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        vh.purchaseView.setText(String.format("%s %s", context.getResources().getText(R.string.ticket_purchased_on), date));
                        vh.purchaseView.setVisibility(View.VISIBLE);
                    }

                    vh.activationView.setText("");
                    vh.activationView.setVisibility(View.GONE);

                    // hide expiry date
                    vh.expiryView.setText("");
                    vh.expiryView.setVisibility(View.GONE);

                    vh.activeLayout.setVisibility(View.VISIBLE);

                    // hide progress bar
                    vh.progressBar.setVisibility(View.GONE);

                    // A numeric validity is shown as a full duration that has not started: minutes
                    // × 60 seconds, passed with the first flag false.
                    if (ticket.getValidity().matches("[0-9]+"))
                    {
                        AppHelper.Companion.setRemainingTime(context,
                                Integer.parseInt(ticket.getValidity()) * 60,
                                vh.validityView,
                                vh.statusView, false, true, primaryTextColor);
                    }
                    else
                    {
                        vh.validityView.setText(context.getResources().getText(R.string.valid_until2));
                        vh.statusView.setTypeface(vh.validityView.getTypeface(), Typeface.BOLD);
                        vh.validityView.setTypeface(vh.statusView.getTypeface(), Typeface.NORMAL);
                        vh.statusView.setTextColor(context.getResources().getColor(R.color.textTitleBackground));
                        vh.validityView.setTextColor(context.getResources().getColor(R.color.textValueBackground));
                        if ("end-of-trip".equals(ticket.getValidity()))
                        {
                            vh.statusView.setText(context.getResources().getText(R.string.end_of_trip));
                        }
                        else if ("end-of-month".equals(ticket.getValidity()))
                        {
                            vh.statusView.setText(context.getResources().getText(R.string.end_of_month));
                        }
                        else if ("end-of-week".equals(ticket.getValidity()))
                        {
                            vh.statusView.setText(context.getResources().getText(R.string.end_of_week));
                        }
                        else if (ticket.getValidity().contains("until:"))
                        {
                            try
                            {
                                // until: followed by a yyyy-MM-dd date is completed with 23:59:59
                                // to fit dateFormat, then shown as a date without time after
                                // end_of_validity. The test uses contains, so the prefix may
                                // appear anywhere, and replace removes every occurrence.
                                Date date = dateFormat.parse(String.format("%1$s 23:59:59", ticket.getValidity().replace("until:", "")));
                                String expDate = DateUtils.formatDateTime(context, date.getTime(), FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                                vh.statusView.setText(String.format("%1$s %2$s", context.getString(R.string.end_of_validity), expDate));
                            }
                            catch (ParseException e)
                            {
                                // If what remains is not such a date, it is shown as given after
                                // end_of_validity.
                                vh.statusView.setText(String.format("%1$s %2$s", context.getString(R.string.end_of_validity), ticket.getValidity().replace("until:", "")));
                            }
                        }
                        else
                        {
                            vh.validityView.setText("");
                            vh.statusView.setText("");
                        }
                    }

                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            else if (ticket.getStatusEnum().equals(TicketState.EXPIRED))
            {
                // Each date is optional; one missing or unparseable leaves its text empty, and its
                // view is then hidden.
                String acDate = "", expDate = "";
                if (ticket.getStartDate() != null || ticket.getExpirationDate() != null)
                {
                    // One try covers both parses, so a start date that fails to parse also leaves
                    // the expiry text empty.
                    try
                    {
                        Date date;
                        if (ticket.getStartDate() != null)
                        {
                            date = dateFormat.parse(ticket.getStartDate());
                            if (date != null)
                                acDate = DateUtils.formatDateTime(context, date.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        }
                        if (ticket.getExpirationDate() != null)
                        {
                            date = dateFormat.parse(ticket.getExpirationDate());
                            if (date != null)
                                expDate = DateUtils.formatDateTime(context, date.getTime(), FORMAT_SHOW_TIME | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE);
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                vh.purchaseView.setText("");
                vh.purchaseView.setVisibility(View.GONE);
                // Checking for empty text covers both a missing start date and a failed parse.
                if (!acDate.isEmpty())
                {
                    vh.activationView.setText(String.format("%s %s", context.getResources().getText(R.string.activation_date), acDate));
                    vh.activationView.setVisibility(View.VISIBLE);
                }
                else
                {
                    vh.activationView.setVisibility(View.GONE);
                }
                if (!expDate.isEmpty())
                {
                    vh.expiryView.setText(String.format("%s %s", context.getResources().getText(R.string.date_of_expiration), expDate));
                    vh.expiryView.setVisibility(View.VISIBLE);
                }
                else
                {
                    vh.expiryView.setVisibility(View.GONE);
                }
                // Expired tickets never show the status block.
                vh.activeLayout.setVisibility(View.GONE);
            }
        }
    }
}
