package com.eg.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A full queue drops its oldest message to take the new one.
 */
class APMNodeQueueTest {

	@Test
	void fullQueueDropsTheOldestMessage() {
		APMNodeQueue<String> queue = new APMNodeQueue<String>(2);
		assertTrue(queue.enqueue("a"));
		assertTrue(queue.enqueue("b"));
		// A third enqueue at capacity 2 still succeeds; "a" is discarded.
		assertTrue(queue.enqueue("c"));
		assertEquals("b", queue.dequeue());
		assertEquals("c", queue.dequeue());
		// An empty queue gives null rather than blocking or throwing.
		assertNull(queue.dequeue());
	}
}
