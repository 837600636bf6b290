/*
 * Holds the process-wide list of server accounts and mirrors it in the user preference "accounts"
 * as JSON. The single instance loads and decrypts that JSON when it is built; mutating methods
 * change the in-memory list and then rewrite the whole preference through
 * saveAllAccountsToUserPreferences, which serializes copies with encrypted passwords. New accounts
 * are registered with the sync service before being stored, removals unregister first, and an
 * account's cached CMIS session is dropped when it is removed or its password changes.
 */
package com.ixlanex.sync.manager;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.manager.api.CmisHelper;
import com.ixlanex.sync.manager.api.DefaultCmisHelperImpl;
import com.ixlanex.sync.manager.api.FolderData;
import com.ixlanex.sync.manager.gson.AccountAdapter;
import com.ixlanex.sync.manager.util.EncryptionUtils;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.AccountLabels;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.PrivateAccount;
import com.ixlanex.sync.syncservice.api.PrivateAlfrescoSubscriber;
import com.ixlanex.sync.syncservice.api.Registration;
import com.ixlanex.sync.util.CmisSessionUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to add, remove, load and save accounts information.
 * 
 */
public class AccountManager {
    private static final Logger logger = LoggerFactory.getLogger(AccountManager.class);

    /**
     * Created lazily by getInstance; the synchronized accessor keeps two threads from building two
     * instances and loading preferences twice.
     */
    private static AccountManager accountManager;

    public synchronized static AccountManager getInstance() {
        if (accountManager == null) {
            accountManager = new AccountManager();
        }
        return accountManager;
    }

    private List<Account> accounts;
    /**
     * Built with AccountAdapter registered for the Account type, so lists typed as List<Account>
     * are written and read through that adapter.
     */
    private Gson gson;

    private AccountManager() {
        logger.debug("Creating AccountManager Instance");
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Account.class, new AccountAdapter());
        gson = builder.create();
        accounts = new ArrayList<Account>();
        loadAccounts();
    }

    /**
     * Registers the account when it has no subscriber id, then stores it and saves every account;
     * if registration fails, nothing is added or saved and the APIRequestException is rethrown
     * after logging.
     */
    public synchronized void addAccountAndSaveAllToUserPreferences(Account account) throws APIRequestException {
        try {
            logger.debug("Adding account " + account);
            // Only register with sync service if the account has never been
            // registered.
            if (account.getSubscriberId() == null) {
                PrivateAlfrescoSubscriber subscriber = new PrivateAlfrescoSubscriber(account);

                Registration reg = subscriber.register();

                // Labels are filled in before the registration result is checked, so they end up
                // on the account even when registration then fails.
                if (account.getAccountLabels() == null) {
                    setAccountLabels(account);
                }

                if (reg == null) {
                    throw new APIRequestException("null returned from PrivateAlfrescoSubscriber.register(" + account
                            + ")");
                }

                account.setSubscriberId(reg.getSubScriberId());
            }

            // The subscriberId is the same as the previous, replace it if it's
            // in there.
            if (accounts.contains(account)) {
                // Matching uses equals, so an account equal to one already held replaces it
                // instead of being added twice, and the new one goes to the end of the list.
                accounts.remove(account);
            }
            accounts.add(account);
            saveAllAccountsToUserPreferences();

        } catch (APIRequestException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to Register Account " + account, e);
            }
            throw e;
        }
    }

    /**
     * Reads the company home and Sites folder names over CMIS and stores them as the account's
     * labels; it does not save the preferences itself.
     */
    public static void setAccountLabels(Account account) {
        CmisHelper cmisHelper = new DefaultCmisHelperImpl();
        cmisHelper.init(account);

        // The company home name and the sites name are the folder names as the server reports
        // them.
        FolderData companyHomeFolder = cmisHelper.getFolderByPath("/app:company_home");

        String companyHomeLabel = companyHomeFolder.getName();
        String sitesLabel = cmisHelper.getSitesFolderDetails().getValue2();

        AccountLabels labels = new AccountLabels();
        labels.setCompanyHome(companyHomeLabel);
        labels.setSites(sitesLabel);

        account.setAccountLabels(labels);
    }

    /**
     * Drops the cached CMIS session so the next one is opened with the new password, then saves so
     * that password is persisted.
     */
    public synchronized void passwordUpdated(Account account) {
        CmisSessionUtil.getInstance().removeSession(account);
        saveAllAccountsToUserPreferences();
    }

    public synchronized void removeAccountAndSaveAllToUserPreferences(Account account) {
        try {

            PrivateAlfrescoSubscriber subscriber = new PrivateAlfrescoSubscriber(account);
            // Unregistering comes first. If it throws APIRequestException, the error is logged
            // and the account is still removed and saved.
            subscriber.unRegister(account.getSubscriberId());
        } catch (APIRequestException e) {
            logger.error("Failed to Un Register " + account, e);
        }
        // Removal goes by equals; an account that is not in the list is not found, and the
        // preferences are rewritten anyway.
        accounts.remove(account);
        CmisSessionUtil.getInstance().removeSession(account);
        saveAllAccountsToUserPreferences();
    }

    private void saveAllAccountsToUserPreferences() {
        logger.debug("Saving accounts into preferences...");
        // Encryption works on copies, so the in-memory accounts keep their decrypted passwords for
        // the rest of the client.
        List<Account> encryptedAccounts = encryptPasswords(accounts);
        String jsonAccounts = gson.toJson(encryptedAccounts, new TypeToken<List<Account>>() {
        }.getType());
        UserPreferences.saveUserPref("accounts", jsonAccounts);
        if (logger.isTraceEnabled()) {
            logger.trace("Saved accounts into preferences!");
        }
    }

    /**
     * Not synchronized itself: the state is set on the given object first, and the locked add path
     * then registers it if needed, replaces any equal entry and saves.
     */
    public void accountSyncStarted(Account account) throws APIRequestException {
        account.setState(Account.AccountState.SYNC_STARTED);
        addAccountAndSaveAllToUserPreferences(account);
    }

    /**
     * Returns copies of the accounts with encrypted passwords. Cloud accounts
     * are not supported.
     */
    private List<Account> encryptPasswords(List<Account> accounts) {
        List<Account> encryptedAccounts = new ArrayList<Account>();

        for (Account account : accounts) {
            // A cloud account anywhere in the list aborts the whole save with
            // UnsupportedOperationException, so nothing is written for the other accounts either.
            if (account instanceof CloudAccount) {
            	logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
            	throw new UnsupportedOperationException("This client does not support Cloud Accounts");
            } else {
                Account encryptedAcc = new PrivateAccount((PrivateAccount) account);
                encryptedAcc.setPassword(EncryptionUtils.encrypt(encryptedAcc.getPassword()));
                encryptedAccounts.add(encryptedAcc);
            }
        }

        return encryptedAccounts;
    }

    private void loadAccounts() {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading accounts from preferences...");
        }
        // If the stored JSON is null or empty, Gson returns null and the branch below turns it
        // into an empty list.
        String jsonAccounts = UserPreferences.getUserPref("accounts");

        try {
            accounts = gson.fromJson(jsonAccounts, new TypeToken<List<Account>>() {
            }.getType());
            // No stored accounts yet
            if (accounts == null) {
                accounts = new ArrayList<Account>();
            }
        } catch (JsonSyntaxException ignored) {
            // If an exception occurs here, the json stored in user prefs is probably wrong.
            logger.warn("Unable to read accounts data from user preferences.");
            accounts = new ArrayList<Account>();
        }
        // Decrypt
        decryptPasswords(accounts);

    }

    /**
     * Parses the stored JSON afresh on each call and returns a new decrypted list without touching
     * the in-memory accounts; missing or malformed JSON gives an empty list.
     */
    public List<Account> getAccountsFromPreferences() {
        List<Account> results = new ArrayList<>();
        String jsonAccounts = UserPreferences.getUserPref("accounts");
        if (jsonAccounts != null) {
            try {
                results = gson.fromJson(jsonAccounts, new TypeToken<List<Account>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                // Play nice if something went horribly wrong!
                results = new ArrayList<>();
            }
        }
        // Decrypt
        decryptPasswords(results);
        return results;
    }

    /**
     * Filters the other types of Accounts out and returns a List of Private
     * Accounts only.
     */
    private List<Account> filterToPrivateAccounts(List<Account> accounts) {
        // A null input gives an empty list; accounts of any other Account subtype are dropped and
        // the order is kept.
        List<Account> result = new ArrayList<>();
        if (accounts != null) {
            for (Account account : accounts) {
                if (account instanceof PrivateAccount) {
                    result.add(account);
                }
            }
        }
        return result;
    }

    /**
     * Decrypts each password in place; when decryption fails for one account, its password stays
     * as read and the loop moves on.
     */
    private void decryptPasswords(List<Account> accounts) {
        if (accounts != null) {
            for (Account acc : accounts) {
                try {
                    acc.setPassword(EncryptionUtils.decrypt(acc.getPassword()));
                } catch (EncryptionOperationNotPossibleException ignored) {
                    // caught a bad password
                }
            }
        }
    }

    /**
     * Keeps the caller's list object itself, not a copy, so later changes the caller makes to it
     * show up here; then saves all.
     */
    public synchronized void setAccountsAndSaveToUserPreferences(List<Account> accounts) {
        int existingAccountCount = (this.accounts == null ? 0 : this.accounts.size());
        if (existingAccountCount > 0 && logger.isDebugEnabled()) {
            logger.debug("Warning: " + existingAccountCount + " Account(s) have been obliterated.");
        }
        this.accounts = accounts;
        this.saveAllAccountsToUserPreferences();
    }

    /**
     * Returns the live internal list, so callers that change it change the managed accounts
     * without saving them.
     */
    public synchronized List<Account> getAccounts() {
        if (accounts == null) {
            accounts = new ArrayList<Account>();
        }
        return accounts;
    }

}
