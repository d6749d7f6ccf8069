/*
 * Wraps a bounded LinkedBlockingQueue so producers never block. When the queue is full, enqueue
 * drops the oldest element and retries once through the two-argument overload, which gives up
 * instead of evicting again. Consumers either poll without waiting or block in dequeue(boolean)
 * until an element arrives. Failures are logged and reported as false or null rather than thrown.
 */
package com.eg.apm;

import java.util.concurrent.LinkedBlockingQueue;

public final class APMQueue<E> implements CustomQueue<E> 
{
	private LinkedBlockingQueue<E> queue = null ;
	private int maxLimit = 0 ;
	protected String loggerDispStr = "[APMQueue]" ;
	
	/**
	 * maxItems must be positive, since LinkedBlockingQueue rejects a zero or negative capacity
	 * with IllegalArgumentException.
	 */
	public APMQueue( int maxItems )
	{
		maxLimit = maxItems ;
		queue = new LinkedBlockingQueue<E>( maxLimit ) ;
	}
	

	@Override
	public boolean enqueue(E element) 
	{
		boolean status = false ;
		
		try
        {
			// add throws IllegalStateException when the queue is full instead of blocking. A null
			// element throws NullPointerException, which the generic catch turns into false.
			// Example: with capacity 2 holding A and B, enqueue C fails, poll drops A, and the
			// retry leaves B and C.
			status = queue.add( element )  ;    
        }
        catch( IllegalStateException e )
        {
        	int size = queue.size() ;
        	APMUtils.btmLogger.warn( "{} Could not add element to Queue, queue size is {} " , loggerDispStr , size ) ;
        	try
        	{
        		queue.poll() ;
        		APMUtils.btmLogger.warn( "{} Removed and Discarded the old(head) elements from queue " , loggerDispStr ) ;
        	}
        	catch( Exception exe )
        	{
        		APMUtils.btmLogger.warn( "{} Could not delete element from Queue, due to the exception {} " , loggerDispStr , exe ) ;
        	}
        	APMUtils.btmLogger.debug( "{} Attempting to add element into queue after removing old(head) element " , loggerDispStr ) ;
        	// The retry uses the overload that does not evict, so each call drops at most one
        	// element. It can still fail if another producer fills the freed slot first.
        	status = enqueue( element , true ) ;
        }
        catch( Exception e )
        {
        	status = false ;
        	APMUtils.btmLogger.warn( "{} Could not add element to queue, due to the exception {} " , loggerDispStr , e ) ;
        }
        
        return status ;
	}

	public boolean enqueue(E element, boolean notused) 
	{
		boolean status = false ;
		
		try
        {
			status = queue.add( element )  ;    
        }
        catch( IllegalStateException e )
        {
        	int size = queue.size() ;
        	APMUtils.btmLogger.warn( "{} The second attempt to add element into queue is failed. Queue size is : {} " , loggerDispStr , size ) ;
        	APMUtils.btmLogger.warn( "{} Discarding element .... {} " , loggerDispStr , element.toString() );
        	status = false ;
        }
        catch( Exception e )
        {
        	status = false ;
        	APMUtils.btmLogger.warn( "{} Could not add element to Queue, due to the exception {} " , loggerDispStr , e ) ;
        }
        
        return status ;
	}
	
	
	@Override
	public E dequeue() 
	{
		E element = null ;
		
		try
		{
			// Returns null at once when the queue is empty.
			element =  queue.poll()  ;    
		}
		catch( Exception e )
		{
			APMUtils.btmLogger.warn( "{} Could not delete element from Queue, due to the exception {} " , loggerDispStr , e ) ;
		}
		
		return element ;
	}

	
	public E dequeue( boolean notused ) 
	{
		E element = null ;
		
		try
		{
			// An interrupt while waiting is caught and logged, so null is returned in that case
			// too.
			element =  queue.take()    ;  //Take Waits for the queue , if there are no elements
		}
		catch( Exception e )
		{
			APMUtils.btmLogger.warn( "{} Could not delete element from Queue, due to the exception " , loggerDispStr , e ) ;
		}
		
		return element ;
	}

	
	final void clearQueue()
	{
		try
		{
			queue.clear() ;  // This clear the queue
		}
		catch( Exception e )
		{
			APMUtils.btmLogger.warn( "{} Could not clear elements from Queue, due to the exception {} " , loggerDispStr , e ) ;
		}
	}
	
	public int getSize()
	{
		return queue.size() ;
	}
}
