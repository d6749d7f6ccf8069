package com.eg.apm;

/**
 * The queue between the offload socket handlers and their worker threads (APMQueue, APMNodeQueue).
 */
public interface CustomQueue<E> {

	boolean enqueue(E element);

	E dequeue();
}
