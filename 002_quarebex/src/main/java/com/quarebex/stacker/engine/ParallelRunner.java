/*
 * Keeps one lazily created cached thread pool whose threads run one step below normal priority,
 * and runs a task by submitting the same Runnable threadCount times and blocking until every copy
 * ends. Tasks therefore split the work among themselves, for example through a shared counter; the
 * thread count defaults to the processor count and can be set directly or from preferences.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

/** Runs a task concurrently on a pool of worker threads */
public class ParallelRunner 
implements ThreadFactory {

  static ParallelRunner threadFactory;
  static ThreadPoolExecutor pool = null;
  static ThreadFactory defaultThreadFactory = null;
  static int cpuCount, threadCount;
  private static boolean initialized = false;
  public static int defaultThreads = 1;

  private static void initialize() {
    if (!initialized) {
      threadFactory = new ParallelRunner();
      cpuCount = Runtime.getRuntime().availableProcessors();
      threadCount = cpuCount; // default
      pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
      // The pool's own factory is saved before being replaced, so newThread delegates to it
      // instead of calling itself.
      defaultThreadFactory = pool.getThreadFactory();
      pool.setThreadFactory(threadFactory);
      initialized = true;
    }
  }

  @Override
  //
  // Creates a thread at lower than default priority
  public Thread newThread(Runnable r) {
    Thread t = defaultThreadFactory.newThread(r);
    t.setPriority(Thread.NORM_PRIORITY-1);
    return t;
  }

  public static int getCpuCount() {
    initialize();
    return cpuCount;
  }

  static long timingA = 0L;
  static long timingB = 0L;
  static long timingC = 0L;
  static long timingD = 0L;
  public static long taskCount = 0L;

  /**
   * Runs the task on each thread, and forces the calling thread to wait for completion
   * of all tasks
   */
  public static void runParallel( Runnable task ) {
    final AtomicLong busyNanos = new AtomicLong(0L);
    taskCount++;
    initialize();
    // With threadCount 0 nothing is submitted and the call returns without running the task.
    final Future[] futures = new Future[threadCount];
    final long start = System.nanoTime();

    final Runnable thunk = new Runnable() {
      @Override
      public void run() {
        task.run();
        busyNanos.addAndGet(System.nanoTime() - start);
      }
    };
    for (int i = 0; i < threadCount; ++i ) {
      futures[i] = pool.submit( thunk );
    }

    // wait for all threads to finish
    for(Future future: futures) {
      try {
        // The caller resumes only after every copy has finished; a failure in any copy is rethrown
        // wrapped in a RuntimeException, and later futures are then not awaited.
        future.get();
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      } catch (ExecutionException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  public static void setThreadCount(int i) {
    initialize();
    threadCount = i;
  }

  public static void setThreadCountFromPreferences() {
    GuiProperties properties = Project.getPreferences();
    if (properties.getBoolean( PreferenceDefaults.useAllCoresKey ))
      setThreadCount( getCpuCount() );
    else {
      int coreCount = properties.getInt( PreferenceDefaults.selectedNumberOfCoresKey );
      // The stored core count is capped at the processor count but not raised, so a stored 0
      // passes through.
      if (coreCount > getCpuCount()) coreCount = getCpuCount();
      setThreadCount( coreCount );
    }
  }

  public static int getThreadCount() {
    initialize();
    return threadCount;
  }

}
