package backend;

/**
 * Test helper: makes one action of the backend stand-in answer status "ko" with the code and
 * message given, as the real backend does when it fails.
 */
public final class Failing {
    private Failing() {
    }

    public static void answerKo(BackendRule backend, String api, String action, String code, String message) {
        backend.server.on(api, action, call -> {
            throw new BackendServer.Fault(code, message);
        });
    }
}
