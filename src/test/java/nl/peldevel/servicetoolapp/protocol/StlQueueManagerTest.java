/*
 * Runs two async tasks through StlQueueManager with a consumer that signals completion before
 * returning, and checks that both still run within five seconds.
 */
package nl.peldevel.servicetoolapp.protocol;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.protocol.stltask.StlTask;

import org.junit.Test;

/**
 * The queue that runs every request of the device screens one at a time.
 */
public class StlQueueManagerTest {

    /**
     * The task does nothing when run, allows no states and reports itself as async, so the queue
     * has to wait for notifyStlConsumer before it moves on to the next task.
     */
    private static StlTask asyncTask() {
        return new StlTask("1") {
            @Override
            public void executeRequest(ServiceToolInterface stl) {
            }

            @Override
            public void handleResponse(String serializedResponse) {
            }

            @Override
            public Set<StlStateUpdater.STL_STATE> getAllowedStates() {
                return Collections.emptySet();
            }

            @Override
            public boolean isAsync() {
                return true;
            }
        };
    }

    @Test
    public void anAnswerBeforeTheWaitStillLetsTheNextTaskRun() throws InterruptedException {
        StlQueueManager queue = new StlQueueManager();
        // A count of 2 is reached only if the second task runs, which it does only when the first
        // task's early notification is not lost.
        CountDownLatch executed = new CountDownLatch(2);
        // A gateway that answers at once notifies before the consumer starts to wait.
        queue.start(task -> {
            executed.countDown();
            queue.notifyStlConsumer();
        });
        queue.addTask(asyncTask());
        queue.addTask(asyncTask());
        assertTrue(executed.await(5, TimeUnit.SECONDS));
        // Stops the queue's consumer after the check.
        queue.stop();
    }
}
