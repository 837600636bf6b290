/*
 * Interface through which App reads and writes the global root path, the list of sync configs and
 * further settings, and which creates a data store for each tree config.
 */
package com.ixlanex.sync.v3.app;

import com.ixlanex.sync.v3.Settings;
import com.ixlanex.sync.v3.TreeDataStore;
import com.ixlanex.sync.v3.repos.ReposAccount;

import java.util.List;

/**
 * Stores the app settings and the sync configs.
 */
public interface AppStore extends Settings
{

  /**
   * Get global root path.
   */
  String getGlobalRootPath();
  void setGlobalRootPath(String value);
  
  void addSync(AppSyncConfig syncConfig);
  void removeSync(AppSyncConfig syncConfig);
  
  List<AppSyncConfig> getSyncs();
  
  TreeDataStore createTreeStore(AppTreeConfig config);
  
  void updateAccountPassword(ReposAccount account, String password);
  
  void dump();
  
}
