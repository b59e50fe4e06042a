/*
 * Checks that TaskRunner drops a queued task when a task that isSameAs it is submitted, runs the
 * others in order, and ends its worker thread on shutdown.
 */
package dortatia;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskRunnerTest {

    /** Records its name when run; tasks with the same kind are the same */
    static class NamedTask extends Task {
        final String kind, name;
        final List<String> ran;
        final CountDownLatch gate;

        NamedTask(String kind, String name, List<String> ran, CountDownLatch gate) {
            this.kind = kind; this.name = name; this.ran = ran; this.gate = gate;
        }

        @Override
        public boolean isSameAs(Task other) {
            // Sameness goes by kind only, so a1 and a2 count as the same task while their names
            // stay distinct in the record.
            return other instanceof NamedTask && ((NamedTask) other).kind.equals(kind);
        }

        @Override
        public void run() {
            try {
                // A task waits on its gate before recording; an interrupt ends it without a
                // record.
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            ran.add(name);
        }
    }

    @Test
    public void dropsQueuedDuplicateAndRunsTheRest() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<String>();
        CountDownLatch gate = new CountDownLatch(1);
        // A latch at zero lets await return at once, so these tasks run as soon as they are taken.
        CountDownLatch open = new CountDownLatch(0);
        TaskRunner runner = new TaskRunner("test");

        runner.submit(new NamedTask("block", "blocker", ran, gate));
        Thread.sleep(100); // the blocker is taken and holds the runner
        runner.submit(new NamedTask("a", "a1", ran, open));
        runner.submit(new NamedTask("b", "b1", ran, open));
        // a2 matches the queued a1, and the expected order blocker, b1, a2 shows a1 dropped and a2
        // run in its own later place.
        runner.submit(new NamedTask("a", "a2", ran, open));
        gate.countDown();

        long deadline = System.currentTimeMillis() + 5000;
        while (ran.size() < 3 && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        runner.shutdown(true);
        Thread.sleep(50);
        assertEquals(java.util.Arrays.asList("blocker", "b1", "a2"), ran);
        // The runner's worker carries the name given to its constructor, "test", so it is found
        // here among all live threads.
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (worker.getName().equals("test")) {
                worker.join(2000);
                assertFalse("the idle worker ends at shutdown", worker.isAlive());
            }
    }
}
