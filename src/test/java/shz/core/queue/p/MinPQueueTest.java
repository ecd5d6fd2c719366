/*
 * Checks a MinPQueue ordered by string length: strings of equal length share one key, reverse
 * lists every element without removing any, and an emptied queue returns null from both poll and
 * peek.
 */
package shz.core.queue.p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class MinPQueueTest {
    @Test
    void keepsEqualElementsAndReversesWithoutPolling() {
        MinPQueue<String> queue = MinPQueue.of(Comparator.comparingInt(String::length));
        for (String s : List.of("bb", "a", "cc", "ddd", "e")) queue.offer(s);
        // Length 3 comes first, then the length-2 group in offer order (bb, cc), then the length-1
        // group (a, e).
        assertEquals(List.of("ddd", "bb", "cc", "a", "e"), queue.reverse());
        assertEquals(5, queue.size());
        // The head of equal elements is the last offered, so the first offered is polled last.
        assertEquals("e", queue.peek());
        assertEquals("e", queue.poll());
        // Of the length-1 strings, e was offered after a, so e is polled first and a second.
        assertEquals("a", queue.poll());
        assertEquals("cc", queue.poll());
        assertEquals(List.of("ddd", "bb"), queue.reverse());
        queue.poll();
        queue.poll();
        assertNull(queue.poll());
        assertNull(queue.peek());
    }
}
