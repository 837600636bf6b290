/*
 * Unbounded FIFO blocking queue of events, adding no behaviour of its own.
 */
package com.ixlanex.sync.v3.events;

import java.util.concurrent.LinkedBlockingQueue;

public class EventQueue extends LinkedBlockingQueue<Event>
{
}
