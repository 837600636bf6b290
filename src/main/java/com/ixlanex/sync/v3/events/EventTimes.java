/*
 * Holds events scheduled for a future time in milliseconds, keyed by that time, with several
 * events allowed per time, plus a set for fast membership tests. put adds to both structures, and
 * remove and removeDueEvents take from both, so the set mirrors the timed map. Callers ask
 * getMillisToNextEvent how long to wait and call removeDueEvents to collect what has come due.
 * Nothing here is synchronized, so callers must guard it themselves.
 */
package com.ixlanex.sync.v3.events;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EventTimes
{
    private final Set<Event> set = new HashSet<Event>();
    private final MapOfLists<Long, Event> map = new MapOfLists<Long, Event>();
    
    /**
     * contains
     * 
     * @param event
     * 
     * @return
     */
    public boolean contains(Event event)
    {
        return set.contains(event);
    }
    
    /**
     * remove
     * 
     * @param event
     * 
     * @return
     */
    public boolean remove(Event event)
    {
        // The set is checked first, so an event that was never scheduled returns false without
        // searching the time lists.
        if (set.remove(event))
        {
            return map.removeValue(event);
        }
        else return false;
    }
    
    /**
     * put
     * 
     * @param time
     * @param event
     */
    public void put(long time, Event event)
    {
        map.put(time, event);
        set.add(event);
    }
    
    /**
     * getMillisToNextEvent
     * 
     * @return
     */
    public Long getMillisToNextEvent()
    {
        if (map.isEmpty()) return null;
        
        long time = map.firstKey();
        long now = System.currentTimeMillis();
        // Example: an event due at 1000, checked at 1300, gives -300, which is clamped to 0,
        // meaning due now.
        long delay = time - now;
        if (delay < 0) delay = 0;
        return delay;
    }
    
    /**
     * removeDueEvents
     * 
     * @return
     */
    public List<Event> removeDueEvents()
    {
        List<Event> out = new LinkedList<Event>();
        
        long now = System.currentTimeMillis();
        long time;
        // Whole time buckets are drained in key order, relying on firstKey giving the earliest
        // time, until that time is later than now.
        while ((! map.isEmpty()) && ((time = map.firstKey()) <= now))
        {
            List<Event> list = map.removeKey(time);
            out.addAll(list);
            set.removeAll(list);
        }
        return out;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "EventTimes["+map+"]";
    }
}
