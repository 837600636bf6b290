package com.ixlanex.sync;

import com.ixlanex.sync.events.AbstractSyncEvent;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.filestore.ClientFolders;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;

import java.util.List;

/**
 * Calls the client makes through Global.getBackEnd(). validateAllUserPrefs runs before startup,
 * and shutdown is called from a JVM shutdown hook thread, so shutdown must not rely on the UI
 * threads. The account methods that mention preferences both change the in-memory accounts and
 * persist them, and getAccounts may return null, which the client treats as no accounts.
 */
public interface BackEnd {
    /**
     * Checks that all accounts have correct credentials and authentication
     * @return true if successful otherwise false
     */
    boolean validateAllUserPrefs();

    /**
     * Startup all processors and start syncing
     */
    void startup();

    /**
     * Stop all processors and stop syncing
     */
    void shutdown();

    /**
     * Call this to immediately start a sync after startup
     */
    void startSync();

    /**
     * Stop all syncing
     */
    void stopSync();

    /**
     * Stop sync on account
     * @param account the account to stop syncing
     * @param deleteFromDisk true to delete the account data from disk
     */
    void stopSync(Account account, boolean deleteFromDisk);

    /**
     * Stop sync on account
     * @param account the account to stop syncing
     * @param deleteFromDisk true to delete the account data from disk
     * @param deleteFromCache true to delete the account data from the cache
     */
    void stopSync(Account account, boolean deleteFromDisk, boolean deleteFromCache);

    /**
     * Mark all sync'd folders on server as out of date and force a full sync
     */
    void requestFullSync();

    /**
     * Add an event to the Client side event processor queue
     * @param event the event to enqueue
     */
    void addEvent(AbstractSyncEvent event);

    /**
     * Handle network exception
     * @param methodName the name of the failing method
     * @param networkException the network exception
     */
    void handleNetworkException(String methodName, Exception networkException);

    /**
     * @return the accounts currently used in memory
     */
    List<Account> getAccounts();

    /**
     *
     * @return the current accounts loaded from preferences
     */
    List<Account> getAccountsFromPreferences();

    /**
     * Validate login credentials for the specified account
     * @param account the account
     * @return true if the username and password are valid and login succeeded, otherwise false
     */
    boolean validateLoginCredentials(Account account);

    /**
     * Get the cloud networks
     * @param cloudAccount the cloud account
     * @return the networks of the cloud account
     */
    String[] getNetworks(CloudAccount cloudAccount);

    /**
     * Returns the client-side folder store that the sync managers use.
     */
    ClientFolders getClientFolders();

    /**
     * Verify the password is correct for the specified username/edmURL.
     * @param url the server URL
     * @param username the username
     * @param password the password
     * @return true if authorized, otherwise false
     */
    boolean isAuthorized(String url, String username, String password);

    /**
     * Called when the password is updated
     * @param account the account. The BackEnd must update its copy and persist the changes to preferences
     */
    void passwordUpdated(Account account);

    /**
     * This method will remove an account and write it to the preferences
     * @param account the account to remove
     */
    void removeAccountAndSaveAllToUserPreferences(Account account);

    /**
     * This method will add an account and write the account to the preferences
     * @param account the account to add
     */
    void addAccountAndSaveAllToUserPreferences(Account account)
        throws APIRequestException;

    /**
     * Set all accounts.  The BackEnd must update its accounts and persist the changes to preferences
     * @param accounts the accounts to set
     */
    void setAccountsAndSaveToUserPreferences(List<Account> accounts);
}
