package app.closeables;

import java.io.Closeable;

public abstract class Closeables {
    /**
     * Does nothing for a null closeable. With no cause, a close failure propagates. With a cause,
     * a close failure is added to the cause as suppressed and is not thrown.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                    return;
                } catch (Throwable closeFailure) {
                    kotlin.ExceptionsKt.addSuppressed(cause, closeFailure);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Lets a checked IOException from close escape without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so any Throwable passes through unchanged. The return type only lets
        // callers write "throw".
        throw (T) thrown;
    }
}
