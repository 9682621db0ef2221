/*
 * Binds a list of Ticket records to a RecyclerView. While hasMore is true, a trailing load-more
 * row follows the tickets, and checkboxes for multi-selection appear when selection is on. Each
 * ticket row shows the type name, the purchase date reformatted to the device's short style and
 * the sale id in bold, plus the price formatted as euro with two decimals. Row clicks and
 * load-more clicks go to OnHistoryItemListener by adapter position. Checkbox clicks update
 * selectedTickets and then notify the listener. Selection mode and document type are set by the
 * caller through setSelectable, setSelectionMode or setDocumentType.
 */
package it.norrezo.android.ticketappy

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.norrezo.android.ticketappy.model.Ticket
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.HashMap
import java.util.Locale

open class TicketHistoryAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val tag = "TicketHistoryAdapter"

    interface OnHistoryItemListener {
        fun onItemClick(view: View?, position: Int)
        fun onLoadMoreClick(view: View?, position: Int)
        fun onItemChecked(position: Int, checked: Boolean, ticket: Ticket)
    }

    enum class DocumentType(private val code: Int) {
        INVOICE(0),
        RECEIPT(1)
    }

    /**
     * These codes are returned by getItemViewType and compared again in onCreateViewHolder to pick
     * the layout.
     */
    private enum class ViewType(val code: Int) {
        ITEM(0),
        LOAD_MORE(1)
    }

    private var selectable = false
    private var items: List<Ticket>? = null
    private val context: Context
    private var listener: OnHistoryItemListener? = null
    private var documentType: DocumentType? = null
    /**
     * Selection is keyed by ticket id, and setItems leaves it untouched.
     */
    private var selectedTickets = HashMap<String, Ticket>()

    /**
     * Returns the map itself rather than a copy, so changes made by the caller are what
     * onBindViewHolder checks.
     */
    fun getSelectedTickets() = selectedTickets

    fun setSelectedTickets(tickets: HashMap<String, Ticket>) {
        // The adapter does not rebind, so visible checkboxes change only when rows are bound
        // again.
        selectedTickets = tickets
    }

    fun getSelectedCount(): Int = selectedTickets.size

    fun setListener(listener: OnHistoryItemListener?) {
        this.listener = listener
    }

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
        // Turning selection off empties the selection, and turning it on keeps it; in both cases
        // the document type resets to null, and no rebind is triggered.
        if (!selectable) {
            selectedTickets.clear()
        }
        documentType = null
    }

    /**
     * Unlike setSelectable, this never clears the existing selection.
     */
    fun setSelectionMode(selectable: Boolean, reqType: DocumentType) {
        this.selectable = selectable
        documentType = reqType
    }

    fun setItems(items: List<Ticket>?) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setDocumentType(type: DocumentType?) {
        documentType = type
    }


    /**
     * Starts true, so the load-more row shows until hideLoadMore is called.
     */
    private var hasMore = true

    private var currencyFormat: NumberFormat = NumberFormat.getCurrencyInstance()
    init {
        this.context = context
    }
    /**
     * Every price is shown as euro whatever the device locale, while the number style still
     * follows the default locale.
     */
    private var currency = Currency.getInstance("EUR")
    /**
     * The pattern the stored purchaseDate string is parsed with before it is shown in local style.
     */
    private val dateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    fun showLoadMore() {
        hasMore = true
        notifyDataSetChanged()
    }

    fun hideLoadMore() {
        hasMore = false
        notifyDataSetChanged()
    }

    private fun updateSelection(position: Int, checked: Boolean) {
        // The position indexes items directly; only ticket rows have checkboxes, so the load-more
        // position never arrives here.
        val ticket: Ticket? = items?.get(position)
        ticket?.let {
            if (checked) {
                selectedTickets[it.id] = it
            } else {
                selectedTickets.remove(it.id)
            }
            listener?.onItemChecked(position, checked, it)
        }
    }

    override fun getItemCount(): Int {
        // Example: 10 tickets with hasMore gives 11 rows, and null items gives 0 whatever hasMore
        // is.
        return items?.let { it.size + if (hasMore) 1 else 0 } ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return items?.let {
            // The extra row sits at index items.size, just past the last ticket.
            if (hasMore && position == it.size) ViewType.LOAD_MORE.code else ViewType.ITEM.code
        } ?: ViewType.ITEM.code
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Load-more rows have nothing to bind.
        if (holder !is TicketViewHolder) {
            return
        }
        val ticket = items?.get(position)
        ticket?.let {
            // The shared format instance gets its currency and two fixed decimals on every bind.
            currencyFormat.currency = currency
            currencyFormat.minimumFractionDigits = 2
            currencyFormat.maximumFractionDigits = 2

            val parsed = dateFormat.parse(it.purchaseDate)
            // The parsed date is reformatted in the SHORT date and time style; a null parse result
            // falls back to the raw string.
            val purchaseDate = parsed?.let { date ->
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date)
            } ?: run {
                it.purchaseDate
            }

            val title = """${context.getString(R.string.title_author)}: ${it.typeName}
${context.getString(R.string.title_buydate)}: $purchaseDate
ID: ${it.saleId}"""

            val titleString = SpannableStringBuilder(title)
            // Each bold span is placed at the first occurrence of its value in the assembled text,
            // with its length taken from that value.
            var startPos = title.indexOf(it.typeName)
            titleString.setSpan(StyleSpan(Typeface.BOLD),
                startPos, startPos + it.typeName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            startPos = title.indexOf(purchaseDate!!)
            titleString.setSpan(StyleSpan(Typeface.BOLD),
                startPos, startPos + purchaseDate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            startPos = title.indexOf(it.saleId)
            titleString.setSpan(StyleSpan(Typeface.BOLD),
                startPos, startPos + it.saleId.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.titleView.text = titleString

            val amountCurrency = currencyFormat.format(it.price.toDouble())
            val amount = "${context.getString(R.string.title_amount)}:\n$amountCurrency"

            val amountString = SpannableStringBuilder(amount)
            startPos = amount.indexOf(amountCurrency)
            amountString.setSpan(StyleSpan(Typeface.BOLD),
                startPos, startPos + amountCurrency.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.amountView.text = amountString

            // Check state is rebuilt from selectedTickets on every bind, because recycled holders
            // keep the previous row's state.
            if (selectable) {
                holder.checkBox.isChecked = selectedTickets.containsKey(it.id)
                holder.checkBox.visibility = View.VISIBLE
                holder.checkBox.setOnClickListener { v: View ->
                    Log.d(tag, "On item CHECK listener!")
                    // The click handler keeps the position from this bind and reads the box's new
                    // state after the toggle.
                    updateSelection(position,
                        (v as CheckBox).isChecked
                    )
                }
            } else {
                holder.checkBox.visibility = View.GONE
                holder.checkBox.setOnClickListener(null)
            }
        } ?: run {
            // With no ticket, the holder is blanked so a recycled view shows nothing stale.
            holder.titleView.text = null
            holder.amountView.text = null
            holder.checkBox.visibility = View.GONE
            holder.checkBox.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)

        // Any other view type code gets a ticket row.
        if (viewType == ViewType.LOAD_MORE.code) {
            val view = inflater.inflate(R.layout.row_load_more, parent, false)
            return LoadMoreViewHolder(view)
        }

        val view = inflater.inflate(R.layout.row_ticket_item, parent, false)
        return TicketViewHolder(view)
    }

    inner class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is read at click time, so it reflects the holder's current place
            // rather than the place where it was bound.
            listener?.onLoadMoreClick(v, adapterPosition)
        }
    }

    inner class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val titleView: TextView = itemView.findViewById(R.id.textTitle)
        val amountView: TextView = itemView.findViewById(R.id.textAmount)
        val checkBox: CheckBox = itemView.findViewById(R.id.multiSelectCheckBox)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Both the row and its checkbox are clickable; this fires only for the row itself.
            listener?.onItemClick(v, adapterPosition)
        }
    }
}
