/*
 * Implements the desktop front end's BackEnd on top of the v3 App, with a database store. The
 * front end edits a list of Account objects held in memoryAccounts. Each change is turned into
 * sync configs by Convert and diffed against the stored configs, so only syncs that were added or
 * removed touch the App. Sync runs happen on new background threads, and errors are mapped to a
 * short user message that the front end shows on the JavaFX or Swing thread. Construction precedes
 * startup, which starts the App; shutdown stops it.
 */
package com.ixlanex.sync.v3.backend;

import com.ixlanex.sync.BackEnd;
import com.ixlanex.sync.Global;
import com.ixlanex.sync.events.AbstractSyncEvent;
import com.ixlanex.sync.events.AlertEvent;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.filestore.ClientFolders;
import com.ixlanex.sync.manager.AccountManager;
import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.syncservice.api.PrivateAlfrescoSubscriber;
import com.ixlanex.sync.util.CmisSessionUtil;
import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.AppListener;
import com.ixlanex.sync.v3.app.AppStore;
import com.ixlanex.sync.v3.app.AppSync;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.db.DBAppStore;
import com.ixlanex.sync.v3.net.NetworkStatus;
import com.ixlanex.sync.v3.net.NetworkUtils;
import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposSubAPI;
import com.ixlanex.sync.v3.repos.ReposSubscriber;
import com.ixlanex.sync.view.util.PanelType;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackEndImplV3 implements BackEnd {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BackEndImplV3.class);
    
    /**
     * Passed to removeSync when writeAccounts drops an account's sync.
     */
    private static final boolean ARCHIVE_CONTENT = true;

    private final AppStore store;
    
    private final App app;
    
    /**
     * Working copy of the accounts. getAccounts returns this list itself, and writeAccounts
     * derives the wanted configs from it.
     */
    private List<Account> memoryAccounts;

    private final ClientFolders clientFolders = new ClientFolders();
    
    private final ListenerImpl listener;

    public BackEndImplV3() {
        this.store = new DBAppStore();
        this.app = new App(this.store);
        // A null global root is taken as a first run: auto sync and the poll period get defaults,
        // and the default sync root becomes the global root.
        if (app.getGlobalRootPath() == null) {
            app.setAutoSync(true);
            app.setPollPeriodMillis(getPollPeriod());
            // App.start watches the root, so it must exist.
            this.clientFolders.getDefaultSyncRoot().toFile().mkdirs();
            appSetGlobalRootPath(this.clientFolders.getDefaultSyncRoot().toString());
        }       
        // The listeners are attached after the root is set, and the accounts are read last, from
        // what the app now holds.
        this.listener = new ListenerImpl(this.app);
        this.app.getEvents().addSyncListener(this.listener);
        this.app.getEvents().addListener(new AppListener(this.app));
        this.memoryAccounts = readAccounts();
    }

    private int getPollPeriod() {
        // Falls back to 300000 ms (five minutes) when reading the property throws. For example,
        // syncPeriodSeconds=120 gives 120000 ms.
        int pollPeriod = 5 * 60 * 1000;
        try {
            // the property is given in seconds, the poll period in milliseconds
            pollPeriod = AppProperties.getInt("syncPeriodSeconds") * 1000;
        } catch (Exception ignore) {
            LOGGER.error("Could not get SYNC_TIMER_PERIOD integer property");
        }
        return pollPeriod;
    }

    private List<Account> readAccounts() {
        List<Account> accounts = Convert.toAccounts(this.app);
        LOGGER.trace("readAccounts returning " + accounts);
        return accounts;
    }
    
    private void writeAccounts() {
        // Diffs the stored configs against those derived from memoryAccounts using
        // AppSyncConfig.equals. Stored configs missing from the new list are removed, new configs
        // missing from the stored list are added, and unchanged ones keep running.
        List<AppSyncConfig> oldConfigs = this.store.getSyncs();
        List<AppSyncConfig> newConfigs = Convert.fromAccounts(this.memoryAccounts);
        for (AppSyncConfig config : oldConfigs) {
            if (!newConfigs.contains(config)) {
                LOGGER.trace("==========  REMOVE " + config + " ==========");
                this.app.removeSync(config, ARCHIVE_CONTENT);
            }
        }
        // Removals come first, then the root change, then additions, so syncs added afterwards see
        // the new root. The root follows the account's local folder only when exactly one account
        // exists.
        if (this.memoryAccounts.size() == 1) {
            String newGlobal = this.memoryAccounts.get(0).getLocalFolderText();
            if (newGlobal != null && !newGlobal.equals(this.app.getGlobalRootPath())) {
                appSetGlobalRootPath(newGlobal);
            }
        }
        for (AppSyncConfig config : newConfigs) {
            if (!oldConfigs.contains(config)) {
                LOGGER.trace("==========  ADD " + config + " ==========");
                appAddSync(config);
            }
        }
    }
    
    private void register(Account account) {
        try {
            // Registers a new subscriber on the server and stores its id and sync URL on the
            // account. Failures go to handleNetworkException instead of being thrown, and those
            // fields then stay unchanged.
            ReposAccount reposAccount = Convert.toReposAccount(account);
            ReposSubscriber subscriber = new ReposSubAPI(reposAccount).register();
            account.setSubscriberId(subscriber.getSubscriberId());
            account.setSyncUrl(subscriber.getSyncUrl());
        } catch (SyncException | IOException e) {
            handleNetworkException("register", e);
        }
    }
    
    private void deregister(Account account) {
        try {
            // Unregisters the account's subscriber and clears its id and sync URL. On failure the
            // fields stay set and the error is reported.
            ReposSubscriber subscriber = Convert.toReposSubscriber(account);
            new ReposSubAPI(subscriber.getAccount()).unregister(subscriber);
            account.setSubscriberId(null);
            account.setSyncUrl(null);
        } catch (SyncException | IOException e) {
            handleNetworkException("register", e);
        }
    }
        
    private void syncAll() {
        // The listener is told first. The app then syncs on a new thread so the caller is not
        // blocked, and only the first returned exception is reported.
        this.listener.syncAll(this.app);
        new Thread(() -> {
            try {
                LOGGER.trace("syncAll thread enter");
                List<Exception> exceptions = this.app.syncAll();
                if (!exceptions.isEmpty()) {
                    handleNetworkException("syncAll", exceptions.get(0));
                }
            } catch (Exception e) {
                LOGGER.error("syncAll thread caught", e);
            } finally {
                LOGGER.trace("syncAll thread exit");
            }
        }).start();
    }
        
    private void showSetupDialog(String message) {
        LOGGER.trace("showSetupDialog " + message);
        // Panel changes run on the JavaFX application thread through Platform.runLater.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Global.getFrontEnd().switchPanels(PanelType.SETUP, message);
                Global.getFrontEnd().showMainStage();
            }  
        });
    }
    
    private void setMenuIconMessage(AlertEvent.Level level, boolean isServerUnavailable, String message) {
        LOGGER.trace("cannotConnectRemote " + level + " " + isServerUnavailable + " " + message);
        // Tray updates run on the Swing event thread. A null message skips the tray text but can
        // still mark the connection unavailable.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Global.getFrontEnd().displaySystemTrayTempMessage(level, message);
                }
                if (isServerUnavailable) {
                    Global.getFrontEnd().setConnectionAvailable(false);
                }
            }
        });
    }
    
    private void appSetGlobalRootPath(String path) {
        // setGlobalRootPath returns its failures as a list; only the first is reported.
        List<Exception> exceptions = this.app.setGlobalRootPath(path);
        if (!exceptions.isEmpty()) {
            handleNetworkException("appSetGlobalRootPath", exceptions.get(0));
        }
    }
    
    private void appAddSync(AppSyncConfig config) {
        try {
            this.app.addSync(config);
        } catch (SyncException | IOException e) {
            handleNetworkException("todo", e);
        }
    }
    
    /**
     * Unwraps one level of cause when it is a recognized network error, so the message switch
     * sees, for example, UnknownHostException instead of its wrapper. A CmisConnectionException
     * cause is unwrapped further, recursively. Any other cause, or no cause, returns e itself.
     */
    private Throwable getCause(Throwable e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            return e;
        }
        switch (cause.getClass().getSimpleName()) {
            case "CmisConnectionException": return getCause(cause);
            case "UnknownHostException": return cause;
            case "MalformedURLException": return cause;
            case "IOException": return cause;
            default: return e;
        }   
    }
    
    /**
     * Logs the class name of each exception down the cause chain, indenting each level by two more
     * spaces.
     */
    private void dump(Throwable t, String indent) {
        if (t == null) {
            return;
        }
        LOGGER.debug("dump " + indent + t.getClass().getSimpleName());
        dump(t.getCause(), indent + "  ");
    }

    @Override
    public void startup() {
        // Errors from starting the app are collected rather than thrown; the first one is
        // reported.
        List<Exception> exceptions = this.app.start();
        if (!exceptions.isEmpty()) {
            handleNetworkException("startup", exceptions.get(0));
        }
    }
    
    @Override
    public boolean validateAllUserPrefs() {
        // Returns true only if at least one sync exists and every sync's repository account
        // reports NetworkStatus.ok. Each master must be a repository tree, because getSubscription
        // is null for file trees.
        List<AppSyncConfig> syncs = this.store.getSyncs();
        if (syncs.isEmpty()) {
            LOGGER.trace("validateAllUserPrefs => empty");
            return false;
        }
        for (AppSyncConfig sync : syncs) {
            ReposAccount account = sync.getMaster().getSubscription().getSubscriber().getAccount();
            NetworkStatus status = NetworkUtils.getReposAccountStatus(account);
            if (status != NetworkStatus.ok) {
                LOGGER.trace("validateAllUserPrefs => " + status);
                return false;
            }
        }
        LOGGER.trace("validateAllUserPrefs => ok");
        return true;
    }

    @Override
    public void shutdown() {
        this.app.stop();
    }
    
    @Override
    public void startSync() {
        // With no accounts, or no folders on the first account, the setup panel is shown instead
        // of a sync.
        if (this.memoryAccounts.isEmpty() || this.memoryAccounts.get(0).getFolders().isEmpty()) {
            LOGGER.trace("startSync - no accounts/subscriptions");
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Global.getFrontEnd().switchPanels(PanelType.SETUP, null);
                    Global.getFrontEnd().showMainStage();
                }  
            });
        } else {
            LOGGER.trace("startSync - starting...");
            // When paused, the front end's resume action takes over, and this method returns
            // without enabling the syncers itself.
            if (Global.getFrontEnd().getPausedStatus()) {
                Global.getFrontEnd().pauseResumeAction(); // resuming starts the sync again
                return;
            }
            setSyncersEnabled(true);
            syncAll();
        }
    }
    
    /** Held syncers skip their syncs (Syncer.doSync) until enabled again. */
    private void setSyncersEnabled(boolean enabled) {
        // Null entries in the app's sync list are skipped.
        for (AppSync sync : this.app.getSyncs()) {
            if (sync != null) {
                sync.getSyncer().setEnabled(enabled);
            }
        }
    }

    @Override
    public void stopSync() {
        // Syncers are disabled before the running syncs are cancelled, so a run that starts in
        // between skips its sync.
        setSyncersEnabled(false);
        this.app.cancelAllSyncs();
    }

    @Override
    public void stopSync(Account account, boolean remove) {
        LOGGER.trace("stopSync " + account + " remove=" + remove);
        // The account and flag are only logged; every sync is stopped, not just this account's.
        stopSync();
    }

    @Override
    public void stopSync(Account account, boolean remove, boolean cleanCache) {
        LOGGER.trace("stopSync " + account + " remove=" + remove + " cleanCache=" + cleanCache);
        // Same as the two-argument form; cleanCache is only logged.
        stopSync();
    }
    
    @Override
    public void requestFullSync() {
        // A full sync request behaves exactly like startSync, including showing the setup panel
        // when there are no accounts.
        startSync();
    }
    
    @Override
    public void handleNetworkException(String method, Exception e) {
        LOGGER.error("handle " + e);
        // netAvailable only changes the wording of connection messages. For example, an
        // UnknownHostException reads 'Network not available?' when the status is
        // networkNotAvailable and 'Incorrect server or VPN required?' otherwise.
        boolean netAvailable = NetworkUtils.getNetworkStatus() != NetworkStatus.networkNotAvailable;
        boolean isServerUnavailable = true;
        AlertEvent.Level level = AlertEvent.Level.ERROR;
        String message;
        dump(e, "");
        // The message is chosen by the simple class name of the unwrapped cause. Connection,
        // unknown host and URL errors keep isServerUnavailable true; authorization, response, IO
        // and other errors clear it.
        switch (getCause(e).getClass().getSimpleName()) {
            case "SyncHttpNotAuthorizedException":
                isServerUnavailable = false;
                message = "Incorrect username/password? (not authorized)";
                break;
            case "SyncHttpResponseCodeException":
                isServerUnavailable = false;
                message = "Incorrect server or server error? (bad response status)";
                break;
            case "SyncHttpResponseContentException":
                isServerUnavailable = false;
                message = "Error (bad server response)";
                break;
            case "HttpHostConnectException":
            case "CmisConnectionException":
                message = netAvailable ? "Incorrect server? (could not connect)" : "Network not available? (could not connect)";
                break;
            case "UnknownHostException":
                message = netAvailable ? "Incorrect server or VPN required? (unknown host)" : "Network not available? (unknown host)";
                break;
            case "MalformedURLException":
                message = "Invalid URL";
                break;
            case "IOException":
                isServerUnavailable = false;
                message = netAvailable ? "IO error" : "Network not available? (IO error)";
                break;            
            default:
                isServerUnavailable = false;
                message = "Error";
                break;
        }
        // level starts as ERROR and nothing in this method changes it, so each call logs the error
        // and switches to the setup panel with the message.
        switch (level) {
            case ERROR:
                LOGGER.error(message, e);
                showSetupDialog(message);
                break;
            case WARN:
                LOGGER.warn(message, e);
                setMenuIconMessage(level, isServerUnavailable, message);
                break;
            case INFO:
                LOGGER.info(message, e);
                break;
            default:
                break;
        }
    }

    @Override
    public void addEvent(AbstractSyncEvent event) {
        LOGGER.error("addEvent ***** SHOULD NO LONGER BE USED ***** " + event);
    }
        
    @Override
    public List<Account> getAccounts() {
        // Returns the live working list, so callers' changes appear here but are only applied to
        // the app by a later writeAccounts.
        return this.memoryAccounts;
    }
    
    @Override
    public List<Account> getAccountsFromPreferences() {
        // Rebuilds the accounts from the app on each call, not from memoryAccounts.
        List<Account> result = readAccounts();
        LOGGER.trace("getAccountsFromPreferences returning " + result);
        return result;
    }
    
    @Override
    public boolean validateLoginCredentials(Account account) {
        PrivateAlfrescoSubscriber subscriber = new PrivateAlfrescoSubscriber(account);
        boolean result = subscriber.validateLoginCredentials();
        LOGGER.trace("validateLoginCredentials " + account + " returning " + result);
        return result;
    }

    @Override
    public String[] getNetworks(CloudAccount account) {
        String message = "getNetworks CloudAccount not supported";
        LOGGER.error(message);
        throw new IllegalStateException(message);
    }

    @Override
    public ClientFolders getClientFolders() {
        LOGGER.trace("getClientFolders returning " + this.clientFolders);
        return this.clientFolders;
    }

    @Override
    public boolean isAuthorized(String server, String username, String password) {
        boolean result = CmisSessionUtil.getInstance().isAuthorized(server, username, password);
        LOGGER.trace("isAuthorized " + server + " " + username + " returning " + result);
        return result;
    }

    @Override
    public void passwordUpdated(Account account) {
        LOGGER.trace("passwordUpdated " + account);
        // Updates the stored password of every sync whose repository URL and user match the
        // account. Like validateAllUserPrefs, this needs each master to be a repository tree.
        for (AppSyncConfig config : this.store.getSyncs()) {
            ReposAccount rAccount = config.getMaster().getSubscription().getSubscriber().getAccount();
            if (rAccount.getReposUrl().equals(account.getServer()) && rAccount.getReposUser().equals(account.getUser())) {
                this.store.updateAccountPassword(rAccount, account.getPassword());
            }
        }
        // The setup panel logs in anew. Running syncs hold the old password, so they restart.
        CmisSessionUtil.getInstance().removeSession(account);
        // The restart runs on a new thread, so this method returns before the app has stopped and
        // started again.
        new Thread(() -> {
            try {
                LOGGER.trace("passwordUpdated thread enter");
                shutdown();
                startup();
            } catch (Exception e) {
                LOGGER.error("passwordUpdated thread caught", e);
            } finally {
                LOGGER.trace("passwordUpdated thread exit");
            }
        }).start();
    }

    @Override
    public void removeAccountAndSaveAllToUserPreferences(Account account) {
        LOGGER.trace("removeAccountAndSaveAllToUserPreferences " + account);
        // deregister reports its own network errors. Anything else it throws is logged here, and
        // the account is removed either way.
        try {
            deregister(account);
        } catch (Exception e) {
            LOGGER.error("removeAccountAndSaveAllToUserPreferences caught exception from deregister, proceeding anyway", e);
        }
        this.memoryAccounts.remove(account);
        writeAccounts();
    }

    @Override
    public void addAccountAndSaveAllToUserPreferences(Account account) throws APIRequestException {
        LOGGER.trace("addAccountAndSaveAllToUserPreferences " + account);
        register(account); 
        AccountManager.setAccountLabels(account);
        // Removing before adding replaces an account equal by Account.equals instead of
        // duplicating it, and moves it to the end of the list.
        this.memoryAccounts.remove(account);
        this.memoryAccounts.add(account);
        writeAccounts();
    }

    @Override
    public void setAccountsAndSaveToUserPreferences(List<Account> accounts) {
        LOGGER.trace("setAccountsAndSaveToUserPreferences " + accounts);
        // The given list becomes the working list itself; it is not copied.
        this.memoryAccounts = accounts;
        writeAccounts();
    }    
}
