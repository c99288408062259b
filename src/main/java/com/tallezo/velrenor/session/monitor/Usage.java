/*
 * Runs a background thread that periodically records usage intervals through the usage service.
 * The first entry after start is flagged as a restart with no start time. Each later entry spans
 * the previous timestamp to the current one, with a pause of USAGE_LOG_SLEEP between writes.
 * Calling done, or interrupting the thread, wakes the pause and ends the loop.
 */
package com.tallezo.velrenor.session.monitor;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.usage.IUsageServiceProvider;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Usage extends Thread
{
  private Log log = LogFactory.getLog(Usage.class);

  private boolean restart = true;
  private boolean running = true;

  private static Usage usage;
  private static Object lock = new Object();

  private Usage()
  {
    super("Usage Monitor");
    // As a non-daemon thread, it keeps the JVM alive until the loop ends.
    setDaemon(false);
  }

  public synchronized static Usage getInstance()
  {
    if (usage == null)
    {
      usage = new Usage();
    }

    return usage;
  }

  /**
   * Only clears the reference; a running thread continues until done is called.
   */
  public synchronized static void destroyInstance()
  {
    usage = null;
  }

  public void run()
  {
    Date last = null;
    Date current = new Date();

    while (running)
    {
      // Example: the first pass sends (null, T1, true), and after it succeeds the next sends (T1,
      // T2, false). If the first write fails, restart stays set, so the retry is again a restart
      // with no start time.
      if (!restart)
      {
        last = current;
      }
      current = new Date();

      try
      {
        // Persist the entry
        IUsageServiceProvider usageServiceProvider = ServiceFactory.usageService();
        usageServiceProvider.newEntry(last, current, restart);

        restart = false;
      }
      catch (Exception e)
      {
        log.error("An error occured logging usage stats", e);
      }

      try
      {
        synchronized (lock)
        {
          lock.wait(VelreNorSystemConfiguration.getUSAGE_LOG_SLEEP());
        }
      }
      catch (InterruptedException e)
      {
        done();
        break;
      }
    }
  }

  public void done()
  {
    running = false;

    synchronized (lock)
    {
      lock.notify();
    }
  }

}
