package com.ixlanex.sync.events.transformations;

import com.ixlanex.sync.events.JNotifyEvent;

/**
 * Transformation of a single event
 */
public interface SingleTransformation {
 
  /**
   * Return null if no match.
   */
  public JNotifyEvent transform(JNotifyEvent working);
}
