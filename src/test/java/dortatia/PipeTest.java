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
            assertTrue(System.currentTimeMillis() - start >= 150);
        }
        pipe.close();
        assertEquals(-1, pipe.read());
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
