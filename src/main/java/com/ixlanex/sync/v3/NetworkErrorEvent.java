package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;

/**
 * A network call failed; the source may be null when no single tree is concerned.
 */
public class NetworkErrorEvent extends Event {

    private final String message;
    private final Exception exception;

    public NetworkErrorEvent(String source, String message, Exception exception) {
        super(source);
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "NetworkErrorEvent[" + getSource() + "," + message + "," + exception + "]";
    }
}
