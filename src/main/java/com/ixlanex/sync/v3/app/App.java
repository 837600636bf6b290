/*
 * Runs the set of syncs: it keeps persisted settings and sync configs in an AppStore, and holds an
 * event bus, a file watcher on the global root and a map from each config to its running AppSync.
 * start() starts events and the watcher, then builds one sync per stored config, collecting
 * failures instead of aborting. stop() undoes this. The mutators write to the store first and
 * touch running syncs only while started. A config whose sync failed to start stays in the map
 * with a null value, so syncAll can retry it and the other loops skip it.
 */
package com.ixlanex.sync.v3.app;

import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.file.FileWatcher;
import com.ixlanex.sync.v3.repos.ReposTree;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the core of the sync app.
 */
public class App
{
  private static final Logger LOGGER = LoggerFactory.getLogger(App.class);
  
  private final AppStore store;
  /**
   * Guards the lifecycle: start throws if set, syncAll and cancelAllSyncs throw if clear, and stop
   * returns early if clear.
   */
  private boolean started;
  private Events events = new Events();
  private FileWatcher watcher;
  
  /**
   * Map config to sync.
   */
  private Map<AppSyncConfig,AppSync> syncs = new HashMap<AppSyncConfig,AppSync>();

  
  
  public App(AppStore store)
  {
    this.store = store;
    LOGGER.debug("<init>");
  }
  
  /**
   * While started, a full stop and start rebuilds the watcher and every sync on the new root, and
   * start's failures are returned; otherwise an immutable empty list is returned.
   */
  public List<Exception> setGlobalRootPath(String path)
  {
    LOGGER.debug("setGlobalRootPath " + path);
    store.setGlobalRootPath(path);
    if (started)
    {
      stop();
      return start();
    }
    return Collections.EMPTY_LIST;
  }
  
  public void addSync(AppSyncConfig config) throws SyncException, IOException
  {
    LOGGER.debug("addSync " + config);
    store.addSync(config);
    // When not started, the new config is only stored; the next start() reads it back from the
    // store.
    if (started) startSync(config);
  }
  
  public void removeSync(AppSyncConfig config, boolean archiveContent)
  {
    LOGGER.debug("removeSync " + config);
    // Content is archived only for a sync that is running; the store entry is removed either way.
    if (started)
    {
      AppSync sync = syncs.remove(config);
      if (sync != null) 
      {
        sync.stop();
        if (archiveContent) sync.getSlave().archiveAllContent(); // clean up
      }
    }
    store.removeSync(config);
  }
  
  /**
   * Start all syncs.
   */
  public List<Exception> start()
  {
    LOGGER.debug("start");
    if (started) throw new IllegalStateException("already started");
    // Set before any work, so a second start() throws even if this one fails part way.
    started = true;
    
    events.start();
    watcher = new FileWatcher(events, store.getGlobalRootPath());
    watcher.start();
    List<Exception> exceptions = new LinkedList<Exception>();
    for (AppSyncConfig config: store.getSyncs())
    {
      // A failure in one config is added to the returned list and the remaining configs still
      // start.
      if (config == null) throw new IllegalStateException("null config from store.getSyncs");
      try
      {
        startSync(config);
      }
      catch (SyncException | IOException e)
      {
        exceptions.add(e);
      }
    }
    return exceptions;
  }
  
  public void stop()
  {
    LOGGER.debug("stop");
    if (started == false) return;
    
    // Events stop first, then a four second pause (interruption ignored) before the syncs are
    // stopped.
    events.stop();
    
    // give things a chance to wind down a little bit
    try {Thread.sleep(4000);} catch(InterruptedException ie) {}
    
    for (AppSync sync: syncs.values())
    {
      // Null values are configs whose startSync failed.
      if (sync == null) continue;
      sync.stop();
    }
    // Removes the watch that start added.
    watcher.stop();
    // Emptied so the next start() rebuilds every sync from the store.
    syncs.clear();
    started = false;
  }
  
  /**
   * Start all new syncs, and kick existing syncs.
   */
  public List<Exception> syncAll()
  {
    if (started == false) throw new IllegalStateException("not started");
    
    List<Exception> exceptions = new LinkedList<Exception>();
    for (Map.Entry<AppSyncConfig,AppSync> entry : syncs.entrySet())
    {
      AppSyncConfig config = entry.getKey();
      AppSync sync = entry.getValue();
      if (sync == null)
      {
        try
        {
          // startSync puts a value under a key that already exists, which is not a structural
          // change to the HashMap, so this iteration goes on.
          sync = startSync(config);
        }
        catch (SyncException | IOException e)
        {
          exceptions.add(e);
        }
      }
      if (sync != null)
      {
        Tree master = sync.getMaster();
        // A repository master is polled at once; any other master has a sync scheduled on its
        // syncer.
        if (master instanceof ReposTree)
        {
          ((ReposTree) master).pollNow();
        }
        else
        {
          sync.getSyncer().scheduleSync();
        }
      }
    }
    return exceptions;
  }
  
  public void cancelAllSyncs()
  {
    if (started == false) throw new IllegalStateException("not started");
    
    LOGGER.debug("cancelAllSyncs");
    
    for (AppSync sync : syncs.values())
    {
      LOGGER.debug("cancelAllSyncs " + sync);
      if (sync == null) continue;
      sync.getSyncer().cancel();
    }
  }
  
  public Events getEvents()
  {
    return events;
  }
  
  public FileWatcher getFileWatcher()
  {
    return watcher;
  }
  
  public AppStore getStore()
  {
    return store;
  }
  
  public String getGlobalRootPath()
  {
    return store.getGlobalRootPath();
  }
  
  public boolean getAutoSync()
  {
    return store.isAutoSync();
  }
  
  /**
   * Live views of the map, so they change with later start, stop and removeSync calls.
   */
  public Collection<AppSync> getSyncs()
  {
    return syncs.values();
  }
  
  public Collection<AppSyncConfig> getSyncConfigs()
  {
    return syncs.keySet();
  }
  
  public AppSync getSync(AppSyncConfig config)
  {
    return syncs.get(config);
  }
  
  public long getPollPeriodMillis()
  {
    return store.getPollPeriodMillis();
  }
    
  public void setPollPeriodMillis(long millis)
  {
    store.setPollPeriodMillis(millis);
  }
    
  public void setAutoSync(boolean auto)
  {
    store.setAutoSync(auto);
  }
  
  /**
   * The finally block always records the config: if the AppSync constructor or start() throws,
   * sync is still null and the config maps to null, for syncAll to retry. A CmisBaseException is
   * wrapped in a SyncException; other runtime exceptions pass through unchanged.
   */
  private AppSync startSync(AppSyncConfig config) throws SyncException, IOException
  {
    AppSync sync = null;
    try
    {
      AppSync created = new AppSync(this, config);
      created.start();
      sync = created;
      return sync;
    }
    catch (CmisBaseException e)
    {
      throw new SyncException(e);
    }
    finally
    {
      syncs.put(config, sync);
    }
  }
  
  /**
   * Linear scan that compares by identity; returns null when the sync is not in the map.
   */
  public AppSyncConfig getConfig(AppSync sync)
  {
    for (Map.Entry<AppSyncConfig,AppSync> entry : syncs.entrySet())
    {
      if (entry.getValue() == sync) return entry.getKey();
    }
    return null;
  }
}
