/*
 * Lets a long copy ask whether the current sync has been cancelled; ProgressInputStream polls it
 * and SyncerContext answers from the Syncer.
 */
package com.ixlanex.sync.v3.syncer;

public interface SyncerCancellable {
	boolean isCancelled();
}
