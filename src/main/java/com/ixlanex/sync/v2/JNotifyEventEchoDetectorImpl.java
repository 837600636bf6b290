/*
 * Keeps an ordered list of expected events. expect appends a record; accept removes one matching
 * record and returns false, or returns true if none matches. expire drops records at least
 * EXPIRY_PERIOD old. Records match on type, from and to only. Duplicates are allowed, so two
 * identical expects absorb two events.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.events.JNotifyEvent.Type;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that can be used to detect changes that have been caused by the client sync. If an event is expected, it is rejected, otherwise it is accepted.
 *
 * Expired entries should be removed by calling the expire method
 */
public class JNotifyEventEchoDetectorImpl implements JNotifyEventEchoDetector
{
  /**
   * Milliseconds a record stays valid: 1000 × 60 × 60 × 6 = 21,600,000.
   */
  public static long EXPIRY_PERIOD = 1000 * 60 * 60 * 6L; // 6 hours

  private static final Logger LOGGER = LoggerFactory.getLogger(JNotifyEventEchoDetectorImpl.class);

  private List<EchoRecord> expected = new LinkedList<EchoRecord>();

  class EchoRecord
  {
    private String from;
    private String to;
    private Type type;
    private long created;

    public EchoRecord(Type type, String from, String to)
    {
      this.from = from;
      this.to = to;
      this.type = type;
      this.created = System.currentTimeMillis();
    }

    /**
     * A record made at time t is expired once now ≥ t + EXPIRY_PERIOD.
     */
    public boolean isExpired(long now)
    {
      return (now - created) >= EXPIRY_PERIOD;
    }

    @Override
    public String toString()
    {
      return "EchoRecord[" + type + "," + from + "," + to + "," + created + "]";
    }

    /**
     * The creation time is ignored, so the fresh record built in accept can equal a stored one.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      final EchoRecord other = (EchoRecord)obj;
      if (!Objects.equals(this.from, other.from))
      {
        return false;
      }
      if (!Objects.equals(this.to, other.to))
      {
        return false;
      }
      if (this.type != other.type)
      {
        return false;
      }
      return true;
    }

    /**
     * Hashes the same three fields that equals compares.
     */
    @Override
    public int hashCode()
    {
      int hash = 7;
      hash = 19 * hash + Objects.hashCode(this.from);
      hash = 19 * hash + Objects.hashCode(this.to);
      hash = 19 * hash + Objects.hashCode(this.type);
      return hash;
    }

  }

  public int size()
  {
    return expected.size();
  }

  @Override
  public void expect(Type type, String from, String to)
  {
    // to may be null, and a null to only matches another null to.
    if (from == null)
    {
      throw new IllegalArgumentException("from null");
    }
    if (type == null)
    {
      throw new IllegalArgumentException("type null");
    }
    EchoRecord record = new EchoRecord(type, from, to);
    expected.add(record);
    LOGGER.debug("expect " + record + " (" + expected.size() + ")");
  }

  @Override
  public boolean accept(Type type, String from, String to)
  {
    if (from == null)
    {
      throw new IllegalArgumentException("path null");
    }
    if (type == null)
    {
      throw new IllegalArgumentException("type null");
    }
    EchoRecord record = new EchoRecord(type, from, to);
    // Removes only the first equal record, so each expected event cancels one actual event.
    if (expected.remove(record))
    {
      LOGGER.debug("rejected " + record + " (" + expected.size() + ")");
      return false;
    }
    LOGGER.debug("accepted " + record + " (" + expected.size() + ")");
    return true;
  }

  @Override
  public void expire()
  {
    // Unexpired records are copied into a new list, which then replaces the old one.
    List<EchoRecord> newList = new LinkedList<EchoRecord>();

    long now = System.currentTimeMillis();

    for (EchoRecord record : expected)
    {
      if (!record.isExpired(now))
      {
        newList.add(record);
      }
      else
      {
        LOGGER.debug("exired " + record);
      }
    }

    int numRemoved = expected.size() - newList.size();

    expected = newList;

    LOGGER.debug("exired " + numRemoved +  " (" + expected.size() + ")");
  }

}
