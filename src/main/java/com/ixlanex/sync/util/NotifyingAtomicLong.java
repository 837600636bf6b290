/*
 * Counter whose updates run under the object's monitor, so threads can block in waitFor until
 * increment pushes it to a target value.
 */
package com.ixlanex.sync.util;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyingAtomicLong
{
  private static final Logger LOGGER = LoggerFactory.getLogger( NotifyingAtomicLong.class );

  private final AtomicLong count = new AtomicLong();
  public synchronized void increment()
  {
    long n = count.incrementAndGet();
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug( "increment current=" + n );
    }
    // Wakes every waiter so each rechecks its own target.
    this.notifyAll();
  }

  public synchronized void waitFor( long n, long timeout ) throws InterruptedException, TimeoutException
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug( "waitFor " + n + " enter" );
    }
    final long start = System.currentTimeMillis();
    // The timeout counts from entry, but each wait restarts the full timeout. With timeout 1000
    // and a wake-up at 900 while still short, the next check can come near 1900 before
    // TimeoutException.
    while( count.get() < n )
    {
      this.wait( timeout );
      long now = System.currentTimeMillis();
      if( now - start > timeout && count.get() < n )
      {
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug("waitFor timeout after " + timeout);
        }
        throw new TimeoutException();
      }
    }
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug( "waitFor " + n + " OK" );
    }
  }

  /**
   * setValue and setZero do not notify, so waiters see the new value only after the next increment
   * or when their wait expires.
   */
  public synchronized void setValue( long n )
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("Setting value " + count.get());
    }
    count.set( n );
  }

  public synchronized long getValue()
  {
    return count.get();
  }

  public synchronized void setZero()
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("Zeroing value");
    }
    count.set( 0 );
  }
}
