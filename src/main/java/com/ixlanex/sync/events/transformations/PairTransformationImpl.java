/*
 * Merges two events on the same sync root that are close in time into one equivalent event. A
 * delete and a create with the same name become a MODIFIED at one path or a RENAMED from the
 * deleted path to the created one. A create followed by a rename of that same path becomes a
 * CREATED at the rename's target. Argument order does not matter for these cases, any mismatch
 * returns null, and the merged event takes the earlier creation time.
 */
package com.ixlanex.sync.events.transformations;

import com.ixlanex.sync.events.JNotifyEvent;
import com.ixlanex.sync.events.JNotifyEventImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of transforms for pairs
 * 
 */
public class PairTransformationImpl implements PairTransformation {

  private final Logger LOGGER = LoggerFactory.getLogger(PairTransformationImpl.class);

  /**
   * Events must be strictly closer than this: times 1000 and 4000 differ by 3000 and are not
   * paired.
   */
  public static final int TIME_WINDOW_FOR_PAIRING_EVENTS = 3000;

  public JNotifyEvent transform(JNotifyEvent a, JNotifyEvent b) {
   
    // Common check
    
    if (! a.getRootPath().equals(b.getRootPath())) {
      LOGGER.trace("transform miss root path    : " + a + ", " + b);
      return null;
    }
    // The absolute difference makes the check the same whichever event came first.
    if (Math.abs(a.getEventCreationTime() - b.getEventCreationTime()) >= TIME_WINDOW_FOR_PAIRING_EVENTS) {
      LOGGER.trace("transform miss time         : " + a + ", " + b);
      return null;
    }
    
    // Specific cases
    
    JNotifyEvent.Type aType = a.getType();
    JNotifyEvent.Type bType = b.getType();
    // Each mixed pair is reordered so the delete, or the create, is always the helper's first
    // argument.
    if (aType == JNotifyEvent.Type.DELETED && bType == JNotifyEvent.Type.CREATED) {
      return transformDeleteCreate(a, b);
    } else if (aType == JNotifyEvent.Type.CREATED && bType == JNotifyEvent.Type.DELETED) {
      return transformDeleteCreate(b, a);
    } else if (aType == JNotifyEvent.Type.CREATED && bType == JNotifyEvent.Type.RENAMED) {
      return transformCreateRename(a, b);
    } else if (aType == JNotifyEvent.Type.RENAMED && bType == JNotifyEvent.Type.CREATED) {
      return transformCreateRename(b, a);
    }
    
    LOGGER.trace("transform miss types        : " + a + ", " + b);
    return null;
  }
  
  /*
   * Helpers
   */

  private JNotifyEvent transformDeleteCreate(JNotifyEvent a, JNotifyEvent b) {
    
    // Check name match
    
    if (! a.getName().equals(b.getName())) {
      // Only the final name is compared, so a move between folders keeps the name and can pair.
      LOGGER.trace("transform miss name         : " + a + ", " + b);
      return null;
    }
    
    // Full path match - this can be a modified event
    
    if (a.getCurrentFullPath().equals(b.getCurrentFullPath())) {
      // Example: deleting and then recreating x.txt at the same full path is reported as a single
      // MODIFIED.
      LOGGER.debug("transform hit modified      : " + a + ", " + b);
      return new JNotifyEventImpl(JNotifyEvent.Type.MODIFIED, 
          a.getWatchId(), a.getRootPath(), a.getPathRelativeToSyncRoot(), getMinTime(a, b));
    }
    
    // This is a renamed event
    
    LOGGER.debug("transform hit renamed       : " + a + ", " + b);
    // Uses the delete event's watch id and root; the root is the same for both events anyway.
    return new JNotifyEventImpl(JNotifyEvent.Type.RENAMED,
        // previous path : a.getPathRelativeToSyncRoot()
        a.getWatchId(), a.getRootPath(), a.getPathRelativeToSyncRoot(), 
        // next path     : b.getPathRelativeToSyncRoot()
        b.getPathRelativeToSyncRoot(),
        getMinTime(a, b));

  }

  private JNotifyEvent transformCreateRename(JNotifyEvent a, JNotifyEvent b) {
    
    // The create must be at the path the rename moves from: create tmp/x then rename tmp/x to y
    // gives CREATED y.
    if (! a.getPathRelativeToSyncRoot().equals(b.getPathRelativeToSyncRoot())) {
      LOGGER.trace("transform miss path         : " + a + ", " + b);
      return null;
    }
    
    // Takes the watch id and root from the rename event.
    return new JNotifyEventImpl(JNotifyEvent.Type.CREATED, 
        b.getWatchId(), b.getRootPath(), 
        b.getNewPathRelativeToSyncRoot(), getMinTime(a, b));
  }

  /* 
   * Lesser of two times
   */
  
  private long getMinTime(JNotifyEvent a, JNotifyEvent b) {
    
    long timeA = a.getEventCreationTime();
    long timeB = b.getEventCreationTime();
    // Keeping the earlier time lets the merged event still pair with events that fall inside the
    // window.
    return Math.min(timeA,  timeB);
  }

}
