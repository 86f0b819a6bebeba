/*
 * Runs one task on several pool threads at once and waits until all of them finish. initialize
 * builds the static state lazily on the first call to any public method. That state is a cached
 * thread pool whose threads come from this class's newThread, plus a thread limit. The limit
 * starts at the processor count and can be changed through setThreadCount, or from the preferences
 * read by configureThreadCount.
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

public class ParallelExecutor implements ThreadFactory
{
  static ParallelExecutor instance;
  static ThreadPoolExecutor pool = null;
  static ThreadFactory defaultFactory = null;
  static int processorsReported;
  static int processorLimit;
  private static boolean initialized=false;

  private static void initialize()
  {  if (initialized==false)
    {  instance = new ParallelExecutor();
       processorsReported = Runtime.getRuntime().availableProcessors();
       processorLimit = processorsReported;
       pool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
       defaultFactory = pool.getThreadFactory();
       // Installs this object as the pool's factory while keeping the pool's original factory in
       // defaultFactory, which newThread delegates to.
       pool.setThreadFactory(instance);
       initialized = true;
    }
  }

  public static int defaultPriority = 1;

  public Thread newThread(Runnable r)
  { Thread result = defaultFactory.newThread(r);
    // Pool threads run at priority 4, just below Java's normal priority of 5.
    result.setPriority(4);
    return result;
  }

  public static int getProcessorCount()
  { initialize();
    return processorsReported;
  }

  static long
     elapsedNanos=0, 
     accumulatedNanos=0, 
     startNanos=0,
     idleNanos=0;
  public static long callCount = 0;

  // Runs the command once on each of the configured number of pool threads and waits for all of them.
  public static void runParallel(Runnable command)
  { final AtomicLong taskNanos = new AtomicLong(0);
    callCount+=1;
    initialize();
    int processors = processorLimit;
    Future<?>[] futures = new Future<?>[processors];
    long currentTaskStart = System.nanoTime();

    final Runnable timingWrapper = new Runnable()
    {
      public void run() 
      {
        command.run();
        taskNanos.addAndGet(System.nanoTime() - currentTaskStart);
      }
    };
    // The same Runnable is submitted once per allowed thread, so command has to divide the work
    // itself. With a limit of 0 nothing runs and the method returns at once.
    for(int iter = 0; iter<processors; iter +=1)
    { futures[iter] = pool.submit(timingWrapper); }
    for (Future<?> future : futures)
    { try   { future.get(); }
      catch (InterruptedException e)  {  throw new RuntimeException(e); }
      catch (ExecutionException e)  { throw new RuntimeException(e);  }
    }
  }


  public static void setThreadCount(int count)
  { initialize();
    processorLimit = count;
  }

  public static void configureThreadCount() 
  { GuiProperties properties = AppContext.getProperties();
    if (properties.getBoolean(PreferenceDefaults.useAllCores)) 
    { int cores = getProcessorCount();
      setThreadCount(cores); } 
    else 
    { initialize();
      int cores = properties.getInt(PreferenceDefaults.selectedNumberOfCores);
      // A selected count above the reported processors is capped; for example, 16 on an
      // 8-processor machine becomes 8.
      if (cores>processorsReported)
      { cores = processorsReported; }
      setThreadCount(cores);
    }
  }
  
  public static int getThreadCount()
  { initialize();
    return processorLimit;
  }
  
}
