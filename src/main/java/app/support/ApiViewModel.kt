package app.support

import app.model.ApiResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import it.norrezo.android.appengine.library.apiclient.APIClient
import it.norrezo.android.appengine.library.apiclient.HTTPMethod
import it.norrezo.android.appengine.library.apiclient.HttpRequestError
import it.norrezo.android.appengine.library.apiclient.HttpRequestObserver
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.configuration.APIItem
import it.norrezo.android.appengine.library.configuration.ConfigurationManager

class ApiViewModel : ViewModel() {

    private val resultData = MutableLiveData<ApiResult>()
    val result: LiveData<ApiResult> = resultData

    private var observer: HttpRequestObserver? = null

    /**
     * Executes an API request, handling endpoint resolution, query construction
     * and result propagation through LiveData.
     *
     * Responsibilities:
     * - Resolve API configuration (base URL, endpoints).
     * - Build the final endpoint URL, including query parameters when required.
     * - Delegate the HTTP request to APIClient.
     * - Provide response/error back to the ViewModel via LiveData.
     *
     * @param action         Logical name of this API call (used to register the observer).
     * @param responseClass  The class used to deserialize the response.
     * @param responseType   The expected response type.
     * @param paramsHashMap  Optional request parameters.
     *                       For GET requests without [paramsQuery] they are turned into a query string.
     *                       If null, no params are added.
     * @param method         The HTTP verb. Null means GET.
     * @param apiSelector    Key used to select the correct API configuration.
     * @param useOfflineCache When true, only the observer is registered and no network call is made.
     * @param endpointKey    Optional custom endpoint key; if null, uses [action] as the key.
     * @param urlAppend      Optional value formatted into the resolved endpoint.
     * @param paramsQuery    Optional query string appended to the URL.
     */
    fun doRequest(
        action: String,
        responseClass: Class<*>?,
        responseType: ResponseType,
        paramsHashMap: HashMap<*, *>?,
        method: HTTPMethod?,
        apiSelector: String?,
        useOfflineCache: Boolean,
        endpointKey: String?,
        urlAppend: String?,
        paramsQuery: String?,
    ) {
        // Configuration is loaded lazily, on the first request that finds it uninitialized.
        if (!ConfigurationManager.isModelInitialized()) {
            AppConfig.initConfiguration()
        }
        val endpoint = endpointKey ?: action
        // A null or unknown apiSelector yields null. Then nothing runs: no observer, no request
        // and no LiveData update.
        val api: APIItem? = ConfigurationManager.model.api?.get(apiSelector)

        // Build query string if present but not provided
        val query: String? =
            if (paramsQuery == null && paramsHashMap != null && method == HTTPMethod.GET) {
                "?" + AppConfig.buildQuery(paramsHashMap)
            } else {
                paramsQuery
            }
        if (api?.endpoints?.get(endpoint) != null) {
            // One observer per ViewModel serves every action. ApiResult carries the action so
            // consumers of result can tell calls apart.
            if (observer == null) {
                // Create a request observer
                observer =
                    object : HttpRequestObserver {
                        override fun onRequestSucceeded(
                            action: String,
                            parameters: Map<*, *>?,
                            response: Any?,
                        ) {
                            // A null response or error leaves the LiveData untouched. Assigning
                            // value is only allowed on the main thread, so these callbacks must
                            // arrive there.
                            response?.let {
                                resultData.value = ApiResult(action, parameters, response = it)
                            }
                        }

                        override fun onRequestFailed(
                            action: String,
                            parameters: Map<*, *>?,
                            error: HttpRequestError?,
                        ) {
                            error?.let {
                                resultData.value = ApiResult(action, parameters, error = it.message)
                            }
                        }
                    }
            }

            // Register the observer
            APIClient.addObserver(action, observer!!)

            if (!useOfflineCache && api.endpoints[endpoint] != null) {
                val url: String =
                    if (urlAppend != null) {
                        if (query != null) {
                            // For example, endpoint "items/%s" with urlAppend "42" gives baseURL +
                            // "items/42" + query. Extra format arguments are ignored, so an
                            // endpoint without a placeholder drops urlAppend.
                            api.baseURL + String.format(api.endpoints[endpoint]!!, urlAppend) + query
                        } else {
                            api.baseURL + String.format(api.endpoints[endpoint]!!, urlAppend)
                        }
                    } else {
                        if (query != null) {
                            api.baseURL + api.endpoints[endpoint] + query
                        } else {
                            // No separator is inserted, so the slash must already be in baseURL or
                            // the endpoint.
                            api.baseURL + api.endpoints[endpoint]
                        }
                    }
                // Run the request
                APIClient.loadURL(
                    url,
                    action,
                    paramsHashMap as HashMap<String, String>?,
                    method ?: HTTPMethod.GET,
                    AppConfig.requestHeaders(),
                    responseType = responseType,
                    parser = responseClass,
                )
            }
        }
    }

    /**
     * Convenience wrapper for standard API requests.
     *
     * Delegates to [doRequest] without a preset query string.
     * Additional optional parameters allow customizing endpoint key and URL selector.
     *
     * @param action        Logical identifier for this API call (used to register the observer).
     * @param responseClass Class used to deserialize the response.
     * @param responseType  Expected response type. Defaults to STRING.
     * @param paramsHashMap Optional request parameters.
     * @param method        HTTP verb to use. Defaults to GET.
     * @param apiSelector   Key used to select the proper API configuration.
     * @param useOfflineCache When true, only the observer is registered and no network call is made.
     * @param endpointKey   Optional override for the endpoint key (defaults to [action]).
     * @param urlAppend     Optional value formatted into the resolved endpoint.
     */
    fun request(
        action: String,
        responseClass: Class<*>?,
        responseType: ResponseType = ResponseType.STRING,
        paramsHashMap: HashMap<*, *>? = null,
        method: HTTPMethod? = HTTPMethod.GET,
        apiSelector: String? = "ticketappy",
        useOfflineCache: Boolean = false,
        endpointKey: String? = null,
        urlAppend: String? = null,
    ) {
        // paramsQuery is always null here, so GET parameters are turned into a query string.
        doRequest(
            action = action,
            responseClass = responseClass,
            responseType = responseType,
            paramsHashMap = paramsHashMap,
            method = method,
            apiSelector = apiSelector,
            useOfflineCache = useOfflineCache,
            endpointKey = endpointKey,
            urlAppend = urlAppend,
            paramsQuery = null,
        )
    }
}
