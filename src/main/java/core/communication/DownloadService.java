/*
 * Entry points that queue HTTP requests for the request service in the background. Each method
 * fills a request builder with a method number (0 for GET, 1 for POST), the body, the URL, the
 * result receiver and the parser class, then starts the service and returns at once. Results reach
 * the caller later, through the callback receiver's methods.
 */
package core.communication;

import android.content.Context;

import app.secure.CryptoUtils;

import util.Logger;

import exceptions.IncorrectDeviceIDException;
import exceptions.SDKNotInitializedException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends HttpRequestHelper.RequestService {
    /**
     * The class name is passed as the worker thread name that the intent service base class
     * requires.
     */
    public DownloadService() {
        super(DownloadService.class.toString());
    }

    /**
     * Queues a GET with no body, so the request helper sends it without a ShaSign header or
     * timeouts.
     */
    public void startGetRequest(Context context, String url, Class<?> parserClass,
                                HttpRequestHelper.CallbackReceiver callbackReceiver) throws SDKNotInitializedException {
        // A null context means the SDK was never given one, so the call fails before anything is
        // queued.
        if (context != null) {
            new HttpRequestHelper.DownloadRequestBuilder()
                    .setMethod(0)
                    .setParams(null)
                    .setReceiver(callbackReceiver)
                    .setParser(parserClass)
                    .setUrl(url)
                    .send(context, DownloadService.class);

        } else
            throw new SDKNotInitializedException();
    }

    public void startPostRequest(Context context, final JSONObject object, String url, Class<?> parserClass, HttpRequestHelper.CallbackReceiver callbackReceiver) throws IncorrectDeviceIDException, SDKNotInitializedException, JSONException {
        // Runs before the object is turned into a string, so anything it adds to the object is
        // part of the sent body and of its signature.
        CryptoUtils.putRequestHeader(context, object);

        new HttpRequestHelper.DownloadRequestBuilder()
                .setMethod(1)
                .setParams(object.toString())
                .setReceiver(callbackReceiver)
                .setParser(parserClass)
                .setUrl(url)
                .send(context, DownloadService.class);

        // Logs after the service has been started, not after the request finishes.
        Logger.e("REQUEST URL", url);
        Logger.e("REQUEST BODY", object.toString());
    }
}
