package com.eg.jtm;

import com.eg.apm.APMNodeQueue;
import com.eg.apm.APMNodeWorker;
import com.eg.apm.APMUtils;

import java.util.ArrayList;

/**
 * Node.js twin of ThreadPoolManager: a singleton pool of daemon threads "NodeJS BTM Worker n"
 * that run APMNodeWorkers on one shared APMNodeQueue, filled by NodeClientSocketHandler with the
 * messages of the Node.js agents.
 */
public final class NodeThreadPoolManager {

  /**
   * All workers take from this one queue; it is built once per pool and never replaced.
   */
  private APMNodeQueue<Object> myQueue = null;

  private static final String THREAD_NAME = "NodeJS BTM Worker";

  private static NodeThreadPoolManager poolManager = null;

  private static final String loggerDispStr = "[NodeThreadPoolManager]";

  private ArrayList workerList = null;

  private static final int DEFAULT_WORKERS = 5;
  private static final int DEFAULT_CAPACITY = 100000;

  private int maxQueueCapacity = DEFAULT_CAPACITY;

  private int maxWorkers = DEFAULT_WORKERS;

  /**
   * type is the worker count and size the queue capacity. All workers share one queue.
   */
  private NodeThreadPoolManager(int type, int size) {
      this.maxWorkers = type;
      this.maxQueueCapacity = size;
      workerList = new ArrayList();
      this.myQueue = new APMNodeQueue<Object>(size);
      initAllConsumers();
  }

  private void initAllConsumers() {
    for (int pid = 1; pid <= this.maxWorkers; pid++) {
      APMNodeWorker curWorker = new APMNodeWorker(this.myQueue);
      Thread workerThread = new Thread(curWorker);
      // Daemon threads, so the workers never keep the JVM from exiting.
      workerThread.setDaemon(true);
      // Names run from "NodeJS BTM Worker 1" up to "NodeJS BTM Worker <maxWorkers>".
      workerThread.setName(THREAD_NAME + ' ' + pid);
      workerThread.start();
      // The list holds the Runnables, not the Threads, so clearThreadPoolManager reaches the
      // workers only through setRunThis; the threads are never interrupted or joined.
      workerList.add(curWorker);
    }

    APMUtils.startupLogger.info("{} APMNodeQueue is created with the capacity of {} ", loggerDispStr, this.maxQueueCapacity);
    APMUtils.startupLogger.info("{} NodeThreadPoolManager is created with the capacity of {} ", loggerDispStr, this.maxWorkers);
  }

  /**
   * The pool, built with the given sizes when there is none yet and isCreate is true; null when
   * there is none and isCreate is false.
   */
  public static NodeThreadPoolManager getThreadPoolManager(boolean isCreate, int type, int capacity) {
      // type and capacity count only for the call that builds the pool; later calls get the
      // existing pool whatever sizes they pass.
      if (poolManager == null && isCreate) {
          synchronized (NodeThreadPoolManager.class) {
              if (poolManager == null)
                  poolManager = new NodeThreadPoolManager(type, capacity);
          }
      }
      return poolManager;
  }

  /**
   * The pool; one with 5 workers and a capacity of 100000 when none was built yet.
   */
  public static NodeThreadPoolManager getInstance() {
      if (poolManager == null)
          return getThreadPoolManager(true, DEFAULT_WORKERS, DEFAULT_CAPACITY);
      else
          return poolManager;
  }

  public void submitTask(Object task) {
    this.myQueue.enqueue(task);
  }

  /**
   * Asks each worker to stop and drops the singleton, so the next getInstance builds a new pool.
   */
  public void clearThreadPoolManager() {
    if (this.workerList != null && this.workerList.size() > 0) {
      APMUtils.startupLogger.warn("{} Closing all APM NodeJS BTM worker threads ", loggerDispStr);
      for (int i = 0; i < this.workerList.size(); i++) {
        APMNodeWorker curWorker = (APMNodeWorker) this.workerList.get(i);
        curWorker.setRunThis(false);
      }
    }
    // myQueue is kept, so submitTask on this old instance still enqueues into the old queue after
    // the singleton is dropped.
    this.workerList = new ArrayList();
    poolManager = null;
  }

}
