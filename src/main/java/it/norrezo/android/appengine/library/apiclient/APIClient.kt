/*
 * Keeps process-wide state for sending asynchronous GET, POST, SOAP and file-download requests
 * through Retrofit. Each request gets its own new OkHttp client. loadURL and loadSOAPURL record
 * the action name in runningActions so that a second request under the same name is skipped. When
 * onRequestSucceed or onRequestFailed is called for an action, it removes the action, tells that
 * action's observers, and drops clients that have no running calls. initSSL and
 * addLoggingInterceptor change only clients built after they run. cancelAllConnections and
 * removeAll reset the shared lists.
 */
package it.norrezo.android.appengine.library.apiclient

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager

import okhttp3.logging.HttpLoggingInterceptor

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import java.security.cert.CertificateException

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

@Suppress("MemberVisibilityCanBePrivate", "RedundantVisibilityModifier", "unused")
public object APIClient {

    private var TAG = "APIClient"

    /**
     * Action names now in flight; an entry is removed by onRequestSucceed or onRequestFailed, or
     * all of them at once by cancelAllConnections.
     */
    private var runningActions: ArrayList<String> = ArrayList()
    private var isCancelingAllRequests = false
    /**
     * Observer lists keyed by action name; addObserver keeps each observer at most once per
     * action.
     */
    private var observers: HashMap<String, ArrayList<HttpRequestObserver>> = HashMap()
    /**
     * Clients are kept so that cancelAllConnections can reach their dispatchers; entries are
     * pruned once their dispatcher reports zero running calls.
     */
    private var clients: ArrayList<OkHttpClient> = ArrayList()

    /**
     * Both are set by createCertificate; initHttpClient uses sslContext only when it is non-null.
     */
    public var trustManagerFactory: TrustManagerFactory? = null
    public var sslContext: SSLContext? = null
    /**
     * Read each time initHttpClient builds a client.
     */
    private var logLevel = LogLevel.NONE

    @Throws(
        IOException::class,
        KeyStoreException::class,
        KeyManagementException::class,
        NoSuchAlgorithmException::class
    )
    /**
     * Uses one keystore for both trust and client keys. The optional CA is added under the alias
     * "ca". The key manager is initialised with the keystore password. This also overwrites the
     * trustManagerFactory and sslContext fields. Exceptions are passed to the caller.
     */
    private fun createCertificate(
        trustedCertificateIS: InputStream,
        password: String,
        trustedCAIS: InputStream?,
        keystoreType: String?
    ): SSLContext? {
        // A null keystoreType falls back to the platform default type, for example "PKCS12" on
        // recent Android.
        val keyStore = KeyStore.getInstance(keystoreType ?: KeyStore.getDefaultType())
        // The same password unlocks the keystore here and recovers the private keys at kmf.init;
        // only the CA stream is closed in this method, by use.
        keyStore.load(trustedCertificateIS, password.toCharArray())
        if (trustedCAIS != null) {
            val cf = CertificateFactory.getInstance("X.509")
            val ca = trustedCAIS.use {
                cf.generateCertificate(it)
            }
            keyStore.setCertificateEntry("ca", ca)
        }
        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
        // The trust manager comes from the same keystore, so it trusts its certificate entries,
        // including "ca" when one was added.
        trustManagerFactory!!.init(keyStore)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password.toCharArray())
        val keyManagers = kmf.keyManagers
        sslContext = SSLContext.getInstance("TLS")
        // A null SecureRandom lets the provider choose its default randomness source.
        sslContext!!.init(keyManagers, trustManagerFactory!!.trustManagers, null)
        return sslContext
    }

    /**
     * Unlike loadURL, this neither checks nor records the action in runningActions, so two
     * downloads under one action can run at once.
     */
    public fun downloadFile(
        url: String,
        action: String,
        parameters: Map<String, Any?>? = null,
        headers: HashMap<String, String>? = HashMap()
    ) {
        val client = initHttpClient(headers, useSSL = url.startsWith("https://"))
        clients.add(client)
        val uri = Uri.parse(url)
        val fileDownloadService = initFileDownloadService(
            client,
            "${uri.scheme}://${uri.host}"
        )
        val call: Call<ResponseBody>? = fileDownloadService.downloadFileWithDynamicUrlAsync(url)
        val handler = RetrofitFileDownloadCallbackHandler(action, parameters)
        call?.enqueue(handler)
    }

    /**
     * Splits the RFC 2253 subject on commas that have no backslash before them, so escaped commas
     * stay inside one value: "CN=api.h.com,O=A\, B" gives "api.h.com". Returns null if there is no
     * CN.
     */
    private fun getFirstCn(cert: X509Certificate): String? {
        val subjectDN = cert.subjectX500Principal.getName(X500Principal.RFC2253)
        for (component in subjectDN.split(Regex("(?<!\\\\),"))) {
            val attribute = component.trim()
            if (attribute.startsWith("CN=", ignoreCase = true)) {
                return attribute.substring("CN=".length)
            }
        }
        return null
    }

    /**
     * No converter factory is added; the ResponseBody result is handled by Retrofit's built-in
     * converter.
     */
    private fun initFileDownloadService(
        client: OkHttpClient,
        baseURL: String
    ): DownloadFileRequestInterface {
        return Retrofit.Builder().baseUrl(baseURL)
            .client(client)
            .build()
            .create(DownloadFileRequestInterface::class.java)
    }

    /**
     * The scalars converter lets the interface results be read as plain Strings.
     */
    private fun initGETService(
        client: OkHttpClient,
        baseURL: String
    ): GETRequestInterface {
        return Retrofit.Builder().baseUrl(baseURL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(client)
            .build()
            .create(GETRequestInterface::class.java)
    }

    private fun initHttpClient(
        customHeaders: HashMap<String, String>?,
        useSSL: Boolean? = false
    ): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        when (logLevel) {
            LogLevel.NONE -> {
                loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            }
            LogLevel.BASIC -> {
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
            }
            LogLevel.HEADERS -> {
                loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
            }
            LogLevel.BODY -> {
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            }
        }
        val headersInterceptor = CustomHeadersInterceptor(customHeaders)
        val cookieManager = CookieManager.getInstance()

        // The custom SSL branch needs all three: initSSL has set sslContext, the caller asked for
        // SSL, and a default trust manager was found.
        return if (sslContext != null && useSSL == true && systemDefaultTrustManager() != null) {
            OkHttpClient().newBuilder()
                .cookieJar(CustomCookieJar(cookieManager))
                .addInterceptor(loggingInterceptor)
                .addInterceptor(headersInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .sslSocketFactory(sslContext!!.socketFactory, systemDefaultTrustManager()!!)
                // Accepts the host when it equals the certificate's first CN
                // or one of its DNS subject alternative names
                .hostnameVerifier { host, sslSession ->
                    val certificates = sslSession.peerCertificates
                    // Index 0 of the peer chain is the server's own certificate.
                    val cert = certificates[0] as X509Certificate
                    // A fixed locale stops locale-specific lowercasing, such as Turkish dotted and
                    // dotless i, from changing the comparison.
                    val hostName = host.trim().lowercase(Locale.ENGLISH)
                    if (hostName == getFirstCn(cert)?.lowercase(Locale.ENGLISH)) {
                        return@hostnameVerifier true
                    }
                    // When the CN does not match and the certificate has no subject alternative
                    // names, the host is rejected.
                    val altNames = cert.subjectAlternativeNames ?: return@hostnameVerifier false
                    for (entry in altNames) {
                        // Each entry is a [type, value] list, and type 2 is dNSName in the
                        // GeneralName encoding; IP and other name types are skipped.
                        if (entry.size < 2 || entry[0] != 2) {
                            continue
                        }
                        // The comparison is exact, so "*.h.com" does not match "api.h.com".
                        val name = entry[1] as? String ?: continue
                        if (hostName == name.trim().lowercase(Locale.ENGLISH)) {
                            return@hostnameVerifier true
                        }
                    }
                    false
                }
                .build()
        } else {
            // Without the custom context, OkHttp's default trust and hostname checks apply.
            OkHttpClient().newBuilder()
                .cookieJar(CustomCookieJar(cookieManager))
                .addInterceptor(loggingInterceptor)
                .addInterceptor(headersInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }
    }

    private fun initPOSTService(
        client: OkHttpClient,
        baseURL: String
    ): POSTRequestInterface {
        return Retrofit.Builder().baseUrl(baseURL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(client)
            .build()
            .create(POSTRequestInterface::class.java)
    }

    /**
     * The five caught exception types are printed and not rethrown, so the call returns normally
     * in those cases.
     */
    public fun initSSL(
        inputStream: ByteArrayInputStream,
        password: String,
        caInputStream: InputStream?,
        keystoreType: String? = null
    ) {
        try {
            sslContext =
                createCertificate(inputStream, password, caInputStream, keystoreType)
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    /**
     * The Retrofit proxy is cast to SOAPRequestInterface, so requestInterface must extend it or a
     * ClassCastException follows.
     */
    private fun initXMLService(
        client: OkHttpClient,
        baseURL: String,
        requestInterface: Class<*>?
    ): SOAPRequestInterface {
        return Retrofit.Builder().baseUrl(baseURL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(client)
            .build()
            .create(requestInterface) as SOAPRequestInterface
    }

    public fun loadSOAPURL(
        baseURL: String,
        action: String,
        soapMethod: String,
        requestInterface: Class<*>?,
        parser: Class<*>?,
        parameters: Map<String, Any?>? = null,
        namespace: String = "http://tempuri.org",
        headers: HashMap<String, String>? = HashMap()
    ) {
        if (isPerformingAction(action)) {
            Log.d(TAG, "Already performing action \"$action\"")
            return
        }
        Log.d(TAG, "PERFORMING ACTION $action")
        runningActions.add(action)
        headers?.put("SOAPAction", "$namespace/$soapMethod")
        headers?.put("Content-Type", "text/xml; charset=utf-8")
        // useSSL is left at its default of false, so SOAP clients never get the custom SSL
        // context.
        val client = initHttpClient(headers)
        clients.add(client)
        val xmlSOAPService = initXMLService(client, baseURL, requestInterface)
        // With no charset in the media type, OkHttp encodes the string as UTF-8.
        val mediaType = "text/xml".toMediaType()

        var xml =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
                "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
                "  xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <$soapMethod xmlns=\"$namespace/\">\n"
        if (parameters != null) {
            // Values are HTML-encoded but keys are inserted as they are; a null value becomes the
            // text "null". For example, id=5 gives "<id>5</id>".
            parameters.forEach { entry ->
                xml += "<${entry.key}>${TextUtils.htmlEncode(entry.value.toString())}</${entry.key}>\n"
            }
            xml += "    </$soapMethod>\n"
        } else {
            xml =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
                    "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
                    "  xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <$soapMethod xmlns=\"$namespace/\"/>\n"
        }
        // Closes Body and Envelope in both branches.
        xml +=
            "  </soap:Body>\n" +
                "</soap:Envelope>"
        val body = xml.toRequestBody(mediaType)
        // The call is nullable, and a null result means nothing is enqueued while the action stays
        // recorded.
        val call: Call<String>? = xmlSOAPService.postData(body)
        val handler = RetrofitSOAPCallbackHandler(action, parameters, parser)
        call?.enqueue(handler)
    }

    public fun loadURL(
        url: String,
        action: String,
        parameters: Map<String, String>? = null,
        method: HTTPMethod = HTTPMethod.GET,
        headers: HashMap<String, String>? = null,
        allowCaching: Boolean = false,
        responseType: ResponseType = ResponseType.STRING,
        parser: Class<*>? = null
    ) {
        if (isPerformingAction(action)) {
            Log.d(TAG, "Already performing action \"$action\"")
            return
        }
        // allowCaching only writes a log line here.
        if (allowCaching) {
            Log.d(TAG, "Need to get cached response")
        }
        // The action is recorded before the method check; if method is neither GET nor POST,
        // nothing is enqueued.
        runningActions.add(action)
        val client = initHttpClient(headers, useSSL = url.startsWith("https://"))
        clients.add(client)
        val uri = Uri.parse(url)
        if (method == HTTPMethod.POST) {
            val postService = initPOSTService(
                client,
                "${uri.scheme}://${uri.host}"
            )
            // POST sends parameters as a map, an empty one when null; GET passes them only to the
            // handler and not to the URL.
            val call = postService.getStringScalar(url, parameters ?: emptyMap())
            val handler = RetrofitCallbackHandler(action, parameters, responseType, parser)
            call.enqueue(handler)
        } else if (method == HTTPMethod.GET) {
            val getService = initGETService(
                client,
                "${uri.scheme}://${uri.host}"
            )
            val call = getService.get(url)
            val handler = RetrofitCallbackHandler(action, parameters, responseType, parser)
            call.enqueue(handler)
        }
    }

    /**
     * A factory given a null keystore uses the platform's default trust store. Anything other than
     * exactly one X509TrustManager fails the check with IllegalStateException, and a
     * GeneralSecurityException becomes an AssertionError.
     */
    private fun systemDefaultTrustManager(): X509TrustManager? {
        try {
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            check(!(trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)) {
                "Unexpected default trust managers:" + trustManagers.contentToString()
            }
            return trustManagers[0] as X509TrustManager
        } catch (e: GeneralSecurityException) {
            throw AssertionError()
        }
    }

    /**
     * Clients already built keep the level they were given.
     */
    public fun addLoggingInterceptor(level: LogLevel) {
        logLevel = level
    }

    /**
     * The first add for an action creates a new list, and the assignment below stores it.
     */
    public fun addObserver(action: String, observer: HttpRequestObserver) {
        val t = observers[action] ?: arrayListOf()
        if (!t.contains(observer)) {
            Log.d(TAG, "ADDING OBSERVER $observer TO ACTION $action")
            t.add(observer)
        } else {
            Log.d(TAG, "ALREADY CONTAINS OBSERVER $observer FOR ACTION $action")
        }
        observers[action] = t
    }

    public fun cancelAllConnections() {
        // While this flag is set, success and failure callbacks return early. They leave
        // runningActions and clients alone and notify no observers. The callbacks of the calls
        // cancelled here come later, and their handlers drop them.
        isCancelingAllRequests = true
        clients.forEach { client ->
            client.dispatcher.cancelAll()
        }
        runningActions = arrayListOf()
        clients = arrayListOf()
        isCancelingAllRequests = false
    }

    public fun isPerformingAction(action: String): Boolean {
        return runningActions.contains(action)
    }

    /**
     * toList copies the observers before notifying them, so an observer can remove itself during
     * the loop without a ConcurrentModificationException.
     */
    public fun onRequestFailed(action: String, parameters: Map<String, Any?>?, error: HttpRequestError?) {
        if (isCancelingAllRequests) {
            return
        }
        runningActions.remove(action)
        observers[action]?.toList()?.forEach { observer ->
            observer.onRequestFailed(action, parameters, error)
        }
        clients.removeAll {
            it.dispatcher.runningCallsCount() == 0
        }
    }

    /**
     * Only the observers of this action are notified, and each receives the response object as it
     * is.
     */
    public fun onRequestSucceed(action: String, parameters: Map<String, Any?>?, response: Any?) {
        if (isCancelingAllRequests) {
            return
        }
        runningActions.remove(action)
        observers[action]?.toList()?.forEach { observer ->
            observer.onRequestSucceeded(action, parameters, response)
        }
        clients.removeAll {
            it.dispatcher.runningCallsCount() == 0
        }
    }

    /**
     * Unlike cancelAllConnections, this also drops every observer.
     */
    public fun removeAll() {
        cancelAllConnections()
        observers = HashMap()
    }

    /**
     * Removes the observer from every action; lists left empty stay in the map.
     */
    public fun removeObserver(observer: HttpRequestObserver?) {
        Log.d(TAG, "removing observer...")
        observers.forEach { rl ->
            rl.value.remove(observer)
        }
    }

    public fun removeObserverForAction(action: String, observer: HttpRequestObserver?) {
        Log.d(TAG, "removing observer for action $action...")
        observers[action]?.remove(observer)
    }
}
