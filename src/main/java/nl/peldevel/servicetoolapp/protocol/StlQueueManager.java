package nl.peldevel.servicetoolapp.protocol;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import nl.peldevel.servicetoolapp.protocol.stltask.StlTask;

import timber.log.Timber;

/**
 * One consumer thread takes tasks in queue order. After an async task it blocks on syncObj until
 * notifyStlConsumer, so no two requests are ever in flight.
 */
public class StlQueueManager implements StlResponseHandlerListener {

    /**
     * The queue in which all tasks are placed
     */
    private BlockingQueue<StlTask> queue;
    /**
     * Related consumer
     */
    private ExecutorService consumer;
    /**
     * The running consumer runnable object in which stl requests will be executed.
     */
    private StlConsumer stlConsumer;
    /**
     * Boolean to indicate whether the queue is active.
     */
    private volatile boolean consumerRunning = false;
    /**
     * Boolean to indicate whether the queue is waiting on a response.
     */
    private volatile boolean consumerWaiting = false;
    /**
     * Boolean to indicate if the queue has to be stopped completely.
     */
    private volatile boolean stop = false;
    /**
     * Lock and monitor on which the consumer waits for an async task's response.
     */
    private Object syncObj = new Object();
    /**
     * Set by notifyStlConsumer, cleared before each task is executed.
     */
    private volatile boolean responseNotified = false;

    public StlQueueManager() {

        queue = new LinkedBlockingQueue<>();
        queue.clear();

    }

    public void flush() {
    }

    /**
     * Does nothing while consumerRunning is true. After stop, a new consumer can only be started
     * once the old loop has exited and cleared the flag.
     */
    public void start(ActionRequestExecutor stl) {
        if (!consumerRunning) {

            stop = false;

            // Start queue consumer
            consumer = Executors.newSingleThreadExecutor();
            stlConsumer = new StlConsumer(stl);
            consumer.execute(stlConsumer);
            consumer.shutdown();

            consumerRunning = true;
        }
    }

    /**
     * The consumer is not interrupted. A consumer blocked in take sees the flag only after one
     * more task arrives.
     */
    public void stop() {
        stop = true;
        queue.clear();
    }

    public void clear() {
        queue.clear();
    }

    /**
     * Tasks added while no consumer is running are logged and dropped, not kept for later.
     */
    public void addTask(StlTask stlTask) {

        if (consumerRunning) {
            try {

                Timber.d("Added task: %s", stlTask.toString());
                queue.put(stlTask);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {

            Timber.e("Added task without the queue being active: %s", stlTask.toString());
        }

    }

    public boolean isConsumerWaiting() {
        return consumerWaiting;
    }

    // From StlResponseHandlerListener
    @Override
    public void receivedResponse() {
        consumerWaiting = false;
    }

    @Override
    public void notifyStlConsumer() {
        // Nothing to wake before the first start.
        if(stlConsumer != null) {
            synchronized (syncObj) {
                responseNotified = true;
                syncObj.notify();
                Timber.e("notify");
            }
        }
    }

    class StlConsumer implements Runnable {

        private ActionRequestExecutor m_protocol;

        /* Some protocol class that is able to send request and retrieve from queue. */
        StlConsumer(ActionRequestExecutor stl) {
            m_protocol = stl;
        }

        @Override
        public void run() {
            while (!stop) {
                try {

                    // Retrieve single request from the queue and execute it.
                    StlTask task = queue.take();
                    Timber.d("Execute Task: %s", task.toString());
                    responseNotified = false;
                    m_protocol.executeActionRequest(task);

                    // Asynchronous tasks:
                    //  Wait until the response handler notifies us, so no other task is executed
                    //  before the current task is completed. (Synchronizing asynchronous actions)

                    if (task.isAsync()) {
                        // Set before waiting so abortCurrentTaskIfBusy can tell that an async
                        // request is outstanding.
                        consumerWaiting = true;
                        synchronized (syncObj) {
                            // Released by notifyStlConsumer once the response handler has passed
                            // the response to the task.
                            while (!responseNotified) {
                                syncObj.wait();
                            }
                        }
                    }

                    consumerWaiting = false;
                    Timber.e("Notified!");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Ends infinite while-loop.

            Timber.e("Stopping STLConsumer Runnable!");
            // Cleared only here, which lets a later start create a new consumer.
            consumerRunning = false;
        }
    }

}
