/*
 * Implements the BackEnd contract by forwarding most calls to process-wide singletons. Sync
 * control, preference validation, networks and client folders go to SyncManager, while the account
 * list and preference persistence go to AccountManager, and credential checks by URL go to
 * CmisSessionUtil. The class holds no state of its own. It returns whatever those managers return
 * and lets APIRequestException from adding an account pass straight to the caller.
 */
package com.ixlanex.sync;

import com.ixlanex.sync.events.AbstractSyncEvent;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.filestore.ClientFolders;
import com.ixlanex.sync.manager.AccountManager;
import com.ixlanex.sync.manager.SyncManager;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.util.CmisSessionUtil;

import java.util.List;

/**
 * Back-end that delegates requests to the sync and account managers
 */
public class BackEndImplOriginal implements BackEnd {
    @Override
    public boolean validateAllUserPrefs() {
        return SyncManager.getInstance().validateAllUserPrefs();
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
        SyncManager.getInstance().shutdown();
    }

    @Override
    public void startSync() {
        SyncManager.getInstance().startSync();
    }

    @Override
    public void stopSync() {
        SyncManager.getInstance().stopSync();
    }

    @Override
    public void stopSync(Account account, boolean deleteFromDisk) {
        SyncManager.getInstance().stopSync(account, deleteFromDisk);
    }

    @Override
    public void stopSync(Account account, boolean deleteFromDisk, boolean deleteFromCache) {
        SyncManager.getInstance().stopSync(account, deleteFromDisk, deleteFromCache);
    }

    @Override
    public void requestFullSync() {
        SyncManager.getInstance().requestFullSync();
    }

    @Override
    public void addEvent(AbstractSyncEvent event) {
        // Events are queued on the client event processor that SyncManager holds, not passed to a
        // SyncManager method.
        SyncManager.getInstance().getClientEventProcessor().add(event);
    }

    @Override
    public void handleNetworkException(String methodName, Exception e) {
    }

    @Override
    public List<Account> getAccounts() {
        // Returns AccountManager's in-memory list; application startup treats a null result the
        // same as an empty one.
        return AccountManager.getInstance().getAccounts();
    }

    @Override
    public List<Account> getAccountsFromPreferences() {
        return AccountManager.getInstance().getAccountsFromPreferences();
    }

    @Override
    public boolean validateLoginCredentials(Account account) {
        return SyncManager.getInstance().validateLoginCredentials(account);
    }

    @Override
    public String[] getNetworks(CloudAccount cloudAccount) {
        return SyncManager.getInstance().getNetworks(cloudAccount);
    }

    @Override
    public ClientFolders getClientFolders() {
        return SyncManager.getInstance().getClientFolders();
    }

    @Override
    public boolean isAuthorized(String url, String username, String password) {
        // Unlike validateLoginCredentials, which takes an Account, this checks a raw URL, username
        // and password through the CMIS session helper, so no Account object is needed.
        return CmisSessionUtil.getInstance().isAuthorized(url, username, password);
    }

    @Override
    public void passwordUpdated(Account account) {
        AccountManager.getInstance().passwordUpdated(account);
    }

    @Override
    public void removeAccountAndSaveAllToUserPreferences(Account account) {
        AccountManager.getInstance().removeAccountAndSaveAllToUserPreferences(account);
    }

    @Override
    public void addAccountAndSaveAllToUserPreferences(Account account) throws APIRequestException {
        AccountManager.getInstance().addAccountAndSaveAllToUserPreferences(account);
    }

    @Override
    public void setAccountsAndSaveToUserPreferences(List<Account> accounts) {
        // The list reference is handed over unchanged; whether it is copied is decided inside
        // AccountManager.
        AccountManager.getInstance().setAccountsAndSaveToUserPreferences(accounts);
    }
}
