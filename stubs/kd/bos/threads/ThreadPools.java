// Stand-in for the host platform's thread pools: work runs in the caller's thread, so a run is repeatable.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }
}
