package app.recording;

import java.util.concurrent.BlockingQueue;

/**
 * Writes queued touch events to the session stream until its thread is interrupted.
 */
public class QueueConsumer implements Runnable {
    public final BlockingQueue queue;

    public QueueConsumer(BlockingQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                EventLogger.logTouch((TouchEvent) queue.take());
            }
        } catch (InterruptedException e) {
            UserXLog.logInfoTagged("QueueConsumer", "stopped");
        }
    }
}
