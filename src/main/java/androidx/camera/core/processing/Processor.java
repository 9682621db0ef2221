package androidx.camera.core.processing;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * A class that can process an input into an output.
 *
 * @param <I> Input type
 * @param <O> Output type
 */
public interface Processor<I, O> {

    /**
     * Runs on a worker thread and must never return null.
     */
    @WorkerThread
    @NonNull
    O process(@NonNull I input);
}
