/*
 * Simulates a sync back end without moving any files. The constructor builds one registered
 * account with one site subscription and keeps two lists: a persisted list that the preference
 * readers see, and an in-memory working list, with deep copies passed between them by readAccounts
 * and writeAccounts. startSync starts one worker thread running TestSyncRunnable, which walks each
 * account's selected subscriptions and drives the FrontEnd with timed progress updates for four
 * fixed file names. The volatile stop flag, set by stopSync or shutdown, is checked between
 * subscriptions, files and progress steps so a run ends early, and a non-null thread field marks a
 * run in progress.
 */
package com.ixlanex.sync;

import com.ixlanex.sync.events.AbstractSyncEvent;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.filestore.ClientFolders;
import com.ixlanex.sync.manager.AccountManager;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.PrivateAccount;
import com.ixlanex.sync.model.Proxy;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.syncservice.api.PrivateAlfrescoSubscriber;
import com.ixlanex.sync.syncservice.api.Registration;
import com.ixlanex.sync.util.DateTimeFormatters;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.PanelType;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackEndMock implements BackEnd
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BackEndMock.class);

    /**
     * Filled only by addSubscription and writeAccounts and never handed out; readers always get
     * copies, so UI edits reach it only through a save method.
     */
    private final List<Account> persistedAccounts = new LinkedList<>();
    /**
     * Working list returned live by getAccounts and iterated by the sync thread;
     * setAccountsAndSaveToUserPreferences replaces it with the caller's list.
     */
    private List<Account> memoryAccounts;
    private final ClientFolders folders = new ClientFolders();
    /**
     * Non-null while a run is active; startSync uses it to refuse a second run, and
     * TestSyncRunnable clears it when its run ends.
     */
    private Thread thread;
    /**
     * Volatile so a write from stopSync or shutdown on another thread is seen by the sync thread's
     * loop checks.
     */
    private volatile boolean stop;

    /**
     * Order matters: addSubscription must fill persistedAccounts before readAccounts copies it, or
     * memoryAccounts would start empty and startSync would only open the setup panel.
     */
    public BackEndMock()
    {
        addSubscription();
        memoryAccounts = readAccounts();
    }

    /**
     * Returns a fresh copy, so changes to the returned accounts stay out of persistedAccounts
     * until writeAccounts runs.
     */
    private List<Account> readAccounts()
    {
        debug("readAccounts " + persistedAccounts);
        return copy(persistedAccounts);
    }

    /**
     * Replaces the persisted contents with copies of memoryAccounts; in-memory edits made after
     * this call are not seen by readers until the next write.
     */
    private void writeAccounts()
    {
        persistedAccounts.clear();
        persistedAccounts.addAll(copy(memoryAccounts));
        debug("writeAccounts " + persistedAccounts);
    }

    /**
     * Registers the account with the repository and sets its labels before adding it, so the
     * account is persisted only if both succeed; any failure becomes a RuntimeException and aborts
     * the constructor.
     */
    private void addSubscription()
    {
        try
        {
            String localRootPath = "/Users/exampleuser/Alfresco";
            String reposUrl = "http://localhost:8080/alfresco";
            String reposUser = "admin";
            String reposPassword = "admin";
            String folderName = "testsite";
            String folderTitle = "Test Site";
            String subFolder = "/";
            String absoluteFolderPath = "/Sites/testsite/documentLibrary/";
            String folderGuid = "6920d032-ad54-4af4-a1f0-c41f36d347de";
            Subscription.SubscriptionLocation folderType = Subscription.SubscriptionLocation.SITE;
            boolean folderSelected = true;

            Subscription subscription = new Subscription(folderName, folderSelected, subFolder, folderType);
            subscription.setCreator(reposUser);
            subscription.setHasPermissions(true);
            subscription.setTitle(folderTitle);
            subscription.setSubFolderAbsolutePath(absoluteFolderPath);
            subscription.setAllowReset(true);
            subscription.setGuid(folderGuid);

            List<Subscription> subscriptions = new LinkedList<>();
            subscriptions.add(subscription);

            Account account = new PrivateAccount(reposUser, reposPassword, subscriptions, localRootPath, reposUrl);
            account.setProxyType(Proxy.ProxyType.NO_PROXY);
            account.setState(Account.AccountState.SYNC_STARTED);

            register(account);
            setLabels(account);

            persistedAccounts.add(account);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cast means any Account that is not a PrivateAccount, such as a CloudAccount, causes a
     * ClassCastException here.
     */
    private Account copy(Account source)
    {
        return new PrivateAccount((PrivateAccount)source);
    }

    /**
     * Keeps the source order and copies each element; an empty source gives an empty list.
     */
    private List<Account> copy(List<Account> source)
    {
        List<Account> out = new LinkedList<>();
        for (Account a : source)
            out.add(copy(a));
        return out;
    }

    private void debug(String message)
    {
        LOGGER.debug("### " + message);
    }

    /**
     * Stores the subscriber id from the registration on the account, and deregister later relies
     * on it; any exception is wrapped in the checked APIRequestException.
     */
    private void register(Account account) throws APIRequestException
    {
        try
        {
            PrivateAlfrescoSubscriber subscriber = new PrivateAlfrescoSubscriber(account);
            Registration registration = subscriber.register();
            account.setSubscriberId(registration.getSubScriberId());
        }
        catch (Exception e)
        {
            throw new APIRequestException("could not register", e);
        }
    }

    /**
     * Unregisters by the stored subscriber id; a failure is rethrown unchecked, so
     * removeAccountAndSaveAllToUserPreferences stops before changing either list.
     */
    private void deregister(Account account)
    {
        try
        {
            PrivateAlfrescoSubscriber subscriber = new PrivateAlfrescoSubscriber(account);
            subscriber.unRegister(account.getSubscriberId());
        }
        catch (Exception e)
        {
            throw new RuntimeException("could not deregister", e);
        }
    }

    /**
     * Clears the reset, allow-reset and selected flags, so syncAccount skips this folder until it
     * is selected again, and tells the front end to hide the folder's reset indicator.
     */
    private void reset(Account account, Subscription subscription)
    {
        subscription.setReset(false);
        subscription.setAllowReset(false);
        subscription.setSelected(false);
        Global.getFrontEnd().setSetupFolderReset(subscription, false);
    }

    private void setLabels(Account account) throws APIRequestException
    {
        try
        {
            AccountManager.setAccountLabels(account);
        }
        catch (Exception e)
        {
            throw new APIRequestException("could not set account labels", e);
        }
    }

    /**
     * An interruption only cuts this wait short and is logged; the caller's loop carries on.
     */
    private void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
            LOGGER.error("caught", e);
        }
    }

    /**
     * The message is built with the current time as its first argument and the date as its second,
     * then posted to the Swing event thread because the tray is a Swing component.
     */
    private void setSystemTrayTooltipComplete()
    {
        String messageFormat = I18N.getString("systemtray.tooltip.synccomplete");
        Date datetime = new Date();
        String message = MessageFormat.format(messageFormat, DateTimeFormatters.getTimeOnlyFormat().format(datetime), DateTimeFormatters.getDateOnlyFormat().format(datetime));
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Global.getFrontEnd().setSystemTrayTooltip(message);
            }
        });
    }

    public class TestSyncRunnable implements Runnable
    {
        @Override
        public void run()
        {
            debug("run enter");
            try
            {
                syncAll();
            }
            finally
            {
                // Clearing thread lets the next startSync begin a new run. This is reached even if
                // syncAll throws.
                thread = null;
            }
            debug("run exit");
        }
    }

    /**
     * Marks the tray busy and resets the total percent, then syncs the accounts in order, setting
     * each account's syncing indicator on and off around it; the finally clears the indicator even
     * when syncAccount throws. A ConnectionException from any subscription skips all remaining
     * work, restores the idle UI state and reports the connection as unavailable; other exceptions
     * reach TestSyncRunnable.
     */
    private void syncAll()
    {
        FrontEnd frontEnd = Global.getFrontEnd();
        frontEnd.setSystemTraySyncStatus(true);
        frontEnd.setProgressTotalPercent(0.0);

        try
        {
            // The for-each keeps the list it started with, so a list swapped in by
            // setAccountsAndSaveToUserPreferences takes effect only on the next run.
            for (Account account : memoryAccounts)
            {
                debug("run account: " + account);
                frontEnd.setSetupSyncingStatus(account, true);
                try
                {
                    syncAccount(frontEnd, account);
                }
                finally
                {
                    frontEnd.setSetupSyncingStatus(account, false);
                }
            }

            frontEnd.setSyncProgressStatus(SyncStatus.NOTSYNCING);
            frontEnd.setSetupStatusMessage(null);
            frontEnd.setSystemTraySyncStatus(false);

            // A stopped run leaves the tooltip unchanged, so it does not claim a completed sync.
            if (!stop)
                setSystemTrayTooltipComplete();
        }
        catch (ConnectionException e)
        {
            LOGGER.debug(e.toString());
            frontEnd.setSyncProgressStatus(SyncStatus.NOTSYNCING);
            frontEnd.setSetupStatusMessage(null);
            frontEnd.setSystemTraySyncStatus(false);
            frontEnd.setConnectionAvailable(false);
        }
    }

    /**
     * The total reported covers every subscription, selected or not, while subCount counts only
     * the synced ones; with three folders and the second unselected, the total is 3 and the
     * indices sent are 1 and 2.
     */
    private void syncAccount(FrontEnd frontEnd, Account account)
    {
        int subCount = 0;
        List<Subscription> subscriptions = account.getFolders();
        frontEnd.setSyncProgressTotalSubscriptionCount(subscriptions.size());
        for (Subscription subscription : subscriptions)
        {
            if (!stop && subscription.isSelected())
            {
                debug("~~~ SYNC ~~~ " + subscription);
                ++subCount;
                syncSubscription(frontEnd, account, subscription, subCount);
            }
        }
    }

    /**
     * Runs a look-for-changes phase of 3000 ms, then sends 11 progress steps of 75 ms for each of
     * four files, about 825 ms per file, so a full subscription takes roughly 6.3 s. allowReset is
     * set only if no stop request arrived.
     */
    private void syncSubscription(FrontEnd frontEnd, Account account, Subscription subscription, int subCount)
    {
        // Simulates not being connected to the remote server. The message displayed to the user comes from elsewhere, this is simply to exit flow.
        if (subscription.getName().contains("Shared"))
        {
            throw new ConnectionException();
        }

        // Make connected as after the first subscription the system will stay disconnected if one of them cannot connect.
        Global.getFrontEnd().setConnectionAvailable(true);

        //simulate 'look for changes'
        frontEnd.setSyncProgressStatus(SyncStatus.TREEWALK);
        frontEnd.setSyncProgressLookingForChanges(true);
        sleep(3000);
        // Only the length of this array is used as the file count, which is always 4.
        String[] fileNames = {"one.txt", "/a/two.txt", "/a/b/three.txt", "/c/four.txt"};
        int numFiles = fileNames.length;
        frontEnd.setSyncProgressTotalFileCount(numFiles);

        frontEnd.setSyncProgressStatus(SyncStatus.SYNCING);
        frontEnd.setSyncProgressLookingForChanges(false);
        // fileIndex + 1 is passed because the front end expects indices starting at 1.
        for (int fileIndex = 0; !stop && fileIndex < numFiles; fileIndex++)
        {
            // For example: 1 of 2
            frontEnd.setSyncProgressData(account, subCount, //SubscriptionIndex
                                         fileIndex + 1,     //FileIndex
                                         subscription,      //Subscription
                                         fileNames[fileIndex]);     //FileName

            // i runs from 0 to 10 inclusive, giving 11 percentages from 0.0 to 1.0 in steps of 0.1
            // at a constant 10000 bytes per second.
            for (int i = 0; !stop && i <= 10; i++)
            {
                double percentage = i / 10.0;
                int speed = 10000;
                frontEnd.setSyncFileProgressSpeed(speed);
                frontEnd.setSyncFileProgressPercentage(percentage);
                sleep(75);
            }
        }

        // Reset now done allow as sync has successfully completed.
        if (!stop)
            subscription.setAllowReset(true);
    }

    /**
     * Unchecked, so it passes through syncAccount without a throws clause and is caught only in
     * syncAll.
     */
    public class ConnectionException extends RuntimeException
    {
    }

    /**
     * Accounts are checked in order. A reset folder in any account reached so far returns true at
     * once, even if that account has no local folder text; an account with no folders or an empty
     * local folder returns false. After all accounts pass, the result is true only when the list
     * is non-empty.
     */
    @Override
    public boolean validateAllUserPrefs()
    {
        debug("validateAllUserPrefs");

        // Check accounts
        for (Account acc : memoryAccounts)
        {
            for (Subscription folder : acc.getAllFolders())
                if (folder.getReset())
                    return true; // if set, return true right away.

            if (acc.getFolders() == null || acc.getFolders().isEmpty() ||
                acc.getLocalFolderText() == null ||  acc.getLocalFolderText().isEmpty())
                return false;
        }

        return memoryAccounts == null || memoryAccounts.isEmpty() ? false : true;
    }

    @Override
    public void startup()
    {
        debug("startup");
    }

    /**
     * Only raises the flag and does not wait; the worker stops after its current sleep step.
     */
    @Override
    public void shutdown()
    {
        debug("shutdown");
        stop = true;
    }

    /**
     * Only the first account's folders are checked for emptiness. In the empty case the setup
     * panel is shown on the JavaFX thread through Platform.runLater.
     */
    @Override
    public void startSync()
    {
        if (thread != null)
        {
            debug("startSync - already syncing");
        }
        else if (memoryAccounts.isEmpty() || memoryAccounts.get(0).getFolders().isEmpty())
        {
            debug("startSync - no accounts/subscriptions");
            Platform.runLater(new Runnable()
            {
                @Override
                public void run()
                {
                    Global.getFrontEnd().switchPanels(PanelType.SETUP, null);
                    Global.getFrontEnd().showMainStage();
                }
            });
        }
        else
        {
            debug("startSync - starting...");
            // Clearing stop before starting keeps an earlier stop request from ending the new run
            // at once.
            stop = false;
            thread = new Thread(new TestSyncRunnable());
            thread.start();
        }
    }

    /**
     * The thread field stays set until the worker exits, so a startSync call right after this is
     * still logged as already syncing.
     */
    @Override
    public void stopSync()
    {
        if (thread == null)
            debug("stopSync - not running");
        else
        {
            debug("startSync - stopping...");
            stop = true;
        }
    }

    /**
     * Account and flag arguments are only logged; the whole run is stopped.
     */
    @Override
    public void stopSync(Account account, boolean remove)
    {
        debug("stopSync " + account + " remove=" + remove);
        stopSync();
    }

    @Override
    public void stopSync(Account account, boolean remove, boolean cleanCache)
    {
        debug("stopSync " + account + " remove=" + remove + " cleanCache=" + cleanCache);
        stopSync();
    }

    /**
     * Same as startSync, so it has no effect while a run is active.
     */
    @Override
    public void requestFullSync()
    {
        debug("requestFullSync");
        startSync();
    }

    @Override
    public void addEvent(AbstractSyncEvent event)
    {
        debug("addEvent " + event);
    }

    @Override
    public void handleNetworkException(String message, Exception exception)
    {
        debug("handleNetworkException " + message + " : " + exception);
    }

    /**
     * Returns the live list, not a copy; changes made by callers affect what the sync thread
     * iterates.
     */
    @Override
    public List<Account> getAccounts()
    {
        debug("getAccounts returning " + memoryAccounts);
        return memoryAccounts;
    }
    
    /**
     * Reflects the last write, not unsaved in-memory edits.
     */
    @Override
    public List<Account> getAccountsFromPreferences()
    {
        List<Account> result = readAccounts();
        
        debug("getAccountsFromPreferences returning " + result);
        
        return result;
    }
    
    /**
     * Always returns true without contacting any server.
     */
    @Override
    public boolean validateLoginCredentials(Account account)
    {
        boolean result = true;
        debug("validateLoginCredentials " + account + " returning " + result);
        return result;
    }

    /**
     * Throws on every call.
     */
    @Override
    public String[] getNetworks(CloudAccount account)
    {
        throw new IllegalStateException("CloudAccount not supported");
    }

    @Override
    public ClientFolders getClientFolders()
    {
        debug("getClientFolders returning " + folders);
        return folders;
    }

    /**
     * Always returns true; the password is masked in the log.
     */
    @Override
    public boolean isAuthorized(String server, String username, String password)
    {
        boolean result = true;
        debug("isAuthorized " + server + "/" + username + "/" + "****" + " returning " + result);
        return result;
    }

    /**
     * Writes the whole in-memory list; the given account is saved only if it is in that list.
     */
    @Override
    public void passwordUpdated(Account account)
    {
        debug("passwordUpdated " + account);
        writeAccounts();
    }

    /**
     * Deregistration comes first; if it throws, neither list changes. Removal matches by equals.
     */
    @Override
    public void removeAccountAndSaveAllToUserPreferences(Account account)
    {
        debug("removeAccountAndSaveAllToUserPreferences " + account);
        deregister(account);
        memoryAccounts.remove(account);
        writeAccounts();
    }

    /**
     * Register and label first, so an APIRequestException leaves both lists unchanged. Removing
     * before adding replaces an equal account and moves it to the end instead of adding a
     * duplicate.
     */
    @Override
    public void addAccountAndSaveAllToUserPreferences(Account account) throws APIRequestException
    {
        debug("addAccountAndSaveAllToUserPreferences " + account);
        register(account);
        setLabels(account);
        memoryAccounts.remove(account);
        memoryAccounts.add(account);
        writeAccounts();
    }

    /**
     * Subscriptions marked for reset are reset, and the rest are only logged. The caller's list is
     * then kept by reference as memoryAccounts and persisted as copies.
     */
    @Override
    public void setAccountsAndSaveToUserPreferences(List<Account> accounts)
    {
        debug("setAccountsAndSaveToUserPreferences " + accounts);
        for (Account account : accounts)
        {
            debug("    " + account);
            for (Subscription subscription : account.getAllFolders())
            {
                if (subscription.getReset())
                {
                    debug("    RESET    " + subscription);
                    reset(account, subscription);
                }
                else if (subscription.isSelected())
                {
                    debug("    SELECTED " + subscription);
                }
                else
                {
                    debug("   !SELECTED " + subscription);
                }
            }
        }
        memoryAccounts = accounts;
        writeAccounts();
    }
}
