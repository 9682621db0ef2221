package backend;

import it.norrezo.android.appengine.library.apiclient.APIClient;

import okhttp3.OkHttpClient;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app backend stand-in (stubs/server/backend) on http://localhost:8090/ for one test:
 * {@code @Rule public BackendRule backend = new BackendRule();}, its state in {@code backend.state()}.
 * While another test run holds the port, it waits for it (up to a minute). The app's requests
 * still running when the test ends are cancelled, and ended, before the server stops: a reply
 * that came later would reach the next test (Robolectric empties the main looper only once, when
 * the test ends).
 */
public class BackendRule extends ExternalResource {
    public final BackendServer server = new BackendServer();

    public BackendState state() {
        return server.state;
    }

    /** makes one action answer status "ko" with the code and message given, as the real backend does when it fails */
    public void answerKo(String api, String action, String code, String message) {
        server.on(api, action, call -> {
            throw new BackendServer.Fault(code, message);
        });
    }

    @Override
    protected void before() throws Throwable {
        for (long deadline = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try {
                server.start();
                return;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > deadline) throw busy;
            }
        }
    }

    @Override
    protected void after() {
        try {
            Field field = APIClient.class.getDeclaredField("clients");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<OkHttpClient> clients = new ArrayList<>((List<OkHttpClient>) field.get(APIClient.INSTANCE));
            APIClient.INSTANCE.cancelAllConnections();
            for (OkHttpClient client : clients) {
                for (long deadline = System.currentTimeMillis() + 10_000; client.dispatcher().runningCallsCount()
                        + client.dispatcher().queuedCallsCount() > 0 && System.currentTimeMillis() < deadline; ) {
                    Thread.sleep(10);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            server.stop();
        }
    }
}
