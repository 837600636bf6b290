package com.ixlanex.sync.v2;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.filestore.LocalFileStoreWrapper;
import com.ixlanex.sync.filestore.RemoteFileStoreWrapper;
import com.ixlanex.sync.manager.v2algorithm.OperationGui;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

/**
 * Algorithm V2
 * SyncContext collects the required context to pass into helpers
 */

public class SyncContext
{
    /******************************************************************************************************************/
    /** {@link OperationGui} */
    private final OperationGui gui;

    /******************************************************************************************************************/
    /** raw local store - not thread safe! */
    private final FileStore local;

    /** Local {@link FileStore} - might be a wrapper thread safe version of {@link #local}*/
    private final FileStore localWrapper;

    /******************************************************************************************************************/
    /** {@link Cache} */
    private final Cache cache;

    /******************************************************************************************************************/
    /** raw remote store - not thread safe! */
    private final FileStore remote;

    /** Remote {@link FileStore} - might be a wrapper thread safe version of {@link #remote} */
    private final FileStore remoteWrapper;

    /******************************************************************************************************************/
    /** {@link Subscription} */
    private final Subscription subscription;

    /******************************************************************************************************************/
    /** {@link Account} */
    private final Account account;

    /******************************************************************************************************************/
    /** {@link GuidMap} */
    private final GuidMap guidMap;

    /******************************************************************************************************************/
    /** {@link LateConflictDetector} */
    private final LateConflictDetector lateDetector;

    /******************************************************************************************************************/
    /** {@link ChangeToOperations} */
    private final ChangeToOperations changeToOperations;

    /******************************************************************************************************************/
    /** {@link OperationHandler} */
    private final OperationHandler operationHandler;

    /******************************************************************************************************************/
    /** {@link Checker} */
    private final Checker checker;

    /******************************************************************************************************************/
    /** {@link Repairer} */
    private final Repairer repairer;

    /******************************************************************************************************************/
    /** {@link JNotifyEventEchoDetector} */
    private final JNotifyEventEchoDetector echoDetector;

    /******************************************************************************************************************/
    /** {@link SyncStatistics} */
    private SyncStatistics statistics;

    /******************************************************************************************************************/
    /** Constructor */
    public SyncContext(final Account account,
                       final Subscription subscription,
                       final FileStore                 local,
                       final Cache cache,
                       final FileStore remote,
                       final OperationGui gui)
    {
        // Store
        this.cache = cache;
        // Plain fields are set first, because the helpers built below receive this object and read
        // them through it.
        this.subscription = subscription;
        this.account = account;
        this.gui = gui;
        this.local = local;
        this.remote = remote;
        // Created before the remote wrapper, which is given it. getGuidMap returns the same
        // instance, so the wrapper and its callers share one map.
        this.guidMap = new GuidMap();

        // Echo detector
        this.echoDetector = new JNotifyEventEchoDetectorImpl();

        // Create wrapper stores
        localWrapper = new LocalFileStoreWrapper(local, this.cache, this.echoDetector);
        // Both wrappers hold the same cache. Only the local one gets the echo detector, and only
        // the remote one gets the guid map.
        remoteWrapper = new RemoteFileStoreWrapper(remote, this.cache, this.guidMap);

        // Create objects
        changeToOperations = new ChangeToOperations();
        // Helpers get this object while the constructor is still running. statistics is assigned
        // last, so getStatistics returns null until then.
        operationHandler = new OperationHandler(this);
        lateDetector = new LateConflictDetector(this);
        checker = new Checker(this);
        repairer = new Repairer(this);

        // Statistics
        statistics = new SyncStatistics(account, subscription);
    }

    /** Direct access to GUI **/
    public OperationGui getGui()
    {
        return gui;
    }

    /** Thread safe local store **/
    public FileStore getLocal()
    {
        // Wraps the same store returned by getRawLocal. Repairer uses the raw one only when the
        // guid is already cached.
        return localWrapper;
    }

    /** Raw local store - not thread safe **/
    public FileStore getRawLocal()
    {
        return local;
    }

    /** Gets the {@link Cache} */
    public Cache getCache()
    {
        return cache;
    }

    /** Thread safe remote store **/
    public FileStore getRemote()
    {
        return remoteWrapper;
    }

    /** Raw remote store - not thread safe **/
    public FileStore getRawRemote()
    {
        return remote;
    }

    /** Gets the {@link Subscription} */
    public Subscription getSubscription()
    {
        return subscription;
    }

    /** Gets the {@link Account} */
    public Account getAccount()
    {
        return account;
    }

    /** Gets the {@link GuidMap} */
    public GuidMap getGuidMap()
    {
        return guidMap;
    }

    /** Gets the {@link LateConflictDetector} */
    public LateConflictDetector getLateConflictDetector()
    {
        return lateDetector;
    }

    /** Gets the {@link ChangeToOperations} */
    public ChangeToOperations getChangeToOperations()
    {
        return changeToOperations;
    }

    /** Gets the {@link OperationHandler} */
    public OperationHandler getOperationHandler()
    {
        return operationHandler;
    }

    public Checker getChecker()
    {
        return checker;
    }

    public Repairer getRepairer()
    {
        return repairer;
    }

    public JNotifyEventEchoDetector getEchoDetector()
    {
        return echoDetector;
    }

    public SyncStatistics getStatistics()
    {
        // May be replaced by newStatistics. A caller that keeps the returned object keeps counting
        // into the old one.
        return statistics;
    }

    public SyncStatistics newStatistics()
    {
        // Fresh counters and a new start time, since SyncStatistics starts its stopwatch when
        // constructed.
        statistics = new SyncStatistics(account, subscription);
        return statistics;
    }
}
