/*
 * Runs signed JSON requests over HTTPS inside an intent service and reports each outcome to a
 * result receiver as a numeric code. A caller builds a request with DownloadRequestBuilder, which
 * starts RequestService with the request in intent extras. The service calls dispatchRequest,
 * which runs performGet or performPost. A POST answered with 200 is finished by a handshake
 * listener that checks the server certificate, the response's ShaSign header and the parsed JSON.
 * CallbackReceiver maps the codes back to callbacks: 0 success, 1 started, 2 exception, -1 server
 * or validation failure.
 */
package core.communication;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import app.account.UserSession;
import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.db.TicketingConfig;
import app.secure.CryptoUtils;

import util.Logger;

import exceptions.AccountDeferredException;
import exceptions.AccountSupersededException;
import exceptions.AutomaticLogoutException;
import exceptions.ConnectionStatusException;
import exceptions.NoUserLoggedException;
import exceptions.OtherDeviceAlreadyRegisteredException;
import exceptions.ParserException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.APIProvider;
import sdk.APIResponse;

public abstract class HttpRequestHelper {

    /**
     * Set by each dispatchRequest call and read later by handleErrorCode, throwOnAccountError and
     * CallbackReceiver, so these rely on a request having been dispatched first in the process.
     */
    private static Context appContext;

    /**
     * Sends a GET and, on HTTP 200, parses the body and sends the result to the callback itself.
     * Other statuses throw ConnectionStatusException, which RequestService turns into code 2. The
     * returned code is -1 when the server reported failure (from fillErrorBundle), or whatever
     * processResponse returns.
     */
    public static int performGet(Context context, String urlstring, String params, Bundle result,
                                 ResponseParser parser, ResultReceiver callback)
            throws IOException, JSONException, ConnectionStatusException {
        URL url = null;
        try {
            url = new URL(urlstring);
        } catch (MalformedURLException exc) {
            throw new IllegalArgumentException("Invalid url: " + urlstring);
        }

        HttpsURLConnection urlConnection = null;
        ConnectionWatchdog watchdog = null;

        try{
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");

            // The watchdog starts before any body is written, so a GET that stalls for 15 seconds
            // is disconnected by the watchdog even when no timeouts are set.
            watchdog = new ConnectionWatchdog(Thread.currentThread(), urlConnection);
            new Thread(watchdog).start();

            // Timeouts and the signature header are set only when there is a body; a GET with null
            // params goes out unsigned and with the default timeouts.
            if (params != null){
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.setRequestProperty("ShaSign", computeShaSign(context, params));

                OutputStream os = urlConnection.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.close();
            }

            int mResponse = urlConnection.getResponseCode();
            if (mResponse == HttpsURLConnection.HTTP_OK){
                // The watchdog is stopped before the body is read, so reading the response is not
                // bounded by it.
                watchdog.setFinished(true);
                String response = readStream(urlConnection.getInputStream());
                JSONObject jsonObject = new JSONObject(response);
                ApiResponse ar = parser.parseResponse(jsonObject);

                if (!ar.isSuccess()) {
                    // A failed response routes through fillErrorBundle, which returns -1, so the
                    // receiver takes the failure path with error_code and error_message.
                    mResponse = parser.fillErrorBundle(result, ar);
                } else {
                    mResponse = parser.processResponse(context, jsonObject, result);
                }
            } else {
                Logger.d("throwing exception !!!!");
                ConnectionStatusException ge= new ConnectionStatusException("Post failed with error code " + mResponse);
                // The exception is stored in the bundle as well as thrown, but the caller catches
                // it and sends a new bundle of its own.
                result.putSerializable("exception", ge);
                throw ge;
            }
            // The callback is sent only on the 200 path; every other outcome leaves through an
            // exception.
            callback.send(mResponse, result);
            return mResponse;
        }finally{
            // Disconnecting and marking the watchdog finished in finally stops it from later
            // disconnecting a connection that is already closed or reused.
            if(urlConnection != null){
                urlConnection.disconnect();
                if(watchdog != null)
                    watchdog.setFinished(true);
            }
        }
    }

    /**
     * Bundle for result code 2: CallbackReceiver reads the exception under the key "exception".
     */
    public static Bundle errorBundle(SerializableException e) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("exception", e);
        return bundle;
    }

    /**
     * Lines are joined with no separators, because readLine drops line ends; a body of
     * "{\"a\":\n1}" comes back as "{\"a\":1}". The response hash in CertificateVerifier is
     * therefore taken over this joined text.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = bufferedReader.readLine()) != null)
            sb.append(line);

        is.close();

        return sb.toString();
    }

    /**
     * Sends a signed POST. It does not throw checked exceptions; every error is caught and
     * reported to the callback as code 2. On HTTP 200 it returns 0 at once, and the real result is
     * sent later by CertificateVerifier after the certificate and signature checks. A malformed
     * URL still throws IllegalArgumentException before the try, and RequestService reports that as
     * code 2.
     */
    public static int performPost(Context context, String urlstring, String params, Bundle result, ResponseParser parser, ResultReceiver callback) {
        URL url = null;
        try {
            url = new URL(urlstring);
        } catch (MalformedURLException exc) {
            throw new IllegalArgumentException("Invalid url: " + urlstring);
        }

        int mResponse = 0;
        HttpsURLConnection urlConnection = null;
        ConnectionWatchdog watchdog = null;

        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");

            // As in performGet, timeouts, the ShaSign header and the watchdog are set up only when
            // there is a body.
            if (params != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);

                Logger.d("request hash: " + computeShaSign(context, params));
                urlConnection.setRequestProperty("ShaSign", computeShaSign(context, params));

                watchdog = new ConnectionWatchdog(Thread.currentThread(), urlConnection);
                new Thread(watchdog).start();

                OutputStream os = urlConnection.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.close();
            }

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                if(watchdog != null)
                    watchdog.setFinished(true);
                // URL.getPort returns -1 when the URL has no explicit port, so 443 is used for the
                // separate handshake.
                verifyServerCertificate(context, urlConnection, urlConnection.getURL().getHost(),
                        urlConnection.getURL().getPort() == -1 ? 443 : urlConnection.getURL().getPort(), parser, callback);
                // The 0 returned here only means the request was handed to certificate checking;
                // it is not the result sent to the callback.
                return mResponse;

            } else {
                Logger.d("throwing exception !!!!");
                // mResponse is set before the throw, so after the catch below the method returns 2
                // for a non-200 status.
                mResponse = 2;
                ConnectionStatusException ge= new ConnectionStatusException("Post failed with error code " + responseCode);
                result.putSerializable("exception", ge);
                throw ge;
            }
        } catch (Exception e) {
            // This overwrites the exception stored for the non-200 case with a new one carrying
            // the same message, then reports code 2.
            result.putSerializable("exception", new ConnectionStatusException(e.getMessage()));
            if(callback != null)
                callback.send(2, result);
            Logger.log("exception in post: " + e.getMessage());
        }  finally{
            if(urlConnection != null){
                urlConnection.disconnect();
                if(watchdog != null)
                    watchdog.setFinished(true);
            }
        }

        return mResponse;
    }

    /**
     * Opens a separate TLS socket to the same host and port and starts a handshake. The listener
     * on that socket reads the response from urlConnection and sends the final result. A failure
     * to connect or handshake is reported as code 2 with a ConnectionStatusException.
     */
    private static void verifyServerCertificate(Context context, HttpsURLConnection urlConnection, String host, int port, ResponseParser parser, ResultReceiver callback) {
        SSLSocketFactory factory = null;
        SSLSocket socket = null;
        try {
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            socket = (SSLSocket) factory.createSocket(host, port);
            // Enables every cipher suite the socket supports, not only the default set.
            socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
            socket.addHandshakeCompletedListener(new CertificateVerifier(context, urlConnection, parser, callback));
            socket.startHandshake();
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null)
                callback.send(2, errorBundle(new ConnectionStatusException(e.getMessage())));
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Code 116 raises OtherDeviceAlreadyRegisteredException and code 165 raises
     * AccountDeferredException carrying the stored deferral time. Every other code returns false,
     * so a caller that gets a return value always goes on to the plain failure path.
     */
    public static boolean throwOnAccountError(int errorCode, String errorMessage) throws AccountDeferredException, OtherDeviceAlreadyRegisteredException {
        if (errorCode == 116) {
            throw new OtherDeviceAlreadyRegisteredException();
        }
        if (errorCode == 165) {
            throw new AccountDeferredException(UserSession.getAccountDeferredUntil(PreferenceStore.getInstance(appContext)));
        }
        return false;
    }

    /**
     * Returns the message to show for a server error code and may log the user out on the way. The
     * codes listed at the top, 169, and the not-existing-client code for a logged-in user reach
     * the log-out step after the switch. Codes 997 to 999 log out in their own case. For any other
     * code, the message comes back unchanged.
     */
    public static String handleErrorCode(int errorCode, String errorMessages)
            throws SDKNotInitializedException, NoUserLoggedException, AutomaticLogoutException {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(appContext);
        String message = errorMessages;
        switch (errorCode){
            case APIResponse.ERROR_CODE_INVALID_COMMUNICATION_KEY:
            case APIResponse.ERROR_CODE_TENANT_SUSPENDED:
            case APIResponse.ERROR_CODE_TOPOLOGY_DISABLED:
            case APIResponse.ERROR_CODE_ACCOUNT_DELETED:
            case APIResponse.ERROR_CODE_CLIENT_SUSPENDED:
            case APIResponse.ERROR_CODE_NOT_EXISTING_RESELLER:
            case 169:
                break;

            // When no user is logged in, the message is returned as it is; otherwise the case
            // breaks to the shared log-out step below.
            case APIResponse.ERROR_CODE_NOT_EXISTING_CLIENT:
                if(!UserSession.isLoggedIn(preferenceStore))
                    return errorMessages;

                break;

            case 997:
            case 998:
            case 999:
                // When no one is logged in, this case falls through to default and returns the
                // message unchanged.
                if (APIProvider.isLoggedIn()) {
                    APIProvider.logOut();
                    message += " " + appContext.getString(resources.StringResources.logged_out_message);
                    return message;
                }
            default:
                return message;
        }

        // Reached only through break; when the user is logged in, it logs out and appends the
        // localized logged-out text after a space.
        if (APIProvider.isLoggedIn()) {
            APIProvider.logOut();
            message += " " + appContext.getString(resources.StringResources.logged_out_message);
            return message;
        }
        return message;
    }

    /**
     * Prefixes the reseller key to the text and returns the SHA-256 hex digest. The same function
     * signs request bodies and checks the ShaSign header of responses.
     */
    private static String computeShaSign(Context context, String params) {
        params = TicketingConfig.getResellerKey(context) + params;
        return CryptoUtils.sha256Hex(params);
    }

    /**
     * Bundle for result code -1, read by CallbackReceiver under error_code and error_message.
     */
    public static Bundle buildErrorBundle(int code, String message) {
        Bundle errorBundle = new Bundle();
        errorBundle.putInt("error_code", code);
        errorBundle.putString("error_message", message);
        return errorBundle;
    }

    /**
     * Used while parsing errors, so a log-out side effect can happen during parsing. If
     * handleErrorCode throws one of its declared exceptions, the server's own message is returned
     * instead.
     */
    public static String getErrorMessage(int code, String defaultMessage) {
        try {
            return handleErrorCode(code, defaultMessage);
        }catch (AutomaticLogoutException | NoUserLoggedException | SDKNotInitializedException e) {
            e.printStackTrace();
            return defaultMessage;
        }
    }

    public static int dispatchRequest(Context context, int method, String url, Bundle resultsBundle, String params, ResponseParser parser, ResultReceiver callback)
            throws IOException, JSONException, ConnectionStatusException {
        int result = -1;
        // The context is stored statically before the request runs, for the helpers that later
        // read appContext.
        appContext = context;
        // Method 0 is GET and 1 is POST; any other value sends nothing and returns -1.
        if (method == 0) {
            result = performGet(context, url, params, resultsBundle, parser, callback);
        } else if (method == 1) {
            result = performPost(context, url, params, resultsBundle, parser, callback);
        }

        return result;
    }

    /**
     * Serializable because it travels to the service as an intent extra. Subclasses supply
     * processResponse for successful bodies.
     */
    public abstract static class ResponseParser implements Serializable {

        /**
         * Puts the code and message of the preferred error into the bundle, and returns -1 so the
         * receiver takes its failure branch.
         */
        protected int fillErrorBundle(Bundle aro, ApiResponse ar) {
            ApiError error = ar.findPrimaryError();
            aro.putInt("error_code", error.getCode());
            aro.putString("error_message", error.getMessage());

            return -1;
        }

        protected ApiResponse parseResponse(JSONObject json) throws JSONException {
            Logger.e("RESPONSE", json.toString());

            JSONArray errs;
            ApiResponse ret = new ApiResponse();
            // A body without a Success field counts as a failure.
            if (json.has("Success"))
                ret.setSuccess(json.getBoolean("Success"));
            else
                ret.setSuccess(false);

            // The Errors array is read only for failed responses. Each entry must have ErrorCode,
            // ErrorMessage and ParameterName, or org.json throws JSONException.
            if (json.has("Errors") && !ret.isSuccess()) {
                errs = json.getJSONArray("Errors");
                if (errs != null) {
                    for (int i = 0; i < errs.length(); i++) {
                        JSONObject jobj = errs.getJSONObject(i);
                        ApiError err = new ApiError();
                        int code = jobj.getInt("ErrorCode");
                        // The message is passed through getErrorMessage, which for some codes logs
                        // the user out and appends a notice.
                        String message = getErrorMessage(code, jobj.getString("ErrorMessage"));
                        err.setCode(code);
                        err.setMessage(message);
                        err.setParameterName(jobj.getString("ParameterName"));
                        ret.addError(err);


                    }
                }
            }

            return ret;
        }

        /**
         * Fills the result bundle from a successful body and returns the code sent to the
         * receiver, where 0 reaches onSuccess.
         */
        public abstract int processResponse(Context context, JSONObject json, Bundle result);
    }

    /**
     * Base intent service that reads the request from the extras set by
     * DownloadRequestBuilder.send and runs it on the service's worker thread. It sends 1 before
     * starting, then lets the request helpers send the outcome, or sends one itself when an
     * exception escapes.
     */
    public static abstract class RequestService extends IntentService {
        protected ResultReceiver resultReceiver;

        public RequestService(String name) {
            super(name);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops the receiver reference when the service is destroyed.
            this.resultReceiver = null;
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // The extra keys must match those written by DownloadRequestBuilder.send; a missing
            // method extra defaults to GET.
            this.resultReceiver = intent.getParcelableExtra("receiver");
            int method = intent.getIntExtra("method", 0);
            String url = intent.getStringExtra("url");
            String params = intent.getStringExtra("params");
            ResponseParser parser = (ResponseParser)intent.getSerializableExtra("parser");

            // Code 1 reaches onStarted before any network work begins.
            if (this.resultReceiver != null)
                this.resultReceiver.send(1, Bundle.EMPTY);

            try {
                Bundle result = new Bundle();
                dispatchRequest(this, method, url, result, params, parser, resultReceiver);

            } catch (ConnectionStatusException exc) {
                // The exception is rebuilt from its message, so only the message reaches the
                // receiver.
                if (this.resultReceiver != null)
                    this.resultReceiver.send(2, errorBundle(new ConnectionStatusException(exc.getMessage())));
            } catch (ConnectException exc) {
                // ConnectException is a subclass of IOException, so it must be caught first to get
                // its own error code, -2, instead of -3.
                if (this.resultReceiver != null)
                    this.resultReceiver.send(-1, buildErrorBundle(-2, exc.getMessage()));
            } catch (IOException exc) {
                // Other I/O failures reach the failure path as code -1 with error code -3.
                if (this.resultReceiver != null)
                    this.resultReceiver.send(-1, buildErrorBundle(-3, exc.getMessage()));
            } catch (Exception exc) {
                // Anything else, such as an IllegalArgumentException for a bad URL, becomes code 2
                // with a SerializableException.
                if (this.resultReceiver != null)
                    this.resultReceiver.send(2, errorBundle(new SerializableException(exc.getMessage())));
            }
        }
    }

    //asynchronous call back
    public static abstract class CallbackReceiver extends ResultReceiver {
        /**
         * The handler decides the thread on which results are delivered.
         */
        public CallbackReceiver() {
            super(createHandler());
        }

        /**
         * Returns a main-thread handler only when built on the main thread. Otherwise it returns
         * null, and ResultReceiver then calls onReceiveResult directly on the thread that sends.
         */
        private static Handler createHandler() {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                return new Handler();

            return null;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Result codes not listed here are ignored.
            switch (resultCode) {
                case 0:
                    onSuccess(resultData);
                    break;
                case 1:
                    onStarted();
                    break;
                case 2:
                    onError((SerializableException)resultData.getSerializable("exception"));
                    break;
                // Failure path: account errors 116 and 165 become onError with their exceptions,
                // and every other code goes to onFailure with the bundle's code and message.
                case -1:
                    int errorCode = resultData.getInt("error_code");
                    String errorMessage = resultData.getString("error_message");

                    PreferenceStore p = null;
                    DatabaseHelper helper = null;
                    SerializableException ex;
                    try {
                        p = PreferenceStore.getInstance(appContext);
                        helper = DatabaseHelper.getInstance(appContext);

                        // throwOnAccountError never returns true, so reaching the if means the
                        // code was not an account error.
                        if (!throwOnAccountError(errorCode, errorMessage))
                            this.onFailure(errorCode, errorMessage);
                    } catch (OtherDeviceAlreadyRegisteredException exc) {
                        ex = exc;
                        // When the other-device error arrives for a logged-in user, the session is
                        // cleared and AccountSupersededException is reported instead. If the store
                        // or helper could not be obtained, the original exception is reported.
                        if (p != null && helper != null && UserSession.isLoggedIn(p)) {
                            UserSession.logOut(p, helper);
                            ex = new AccountSupersededException();
                        }
                        onError(ex);
                    } catch (SDKNotInitializedException | AccountDeferredException exc) {
                        // These come from getInstance or from the deferred-account check.
                        ex = exc;
                        this.onError(ex);
                    }
                    break;
            }

        }

        /**
         * onStarted gets code 1; onSuccess gets 0; onFailure gets -1 for errors that are not
         * account errors; onError gets 2 and account exceptions.
         */
        public abstract void onStarted();
        public abstract void onSuccess(Bundle resultData);
        public abstract void onFailure(int errorCode ,String errorMessage);
        public abstract void onError(SerializableException e);

    }

    // Checks the server certificate chain after the handshake and only then hands the response to the parser
    static class CertificateVerifier implements HandshakeCompletedListener {

        private HttpsURLConnection connection;
        private ResponseParser responseParser;
        private ResultReceiver receiver;
        private Context context;

        public CertificateVerifier(Context context, HttpsURLConnection connection, ResponseParser parser, ResultReceiver receiver) {
            this.connection = connection;
            this.responseParser = parser;
            this.receiver = receiver;
            this.context = context;
        }

        /**
         * Runs when the separate handshake finishes and sends exactly one result. Code 2 means an
         * exception. Code -1 covers server failure, a certificate mismatch (998) and a signature
         * mismatch (997). Otherwise it sends the code from processResponse. The certificates are
         * taken from the original connection, not from the handshake event.
         */
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            X509Certificate[] chain = null;
            boolean sent = false;
            try {
                Certificate[] certs = connection.getServerCertificates();
                chain = new X509Certificate[certs.length];

                for (int i = 0; i < certs.length; i++)
                    chain[i] = (X509Certificate)certs[i];
                // The body is read before any check, so the response is fully consumed even when
                // it is later rejected.
                String response = HttpRequestHelper.readStream(connection.getInputStream());

                // Below Android P the handshake peer must be the requested host
                boolean verify;
                // On P and above the peer host is not compared; below P, a handshake peer that
                // differs from the URL host fails verification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    verify = true;
                } else if (connection.getURL().getHost().equals(event.getSession().getPeerHost())) {
                    verify = true;
                } else {
                    verify = false;
                }

                boolean ok = false;
                if(verify) {
                    // One matching certificate in the chain is enough. A certificate is matched by
                    // its common name or by its first alternative name.
                    for (int i = 0; i < chain.length; i++) {
                        X509Certificate cert = chain[i];
                        // Expired or not-yet-valid certificates are skipped rather than failing
                        // the whole chain.
                        try {
                            cert.checkValidity();
                        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                            Logger.log(e.getMessage());
                            continue;
                        }

                        SslCertificate ss = new SslCertificate(cert);
                        // Matches when the subject common name contains the configured common-name
                        // string.
                        boolean isIssuedTo = ss.getIssuedTo().getCName().contains(context.getResources().getString(resources.StringResources.certificate_common_name));
                        boolean isAlternative = false;

                        // Compares the value of the first subject alternative name with the URL
                        // host, each from its first dot onward. For example, s1.d.tld and s2.d.tld
                        // both give .d.tld and match. Both must contain a dot.
                        if (cert.getSubjectAlternativeNames() != null &&
                                ((List) cert.getSubjectAlternativeNames().toArray()[0]).get(1) != null &&
                                ((String) ((List) cert.getSubjectAlternativeNames().toArray()[0]).get(1)).contains(".") &&
                                connection.getURL().getHost().contains(".") &&
                                ((String) ((List) cert.getSubjectAlternativeNames().toArray()[0]).get(1)).substring(((String) ((List) cert.getSubjectAlternativeNames().toArray()[0]).get(1)).indexOf(".")).
                                    equals(connection.getURL().getHost().substring(connection.getURL().getHost().indexOf(".")))) {
                            isAlternative = true;
                        }

                        if (isIssuedTo || isAlternative) {
                            ok = true;
                            break;
                        }
                    }
                }

                Bundle results = new Bundle();
                // Starts at -1, so the 997 and 998 outcomes reach the receiver's failure branch.
                int r = -1;
                if (ok) {
                    try {
                        JSONObject json = new JSONObject(response);
                        ApiResponse ar = responseParser.parseResponse(json);

                        if (!ar.isSuccess()) {
                            // A server-side failure skips the signature check and reports through
                            // fillErrorBundle.
                            r = responseParser.fillErrorBundle(results, ar);

                        } else {
                            Logger.d("server hash " + connection.getHeaderField("ShaSign"));
                            Logger.d("response hash "  + HttpRequestHelper.computeShaSign(context, response));
                            // A successful body is accepted only when the ShaSign header equals
                            // the hash of the reseller key plus the joined body text; a missing
                            // header also counts as a mismatch.
                            if(connection.getHeaderField("ShaSign") != null && connection.getHeaderField("ShaSign").equals(HttpRequestHelper.computeShaSign(context, response)))
                                r = responseParser.processResponse(context, json, results);
                            else {
                                try{
                                    results.putInt("error_code", 997);
                                    results.putString("error_message", "Incorrect response");
                                }catch(Exception e){
                                    Logger.log("invalid JSON");
                                }
                            }
                      }
                    }catch(Exception e){
                        // Any parsing or processing error becomes code 2 with a ParserException,
                        // replacing any code set earlier.
                        r = 2;
                        results.putSerializable("exception", new ParserException(e.getMessage()));
                        Logger.log("invalid JSON");
                    }
                }else{
                    results.putInt("error_code", 998);
                    results.putString("error_message", "Incorrect certificate");
                }
                // Marked before sending, so if send itself throws, the catch below does not send a
                // second result.
                sent = true;
                receiver.send(r, results);

            } catch (Exception e) {
                Logger.log("exception " + e.getMessage());
                // Failures before the result is sent, such as reading the certificates or body,
                // are reported as code 2.
                if (receiver != null && !sent)
                    receiver.send(2, HttpRequestHelper.errorBundle(new ConnectionStatusException(e.getMessage())));
            }
        }
    }

    /**
     * Collects a request and starts the given service with it as intent extras. The setters can be
     * called in any order, but send does nothing until a URL is set.
     */
    public static class DownloadRequestBuilder {
        private String url;
        private int method;
        private String params;
        private CallbackReceiver receiver;
        private ResponseParser parser;

        public DownloadRequestBuilder() {
        }

        public DownloadRequestBuilder setReceiver(CallbackReceiver receiver) {
            this.receiver = receiver;
            return this;
        }

        /**
         * Builds the parser with its no-argument constructor; if that fails, the parser stays null
         * and the request is still sent.
         */
        public DownloadRequestBuilder setParser(Class<?> parserClass) {
            try {
                this.parser = (ResponseParser)parserClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }

            return this;
        }

        public DownloadRequestBuilder setParams(String params) {
            this.params = params;
            return this;
        }

        public void send(Context context, Class<?> serviceClass) {
            if (this.url == null) return;
            Logger.e("", "REQUEST TO: " + this.url + "  method: " + this.method + "  params: " + this.params);
            // The receiver goes as a Parcelable and the parser as a Serializable under the keys
            // that RequestService.onHandleIntent reads.
            context.startService((new Intent(context, serviceClass)).setAction("com.webservice.AbstractDownloadService").putExtra("method", method).putExtra("url", url).putExtra("params", params).putExtra("receiver", this.receiver).putExtra("parser", this.parser));
        }

        public DownloadRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DownloadRequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }
    }

    // Disconnects the connection after 15 seconds unless it was marked finished
    public static class ConnectionWatchdog implements Runnable {
        URLConnection connection;
        /**
         * Volatile because the request thread sets it while the watchdog thread reads it after
         * sleeping.
         */
        volatile boolean finished;

        public ConnectionWatchdog(Thread parent, URLConnection connection) {
            this.connection = connection;
            this.finished = false;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the wait early, and the connection is then closed unless the
                // request is already marked finished.
                Thread.sleep(15000L);
            } catch (InterruptedException e) {
            }

            // Checked only once, after the wait, so finishing at any point within the 15 seconds
            // prevents the disconnect.
            if (this.finished) {
                return;
            }
            Logger.log("Timer thread forcing parent to quit connection");
            ((HttpURLConnection)this.connection).disconnect();
            Logger.log("Timer thread closed connection held by parent, exiting");
        }
    }
}
