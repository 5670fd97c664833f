/*
 * Runs submitted tasks on a fixed number of threads fed by an unbounded queue.
 */
package app.recording;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    public final ThreadPoolExecutor executor;

    public TaskExecutor(int threadsNum) {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes match, so the pool never grows past threadsNum and the 5 s
        // keep-alive does not retire core threads. A threadsNum below 1 makes the constructor
        // throw IllegalArgumentException.
        this.executor = new ThreadPoolExecutor(threadsNum, threadsNum, 5L, TimeUnit.SECONDS, queue);
    }

    public void execute(Runnable task) {
        this.executor.execute(task);
    }
}
