/*
 * Checks how WorkerThread behaves around start and stop. start(null) must throw, and after stop
 * posts are dropped and sends return false. stopSafely must still run work that is already queued,
 * and a listener must see both what and obj of a message. Latches carry each result from the
 * worker thread to the test thread, with a five-second limit.
 */
package com.lge.lib.lgcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lge.lib.lgcast.common.WorkerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {

    @Test
    public void startWithoutListenerThrows() {
        // Uses the constructor rather than create, so start is called directly with the null
        // listener.
        assertThrows(IllegalArgumentException.class, () -> new WorkerThread("worker").start(null));
    }

    @Test
    public void postsAndSendsAreDroppedAfterStop() throws Exception {
        WorkerThread worker = WorkerThread.create("worker");
        worker.stop();

        AtomicBoolean ran = new AtomicBoolean();
        worker.post(() -> ran.set(true));
        assertFalse(worker.sendMessage("message"));
        assertFalse(worker.sendWhatMessage(1, "message"));
        assertFalse(ran.get());
    }

    @Test
    public void stopSafelyStillDeliversWhatIsDue() throws Exception {
        CountDownLatch release = new CountDownLatch(1), delivered = new CountDownLatch(1);
        WorkerThread worker = WorkerThread.create("worker");
        // The first task blocks the worker until release, so the second task is still queued when
        // stopSafely is called. Its countDown shows that queued work still runs.
        worker.post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        worker.post(delivered::countDown);

        worker.stopSafely();
        release.countDown();
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void listenerGetsWhatAndObject() throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        // An array, because the lambda can only capture effectively final variables. It is written
        // on the worker thread and read only after await, and the latch makes those writes visible
        // to the test thread.
        Object[] got = new Object[2];
        WorkerThread worker = WorkerThread.createWithListener("worker", message -> {
            got[0] = message.what;
            got[1] = message.obj;
            handled.countDown();
        });

        assertTrue(worker.sendWhatMessage(3, "object"));
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertEquals(3, got[0]);
        assertEquals("object", got[1]);
        worker.stop();
    }
}
