/*
 * Lazily creates one cached thread pool. This class serves as the pool's ThreadFactory and wraps
 * the pool's original factory to lower thread priority. runParallel submits the same Runnable
 * threadCount times and blocks until every copy finishes, so the Runnable must share out the work
 * itself, for example through a shared counter. threadCount starts at the processor count.
 */
package com.quarebex.stacker.engine;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Keeps track of the number of CPU cores available and
 * runs parallel work on a shared thread pool.
 */
public class CoreCounter implements ThreadFactory {
  static CoreCounter factory;
  static ThreadPoolExecutor executor = null;
  static ThreadFactory defaultFactory = null;
  static int processorCount;
  static int threadCount;
  private static boolean initialized = false;
  public static int workerCount = 1;

  private static void initPool() {
    if (!initialized) {
      factory = new CoreCounter();
      processorCount = Runtime.getRuntime().availableProcessors();
      threadCount = processorCount;
      executor = (ThreadPoolExecutor) Executors
          .newCachedThreadPool();
      // The original factory is captured before this one is installed; otherwise newThread would
      // call itself.
      defaultFactory = executor.getThreadFactory();
      executor.setThreadFactory(factory);
      initialized = true;
    }
  }

  public Thread newThread(Runnable rl) {
    Thread t = defaultFactory.newThread(rl);
    // Priority 4 is one step below Thread.NORM_PRIORITY, which is 5.
    t.setPriority(4);
    return t;
  }

  /**
   * Get the number of processors available.
   * @return The number of processors
   */
  public static int getProcessorCount() {
    initPool();
    return processorCount;
  }

  static long statCountA = 0;
  static long statCountB = 0;
  static long statCountC = 0;
  public static long submittedTasks = 0;

  /**
   * Run a routine once per thread in parallel and wait for all of them.
   * @param runable The routine
   */
  public static void runParallel(Runnable runable) {
    submittedTasks++;
    initPool();
   
    Future<?> futures[] = new Future[threadCount];
    for (int index = 0; index < threadCount; index++) {
      futures[index] = executor.submit(runable);
    }
    for (Future<?> future : futures) {
      try {
        // Waits on the tasks in order. The first failure or interrupt is rethrown as a
        // RuntimeException, and later tasks are not waited for.
        future.get();
      } catch (InterruptedException exception) {
        throw new RuntimeException(exception);
      } catch (ExecutionException exception) {
        throw new RuntimeException(exception);
      }
    }
  }
  
  /**
   * n of 0 makes runParallel submit nothing and return at once.
   */
  public static void setThreadCount(int n) {
    initPool();
    threadCount = n;
  }
  
  public static int getThreadCount() {
    initPool();
    return threadCount;
  }

}
