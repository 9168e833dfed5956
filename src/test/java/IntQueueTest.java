/*
 * Checks IntQueue's ring buffer, a plain int array driven by static calls: first in, first out,
 * wrapping past the end, -1 from an empty queue, and a full queue ignoring new values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** IntQueue, the ring buffer of key events and of the waiter's path. */
public class IntQueueTest {

	@Test
	public void valuesWrapAroundTheEnd() {
		int[] queue = IntQueue.createBuffer(3);
		IntQueue.offer(queue, 1);
		IntQueue.offer(queue, 2);
		IntQueue.offer(queue, 3);
		assertEquals(1, IntQueue.poll(queue));
		// The poll freed one place, so the fourth value fits after wrapping.
		IntQueue.offer(queue, 4);
		assertEquals(2, IntQueue.poll(queue));
		assertEquals(3, IntQueue.poll(queue));
		assertEquals(4, IntQueue.peek(queue));
		assertEquals(4, IntQueue.poll(queue));
		assertEquals(-1, IntQueue.poll(queue));
	}

	@Test
	public void fullQueueDropsNewValues() {
		int[] queue = IntQueue.createBuffer(2);
		IntQueue.offer(queue, 1);
		IntQueue.offer(queue, 2);
		IntQueue.offer(queue, 3);
		assertEquals(1, IntQueue.poll(queue));
		assertEquals(2, IntQueue.poll(queue));
		assertEquals(-1, IntQueue.poll(queue));
	}
}
