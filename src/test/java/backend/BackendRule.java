package backend;

import org.junit.rules.ExternalResource;

import java.net.BindException;

/**
 * Runs the app backend stand-in (stubs/server/backend) on http://localhost:8090/ for one test:
 * {@code @Rule public BackendRule backend = new BackendRule();}, its state in {@code backend.state()}.
 * While another test run holds the port, it waits for it (up to a minute).
 */
public class BackendRule extends ExternalResource {
    public final BackendServer server = new BackendServer();

    public BackendState state() {
        return server.state;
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
        server.stop();
    }
}
