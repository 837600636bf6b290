package com.ixlanex.sync.events.transformations;

import com.ixlanex.sync.events.JNotifyEvent;

/**
 * Transformations of consecutive pairs of events
 * 
 */
public interface PairTransformation {
 
  /**
   * Returns the event combining the given pair or null if
   * no match.
   */
  public JNotifyEvent transform(JNotifyEvent first, JNotifyEvent second);
}
