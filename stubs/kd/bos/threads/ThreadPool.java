// Stand-in for the host platform's thread pool: tasks run at once in the caller's thread.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ThreadPool {
    /**
     * Unlike a real pool, the task finishes before submit returns, so get never waits.
     */
    public <T> Future<T> submit(Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        try {
            f.complete(task.call());
        } catch (Exception e) {
            f.completeExceptionally(e);
        }
        return f;
    }

    public void execute(Runnable task) {
        task.run();
    }

    public void close() {
    }

    public Future<?> submit(Runnable task) {
        CompletableFuture<Object> f = new CompletableFuture<>();
        try {
            task.run();
            f.complete(null);
        } catch (RuntimeException e) {
            f.completeExceptionally(e);
        }
        return f;
    }
}
