/*
 * Pairs a master tree and a slave tree built from one config with a Syncer between them, and
 * starts and stops the three in a fixed order.
 */
package com.ixlanex.sync.v3.app;

import com.ixlanex.sync.v3.PathFilter;
import com.ixlanex.sync.v3.PathFilterImpl;
import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.repos.ReposFilters;
import com.ixlanex.sync.v3.repos.ReposSubscription;
import com.ixlanex.sync.v3.repos.ReposSyncAPI;
import com.ixlanex.sync.v3.syncer.Syncer;

import java.io.IOException;

/**
 * @see AppSyncConfig
 */
public class AppSync
{
        
  private final Events events;
  private final Tree master;
  private final Tree slave;
  private final Syncer syncer;
  private final AppSyncConfig config;

  
  public AppSync(App app, AppSyncConfig config) throws SyncException, IOException
  {
    // The path filter and the repository filters come from the repository when the master config
    // has a subscription, and are defaults otherwise. The same two filters go to both trees.
    PathFilter pathFilter = getIgnore(config);
    ReposFilters reposFilters = getReposFilters(config);
    this.events = app.getEvents();
    this.master = AppTreeFactory.create(app, config.getMaster(), pathFilter, reposFilters);
    this.slave = AppTreeFactory.create(app, config.getSlave(), pathFilter, reposFilters);
    this.syncer = new Syncer(master, slave, app.getStore(), events);
    this.config = config;
  }
  
  
  public void start()
  {
    // The trees start before the syncer that works on them.
    master.start();
    slave.start();
    syncer.start();
  }
  
  public void stop()
  {
    // Reverse of start: the syncer stops first, so it no longer works on trees that are being
    // stopped.
    syncer.stop();
    slave.stop();
    master.stop();
  }
  
  public Tree getMaster()
  {
    return master;
  }
  
  public Tree getSlave()
  {
    return slave;
  }
  
  public Syncer getSyncer()
  {
    return syncer;
  }
  
  public AppSyncConfig getConfig()
  {
    return config;
  }


  private static PathFilter getIgnore(AppSyncConfig config) throws SyncException, IOException
  {
    ReposSubscription subscription = config.getMaster().getSubscription();
    if (subscription != null)
    {
      // A separate ReposSyncAPI is created for each of the two filter lookups, so one construction
      // contacts the repository twice.
      ReposSyncAPI syncAPI = new ReposSyncAPI(subscription);
      return syncAPI.getPathFilter();
    }
    return new PathFilterImpl();
  }
  
  private static ReposFilters getReposFilters(AppSyncConfig config) throws SyncException, IOException
  {
    ReposSubscription subscription = config.getMaster().getSubscription();
    if (subscription != null)
    {
      ReposSyncAPI syncAPI = new ReposSyncAPI(subscription);
      return syncAPI.getReposFilters();
    }
    return new ReposFilters();
  }
  
}
