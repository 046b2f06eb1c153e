package dev.belmera.minecraftmcp;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.Minecraft;

/**
 * Runs work from the HTTP threads on the Minecraft client thread and waits for its result.
 */
public final class ClientExecutor {
    private ClientExecutor() {
    }

    /**
     * The task's own exception is rethrown unwrapped, so its type and message reach the caller.
     */
    public static <T> T call(Callable<T> task) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        // On the client thread the task runs inline, so the wait below only ever happens on
        // another thread.
        if (minecraft.isSameThread()) return task.call();
        try {
            return minecraft.submit(() -> {
                try {
                    return task.call();
                } catch (Exception exception) {
                    // Checked exceptions cannot leave the submitted lambda, so they are wrapped
                    // here and unwrapped below.
                    throw new CompletionException(exception);
                }
            }).get();
        } catch (ExecutionException | CompletionException exception) {
            Throwable cause = exception;
            // Peels every wrapper layer; for example
            // ExecutionException(CompletionException(IOException)) yields the IOException.
            while ((cause instanceof ExecutionException || cause instanceof CompletionException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof Exception original) throw original;
            // Only a non-Exception cause, such as an Error, reaches this line.
            throw new IllegalStateException("Client task failed: " + cause, cause);
        }
    }
}
