package PribeNex;

import java.util.Vector;

/**
 * The thread that runs the queued requests of an HttpCommunicator one after another.
 */
final class RequestWorker extends Thread {

    /** Set to drop the request being run; cleared when the next one starts. */
    volatile boolean cancelled = false;

    private HttpCommunicator communicator;

    RequestWorker(HttpCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Takes requests from the front of the pending queue in arrival order under the communicator's
     * lock. Each request runs outside the lock so new ones can be queued meanwhile.
     */
    public void run() {
        while (HttpCommunicator.isRunning(this.communicator)) {
            HttpRequest request;
            int[] lock = HttpCommunicator.getLock(this.communicator);
            synchronized (lock) {
                Vector pending = HttpCommunicator.getPending(this.communicator);
                if (pending.size() == 0) {
                    try {
                        // A notify or an interrupt only wakes the loop. It then rechecks isRunning
                        // and the queue before taking anything.
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                request = (HttpRequest) pending.elementAt(0);
                pending.removeElementAt(0);
            }
            // Cleared before each request so a cancel aimed at the previous one does not drop this
            // one.
            this.cancelled = false;
            HttpCommunicator.runRequest(this.communicator, request, this, false);
        }
    }
}
