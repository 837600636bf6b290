package com.ixlanex.sync.manager;

import com.ixlanex.sync.model.Account;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps each Account to its Syncers so that clear() can stop every watch. Each set is a
 * LinkedHashSet, which keeps registration order and holds each site and folder pair only once.
 */
public class SyncerRegistry {

	private final Map<Account, Set<Syncer>> syncersPerAccount = new HashMap<Account, Set<Syncer>>();

	private final static Logger logger = LoggerFactory.getLogger(SyncerRegistry.class);

	public SyncerRegistry() {
		logger.debug("Creating the SyncerRegistry");
	}

	/**
	 * In order to unwatch, register the Syncer and associated Account.
	 * A 1 to many.
	 * Registry knows now that a Syncer has been added and so will need to be unwatched properly at the end.
	 * @param account
	 * @param syncer
	 */
	public void register(Account account, Syncer syncer) {
		logger.debug("register syncer " + syncer.getBasicInfo() + " for Account with URL " + account.getServer());
		// The set for an account is created on its first registration.
		Set<Syncer> syncers = syncersPerAccount.get(account);
		if (syncers == null) {
			syncers = new LinkedHashSet<Syncer>();
			syncersPerAccount.put(account, syncers);
		}
		syncers.add(syncer);
		logger.debug("Syncer " + syncer.getBasicInfo() + " added to Syncer Registry");
	}

	/**
	 * Gets accounts for all Syncers
	 * @return an unmodifiable view of the registered accounts
	 */
	public Set<Account> getAccounts() {
		return Collections.unmodifiableSet( syncersPerAccount.keySet() );
	}

	/**
	 * Get all syncers for a particular Account 
	 * @param account
	 * @return an unmodifiable view of the syncers, or an empty set if none are registered
	 */
	public Set<Syncer> getSyncersFor(Account account) {
		Set<Syncer> result = this.syncersPerAccount.get(account);
		// Callers always get a set, never null.
		return result == null ? Collections.<Syncer>emptySet() : Collections.unmodifiableSet(result);
	}

	/**
	 * Removes the given syncers of an Account; with no syncers given, all syncers of the Account are removed
	 * @param account
	 * @param syncersToRemove
	 */
	public void unregisterSyncers(Account account, Syncer...syncersToRemove) {
		logger.debug("unregisterSyncers with Account: " + account.getServer() + " and syncersToRemove: " + syncersToRemove);
		Set<Syncer> existingSyncers = syncersPerAccount.get(account);
		// An empty argument list drops the whole account entry. Otherwise only the listed syncers
		// are removed, and the account key stays even when its set ends up empty.
		if (syncersToRemove != null && syncersToRemove.length == 0) {
			logger.debug("Remove all syncers for this account");
			syncersPerAccount.remove(account);
		} else if (existingSyncers != null) {
			for (Syncer syncerToRemove : syncersToRemove) {
				logger.debug("Remove syncer " + syncerToRemove.getBasicInfo());
				existingSyncers.remove(syncerToRemove);
			}
		}
	}

	/**
	 * Unwatches the folders of all registered syncers and empties the registry
	 */
	public void clear() {

		logger.debug("Clear syncersPerAccount.  Number of Accounts: " + syncersPerAccount.size());

		int numberofUnwatchedSyncers = 0;

		//Iterate the Map of Sets - 1st to Account
		for (Map.Entry<Account, Set<Syncer>> entry : syncersPerAccount.entrySet()) {

			logger.debug("Processing Account for URL " + entry.getKey().getServer());

			Set<Syncer> syncers = entry.getValue();

			logger.debug("Number of Syncers for this account: " + syncers.size());

			logger.debug("Proceed to ask each syncer to unwatch");
			// If we get here we are always expected to have a watch in place
			for (Syncer syncer : syncers) {
				logger.debug("Unwatch Syncer: " + syncer.getBasicInfo() );

				// Expects setSystemListener to have been called for every registered syncer.
				syncer.getSystemListener().unwatchActualDir();
				numberofUnwatchedSyncers ++;
				logger.debug("Unwatch complete for this syncer");
			}
			logger.debug("Unwatch complete for all syncers in this account");
		}
		logger.debug("Unwatch complete for all accounts");
		syncersPerAccount.clear();
		logger.debug("Syncer registry is empty");

		//If we unwatched something give it some time to actually happen before the calling algorithm continues
		if (numberofUnwatchedSyncers > 0) {
			logger.debug("Now sleep for a little to let the watches really die off");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				logger.debug("Interrupted while sleeping");
				Thread.currentThread().interrupt();
			}
		}
		logger.debug("Done sleeping");
	}

}
