/*
 * Exposes a named thread pool as a managed service. getObjectName takes the pool name from the
 * registered object name, initService creates the pool for that name, and starting or stopping the
 * service starts or stops the pool. Each attribute getter and setter forwards to the pool, and
 * each setter then sends an attribute change notification with the old and new value. The static
 * lookup methods find a registered service by its object name and return its pool, falling back to
 * the pool named "default".
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;

/**
 * A thread pool is a pool of threads that is used to execute jobs
 * asynchronously and allows concurrent execution of those jobs.
 * 
 */
public class ThreadPoolService extends Service implements ThreadPoolServiceMBean
{
   /** The service name for the threadpool service. */
   public static final String SERVICE_NAME = "ThreadPool";
      
   /**
    * Set by getObjectName and read by initService, so the pool is named after the "name" key of
    * the object name this service was registered under.
    */
   private String poolName;
   /**
    * Null until initService runs; every attribute accessor dereferences it, so calling one earlier
    * throws NullPointerException.
    */
   private ThreadPool threadPool;

   /** Construct a ThreadPoolService. */   
   public ThreadPoolService()
   {
      super(SERVICE_NAME);
   }
   
   protected ObjectName getObjectName(MBeanServer server, ObjectName name)
      throws Exception
   {
      // getKeyProperty returns null when the object name has no "name" key, and that null then
      // ends up in the logger name ("service.ThreadPool.null") and is passed to initService.
      poolName = name.getKeyProperty("name");
      setLogger(Logger.getLogger("service.ThreadPool." + poolName));
      return name;
   }
   
   // ThreadPoolServiceMBean
   // ======================
   
   public int getMinSpareThreads()
   {
      return threadPool.getMinSpareThreads();
   }
   
   public void setMinSpareThreads(int minspare)
   {
      // The old value is read before the change so the notification can report both values; the
      // new value reported is the argument as passed, not a value read back from the pool
      // afterwards.
      int old = threadPool.getMinSpareThreads();
      threadPool.setMinSpareThreads(minspare);
      sendAttributeChangeNotification("MinSpareThreads", "java.lang.Integer",
         new Integer(old), new Integer(minspare));
   }
   
   public int getMaxSpareThreads()
   {
      return threadPool.getMaxSpareThreads();
   }
   
   public void setMaxSpareThreads(int maxspare)
   {
      int old = threadPool.getMaxSpareThreads();
      threadPool.setMaxSpareThreads(maxspare);
      sendAttributeChangeNotification("MaxSpareThreads", "java.lang.Integer",
         new Integer(old), new Integer(maxspare));
   }

   public int getMaxThreads()
   {
      return threadPool.getMaxThreads();
   }
   
   public void setMaxThreads(int max)
   {
      int old = threadPool.getMaxThreads();
      threadPool.setMaxThreads(max);
      sendAttributeChangeNotification("MaxThreads", "java.lang.Integer",
         new Integer(old), new Integer(max));
   }
   
   public int getMaxQueueSize()
   {
      return threadPool.getMaxQueueSize();
   }
   
   public void setMaxQueueSize(int size)
   {
      int old = threadPool.getMaxQueueSize();
      threadPool.setMaxQueueSize(size);
      sendAttributeChangeNotification("MaxQueueSize", "java.lang.Integer",
         new Integer(old), new Integer(size));
   }
   
   public int getIdleTimeout()
   {
      // The pool keeps milliseconds and this attribute is whole seconds, so the division
      // truncates: 90500 ms reads as 90.
      return (int)(threadPool.getIdleTimeout() / 1000L);
   }
   
   public void setIdleTimeout(int secs)
   {
      int old = (int)(threadPool.getIdleTimeout() / 1000L);
      // Multiplying by a long keeps the product from overflowing int, so 90 seconds becomes 90000
      // ms; the old value is truncated the same way as in the getter.
      threadPool.setIdleTimeout(secs * 1000L);
      sendAttributeChangeNotification("IdleTimeout", "java.lang.Integer",
         new Integer(old), new Integer(secs));
   }
   
   public int getPriority()
   {
      return threadPool.getPriority();
   }
   
   public void setPriority(int priority)
   {
      int old = threadPool.getPriority();
      // If the pool rejects the priority by throwing, the exception propagates before the
      // notification line, so no change is announced.
      threadPool.setPriority(priority);
      sendAttributeChangeNotification("Priority", "java.lang.Integer",
         new Integer(old), new Integer(priority));
   }
   
   public Stats getStats()
   {
      return threadPool.getStats();
   }

   // Monitoring operations
   
   public CompositeData getStatsData()
   {
      return this.threadPool.getStatsData();
   }
   
   public int getCreateCount()
   {
      return threadPool.getCreateCount();
   }

   public int getDestroyCount()
   {
      return threadPool.getDestroyCount();
   }

   public int getCurrentThreadCount()
   {
      return threadPool.getCurrentThreadCount();
   }
   
   public int getMaxThreadCount()
   {
      return threadPool.getMaxThreadCount();
   }
   
   public int getAvailableThreadCount()
   {
      return threadPool.getAvailableThreadCount();
   }

   public int getMaxAvailableThreadCount()
   {
      return threadPool.getMaxAvailableThreadCount();
   }

   public int getBusyThreadCount()
   {
      return threadPool.getBusyThreadCount();
   }

   public int getMaxBusyThreadCount()
   {
      return threadPool.getMaxBusyThreadCount();
   }

   public int getWorksInQueue()
   {
      return threadPool.getWorksInQueue();
   }

   public int getMaxWorksInQueue()
   {
      return threadPool.getMaxWorksInQueue();
   }

   public long getProcessedCount()
   {
      return threadPool.getProcessedCount();
   }

   public long getTotalProcessedTime()
   {
      return threadPool.getTotalProcessedTime();
   }

   public long getMinProcessedTime()
   {
      return threadPool.getMinProcessedTime();
   }

   public long getMaxProcessedTime()
   {
      return threadPool.getMaxProcessedTime();
   }

   public long getAverageProcessedTime()
   {
      return threadPool.getAverageProcessedTime();
   }

   // Service
   // =======

   protected void initService()
   {
      // Relies on poolName already having been set by getObjectName; the pool is created here, not
      // in the constructor.
      threadPool = ThreadPoolFactory.newThreadPool(poolName);
      // servicePriority is defaulted only when nothing has set it before initialisation.
      if (this.servicePriority == null)
          servicePriority = "H";
   }
   
   protected void startService()
   {
      threadPool.start();
   }
   
   protected void stopService()
   {
      threadPool.stop();
   }
   
   public ThreadPool getThreadPool()
   {
      return threadPool;
   }
   
   //Api
   public  static ThreadPool getDefaultThreadPool()
   {
       return getThreadPoolByName("default");
   }
   
   /**
    * Never returns null: an unknown name yields the default pool, and if that is missing too, a
    * RuntimeException naming the requested pool is thrown.
    */
   public  static ThreadPool getThreadPool(String name)
   {
       ThreadPool pool = getThreadPoolByName(name);
       if (pool == null)
           pool = getDefaultThreadPool();
       if (pool == null)
           throw new RuntimeException("Thread pool "+name+" not found");
       return pool;
   }
   
   private static ThreadPool getThreadPoolByName(String name)
   {
        try
        {
            ObjectName oname;
            // The name is inserted unquoted into the key list, so a name that breaks ObjectName
            // syntax raises MalformedObjectNameException, which is rethrown below as
            // IllegalArgumentException carrying the name.
            oname = new ObjectName("fensalor:service="+SERVICE_NAME+",name="+name);
            ThreadPoolService service = (ThreadPoolService)
               com.fensalor.server.Config.getService(oname);
            // An unregistered name gives null here, which getThreadPool treats as the signal to
            // fall back to the default pool.
            return (service == null) ? null : service.getThreadPool();
        }
        catch (MalformedObjectNameException e)
        {
            throw new IllegalArgumentException(name);
        }
   }
}
