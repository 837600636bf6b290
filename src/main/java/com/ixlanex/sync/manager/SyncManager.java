/*
 * Builds and controls one syncer per selected subscription folder of every account, behind a
 * lazily created singleton. startSync checks the preferences and creates the shared event
 * components. It then runs init for each account, which handles pending resets, fetches the sync
 * service configuration and registers a syncer with its own local store, remote store and cache.
 * Only when every account initialises does it attach directory watches, queue one full sync and
 * schedule periodic runs; otherwise everything is stopped. The watch service, event component,
 * event processor, client folders and path filter are created on first use by synchronized getters
 * and are destroyed by shutdown.
 */
package com.ixlanex.sync.manager;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.cache.CacheData;
import com.ixlanex.sync.cache.CacheImpl;
import com.ixlanex.sync.cache.CachePersistence;
import com.ixlanex.sync.cache.CachePersistenceJSON;
import com.ixlanex.sync.cache.CacheWithPersistence;
import com.ixlanex.sync.events.AlertEvent;
import com.ixlanex.sync.events.ClientEventProcessor;
import com.ixlanex.sync.events.EventComponent;
import com.ixlanex.sync.events.FullSyncRequestEvent;
import com.ixlanex.sync.events.JNotifyWatchExceptions;
import com.ixlanex.sync.events.JNotifyWatchService;
import com.ixlanex.sync.events.JNotifyWatchServiceImpl;
import com.ixlanex.sync.events.PathFilterIgnored;
import com.ixlanex.sync.events.WatchSet;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.exception.FatalApplicationException;
import com.ixlanex.sync.filestore.ClientFolders;
import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.filestore.LocalFileStore;
import com.ixlanex.sync.filestore.RemoteFileStore;
import com.ixlanex.sync.filestore.SystemListener;
import com.ixlanex.sync.filestore.factory.RemoteFileStoreFactory;
import com.ixlanex.sync.manager.api.APIFactory;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.syncservice.api.AlfrescoSync;
import com.ixlanex.sync.syncservice.api.PrivateAlfrescoSubscriber;
import com.ixlanex.sync.syncservice.api.PrivateAlfrescoSync;
import com.ixlanex.sync.syncservice.api.Registration;
import com.ixlanex.sync.view.i18n.I18N;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.synchronization.api.SyncServiceConfiguration;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SyncManager - sets up and controls the syncers that perform the Sync operations
 * <p/>
 */
public class SyncManager {
    private static final Logger logger = LoggerFactory.getLogger(SyncManager.class);

    public static final int MAX_TRIES = 5;
    /**
     * Creates every syncer built in init; it is static, so one factory serves every caller of this
     * class.
     */
    public static SyncerFactory syncerFactory = new SyncerFactory();
    /**
     * Singleton holder, assigned once by getInstance under the class lock.
     */
    private static SyncManager syncManager = null;
    /**
     * Maps each account to its registered syncers. stopSync() clears it entirely, and stopSync
     * with remove set drops one account's entries.
     */
    private final SyncerRegistry syncerRegistry = new SyncerRegistry();

    private APIFactory apiFactory;
    private RemoteFileStoreFactory remoteFileStoreFactory;
    private ClientFolders clientFolders;

    private ClientEventProcessor clientEventProcessor;

    private JNotifyWatchService jnotifyWatchService;

    private EventComponent eventComponent;

    /**
     * Set true only after init succeeds for every account, and reset to false by stopSync().
     */
    private volatile boolean isInitialised = false;

    /**
     * When true, an incomplete setup only logs and never opens the main window.
     */
    private boolean headless = false;

    /**
     * When false, startSync still queues the full sync but schedules no periodic runs.
     */
    private boolean periodicSync = true;

    private PathFilterIgnored pathFilterIgnored;

    /**
     * The API factory is created first because the remote file store factory is built from it.
     */
    private SyncManager() {
        this.apiFactory = new APIFactory();
        this.remoteFileStoreFactory = new RemoteFileStoreFactory(apiFactory);
    }

    /**
     * One filter instance is shared by the event component and every syncer, so all of them apply
     * the same ignore rules.
     */
    private synchronized PathFilterIgnored getPathFilterIgnored() {
        if (this.pathFilterIgnored == null) {
            this.pathFilterIgnored = PathFilterIgnored.getDefault();
        }
        return pathFilterIgnored;
    }

    /**
     * get SyncManager instance
     *
     * @return SyncManager instance
     */
    public static synchronized SyncManager getInstance() {
        // Runs under the class lock, so concurrent first callers still get a single instance.
        if (syncManager == null) {
            syncManager = new SyncManager();
        }

        return syncManager;
    }

    private Cache createCache(ClientFolders clientFolders, Account account, Subscription subscription) {
        // Each account and subscription pair gets its own cache data file.
        String cacheDataFilePath = clientFolders.getCacheDatFile(account, subscription).toString();
        // Cache with persistence
        CacheData data = new CacheData();
        // The same CacheData object backs both the in-memory cache and the persisting wrapper, so
        // persistence saves the data that the cache updates.
        Cache cacheImpl = new CacheImpl(data, account, subscription);
        CachePersistence persistence = new CachePersistenceJSON(cacheDataFilePath);
        return new CacheWithPersistence(cacheImpl, data, persistence);
    }

    private synchronized void initPrefsAndComponents() {
        logger.debug("Initialising SyncManager...");
        // A false result (no accounts, or an account without folders or a local folder) leads to
        // the setup window instead of component creation.
        if (!validateAllUserPrefs()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No accounts found, Opening Setup Dialog...");
            }
            if (!this.isHeadless()) {
                Global.getFrontEnd().showMainStage();
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("(Setup Dialog not opened - headless mode");
                }
            }

        } else {
            // Creates the event component, then creates and starts the client event processor,
            // before any syncer is registered with it.
            getEventComponent();
            getClientEventProcessor();
        }

    }

    private synchronized void init(Account acc) throws APIRequestException {
        logger.debug("Initializing File Stores for Account: " + acc);

        PrivateAlfrescoSubscriber subscriber = new PrivateAlfrescoSubscriber(acc);
        // Credentials are checked only for an account that has no subscriber id yet.
        if (acc.getSubscriberId() == null) {
            subscriber.validateLoginCredentials();
        }

        // Resets run over all folders, selected or not, before any stores are built. A reset
        // folder's cache file and data are therefore moved away before a new local store and cache
        // are created on those paths.
        for (Subscription folder : acc.getAllFolders()) {
            handleResets(acc, folder);
        }

        // The registration supplies the sync service URI, and the configuration is fetched once
        // per account and shared by all of its remote stores.
        Registration reg = subscriber.getRegistration(acc.getSubscriberId());
        AlfrescoSync syncAPI = new PrivateAlfrescoSync(acc, reg.getSyncServiceUri());

        SyncServiceConfiguration syncServiceConfig = syncAPI.getSyncServiceConfiguration();

        // Only selected folders get a syncer; unselected ones are skipped after the reset pass.
        for (Subscription syncTarget : acc.getFolders()) {
            if (syncTarget.isSelected()) {
                RemoteFileStore remoteDisk = remoteFileStoreFactory.createRemoteFileStore(acc, syncTarget, syncServiceConfig);

                String localDiskPath = getClientFolders().getSyncRoot(acc, syncTarget).toString();

                // The local store is given both the folder's own sync root and the account-wide
                // root.
                FileStore localDisk = new LocalFileStore(localDiskPath, syncTarget, acc, getClientFolders().getSyncRoot(acc).toString());
                // The field is read directly here; the getClientFolders calls just above have
                // already created it.
                Cache cache = createCache(clientFolders, acc, syncTarget);
                Syncer syncer = syncerFactory.newSyncer(localDisk, cache, remoteDisk,
                        syncTarget.getName(), syncTarget.getSubFolder(), acc.getSubscriberId(), syncAPI, this.getPathFilterIgnored());
                syncer.setClientEventProcessor(this.getClientEventProcessor());
                syncerRegistry.register(acc, syncer);

                // Set after registration; handleResetsImpl sets it back to false once a reset
                // completes.
                syncTarget.setAllowReset(true);

                if (syncTarget.isSitesDescendant()) {
                    logger.debug("Site: " + syncTarget.getName() + ". Cloud Folder: " + (syncTarget.getSubFolder() != null ? syncTarget.getSubFolder() : "/") + ". Syncer Initialized!");
                } else {
                    logger.debug("Folder: " + syncTarget.getName() + ". Syncer Initialized!");
                }
            }
        }
    }

    /**
     * start execution of the sync
     */
    public synchronized void startSync() {
        logger.trace("Starting sync : initPrefsAndComponents");
        syncManager.initPrefsAndComponents();
        logger.trace("Starting sync : initPrefsAndComponents done");
        // A paused front end is toggled back to running before the syncers are built.
        if (Global.getFrontEnd().getPausedStatus()) {
            Global.getFrontEnd().pauseResumeAction();
        }

        List<Account> accounts = AccountManager.getInstance().getAccounts();
        boolean isConnectionAlertFired = false;

        try {
            // The first failing account ends the loop. Syncers already registered for earlier
            // accounts stay in the registry until the stopSync call below clears them.
            for (Account acc : accounts) {
                this.init(acc);
            }
            this.isInitialised = true;
            logger.debug(SyncManager.class.getSimpleName() + " Initialisation Complete!");
        } catch (CmisConnectionException | CmisUnauthorizedException | APIRequestException e) {
            String msg = I18N.getString("error.cannotConnectRemote.html");
            if (logger.isErrorEnabled()) {
                logger.error(msg, e);
            }

            // The error reaches the user as an alert event queued on the shared processor.
            getInstance().getClientEventProcessor().add(new AlertEvent(AlertEvent.Level.ERROR, true, msg, e));

            // Marks that the user was already told, so the failure below does not also throw.
            isConnectionAlertFired = true;

        }

        // On success, watches are registered first, then one full sync request covering every
        // syncer is queued, then periodic runs are scheduled if enabled.
        if (syncManager.isInitialised) {

            this.startSystemListeners();

            this.requestFullSync();

            if (this.periodicSync) {
                this.scheduleNormalSyncs();
            }

        } else {
            // Unwatches directories, clears the registry and resets isInitialised, so a failed
            // start leaves no partial state.
            this.stopSync();

            if (!isConnectionAlertFired) {
                // Thrown only when initialisation failed and no connection alert was raised.
                throw new FatalApplicationException("Could not initialize " + SyncManager.class.getSimpleName());
            }
        }
    }

    /**
     * Each registered syncer schedules its own periodic execution.
     */
    private void scheduleNormalSyncs() {
        for (Account acc : this.syncerRegistry.getAccounts()) {
            for (Syncer syncer : this.syncerRegistry.getSyncersFor(acc)) {
                syncer.scheduleNormalSyncExecution();
            }
        }
    }

    private void startSystemListeners() {
        for (Account acc : this.syncerRegistry.getAccounts()) {
            for (Syncer syncer : this.syncerRegistry.getSyncersFor(acc)) {
                this.startSystemListener(acc, syncer);
            }
        }
    }

    /**
     * A syncer's listener is created only once and then reused, so a syncer stopped and restarted
     * keeps the same listener. A watch set that already exists for the sync root is reused rather
     * than watched twice.
     */
    private void startSystemListener(Account acc, Syncer syncer) {
        try {

            if (syncer.getSystemListener() == null) {
                /*
                 * each syncer instance lifecycle is bound to the watch lifecycle, contrary to this any system listener
                  * can be registered and unregistered with multiple watch sets
                 */
                SystemListener systemListener = new SystemListener();
                systemListener.setWatchService(this.getJNotifyWatchService());

                syncer.setSystemListener(systemListener);
            }

            // The watched path is the sync root of the syncer's own subscription.
            Subscription folder = syncer.getContext().getSubscription();
            Path syncPath = this.getClientFolders().getSyncRoot(acc, folder);
            WatchSet existingWatchSet = this.getJNotifyWatchService().getWatchSet(syncPath);
            if (existingWatchSet == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(this.getClass().getSimpleName() + " registering watchset for syncPath " + syncPath + ", syncer " + syncer);
                }
                // The new watch set is mapped to this syncer in the processor, so events on that
                // directory are routed to it.
                WatchSet watchSet = syncer.getSystemListener().watchDir(syncPath.toString());
                this.clientEventProcessor.register(watchSet, syncer);
            } else {
                Syncer currentSyncer = this.clientEventProcessor.getSyncer(existingWatchSet.getId());
                // An existing watch set is re-pointed only when the processor maps it to a
                // different syncer; if it already maps to this one, nothing changes.
                if (!currentSyncer.equals(syncer)) {
                    /*
                     * if the targeted watch set exists and is registered with another syncer, re-register with current syncer
                      */
                    if (logger.isDebugEnabled()) {
                        logger.debug(this.getClass().getSimpleName() + " re-registering watchset for " + syncPath + ", syncer " + syncer);
                    }
                    this.clientEventProcessor.register(existingWatchSet, syncer);
                }
            }
        } catch (JNotifyWatchExceptions.UncheckedJNotifyException e) {
            // The error is logged and not rethrown, so startSystemListeners goes on to the
            // remaining syncers.
            logger.error("Listener Event Exception: " + e);
        }
    }

    /**
     * Each account's syncer set is copied into a new list inside a new map, so later registry
     * changes do not alter the queued request.
     */
    public synchronized void requestFullSync() {
        Map<Account, List<Syncer>> requestData = new HashMap<Account, List<Syncer>>();
        for (Account account : syncerRegistry.getAccounts()) {
            List<Syncer> syncers = new ArrayList<>();
            for (Syncer syncer : syncerRegistry.getSyncersFor(account)) {
                syncers.add(syncer);
            }

            requestData.put(account, syncers);
        }
        // The request is handed to the processor as one event covering all accounts.
        this.getClientEventProcessor().add(new FullSyncRequestEvent(requestData));

    }

    /**
     * Each account is stopped with remove false, because the whole registry is cleared right
     * afterwards.
     */
    public synchronized void stopSync() {
        for (Account account : syncerRegistry.getAccounts()) {
            stopSync(account, false);
        }
        syncerRegistry.clear();
        isInitialised = false;
    }

    public synchronized void stopSync(Account account, boolean remove) {
        this.stopSync(account, remove, false);
    }

    public synchronized void stopSync(Account account, boolean remove, boolean cleanCache) {
        /*
         * stop sync operations of all syncers for given account
          */
        Set<Syncer> syncersForAccount = this.syncerRegistry.getSyncersFor(account);
        // The debug message is logged only when the account actually has syncers.
        if (!syncersForAccount.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("Stopping syncers for account: " + account);
        }
        for (Syncer syncer : syncersForAccount) {
            // The per-syncer flag is true when either remove or cleanCache is true.
            stopSync(syncer, remove || cleanCache);
        }
        /*
         * remove syncer on request
          */
        if (remove) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removing all syncers for account");
            }
            this.syncerRegistry.unregisterSyncers(account);
        }
    }

    public synchronized void stopSync(Syncer syncer, boolean cleanCache) {
        // Periodic runs are cancelled before the watch is removed. The listener itself stays
        // attached to the syncer for reuse by startSystemListener.
        syncer.cancelNormalSyncExecution();

        try {
            if (syncer.getSystemListener() != null) {
                WatchSet removedWatchSet = syncer.getSystemListener().unwatchActualDir();
                // Unregistering the removed watch set stops the processor from routing further
                // events to this syncer.
                this.clientEventProcessor.unregister(removedWatchSet);
            }
        } catch (JNotifyWatchExceptions.UncheckedJNotifyException e) {
            // Only logged; the periodic cancellation above has already taken effect.
            logger.error("Error unwatching local directory");
        }
    }

    /**
     * Validate all the users preferences
     *
     * @return validation result
     */
    public boolean validateAllUserPrefs() {

        // Accounts are checked in order. Any folder with a pending reset returns true at once,
        // even if that account or later ones are incomplete. Otherwise, the first account without
        // folders or a local folder returns false. For example, with account A having no folders
        // and account B having a reset folder, the result is false because A is checked first.
        List<Account> accounts = AccountManager.getInstance().getAccounts();
        if (accounts != null) {
            for (Account acc : accounts) {
                for (Subscription folder : acc.getAllFolders()) {
                    if (folder.getReset()) {
                        return true;
                    }
                }
                if ((acc.getFolders() == null) || (acc.getFolders().isEmpty()) ||
                        (acc.getLocalFolderText() == null) || (acc.getLocalFolderText().isEmpty())) {
                    return false;
                }
            }
        }
        // With no reset pending and every account complete, the result is true only when at least
        // one account exists; a null or empty list gives false.
        return accounts != null && !accounts.isEmpty();
    }

    /**
     * validate the users login credentials
     *
     * @param acc Account
     * @return the authentication result
     */
    public boolean validateLoginCredentials(Account acc) {
        // A new subscriber is built for each check, so nothing is kept between calls.
        PrivateAlfrescoSubscriber subscriber = new PrivateAlfrescoSubscriber(acc);
        return subscriber.validateLoginCredentials();
    }

    /**
     * Cloud Accounts are not supported by this client; always throws
     */
    public String[] getNetworks(CloudAccount acc) {
        logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
        throw new UnsupportedOperationException("This client does not support Cloud Accounts");
    }

    /**
     * Is this SyncManager running in headless mode?
     */
    public boolean isHeadless() {
        return headless;
    }

    /**
     * Sets the headless State
     *
     * @param headless State to set
     */
    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    /**
     * Get state if this SyncManager is running with periodic sync enabled
     */
    public boolean isPeriodicSync() {
        return periodicSync;
    }

    /**
     * Sets the state if this SyncManager should run with periodic sync enabled
     *
     * @param periodicSync State to set
     */
    public void setPeriodicSync(boolean periodicSync) {
        this.periodicSync = periodicSync;
    }

    public synchronized ClientFolders getClientFolders() {
        // Created on first use; later calls return the same instance.
        if (this.clientFolders == null) {
            this.clientFolders = new ClientFolders();
        }
        return clientFolders;
    }

    public synchronized JNotifyWatchService getJNotifyWatchService() {
        if (this.jnotifyWatchService == null) {
            // The watch service is given the event component, which is created first if needed, so
            // watch events flow into it.
            this.jnotifyWatchService = new JNotifyWatchServiceImpl();
            ((JNotifyWatchServiceImpl) this.jnotifyWatchService).setEventComponent(this.getEventComponent());
        }
        return this.jnotifyWatchService;
    }

    public synchronized EventComponent getEventComponent() {
        if (this.eventComponent == null) {
            // The event component uses the shared path filter and is initialised before any caller
            // receives it.
            this.eventComponent = new EventComponent(this.getPathFilterIgnored());
            this.eventComponent.init();
        }

        return this.eventComponent;
    }

    public synchronized ClientEventProcessor getClientEventProcessor() {
        if (this.clientEventProcessor == null) {
            // The processor is started only once, on first access; later calls return the same
            // running instance.
            this.clientEventProcessor = new ClientEventProcessor();
            this.clientEventProcessor.setEventComponent(this.getEventComponent());
            this.clientEventProcessor.start();
        }

        return this.clientEventProcessor;
    }

    public synchronized void shutdown() {
        // Syncers are stopped and unwatched before the components they use are destroyed. The
        // getters create any missing component, so shutting down before startSync creates and then
        // destroys them.
        this.stopSync();

        this.getJNotifyWatchService().destroy();
        this.getEventComponent().destroy();
        this.getClientEventProcessor().destroy();

        // The shared thread pool is destroyed last, after everything that uses it.
        ThreadPool.getInstance().destroy();
    }

    public void handleResets(Account acc, Subscription folder) {
        // Acts only when the folder's reset flag is set; forceHandleResets skips this check.
        if (folder.getReset()) {
            this.handleResetsImpl(acc, folder);
        }
    }

    void
    forceHandleResets(Account acc, Subscription folder) {
        this.handleResetsImpl(acc, folder);
    }

    private void handleResetsImpl(Account acc, Subscription folder) {
        logger.debug("Start reset of " + folder.getName());
        // When no backup directory is returned, nothing is moved and the reset flag stays set, so
        // the reset is tried again on the next init.
        Path timestampedDirectory = getClientFolders().createLostAndFoundBackup(acc);
        if (timestampedDirectory != null) {
            // Site names are kept as they are; other names have slashes and whitespace replaced by
            // underscores, so "My Docs/Work" becomes "My_Docs_Work".
            String syncTargetName = folder.getSubscriptionLocation() == Subscription.SubscriptionLocation.SITE ? folder.getName() : folder.getName().replaceAll("[/\\s]", "_");
            // The cache file name is the config folder followed by accountId_name_subfolder_ and
            // the configured name. For account 3, folder "Team A" and no subfolder, this gives
            // "3_Team_A__" followed by the configured name, with a doubled underscore for the
            // empty subfolder.
            String cacheFileName = UserPreferences.getConfigurationFolderPath() + SystemUtils.FILE_SEPARATOR +
                    acc.getId() + "_" +
                    syncTargetName + "_" +
                    (folder.getSubFolder() != null ? folder.getSubFolder().replaceAll("[/\\s]", "_") : "") + "_" +
                    AppProperties.getString("cacheFileName");
            saveClientCache(cacheFileName, timestampedDirectory);
            // The data directory is built from the raw folder name, without the underscore
            // replacement used for the cache file name.
            saveClientData(acc.getLocalFolderText() + "/" + folder.getName(), timestampedDirectory);

            logger.debug("Folder '" + folder.getName() + "' at '" + acc.getLocalFolderText() + "' with cache at '" + cacheFileName + "' has been reset");

            // The flags are cleared even if a move failed, because both save methods log
            // IOExceptions without rethrowing them.
            folder.setReset(false);
            Global.getFrontEnd().setSetupFolderReset(folder, false);
            folder.setAllowReset(false);
            logger.debug("Reset of " + folder.getName() + " complete");
        }
    }

    private void saveClientCache(String cacheFileName, Path timestampedDirectory) {
        Path cacheFilePath = Paths.get(cacheFileName);
        try {
            // An existing file of the same name in the backup is overwritten; a missing cache file
            // raises an IOException, which is logged.
            Files.move(cacheFilePath, timestampedDirectory.resolve(cacheFilePath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            logger.debug("Cache file '" + cacheFilePath.getFileName() + "' saved to '" + timestampedDirectory + "'");
        } catch (IOException e) {
            logger.error("Error saving Client Cache File " + cacheFileName + " at location: " + timestampedDirectory);
            logger.error("Exception: " + e.getMessage());
        }
    }

    private void saveClientData(String clientDataDirectoryName, Path timestampedDirectory) {
        Path clientDataDirectoryPath = Paths.get(clientDataDirectoryName);
        try {
            // The directory is made writable before it is moved.
            clientDataDirectoryPath.toFile().setWritable(true);
            // Files.move of a non-empty directory to another file store throws
            // DirectoryNotEmptyException; the tree is then copied across and the source deleted.
            try {
                Files.move(clientDataDirectoryPath, timestampedDirectory.resolve(clientDataDirectoryPath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            } catch (DirectoryNotEmptyException e) {
                // The commons-io move copies the tree and then deletes the source, and it fails if
                // the destination already exists.
                FileUtils.moveDirectory(clientDataDirectoryPath.toFile(), timestampedDirectory.resolve(clientDataDirectoryPath.getFileName()).toFile());
            }
            logger.debug("Client Data Directory '" + clientDataDirectoryPath + "' saved to '" + timestampedDirectory + "'");
        } catch (IOException e) {
            logger.error("Error saving Client Data Directory " + clientDataDirectoryPath + " at location: " + timestampedDirectory);
            logger.error("Exception: " + e.getMessage());
        }
    }

    /**
     * Returns the live registry, not a copy, so callers see and affect the same registrations.
     */
    public SyncerRegistry getSyncerRegistry() {
        return syncerRegistry;
    }
}
