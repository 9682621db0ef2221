/*
 * Feeds RetrofitCallbackHandler ready-made Retrofit responses and failures, and records in one
 * list what APIClient's "pingCheck" observer receives, successes and errors alike. Delivery is
 * posted to the main looper, so each check idles that looper before reading the last entry. The
 * last test sends real requests through APIClient to a socket that never answers, to see how
 * cancelling affects a later request.
 */
package it.norrezo.android.appengine.library.apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import it.norrezo.android.ticketappy.model.api.Ping;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** What a backend reply becomes for APIClient's observers: a parsed model, or an error. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetrofitCallbackHandlerTest {

    private final List<Object> replies = new ArrayList<>();
    private final HttpRequestObserver observer = new HttpRequestObserver() {
        @Override
        public void onRequestSucceeded(String action, Map<?, ?> parameters, Object response) {
            replies.add(response);
        }

        @Override
        public void onRequestFailed(String action, Map<?, ?> parameters, HttpRequestError error) {
            replies.add(error);
        }
    };
    /**
     * Never executed in the first two tests; it only fills the call argument of onResponse and
     * onFailure.
     */
    private final Call<String> call = new Retrofit.Builder().baseUrl("http://localhost/")
            .addConverterFactory(ScalarsConverterFactory.create()).build()
            .create(GETRequestInterface.class).get("ping");

    @Before
    public void addObserver() {
        // This is the same action name that the handlers and loadURL use, so their results reach
        // this observer.
        APIClient.INSTANCE.addObserver("pingCheck", observer);
    }

    private Object deliver(Response<String> response) {
        new RetrofitCallbackHandler("pingCheck", null, ResponseType.JSON, Ping.class).onResponse(call, response);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1);
    }

    private static ResponseBody body(String text) {
        return ResponseBody.create(text, MediaType.get("application/json"));
    }

    @Test
    public void jsonRepliesBecomeTheParserClassEvenWithAnHttpErrorStatus() {
        assertEquals("ok", ((Ping) deliver(Response.success("{\"status\":\"ok\",\"extra\":1}"))).getStatus());
        // A 401 whose body is JSON is still parsed into Ping and carries the server's code.
        Ping refused = (Ping) deliver(Response.error(401, body("{\"status\":\"error\",\"code\":\"U007\"}")));
        assertEquals("U007", refused.getCode());
    }

    @Test
    public void unparsableRepliesAndTransportFailuresAreErrors() {
        // Valid JSON without a status is rejected as an invalid response instead of being parsed.
        assertEquals(new HttpRequestError("Invalid response"), deliver(Response.success("{\"code\":\"x\"}")));
        // A non-JSON error body yields an error named after the HTTP status.
        assertEquals(new HttpRequestError("HTTP 502"), deliver(Response.error(502, body("<html>"))));
        new RetrofitCallbackHandler("pingCheck", null, ResponseType.JSON, Ping.class)
                .onFailure(call, new IOException("Connection refused"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HttpRequestError("Connection refused"), replies.get(replies.size() - 1));
        // Three deliveries give three entries, so no case was reported twice.
        assertEquals(3, replies.size());
    }

    @Test
    public void aCancelledRequestReportsNothingAndLeavesTheNextOneRunning() throws Exception {
        // A listening socket that is never read from, so a request to it waits for a reply until
        // it is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://localhost:" + silent.getLocalPort() + "/ping";
            APIClient.INSTANCE.loadURL(url, "pingCheck", null, HTTPMethod.GET, null, false, ResponseType.JSON, Ping.class);
            APIClient.INSTANCE.cancelAllConnections();
            APIClient.INSTANCE.loadURL(url, "pingCheck", null, HTTPMethod.GET, null, false, ResponseType.JSON, Ping.class);
            // the cancelled call's own callback comes later, from OkHttp's thread
            for (long deadline = System.currentTimeMillis() + 60_000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The cancelled call reported neither a success nor an error.
            assertEquals(List.of(), replies);
            // The request made after the cancel still counts as running.
            assertTrue(APIClient.INSTANCE.isPerformingAction("pingCheck"));
            // Cancels it so that it cannot answer into a later test.
            APIClient.INSTANCE.cancelAllConnections();
        }
    }
}
