package com.ixlanex.sync.exception;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * Wraps CmisObjects that have been visible during a query, but are not valid for any not immediate operation.
 */
public class InvalidNodeException extends RuntimeException {

    private static final long serialVersionUID = -7485397367801224307L;
    private CmisObject cmisObject;
    private String reason;

    /**
     * Both arguments are joined into the message by string concatenation, so a null object or
     * reason prints as "null" instead of failing. Both are also kept for callers that need the
     * node itself.
     */
    public InvalidNodeException(CmisObject cmisObject, String reason) {
        super("Invalid node " + cmisObject + ", reason = " + reason);
        this.cmisObject = cmisObject;
        this.reason = reason;
    }

    public CmisObject getCmisObject() {
        return cmisObject;
    }

    public String getReason() {
        return reason;
    }
}
