/*
 * Unchecked signal used to unwind a sync that was cancelled while streaming; Syncer.sync turns it
 * into a false return.
 */
package com.ixlanex.sync.v3.syncer;

public class SyncCancelledException extends RuntimeException {
}
