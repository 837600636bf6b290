/*
 * Records expected file-system events so matching later events are rejected as echoes.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.events.JNotifyEvent;

public interface JNotifyEventEchoDetector
{
  void expect(JNotifyEvent.Type type, String from, String to);

  boolean accept(JNotifyEvent.Type type, String from, String to);

  void expire();

}
