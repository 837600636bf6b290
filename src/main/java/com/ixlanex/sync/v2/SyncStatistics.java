/*
 * Keeps the counters for one sync run and writes them out as a single info log line. Every counter
 * starts at zero and only ever grows, one step per inc method call. The stopwatch starts when the
 * object is built, so a new instance, such as the one SyncContext.newStatistics creates, restarts
 * both the clock and the counts. setResponse supplies the sync id shown in the log. If log runs
 * first, the id prints as null.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

import org.alfresco.service.synchronization.api.GetChangesResponse;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Algorithm V2
 * Manages the statistics for a sync.  Call setResponse and update the counts as you go along.
 */

public class SyncStatistics
{
    /******************************************************************************************************************/
    /** {@link Logger} for this class */
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncStatistics.class);

    /******************************************************************************************************************/
    /** {@link Account} */
    private final Account account;

    /******************************************************************************************************************/
    /** {@link Subscription} */
    private final Subscription subscription;

    /******************************************************************************************************************/
    /** Sync id */
    private String syncId;
    
    /******************************************************************************************************************/
    /** Start time for stopwatch */
    private long startTime = System.currentTimeMillis(); 
        
    /******************************************************************************************************************/
    /** Counters **/
    private int numChangesTotal;
    /**
     * Change counters, one per outcome category. Nothing in this class ties numChangesTotal to the
     * sum of the others; keeping them consistent is up to the callers.
     */
    private int numChangesNormal;
    private int numChangesEcho;
    private int numChangesSkip;
    private int numChangesConflict;
    private int numChangesError;
    /**
     * Operation counters. OperationsHandler adds one to both the total and the collapsed counter
     * for each collapsed operation.
     */
    private int numOperationsTotal;
    private int numOperationsCollapsed;
    private int numOperationsNormal;
    private int numOperationsLateConflict;
    private int numOperationsError;

    /******************************************************************************************************************/
    /** Constructor
     * @param account the {@link Account}
     * @param subscription the {@link Subscription}
     */
    public SyncStatistics(final Account account, final Subscription subscription)
    {
        this.account = account;
        this.subscription = subscription;
    }

    /******************************************************************************************************************/
    /** Sets the results from the {@link GetChangesResponse} */
    public final void setResponse(GetChangesResponse res)
    {
        // Only the sync id is taken from the response. Calling setResponse again replaces the id.
        syncId = res.getSyncId();
    }

    /******************************************************************************************************************/
    /** Updates below */
    public final void incNumChangesTotal() { numChangesTotal++; }
    /**
     * Each increment is a plain ++ on an int field with no locking.
     */
    public final void incNumChangesNormal() { numChangesNormal++; }
    public final void incNumChangesEcho() { numChangesEcho++; }
    public final void incNumChangesSkip() { numChangesSkip++; }
    public final void incNumChangesConflict() { numChangesConflict++; }
    public final void incNumChangesError() { numChangesError++; }
    public final void incNumOperationsTotal() { numOperationsTotal++; }
    public final void incNumOperationsCollapsed() { numOperationsCollapsed++; }
    public final void incNumOperationsNormal() { numOperationsNormal++; }
    public final void incNumOperationsLateConflict() { numOperationsLateConflict++; }
    public final void incNumOperationsError() { numOperationsError++; }
    
    /******************************************************************************************************************/
    /** Prints the state */
    public void log()
    {
        // When info logging is off, this returns before the duration or the message is computed.
        if (!LOGGER.isInfoEnabled())
        {
            return;
        }

        // The duration is measured in milliseconds from construction, not from setResponse.
        long duration = System.currentTimeMillis() - startTime;
        // The duration is left-padded with spaces to at least four characters, so 37 becomes "
        // 37". A longer value such as 12345 is kept in full.
        String durationString = StringUtils.leftPad(String.valueOf(duration), 4, " ");
        
        // "id" is followed by the sync id with no space, so an id of 42 prints as "id42". The
        // label "conf" appears twice: in changes it is the change conflict count, and in ops it is
        // the late conflict count. Change fields print in a different order from their
        // declarations.
        LOGGER.info("id" + syncId + " " +
                    durationString + "ms " +
                    account.getServer() + " " +
                    account.getUser() + " " +
                    subscription.getTitle() + " " +
                    "changes[ " +
                    "all "  + numChangesTotal + " " +
                    "norm " + numChangesNormal + " " +
                    "conf " + numChangesConflict + " " +
                    "err "  + numChangesError + " " +
                    "echo " + numChangesEcho + " " +
                    "skip " + numChangesSkip + " " +
                    "] ops[ " +
                    "all "  + numOperationsTotal + " " +
                    "norm " + numOperationsNormal + " " +
                    "conf " + numOperationsLateConflict + " " +
                    "err "  + numOperationsError + " " +
                    "coll " + numOperationsCollapsed + " " +
                    "]");
    }
}
