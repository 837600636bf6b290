/*
 * Tests Events in two ways. The first test uses timed emission, which needs start before and stop
 * after; it covers due order, removal of a queued event and emitAfterMillisIfNotQueued ignoring an
 * event that is already waiting. The second test never calls start and checks its lists right
 * after each emit, so it relies on emit reaching sync listeners before it returns. It also checks
 * that listeners registered for a source get only that source while catch-all listeners get
 * everything.
 */
package com.ixlanex.sync.v3.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlanex.sync.v3.Folders;
import com.ixlanex.sync.v3.NetworkErrorEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The event bus the sync runs on: timed events (EventTimes) and listeners per source
 * (EventListeners), both kept in MapOfLists.
 */
public class EventsTest {

    /**
     * A minimal event whose source string is the only thing the tests use to tell events apart.
     */
    private static class Ping extends Event {
        Ping(String source) {
            super(source);
        }
    }

    @Test
    public void timedEventsComeDueInTimeOrderOnceEach() throws Exception {
        Events events = new Events();
        // The list is synchronized because the listener adds to it while the test thread reads it.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        events.addListener(event -> got.add(event.getSource()));
        events.start();
        try {
            Event late = new Ping("late");
            Event dropped = new Ping("dropped");
            long start = System.currentTimeMillis();
            events.emitAfterMillis(late, 400);
            events.emitAfterMillis(new Ping("early"), 100);
            // "dropped" has the same 100 ms due time as "early", so removing it shows that remove
            // takes out only that event and not others due at the same moment.
            events.emitAfterMillis(dropped, 100); // shares its due time with "early"
            events.emitAfterMillisIfNotQueued(late, 10); // already waiting: ignored
            events.remove(dropped);
            Folders.waitFor(() -> got.contains("late"), "late event");
            // "late" must not arrive before its 400 ms delay.
            assertTrue(System.currentTimeMillis() - start >= 400);
            // The exact list shows three things: "early" came first, "dropped" never came, and
            // "late" came only once despite the second queueing.
            assertEquals(Arrays.asList("early", "late"), got);
        } finally {
            events.stop();
        }
    }

    @Test
    public void listenersGetTheirSourceAndCatchAllsGetEverything() {
        Events events = new Events();
        List<String> all = new ArrayList<>();
        List<String> onA = new ArrayList<>();
        EventListener a = event -> onA.add(event.getSource());
        // This listener has no source, so it is a catch-all; String.valueOf turns the null source
        // of the network error into "null".
        events.addSyncListener(event -> all.add(String.valueOf(event.getSource())));
        events.addSyncListener("a", a);

        events.emit(new NetworkErrorEvent(null, "no network", null)); // no source
        events.emit(new Ping("a"));
        events.emit(new Ping("b"));
        assertEquals(Arrays.asList("null", "a", "b"), all);
        assertEquals(Arrays.asList("a"), onA);

        events.removeSyncListener("a", a);
        events.emit(new Ping("a"));
        assertEquals(1, onA.size());
        try {
            // A second removal of the same listener throws IllegalStateException instead of
            // passing silently.
            events.removeSyncListener("a", a);
            fail("removed twice");
        } catch (IllegalStateException expected) {
            // it was no longer there
        }
    }
}
