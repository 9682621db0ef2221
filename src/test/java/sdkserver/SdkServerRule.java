package sdkserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import core.communication.DownloadService;
import it.norrezo.android.ticketappy.Browser;
import it.norrezo.android.ticketappy.R;
import sdk.APIResponse;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the SDK server stand-in (stubs/server/sdkserver) on https://localhost:8443/ for one test,
 * knowing the reseller the test gives the SDK and the SDK's purchase-hash salt:
 * {@code @Rule public SdkServerRule sdkServer = new SdkServerRule();}, the server in
 * {@code sdkServer.server}, the SDK's replies to {@code sdkServer.handler} read with {@code await}
 * (each test starts with no SDK singletons: NewProcess). Robolectric records the services an app
 * starts but runs none, so await and waitFor start each DownloadService the SDK asked for, as
 * Android would, and run the paused main looper while the requests run on their own threads. The
 * app's own start takes its reseller from the app backend: a test of it adds that one with
 * {@code sdkServer.server.reseller(id, key)}.
 */
public class SdkServerRule extends ExternalResource {
    public static final String RESELLER_ID = "reseller-1";
    public static final String RESELLER_KEY = "reseller-key-1";

    public SdkServer server;
    public Handler handler;
    private final List<APIResponse> replies = new ArrayList<>();
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    private int startedSeen;

    @Override
    protected void before() throws Throwable {
        start("localhost.p12");
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // the results (what the app's handler acts on), not the steps on the way; the
                // message is recycled after this call: keep its reply
                if (message.what == APIResponse.TASK_FINISHED) replies.add((APIResponse) message.obj);
            }
        };
    }

    @Override
    protected void after() {
        try {
            // Requests still running end before the next test resets the SDK's singletons: a
            // service's thread, then the JDK thread that reads and parses each reply
            // (HttpRequestHelper.CertificateVerifier), which would otherwise make them anew from
            // this test's context
            idleServiceThreads();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("HandshakeCompletedNotify")) thread.join(60_000);
            }
            for (ServiceController<DownloadService> service : services) service.destroy();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            server.stop();
        }
    }

    /**
     * (Re)starts the server with the certificate of this keystore of stubs/server/sdkserver. The
     * port is the SDK's setting: another test run on this machine may hold it for a while.
     */
    public void start(String keystore) throws Exception {
        if (server != null) server.stop();
        server = new SdkServer(8443, keystore).reseller(RESELLER_ID, RESELLER_KEY)
                .hashSalt(RuntimeEnvironment.getApplication().getString(R.string.sdk_hash_salt));
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(200)) {
            try {
                server.start();
                return;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
    }

    /** waits for the next result of request requestId, and takes it */
    public APIResponse await(int requestId) {
        APIResponse[] reply = new APIResponse[1];
        try {
            waitFor(() -> (reply[0] = replies.stream().filter(r -> r.getRequestID() == requestId)
                    .findFirst().orElse(null)) != null);
        } catch (AssertionError | InterruptedException e) {
            throw new AssertionError("no reply to request " + requestId + "; replies: " + replies, e);
        }
        replies.remove(reply[0]);
        // Robolectric runs a ResultReceiver's callback on the sending thread (here a service's),
        // not on its Handler: let the callback end what it does after its reply
        idleServiceThreads();
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** runs what the services' own threads have been given, to its end */
    private static void idleServiceThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    /** runs the app until the condition holds (Browser.waitFor), starting the services the SDK asks for */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        Browser.waitFor(() -> {
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    /**
     * Starts the DownloadServices the SDK has asked for since the last call, as Android would, and
     * runs what the main looper has to do: for a test whose Handler is the app's own.
     */
    public void runStartedServices() {
        List<Intent> started;
        try {
            started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        } catch (ConcurrentModificationException startingOne) {
            // a service's callback starts the next request meanwhile: take it on the next call
            return;
        }
        for (; startedSeen < started.size(); startedSeen++) {
            Intent intent = started.get(startedSeen);
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                services.add(Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, services.size() + 1));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the page at this address, as the purchase screen's web view loads it */
    public static String open(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
