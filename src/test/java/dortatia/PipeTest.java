/*
 * Exercises Pipe's blocking reads: a written char is read back, a read with a timeout and no data
 * throws TimeoutException, a closed pipe reads -1 and wakes a waiting reader, and a Consumer stops
 * once the thread that wrote has ended.
 */
package dortatia;

import static org.junit.Assert.*;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class PipeTest {

    @Test
    public void readsWhatIsWrittenAndTimesOutWhenNothingComes() throws Exception {
        Pipe pipe = new Pipe();
        pipe.open();
        pipe.setTimeout(200);
        pipe.write('x');
        assertEquals('x', pipe.read());
        long start = System.currentTimeMillis();
        try {
            pipe.read();
            fail("no data: the read times out");
        } catch (TimeoutException expected) {
            // The 150 ms bound leaves slack below the 200 ms timeout for clock granularity.
            assertTrue(System.currentTimeMillis() - start >= 150);
        }
        pipe.close();
        assertEquals(-1, pipe.read());

        // a reader waiting with no timeout ends when the pipe is closed
        final Pipe waited = new Pipe();
        waited.open();
        final int[] read = {0};
        Thread reader = new Thread(() -> {
            try {
                read[0] = waited.read();
            } catch (Exception e) {
                // -2 marks an exception, so it cannot be mistaken for the -1 of a closed pipe.
                read[0] = -2;
            }
        });
        reader.start();
        // The pause lets the reader block in read before close runs.
        Thread.sleep(100);
        waited.close();
        reader.join(2000);
        assertFalse("the reader is woken", reader.isAlive());
        assertEquals(-1, read[0]);
    }

    @Test
    public void consumerStopsWhenTheWriterIsGone() throws Exception {
        final Pipe pipe = new Pipe();
        pipe.open();
        Thread writer = new Thread(() -> pipe.write('a'));
        writer.start();
        writer.join();

        Consumer consumer = new Consumer(pipe);
        consumer.start();
        consumer.join(3000);
        assertFalse("the consumer stops at the first IOException", consumer.isAlive());
    }
}
