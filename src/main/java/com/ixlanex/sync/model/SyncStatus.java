/*
 * Lists the three sync states a caller can report: NOTSYNCING, SYNCING and TREEWALK.
 */
package com.ixlanex.sync.model;

public enum SyncStatus {

    NOTSYNCING,
    SYNCING,
    TREEWALK
}
