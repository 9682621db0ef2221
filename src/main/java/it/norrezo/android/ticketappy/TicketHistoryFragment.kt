/*
 * Shows the user's ticket purchase history as a paged list and lets the user select tickets and
 * turn them into a receipt PDF that opens in a viewer. Requests go through ApiViewModel (first
 * page on resume, pull-to-refresh or retry, later pages from "load more"), and the result observer
 * stores the tickets with AppHelper.saveTickets or appendTickets before calling onFeedsLoaded or
 * onAppendFeedsLoaded. Those read the list back with AppHelper.loadTickets(requestParams) and pass
 * it to updateList. requestParams is shared state: each request rewrites limit and offset, and the
 * loaders clear it only after reading. The receipt button toggles selection mode through
 * ActionState; confirm builds the PDF with PdfGenerator, and its onReceiptSaved callback opens
 * PdfViewActivity.
 */
package it.norrezo.android.ticketappy

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.support.ApiViewModel
import app.support.AppHelper
import it.norrezo.android.appengine.library.apiclient.HTTPMethod
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.common.BackButtonPressedListener
import it.norrezo.android.appengine.library.common.BaseActivity
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver
import it.norrezo.android.appengine.library.common.showProgressDialog
import it.norrezo.android.ticketappy.model.City
import it.norrezo.android.ticketappy.model.Ticket
import it.norrezo.android.ticketappy.model.User
import it.norrezo.android.ticketappy.model.api.GetTicketHistory
import response.ApiErrorResponse as TicketAppyApiAction
import java.io.File
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Currency
import java.util.HashMap
import java.util.Locale
import pdf.PdfGenerator
import sdk.APIProvider

/**
 * Acts as its own back-button handler, PDF receipt listener and list-item listener, so callbacks
 * from the activity, PdfGenerator and TicketHistoryAdapter all land here.
 */
class TicketHistoryFragment : Fragment(), BackButtonPressedListener, PdfGenerator.ReceiptListener, TicketHistoryAdapter.OnHistoryItemListener {
    private val TAG = "TicketHistoryFragment"
    /**
     * Taken from the activity scope in onViewCreated, which runs before onResume, so the forced
     * unwraps in the request methods find it set.
     */
    private var viewModel: ApiViewModel? = null
    /**
     * Non-null only while a request is pending. Every path that shows it first checks for null, so
     * dialogs never stack, and every loader or error path dismisses it and sets it back to null.
     */
    var progressDialog: AlertDialog? = null
    private var selectionMode = false
    /**
     * Null means no load has completed yet; onResume uses that to decide whether to fetch the
     * first page.
     */
    private var tickets: ArrayList<Ticket>? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var pullToRefresh: SwipeRefreshLayout
    private var adapter: TicketHistoryAdapter? = null
    /**
     * Holds the selection taken just before a pull-to-refresh so updateList can put it back on the
     * new list; cleared at the end of updateList.
     */
    private var previousItems: HashMap<String, Ticket>? = null
    /**
     * Query for the pending request, also used as the lookup argument to AppHelper.loadTickets, so
     * it must still hold the same limit and offset when the result arrives.
     */
    private val requestParams: HashMap<String, String> = HashMap()
    private var city: City? = null
    private lateinit var errorMessageView: View
    private lateinit var fakeContextMenuView: View
    private lateinit var downloadReceipt: Button
    private lateinit var confirmButton: Button
    private lateinit var receiptAndInvoiceContainer: RelativeLayout
    /**
     * Only RECEIPT is ever assigned here; it is null whenever selection mode is off.
     */
    private var selectedOption: TicketHistoryAdapter.DocumentType? = null
    private lateinit var noItems: TextView
    private lateinit var noItemsContainer: ConstraintLayout
    /**
     * Starts BLANK; onFeedsLoaded moves it to SHOW_ACTIONS only from BLANK, so a reload during
     * selection keeps the options showing.
     */
    private var state: ActionState = ActionState.BLANK
    /**
     * Fills the receipt-row.html template once per selected ticket, wraps the rows in
     * receipts.html with the user's details, and hands the HTML to PdfGenerator with a temp file;
     * the result comes back through onReceiptSaved because this fragment is set as the receipt
     * listener.
     */
    private fun downloadReceiptPdf() {
        Log.d(TAG, "Download Receipt PRESSED!!")
        // Se in ATAC l'account è bloccato allora non posso andare avanti
        if (city?.serviceName == "Atac") {
            // If the activity is not a HomeActivity the lock check is skipped and the receipt is
            // built anyway.
            val activity = activity as? HomeActivity
            if (activity != null && activity.accountLocked) {
                activity.showAlertDialog(
                    resources.getString(R.string.error), getString(R.string.atac_receipt_account_locked), true, resources.getString(R.string.close), null, null, null, null, null
                )
                return
            }
        }
        // Confirm is disabled for the whole build and re-enabled on both the success path and the
        // exception path.
        confirmButton.setEnabled(false)
        try {
            // A missing asset makes the forced unwrap throw, and the catch below turns that into
            // the error dialog.
            val rowTemplate: String = AppHelper.readAssetFile(requireContext(), "receipt-row.html")!!
            val rows = StringBuilder()
            val tickets: Map<String, Ticket?> = adapter!!.getSelectedTickets()
            val keys: MutableList<String?> = ArrayList(tickets.keys)
            // Keys are Strings, so the descending sort is lexicographic: for "3" and "12" the
            // order is "3" then "12".
            Collections.sort(keys, Collections.reverseOrder())
            // The counter starts at -1 and grows before the null check, so a ticket skipped by
            // continue still shifts the row striping.
            var i = -1
            for (key in keys) {
                i++
                val ticket: Ticket = tickets[key!!]
                    ?: continue

                // SOSTITUISCO I PLACEHOLDER
                var row = rowTemplate.replace("__TICKET_TYPE__", requireActivity().getResources().getString(R.string.ticket_type).toString() + ": " + "<b>" + ticket.typeName + " - " + city?.cityName + " (" + city?.serviceName + ")</b>")
                row = row.replace("__ID__", ticket.saleId)
                // Default locale with a fixed EUR currency and exactly two decimals, so a price of
                // 1.5 prints as 1,50 € under an Italian locale.
                val formatter: NumberFormat = NumberFormat.getCurrencyInstance()
                formatter.setCurrency(Currency.getInstance("EUR"))
                formatter.setMinimumFractionDigits(2)
                formatter.setMaximumFractionDigits(2)
                row = row.replace("__PRICE__", formatter.format(ticket.price.toDouble()))
                // A date string that does not match this pattern makes parse throw, which aborts
                // the whole receipt through the catch; a null result falls back to the raw string.
                val purchaseDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(ticket.purchaseDate)
                row = row.replace(
                    "__PURCHASE_DATE__", getString(R.string.date) + ": " + "<b>" + (if (purchaseDate != null) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(purchaseDate) else ticket.purchaseDate) + "</b>"
                )
                row = row.replace("__PRICE_LABEL__", requireActivity().getResources().getString(R.string.price))
                // Odd indexes get the gray colour, so rows 0, 1, 2 come out plain, gray, plain.
                if (i % 2 != 0) {
                    row = row.replace("__COLOR__", "gray")
                } else {
                    row = row.replace("__COLOR__", "")
                }
                rows.append(row)
            }
            var template: String = AppHelper.readAssetFile(requireContext(), "receipts.html")!!
            template = template.replace("__NONFISCAL__", requireActivity().getResources().getString(R.string.receipt_non_fiscal_request).toString())
            template = template.replace("__ROWS__", rows.toString())
            // A missing or differently typed session value makes this cast throw, which is handled
            // by the catch.
            val loggedUser: User = SessionData.get("SD_LoggedUser") as User
            var userInfo: String = getString(R.string.user) + ": " + "<b>" + loggedUser.name + " " + loggedUser.surname + "</b>"
            // The fiscal code source depends on the service: for Atac it comes from the
            // APIProvider account's patronStateId, where the text "null" also counts as absent;
            // for other services it comes from the user metadata key "cod_fiscale".
            if (city?.serviceName == "Atac") {
                val account: modules.userAccountManagerModule.UserData.User = APIProvider.getUserAccount()
                if (account.patronStateId != null && !account.patronStateId.equals("null")) userInfo = userInfo + "<br />" + getString(R.string.fiscal_code) + ": " + "<b>" + account.patronStateId + "</b>"
            } else {
                Log.d(TAG, "LOGGED USER: " + loggedUser)
                if (loggedUser.metadata != null && loggedUser.metadata["cod_fiscale"] != null) userInfo = userInfo + "<br />" + getString(R.string.fiscal_code) + ": " + "<b>" + loggedUser.metadata["cod_fiscale"] + "</b>"
            }
            template = template.replace("__USER_INFO__", userInfo)
            val outputDir = requireContext().getCacheDir()
            // createTempFile puts a generated number between prefix and suffix, so each receipt
            // gets its own file in the cache directory.
            val outputFile: File = File.createTempFile("ricevuta_ticketappy_", ".pdf", outputDir)
            Log.d(TAG, "Saving to " + outputFile.absolutePath)
            val api = PdfGenerator.getInstance()
            api.setReceiptListener(this)
            api.createPdf(context, template, outputFile)
            confirmButton.setEnabled(true)
        } catch (e: java.lang.Exception) {
            println(e.message)
            confirmButton.setEnabled(true)
            // The user is shown an error dialog whatever the service.
            (activity as? BaseActivity)?.showAlertDialog(
                resources.getString(R.string.error), getString(R.string.error_downloading_receipt), true, resources.getString(R.string.close), null, null, null, null, null
            )
        }
    }

    /**
     * Needs selectedOption to be set already because of the forced unwrap; onReceiptClick assigns
     * it just before calling this.
     */
    private fun enterSelectionMode() {
        selectionMode = true
        setActionState(ActionState.SHOW_OPTIONS)
        // Confirm stays disabled after SHOW_OPTIONS until onItemChecked sees at least one selected
        // ticket.
        adapter?.setSelectionMode(selectionMode, selectedOption!!)
        adapter?.notifyDataSetChanged()
    }

    private fun showReceiptContainer() {
        receiptAndInvoiceContainer.visibility = View.VISIBLE
        pullToRefresh.visibility = View.VISIBLE
        noItemsContainer.visibility = View.GONE
    }

    /**
     * Reads the stored page for the current requestParams, dismisses the dialog, enables confirm
     * only for a non-empty list and refreshes the views; requestParams is cleared last because the
     * load above depends on it.
     */
    private fun onFeedsLoaded() {
        tickets = AppHelper.loadTickets(requestParams)
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        if (tickets != null) {
            Log.d(TAG, "FEEDS LOADED EVENT items found = " + tickets!!.size + "!")
            setConfirmEnabled(tickets!!.size > 0)
        } else setConfirmEnabled(false)
        // Only the first load moves the buttons out of BLANK, so a reload does not reset an active
        // selection.
        if (state == ActionState.BLANK) setActionState(ActionState.SHOW_ACTIONS)
        updateList()
        requestParams.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
    }

    /**
     * Binds the views, wires both buttons to their click handlers, attaches the adapter and
     * refresh listener, and seeds requestParams with the first page (limit 30, offset 0) that
     * onResume then sends.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ticketView: View = inflater.inflate(R.layout.fragment_ricevute_e_fatture, container, false)
        city = AppHelper.currentCity(requireContext())
        fakeContextMenuView = ticketView.findViewById(R.id.fake_context_menu)
        registerForContextMenu(fakeContextMenuView)
        errorMessageView = ticketView.findViewById(R.id.error_message)
        receiptAndInvoiceContainer = ticketView.findViewById(R.id.ricevute_and_fatture_container)
        downloadReceipt = receiptAndInvoiceContainer.findViewById(R.id.button_ricevute)
        confirmButton = receiptAndInvoiceContainer.findViewById(R.id.button_confirm)
        downloadReceipt.setText(requireActivity().getResources().getString(R.string.download_receipt))
        // Confirm has no label until SHOW_OPTIONS gives it one.
        confirmButton.setText(null)
        downloadReceipt.setOnClickListener(View.OnClickListener { onReceiptClick() })
        confirmButton.setOnClickListener(View.OnClickListener { onConfirmClick() })
        recyclerView = ticketView.findViewById(R.id.list)
        adapter = TicketHistoryAdapter(requireContext())
        // selectedOption is still null at this point, so the adapter starts without a document
        // type.
        adapter!!.setDocumentType(selectedOption)
        adapter!!.setListener(this)
        recyclerView!!.setAdapter(adapter!!)
        recyclerView!!.setLayoutManager(object : LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false) {})

        // setto il pullToRefresh
        pullToRefresh = ticketView.findViewById(R.id.pullToRefresh)
        pullToRefresh.setOnRefreshListener { onPullToRefresh() }
        noItems = ticketView.findViewById(R.id.no_items)
        noItemsContainer = ticketView.findViewById(R.id.no_items_container)
        noItems.setText(Html.fromHtml(getString(R.string.no_history_receipt)))
        requestParams.clear()
        requestParams.put("limit", "30")
        requestParams.put("offset", "0")
        return ticketView
    }

    /**
     * Acts only in selection mode, with at least one ticket selected and the receipt option
     * active; any other combination ignores the tap.
     */
    private fun onConfirmClick() {
        Log.d(TAG, "CLICKED ON CONFIRM")
        if (selectionMode) {
            if (adapter != null && adapter!!.getSelectedCount() > 0 && selectedOption === TicketHistoryAdapter.DocumentType.RECEIPT) downloadReceiptPdf()
        }
    }

    /**
     * Returns the buttons to SHOW_ACTIONS, clears the chosen option and turns off selection in the
     * adapter before redrawing the list.
     */
    private fun exitSelectionMode() {
        selectionMode = false
        setActionState(ActionState.SHOW_ACTIONS)
        selectedOption = null
        adapter?.setSelectable(selectionMode)
        adapter?.notifyDataSetChanged()
    }

    /**
     * The receipt button toggles: first tap enters selection mode for receipts, the next one
     * leaves it.
     */
    private fun onReceiptClick() {
        Log.d(TAG, "CLICKED ON RECEIPT")
        if (!selectionMode) {
            selectedOption = TicketHistoryAdapter.DocumentType.RECEIPT
            enterSelectionMode()
        } else exitSelectionMode()
    }

    /* refresh listener */
    private fun onPullToRefresh() {
        Log.d(TAG, " - refresh listener")
        errorMessageView.visibility = View.GONE
        previousItems = adapter?.getSelectedTickets()
        Log.d(TAG, "startDownloadItemsService with OFFSET = 0")
        requestParams.clear()
        requestParams.put("limit", "30")
        requestParams.put("offset", "0")
        viewModel!!.request( "getTicketHistory", GetTicketHistory::class.java, ResponseType.JSON, requestParams, HTTPMethod.GET, "ticketappy", false, null, city?.apiController)
    }

    /**
     * Sets this fragment as the activity's back-button handler while visible and fetches the first
     * page only when no load has completed.
     */
    override fun onResume() {
        super.onResume()
        val baseActivity = activity as BaseActivity?
        baseActivity!!.backButtonListener = this
        // After a failed first load tickets is still null, so coming back to the fragment asks
        // again using whatever requestParams holds.
        if (activity != null && tickets == null) {
            if (progressDialog == null) progressDialog = showProgressDialog(requireContext(), false, null, true)
            Log.d(TAG, "Items are  null so start download feeds")
            if (tickets == null) {
                Log.d(TAG, "HISTORY PARAMS $requestParams")
                viewModel!!.request("getTicketHistory", GetTicketHistory::class.java, ResponseType.JSON, requestParams, HTTPMethod.GET, "ticketappy", false, null, city?.apiController)
            }
        }
    }

    /**
     * Removes the back-button handler so presses are not sent here while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        val baseActivity = activity as BaseActivity?
        baseActivity!!.backButtonListener = null
    }

    override fun onItemClick(view: View?, position: Int) {}
    /**
     * With an empty back stack the HomeActivity is told to select its first section; otherwise the
     * top entry is popped.
     */
    override fun backButtonPressed() {
        if (parentFragmentManager.getBackStackEntryCount() == 0) {
            if (activity != null && activity is HomeActivity) {
                val activity = activity as HomeActivity?
                activity!!.selectFirstSection()
            }
        } else parentFragmentManager.popBackStack()
    }

    /**
     * Passes the File itself as an extra along with a fixed display name for the viewer.
     */
    override fun onReceiptSaved(outputFile: File) {
        Log.d(TAG, "File created")
        val pdfIntent: Intent = Intent(requireContext(), PdfViewActivity::class.java)
        pdfIntent.putExtra("file", outputFile)
        pdfIntent.putExtra("filename", "ricevuta_ticketappy.pdf")
        startActivity(pdfIntent)
    }

    /**
     * Keeps confirm enabled only while the adapter reports at least one selected ticket.
     */
    override fun onItemChecked(index: Int, checked: Boolean, item: Ticket) {
        confirmButton.setEnabled(adapter?.getSelectedCount() != 0)
    }

    /**
     * Stops the refresh spinner, then shows either the list or the empty-history panel; a null
     * list and an empty list both lead to the empty panel.
     */
    private fun updateList() {
        errorMessageView.visibility = View.GONE
        pullToRefresh.setRefreshing(false)
        if (tickets != null) {
            if (tickets!!.size > 0) {
                showReceiptContainer()
                if (activity != null) {
                    // The saved selection is given to the adapter before setItems receives the new
                    // list.
                    if (previousItems != null && previousItems!!.size > 0) adapter!!.setSelectedTickets(previousItems!!)
                    adapter!!.setItems(tickets)
                    Log.i(TAG, "Items size = " + tickets!!.size + " e PAGE NUM ITEMS = " + 30)
                }

            } else {
                Log.d(TAG, "No history show error message")
                showNoItems()
            }
        } else {
            Log.d(TAG, "No history show error message")
            showNoItems()
        }
        // Cleared on every path so an old selection is never applied to a later load.
        previousItems = null
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    private fun showNoItems() {
        receiptAndInvoiceContainer.visibility = View.GONE
        pullToRefresh.visibility = View.GONE
        noItemsContainer.visibility = View.VISIBLE
    }

    /**
     * Asks for the next page starting after the tickets already held: with 30 loaded the offset is
     * "30" and limit "30", covering items 31 to 60.
     */
    override fun onLoadMoreClick(view: View?, position: Int) {
        if (progressDialog == null) progressDialog = showProgressDialog(requireContext(), false, null, true)

        Log.d(TAG, "startDownloadItemsService with OFFSET = " + tickets!!.size)
        requestParams.clear()
        requestParams.put("limit", "30")
        requestParams.put("offset", tickets!!.size.toString())
        viewModel!!.request(
            "appendTicketHistory",
            GetTicketHistory::class.java,
            ResponseType.JSON,
            requestParams,
            HTTPMethod.GET,
            "ticketappy",
            false,
            "getTicketHistory",
            city?.apiController
        )
    }

    /**
     * tickets is replaced, not extended, by what AppHelper.loadTickets returns for the append
     * parameters, then the list is redrawn and requestParams cleared.
     */
    private fun onAppendFeedsLoaded() {
        errorMessageView.visibility = View.GONE
        val appendItems = AppHelper.loadTickets(requestParams)
        recyclerView?.visibility = View.VISIBLE
        tickets = appendItems
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        setConfirmEnabled(tickets?.size!! > 0)
        updateList()
        requestParams.clear()
    }

    /**
     * Does nothing while the fragment is detached, and in that case state is not updated either.
     */
    private fun setActionState(status: ActionState) {
        if (activity != null) {
            state = status
            when (status) {
                ActionState.SHOW_ACTIONS -> {
                    downloadReceipt.setText(requireActivity().getResources().getString(R.string.download_receipt))
                    confirmButton.setText(null)
                    confirmButton.setEnabled(false)
                    downloadReceipt.setEnabled(true)
                    confirmButton.setVisibility(View.GONE)
                }
                ActionState.SHOW_OPTIONS -> {
                    downloadReceipt.setText(requireActivity().getResources().getString(R.string.download))
                    confirmButton.setText(requireActivity().getResources().getString(R.string.confirm))
                    confirmButton.setEnabled(false)
                    downloadReceipt.setEnabled(true)
                    confirmButton.setVisibility(View.VISIBLE)
                }
                // BLANK disables both buttons and hides confirm but leaves the receipt button's
                // text as it was.
                ActionState.BLANK -> {
                    confirmButton.setEnabled(false)
                    downloadReceipt.setEnabled(false)
                    confirmButton.setVisibility(View.GONE)
                }
            }
        }
    }

    private fun setConfirmEnabled(enabled: Boolean) {
        if (activity != null) {
            confirmButton.setEnabled(enabled)
        }
    }

    /**
     * The three button layouts applied by setActionState.
     */
    private enum class ActionState(private val code: Int) {
        SHOW_ACTIONS(0), SHOW_OPTIONS(1), BLANK(3);
    }

    /**
     * The observer is tied to viewLifecycleOwner, so it stops delivering results once the view is
     * destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (viewModel == null) viewModel = ViewModelProvider(requireActivity()).get(ApiViewModel::class.java)
        viewModel?.result?.observe(viewLifecycleOwner) { result ->
            if (result.action != null) {
                val errorResponse = result.data
                // A result counts as success only when its data is a TicketAppyApiAction with status
                // "ok" and a non-null key. Anything else goes to the error branch, but only for
                // the two history actions.
                if (errorResponse is TicketAppyApiAction && errorResponse.status == "ok" && result.key != null) {
                    // Page size 30 decides the load-more control: a first page of 30 shows it, 12
                    // hides it, and an empty or null page changes nothing here but still goes
                    // through onFeedsLoaded.
                    if (result.action == "getTicketHistory") {
                        val historyTickets = (result.data as GetTicketHistory).tickets
                        if (historyTickets != null) {
                            if (!historyTickets.isEmpty()) {
                                AppHelper.saveTickets(historyTickets, result.key)
                                if (historyTickets.size < 30) adapter!!.hideLoadMore() else adapter!!.showLoadMore()
                            }
                        }
                        onFeedsLoaded()
                    } else if (result.action == "appendTicketHistory") {
                        val historyTickets = (result.data as GetTicketHistory).tickets
                        if (historyTickets != null) {
                            if (!historyTickets.isEmpty()) {
                                // On append, a short or missing page hides load more, since no
                                // further items are expected.
                                AppHelper.appendTickets(historyTickets, result.key)
                                if (historyTickets.size < 30) adapter!!.hideLoadMore() else adapter!!.showLoadMore()
                            } else adapter!!.hideLoadMore()
                        } else adapter!!.hideLoadMore()
                        if (tickets == null) tickets = ArrayList()
                        onAppendFeedsLoaded()
                    }
                } else if (result.action == "getTicketHistory" || result.action == "appendTicketHistory") {
                    // Only the two history actions reach this error branch; other actions are
                    // ignored.
                    if (progressDialog != null) {
                        progressDialog!!.dismiss()
                        progressDialog = null
                    }
                    // Message precedence: the response's own message, then the text of
                    // result.error, then the generic error string.
                    val errorDescription = (if (errorResponse != null && (errorResponse as TicketAppyApiAction).message != null) errorResponse.message!! else if (result.error != null) result.error.toString() else getString(R.string.error)
                            )
                    if (activity != null) {
                        val baseActivity = activity as BaseActivity?
                        baseActivity!!.showAlertDialog(
                            requireActivity().resources.getString(R.string.error), errorDescription, true, requireActivity().resources.getString(R.string.ok), null, null, null, null, null
                        )
                    }
                }
            }
        }

        /* Observe session data change */
        object : SessionDataKeyObserver {
            /**
             * Reloads from storage only for the history key and only for a first-page request,
             * meaning offset missing or at most 0; with offset "30" the reload is skipped, though
             * confirm is still updated from the current ticket count.
             */
            override fun onSessionDataUpdated(key: String) {
                if (key == "SD_TicketHistory") {
                    if (requestParams["offset"] != null) {
                        val requestOffset = requestParams.get("offset")!!.toInt()
                        if (requestOffset <= 0) onFeedsLoaded()
                    } else onFeedsLoaded()
                    setConfirmEnabled(tickets!!.size > 0)
                }
            }

            /**
             * A failed update stops both the dialog and the refresh spinner and shows the inline
             * error with its retry action.
             */
            override fun onSessionDataUpdateFailed(key: String, error: Any) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                pullToRefresh.setRefreshing(false)

                showError(null)
            }
        }
    }

    /**
     * A null description falls back to the generic loading-error text; the title is hidden and the
     * action text becomes a retry link.
     */
    protected fun showError(errorDescription: String?) {
        errorMessageView.visibility = View.VISIBLE
        val descr = errorDescription ?: resources.getString(R.string.loading_error)
        val title = errorMessageView.findViewById<TextView>(R.id.error_title)
        title.visibility = View.GONE
        val message = errorMessageView.findViewById<TextView>(R.id.error_description)
        message.text = descr
        val actionText = errorMessageView.findViewById<TextView>(R.id.error_action)
        actionText.visibility = View.VISIBLE
        actionText.text = resources.getString(R.string.retry)
        actionText.setOnClickListener { onRetryClick() }
    }

    /**
     * Repeats the first-page request from offset 0 with a progress dialog, without saving the
     * current selection as pull-to-refresh does.
     */
    private fun onRetryClick() {
        if (progressDialog == null) progressDialog = showProgressDialog(requireContext(), false, null, true)
        requestParams.clear()
        requestParams["limit"] = "30"
        requestParams["offset"] = "0"
        viewModel!!.request("getTicketHistory", GetTicketHistory::class.java, ResponseType.JSON, requestParams, HTTPMethod.GET, "ticketappy", false, null, city?.apiController)
    }
}
