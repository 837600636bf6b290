/*
 * Keeps application settings and sync configurations in memory only, with one tree data store per
 * tree config that is created the first time it is asked for. The sync list and the store map are
 * plain unsynchronized collections shared by every caller. updateAccountPassword walks the sync
 * list to change the password on master repository accounts. dump logs everything at debug level
 * and also asks each tree store to dump itself.
 */
package com.ixlanex.sync.v3.memory;

import com.ixlanex.sync.v3.TreeDataStore;
import com.ixlanex.sync.v3.TreeType;
import com.ixlanex.sync.v3.app.AppStore;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.app.AppTreeConfig;
import com.ixlanex.sync.v3.repos.ReposAccount;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryAppStore implements AppStore {
	// ----------------------------------------------------------------------------------------------------
	// Instance
	// ----------------------------------------------------------------------------------------------------

	private static final Logger LOGGER = LoggerFactory.getLogger(MemoryAppStore.class);

	private String globalRootPath;
	private boolean autoSync;
	private long pollPeriodMillis;
	private List<AppSyncConfig> syncs = new LinkedList<>();
	/**
	 * Keyed by AppTreeConfig, so its equals and hashCode decide whether two configs share one
	 * store.
	 */
	private Map<AppTreeConfig, TreeDataStore> treeStores = new HashMap<>();

	@Override
	public void setGlobalRootPath(String globalRootPath) {
		this.globalRootPath = globalRootPath;
	}

	@Override
	public String getGlobalRootPath() {
		return globalRootPath;
	}

	@Override
	public void addSync(AppSyncConfig sync) {
		syncs.add(sync);
	}

	@Override
	public void removeSync(AppSyncConfig sync) {
		syncs.remove(sync);
	}

	@Override
	public List<AppSyncConfig> getSyncs() {
		return syncs;
	}

	@Override
	public TreeDataStore createTreeStore(AppTreeConfig treeConfig) {
		// Returns the existing store for an equal config, so a second call with the same config
		// gives back the same instance rather than a fresh empty one.
		TreeDataStore treeStore = treeStores.get(treeConfig);
		if (treeStore == null) {
			treeStore = new MemoryTreeDataStore(treeConfig.getName(), treeConfig.isMaster(), treeConfig.getRootGuid());
			treeStores.put(treeConfig, treeStore);
		}
		return treeStore;
	}

	@Override
	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}
	
	@Override
	public boolean isAutoSync() {
		return autoSync;
	}

	@Override
	public void setPollPeriodMillis(long millis) {
		this.pollPeriodMillis = millis;
	}
	
	@Override
	public long getPollPeriodMillis() {
		return pollPeriodMillis;
	}

	@Override
	public void updateAccountPassword(ReposAccount account, String newPassword) {
		for (AppSyncConfig sync : syncs) {
			AppTreeConfig master = sync.getMaster();
			// Only syncs whose master tree is of repository type are checked; other masters are
			// skipped before the subscription chain is dereferenced.
			if (master.getType() == TreeType.repos) {
				ReposAccount masterAccount = master.getSubscription().getSubscriber().getAccount();
				if (masterAccount.equals(account)) {
					// Changes the stored account object in place, so every holder of that instance
					// sees the new password; the passed-in account is only compared, never
					// modified.
					masterAccount.setPassword(newPassword);
				}
			}
		}
		
	}

	@Override
	public void dump() {
		StringBuilder out = new StringBuilder("dump");
		out.append("\n  globalRootPath   : ").append(globalRootPath);
		out.append("\n  autoSync         : ").append(autoSync);
		out.append("\n  pollPeriodMillis : ").append(pollPeriodMillis);
		out.append("\n  syncConfigs");
		for (AppSyncConfig sync : syncs) {
			out.append("\n    ").append(sync);
		}
		out.append("\n  treeData");
		for (AppTreeConfig treeConfig : treeStores.keySet()) {
			TreeDataStore treeStore = treeStores.get(treeConfig);
			out.append("\n    ").append(treeConfig);
			out.append("\n      ").append(treeStore);
			// Each tree store logs its own dump inside this loop, so that output appears before
			// this summary, which is logged only after the loop ends.
			treeStore.dump();
		}
		LOGGER.debug(out.toString());
	}

}
