/*
 * Bounded FIFO buffer over a LinkedBlockingQueue whose capacity is fixed at construction. When the
 * queue is full it evicts the oldest element to make room for the new one, rather than blocking or
 * rejecting. The one-argument enqueue tries an add; if the queue is full, it polls away the head
 * and hands off to the two-argument enqueue for one last attempt. Dequeue never blocks and yields
 * null when the queue is empty.
 */
package com.eg.apm;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public final class APMNodeQueue<E> implements CustomQueue<E> {

	private Queue<E> queue = null;
	private int maxLimit = 0;
	
	protected String loggerDispStr = "[APMNodeQueue]";
	
	public APMNodeQueue(int maxLimit)
	{
		this.maxLimit = maxLimit;
		this.queue =  new LinkedBlockingQueue<>(this.maxLimit);
	}

	/**
	 * Worked case with capacity 2 holding a then b: adding c throws IllegalStateException, a is
	 * polled and dropped, and the retry stores c, leaving b then c. A null element makes add throw
	 * NullPointerException, which the generic catch logs before returning false.
	 */
	public boolean enqueue(E element)
	{
		try {
			return queue.add(element);
		} catch (IllegalStateException e) {
			int  queueSize = queue.size();
			APMUtils.nodejsLogger.warn(loggerDispStr + "Could not add element to Queue, queue size is "+queueSize);	
			try {
				queue.poll();
				APMUtils.nodejsLogger.warn(loggerDispStr + "Removed and Discarded the old(head) elements from queue");
			} catch (Exception e1) {
				APMUtils.nodejsLogger.warn(loggerDispStr + "Could not delete element from Queue, due to the exception ", e1);				
			}
			APMUtils.nodejsLogger.debug(loggerDispStr + "Attempting to add element into queue after removing old(head) element");
			return enqueue(element, true); // Once again re-try to add element after removing old(head) element
		} catch (Exception e) {
			APMUtils.nodejsLogger.warn(loggerDispStr + "Could not add element to queue, due to the exception ", e);
		}
		return false;
	}
	
	/**
	 * Makes a single attempt with no eviction. If another producer takes the freed slot first, the
	 * element is logged and dropped, and false is returned.
	 */
	public boolean enqueue(E element, boolean retry)
	{
		try {
			return queue.add(element);
		} catch (IllegalStateException e) {
			int  queueSize = queue.size();
			APMUtils.nodejsLogger.warn(loggerDispStr + "The second attempt to add element into queue is failed. Queue size is : "+queueSize);
			APMUtils.nodejsLogger.warn(loggerDispStr + "Discarding element .... "+element.toString());
			return false;
		}  catch (Exception e) {
			APMUtils.nodejsLogger.warn(loggerDispStr + "Could not add element to Queue, due to the exception ", e);
		}
		return false;		
	}

	public E dequeue()
	{
		Object o = null;
		try {
			o = queue.poll();
		} catch (Exception e) {			
			APMUtils.nodejsLogger.warn(loggerDispStr + "Could not delete element from Queue, due to the exception ", e);			
		}
		return (E)o;
	}

	final void clearQueue(){
		try {
			queue.clear();
		} catch (Exception e) {			
			APMUtils.nodejsLogger.warn(loggerDispStr + "Could not clear elements from Queue, due to the exception ", e);			
		}
	}
	
	public int getSize(){
		return queue.size();
	}
	
}
