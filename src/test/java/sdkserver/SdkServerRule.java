package sdkserver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import core.communication.DownloadService;
import it.norrezo.android.ticketappy.R;
import sdk.APIResponse;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the SDK server stand-in (stubs/server/sdkserver) on https://localhost:8443/ for one test,
 * knowing the reseller the test gives the SDK and the SDK's purchase-hash salt:
 * {@code @Rule public SdkServerRule sdkServer = new SdkServerRule();}, the server in
 * {@code sdkServer.server}, the SDK's replies to {@code sdkServer.handler} read with {@code await}.
 * Robolectric records the services an app starts but runs none, so await starts each
 * DownloadService the SDK asked for, as Android would, and idles the paused main looper while
 * the requests run on their own threads.
 */
public class SdkServerRule extends ExternalResource {
    public static final String RESELLER_ID = "reseller-1";
    public static final String RESELLER_KEY = "reseller-key-1";

    public SdkServer server;
    public final List<APIResponse> replies = new ArrayList<>();
    public Handler handler;
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        server = new SdkServer(8443, "localhost.p12").reseller(RESELLER_ID, RESELLER_KEY)
                .hashSalt(app.getString(R.string.sdk_hash_salt)).start();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // the message is recycled after this call: keep only its reply
                if (message.what == APIResponse.TASK_FINISHED) replies.add((APIResponse) message.obj);
            }
        };
    }

    @Override
    protected void after() {
        for (ServiceController<DownloadService> service : services) service.destroy();
        server.stop();
    }

    /** waits for the next final reply to request requestId, and takes it */
    public APIResponse await(int requestId) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                services.add(Robolectric.buildService(DownloadService.class, started).create().startCommand(0, services.size() + 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (APIResponse reply : replies) {
                if (reply.getRequestID() == requestId) {
                    replies.remove(reply);
                    return reply;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no reply to request " + requestId + "; replies: " + replies);
        return null;
    }
}
