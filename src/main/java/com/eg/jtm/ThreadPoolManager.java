/*
 * Keeps one process-wide pool of APMWorker threads that all take tasks from a single bounded
 * APMQueue. The first call to getThreadPoolManager with isCreate true, or to getInstance, builds
 * the singleton: it creates the queue with the given capacity and starts the given number of
 * daemon worker threads on it. submitTask then enqueues work for those threads.
 * clearThreadPoolManager calls setRunThis(false) on each worker and drops the singleton, so the
 * next getInstance builds a new queue and new threads.
 */
package com.eg.jtm;

import com.eg.apm.APMQueue;
import com.eg.apm.APMUtils;
import com.eg.apm.APMWorker;

import java.util.ArrayList;

/**
 * The Class ThreadPoolManager.
 */
public final class ThreadPoolManager {

  /** The myQueue. */
  private APMQueue<Object> myQueue = null;

  /** The Constant THREAD_NAME. */
  private static final String THREAD_NAME = "eG BTM Worker";

  /** The pool manager. */
  private static ThreadPoolManager poolManager = null;

  /** String to append at the beginning of log messages displayed on console */
  private static final String loggerDispStr = "[ThreadPoolManager]";

  /**
   * Holds the APMWorker runnables, not their Thread objects, so clearThreadPoolManager can reach
   * each worker.
   */
  private ArrayList workerList = null;

  private static final int DEFAULT_WORKERS = 5;
  private static final int DEFAULT_CAPACITY = 100000;

  private int maxQueueCapacity = DEFAULT_CAPACITY;

  private int maxWorkers = DEFAULT_WORKERS;

  /**
   * type is the number of workers and size is the queue capacity.
   */
  private ThreadPoolManager(int type,int size) {
      this.maxWorkers = type;
      this.maxQueueCapacity = size;
      workerList = new ArrayList();
      // The queue and the worker threads are always created
      this.myQueue = new APMQueue<Object>(size);
      initAllConsumers();
  }


  private void initAllConsumers() {
    // Numbering starts at 1, so the threads are named "eG BTM Worker 1" through "eG BTM Worker N".
    for (Integer pid = 1; pid <= this.maxWorkers; pid++) {
      APMWorker curWorker = new APMWorker(this.myQueue);
      Thread optilogicWorkerThread = new Thread(curWorker);
      // Daemon threads do not keep the JVM running after other threads finish.
      optilogicWorkerThread.setDaemon(true);
      optilogicWorkerThread.setName(THREAD_NAME+' '+pid);
      optilogicWorkerThread.start();
      workerList.add(curWorker);
    }

    APMUtils.startupLogger.info("{} APMQueue is created with the capacity of {} ", loggerDispStr, this.maxQueueCapacity);
    APMUtils.startupLogger.info("{} ThreadPoolManager is created with the capacity of {} ", loggerDispStr, this.maxWorkers);
    APMUtils.startupLogger.info("{} List of Workers {} : {} ", new Object[]{loggerDispStr, this.workerList.size(), this.workerList});

  }

  /**
   * Returns null when no pool exists and isCreate is false. Once a pool exists, the worker count
   * and capacity arguments are ignored.
   */
  public static ThreadPoolManager getThreadPoolManager(boolean isCreate,int type ,int capacity) {
      if (poolManager == null && isCreate ) {
          synchronized (ThreadPoolManager.class) {
              if (poolManager == null) 
                  poolManager = new ThreadPoolManager(type, capacity);
          }
      }
      return poolManager;
      }
  
  public static ThreadPoolManager getInstance(){

		// Without an existing pool, this creates one with 5 workers and a capacity of 100000.
		if (poolManager == null)
				return getThreadPoolManager(true, DEFAULT_WORKERS,DEFAULT_CAPACITY);

		else
			return poolManager;
  }

  /**
   * Submit task.
   * 
   * @param task
   *          the task
   */
  public void submitTask(Object task) {
    this.myQueue.enqueue(task);
  }

  public int getQueueSize() {
    return this.myQueue.getSize();
  }

  /**
   * Resets the worker list and the static reference; a caller still holding this instance keeps
   * the old queue.
   */
  public void clearThreadPoolManager() {
    if(this.workerList!=null && this.workerList.size()>0) {
      int size = this.workerList.size();
      APMUtils.startupLogger.warn("{} Closing all APM Java BTM worker threads ", loggerDispStr);
      APMUtils.startupLogger.info("{} Current APM Java BTM workerList size : {}", new Object[]{loggerDispStr, size, this.workerList});
      for(int i=0;i<size;i++){
      APMWorker curWorker = (APMWorker)this.workerList.get(i);
          curWorker.setRunThis(false);
      }      
    }    
    this.workerList = new ArrayList();
    poolManager = null;
  }

}
