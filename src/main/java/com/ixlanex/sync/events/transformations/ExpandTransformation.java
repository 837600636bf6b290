package com.ixlanex.sync.events.transformations;

import com.ixlanex.sync.events.JNotifyEvent;

import java.util.List;

/**
 * Expansion of a single event into a list of events
 */
public interface ExpandTransformation {
 
  /**
   * Returns the expanded list of events for the given event or null if
   * no match.
   */
  public List<JNotifyEvent> expand(JNotifyEvent working);
}
