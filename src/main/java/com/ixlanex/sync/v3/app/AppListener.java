/*
 * Reacts to four events by changing syncs through App and the repository. A file moved between two
 * subscriptions is moved and renamed in the repository, and then each local tree is updated
 * directly under a sync change source. A moved subscription has its sync removed, its local folder
 * moved and a new config added. A removed subscription has its sync removed with content archived.
 * An unknown subscription has its subscriptions re-created, registering a new subscriber first if
 * the old one is no longer valid. Removal always comes before adding, with fixed sleeps in
 * between.
 */
package com.ixlanex.sync.v3.app;

import com.ixlanex.sync.v3.AbstractEventListener;
import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.NetworkErrorEvent;
import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.Utils;
import com.ixlanex.sync.v3.file.FileMoveBetweenSubscriptionsEvent;
import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposHttpAPI;
import com.ixlanex.sync.v3.repos.ReposHttpFactory;
import com.ixlanex.sync.v3.repos.ReposMoveSubscriptionEvent;
import com.ixlanex.sync.v3.repos.ReposRemoveSubscriptionEvent;
import com.ixlanex.sync.v3.repos.ReposSubAPI;
import com.ixlanex.sync.v3.repos.ReposSubscriber;
import com.ixlanex.sync.v3.repos.ReposSubscription;
import com.ixlanex.sync.v3.repos.ReposUnknownSubscriptionEvent;
import com.ixlanex.sync.v3.repos.ReposUtils;
import com.ixlanex.sync.v3.syncer.SyncerSyncLogEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for file moves between subscriptions and for move, remove and unknown
 * subscription events, and takes appropriate action.
 */
public class AppListener extends AbstractEventListener
{
  private static final Logger LOGGER = LoggerFactory.getLogger(AppListener.class);
  /**
   * Named values for the archiveContent argument of App.removeSync and the first AppTreeConfig
   * argument.
   */
  private static final boolean ARCHIVE_CONTENT = true;
  private static final boolean KEEP_CONTENT = false;
  private static final boolean SLAVE = false;
  
  private final App app;
  

  public AppListener(App app)
  {
    this.app = app;
  }

  
  @Override
  public void onFileMoveBetweenSubscriptionsEvent(FileMoveBetweenSubscriptionsEvent event)
  {
    LOGGER.debug("onFileMoveBetweenSubscriptionsEvent enter " + event);

    String fromSource = event.getFromSource();
    String fromPath = event.getFromPath();
    String fromName = Utils.toName(fromPath);
    String toSource = event.getToSource();
    String toPath = event.getToPath();
    String toName = Utils.toName(toPath);
    
    Tree fromMaster = null;
    Tree fromSlave = null;
    Tree toMaster = null;
    Tree toSlave = null;
    AppSyncConfig fromConfig = null;
    AppSyncConfig toConfig = null;
    // Finds the source and target syncs by their slave's source; because of the else-if, a sync
    // matching fromSource is never taken as the target.
    for (AppSync sync : app.getSyncs())
    {
      String source = sync.getSlave().getSource();
      if (source.equals(fromSource))
      {
        fromConfig = app.getConfig(sync);
        fromMaster = sync.getMaster();
        fromSlave = sync.getSlave();
      }
      else if (source.equals(toSource))
      {
        toConfig = app.getConfig(sync);
        toMaster = sync.getMaster();
        toSlave = sync.getSlave();
      }
    }

    // All six values must be found, or the move is abandoned before any change is made.
    if (fromConfig == null || fromMaster == null || fromSlave == null ||
        toConfig == null || toMaster == null || toSlave == null)
    {
      throw new IllegalStateException("from and/or to source not found");
    }
    
    // The guid of the moved file and of its new parent come from the slave trees; the file itself
    // is looked up again by that guid in the repository.
    String guid = fromSlave.getByPath(fromPath, true).getGuid();
    String toParentGuid = toSlave.getByPath(Utils.toParent(toPath), true).getGuid();
    
    ReposSubscription fromSubscription = fromConfig.getMaster().getSubscription();
    // Both lookups and the move go through the API built from the source subscription's account
    // and id.
    ReposHttpAPI api = ReposHttpFactory.create(fromSubscription.getSubscriber().getAccount(), fromSubscription.getSubscriptionId());

    ReposUtils utils = new ReposUtils(api);
    LOGGER.debug("onFileMoveBetweenSubscriptionsEvent repos reparent");
    
    FileableCmisObject fileable = utils.getFileableByGuid(guid);
    String masterFromPathAbsolute = ReposUtils.getPath(fileable);
    // The first parent is taken as the folder to move out of.
    Folder fromParent = fileable.getParents().get(0);
    Folder toParent = utils.getFolderByGuid(toParentGuid);
    CmisObject object = api.move(fileable, fromParent, toParent);
    
    LOGGER.debug("onFileMoveBetweenSubscriptionsEvent repos rename");
    // The rename is a separate property update, done only when the last path segment differs.
    if (!toName.equals(fromName))
    {
      Map<String,Object> properties = new HashMap<String,Object>();
      properties.put("cmis:name", toName);
      object = (FileableCmisObject) api.updateProperties(object, properties);
      if (object instanceof Document)
      {
        // use the latest version of the renamed document
        object = ((Document) object).getObjectOfLatestVersion(false);
      }
    }
    
    Attributes masterAttributes = ReposUtils.toAttributes(object);
    
    String masterToPathAbsolute = ReposUtils.getPath(object);
    String masterRoot = toConfig.getMaster().getSubscription().getPath();
    // Strips the target subscription's root from the repository path to give the tree-relative
    // path; for example, a root of "/S/x" and an absolute path of "/S/x/d/f.txt" give "/d/f.txt".
    String masterToPath = masterToPathAbsolute.substring(masterRoot.length());
    
    try
    {
      LOGGER.debug("onFileMoveBetweenSubscriptionsEvent delete from from master");
      // Each tree change is marked with the sync change source, and the finally block sets it back
      // to user even if the change throws. Removal from both source trees comes before creation in
      // both target trees.
      fromMaster.setChangeSource(ChangeSource.sync);
      fromMaster.remove(fromPath);
    }
    finally
    {
      fromMaster.setChangeSource(ChangeSource.user);
    }

    try
    {
      LOGGER.debug("onFileMoveBetweenSubscriptionsEvent delete from from slave");
      fromSlave.setChangeSource(ChangeSource.sync);
      fromSlave.remove(fromPath);
    }
    finally
    {
      fromSlave.setChangeSource(ChangeSource.user);
    }

    try
    {
      LOGGER.debug("onFileMoveBetweenSubscriptionsEvent create in to master");
      toMaster.setChangeSource(ChangeSource.sync);
      toMaster.create(masterToPath, guid, masterAttributes);
    }
    finally
    {
      toMaster.setChangeSource(ChangeSource.user);
    }

    try
    {
      LOGGER.debug("onFileMoveBetweenSubscriptionsEvent create in to slave");
      toSlave.setChangeSource(ChangeSource.sync);
      // The slave entry takes its attributes from the file already at toPath, and the master's
      // modified time is recorded against it.
      Attributes slaveAttributes = toSlave.getContentActualAttributes(toPath, guid);
      Element slaveElement = toSlave.create(toPath, guid, slaveAttributes);
      toSlave.setMasterModified(slaveElement.getId(), masterAttributes.getModified());
    }
    finally
    {
      toSlave.setChangeSource(ChangeSource.user);
    }
    
    // One log event covers the whole move, under the source slave and with absolute repository
    // paths.
    app.getEvents().emit(new SyncerSyncLogEvent(fromSource, "move", masterFromPathAbsolute, masterToPathAbsolute));
  }
  
  
  @Override
  public void onReposMoveSubscriptionEvent(ReposMoveSubscriptionEvent event)
  {
    LOGGER.debug("onReposMoveSubscriptionEvent enter " + event);
    
    // Only the first sync whose master source matches the event is handled; the method then
    // returns.
    for (AppSync sync : app.getSyncs())
    {
      Tree master = sync.getMaster();
      if (master.getSource().equals(event.getSource()))
      {
        LOGGER.debug("onReposMoveSubscriptionEvent found " + sync);
        AppSyncConfig config = sync.getConfig();
        ReposSubscription subscription = config.getMaster().getSubscription();
        ReposSubscriber subscriber = subscription.getSubscriber();
        ReposAccount account = subscriber.getAccount();
        String globalRoot = app.getGlobalRootPath();
        String rootGuid = config.getMaster().getRootGuid();
        
        String fromAbs = event.getFrom();
        String toAbs = event.getTo();
        
        String from = toRelative(fromAbs, account);
        String to = toRelative(toAbs, account);
        String slaveFilePath = config.getSlave().getFilePath();
        // The move must start at this sync's own local folder, which is the slave file path with a
        // leading slash.
        if (! from.equals("/" + slaveFilePath))
        {
          throw new IllegalArgumentException("event.from (" + from + ") does not equal slave.filePath (" + slaveFilePath + ")");
        }
        if (to == null || ! isBelowRoot(globalRoot, to))
        {
          throw new IllegalArgumentException("event.to (" + to + ") is not below the global root path");
        }
        
        // Same subscriber and subscription id, with toAbs as the new path and the old root guid.
        ReposSubscription newSubscription = new ReposSubscription(subscriber, subscription.getSubscriptionId(),
            toAbs, rootGuid, subscription.getName(), subscription.getTitle(), subscription.getPathType(),
            subscription.getPathCreator(), subscription.getSubPath());
        
        // The old sync is removed with its local content kept, because that content is moved next.
        remove(config);
        
        try
        {
          LOGGER.error("onReposMoveSubscriptionEvent move...");
          
          Path localAbsoluteFrom = Paths.get(globalRoot, from);
          Path localAbsoluteTo = Paths.get(globalRoot, to);
          // A temporary sibling under the root, named from the current time in milliseconds.
          Path localAbsoluteTemp = Paths.get(globalRoot, "temp" + System.currentTimeMillis());
          
          // The target lies inside the source, for example from "/a" to "/a/b". A folder cannot be
          // moved into its own child, so it goes to the temporary name first, and then "/a" is
          // created as the parent before the final move.
          if (localAbsoluteTo.startsWith(localAbsoluteFrom))
          {
            // target is inside
            Files.move(localAbsoluteFrom, localAbsoluteTemp, StandardCopyOption.ATOMIC_MOVE);
            Files.createDirectories(localAbsoluteTo.getParent());
            Files.move(localAbsoluteTemp, localAbsoluteTo, StandardCopyOption.ATOMIC_MOVE);
          }
          else if (localAbsoluteFrom.startsWith(localAbsoluteTo))
          {
            // target is outside, move to temp, clean up empty directories, then move to target
            Files.move(localAbsoluteFrom, localAbsoluteTemp, StandardCopyOption.ATOMIC_MOVE);
            removeEmptyDirectories(globalRoot, from);
            Files.createDirectories(localAbsoluteTo.getParent());
            Files.move(localAbsoluteTemp, localAbsoluteTo, StandardCopyOption.ATOMIC_MOVE);
          }
          else
          {
            // target is somewhere else (neither inside nor outside), move directly
            Files.createDirectories(localAbsoluteTo.getParent());
            Files.move(localAbsoluteFrom, localAbsoluteTo, StandardCopyOption.ATOMIC_MOVE);
            removeEmptyDirectories(globalRoot, from);
          }
          
          app.getEvents().emit(new SyncerSyncLogEvent(sync.getSlave().getSource(), "move", localAbsoluteFrom.toString(), localAbsoluteTo.toString()));
          Thread.sleep(5000); // allow work to begin (bit of a hack)
          LOGGER.error("onReposMoveSubscriptionEvent move ok");
        }
        catch (IOException | InterruptedException e)
        {
          LOGGER.error("onReposMoveSubscriptionEvent move caught", e);
        }
        
        AppTreeConfig newMasterConfig = new AppTreeConfig(newSubscription);
        // substring(1) drops the leading slash, matching the form checked against slave.filePath
        // above.
        AppTreeConfig newSlaveConfig = new AppTreeConfig(SLAVE, to.substring(1), rootGuid);
        AppSyncConfig newConfig = new AppSyncConfig(newMasterConfig, newSlaveConfig);
        add(newConfig);
        return;
      }
    }
    LOGGER.debug("onReposMoveSubscriptionEvent not found");
  }

  
  @Override
  public void onReposRemoveSubscriptionEvent(ReposRemoveSubscriptionEvent event)
  {
    LOGGER.debug("onReposRemoveSubscriptionEvent enter " + event);

    for (AppSync sync : app.getSyncs())
    {
      Tree master = sync.getMaster();
      if (master.getSource().equals(event.getSource()))
      {
        LOGGER.debug("onReposRemoveSubscriptionEvent found " + sync);
        AppSyncConfig config = sync.getConfig();
        // The content is archived, unlike the keep-content removals elsewhere in this class.
        app.removeSync(config, ARCHIVE_CONTENT);
        return;
      }
    }
    LOGGER.error("onReposRemoveSubscriptionEvent not found");
  }

  
  @Override
  public void onReposUnknownSubscriptionEvent(ReposUnknownSubscriptionEvent event)
  {
    LOGGER.debug("onReposUnknownSubscriptionEvent enter " + event);

    try
    {
      ReposSubscription subscription = event.getSubscription();
      ReposSubscriber subscriber = subscription.getSubscriber();
      ReposAccount account = subscriber.getAccount();

      // With a valid subscriber, only configs with the event's subscription id are re-created,
      // each one removed and then resubscribed in turn.
      if (isValid(subscriber))
      {
        // Copied first, because remove() changes the app's map that backs getSyncConfigs.
        for (AppSyncConfig config : new LinkedList<AppSyncConfig> (app.getSyncConfigs()))
        {
          if (config.getMaster().getSubscription().getSubscriptionId().equals(
              subscription.getSubscriptionId()))
          {
            remove(config);
            resubscribe(subscriber, config);
          }
        }
      }
      else
      {
        // With an invalid subscriber, a new one is registered before anything is removed. Then
        // every config is removed, and only after that is each one resubscribed to the new
        // subscriber.
        List<AppSyncConfig> oldConfigs = new LinkedList<AppSyncConfig> (app.getSyncConfigs());
        subscriber = register(account);
        for (AppSyncConfig config : oldConfigs)
        {
          remove(config);
        }
        for (AppSyncConfig config: oldConfigs)
        {
          resubscribe(subscriber, config);
        }
      }
    }
    catch (Exception e)
    {
      // Every failure ends here, including the RuntimeException from register.
      LOGGER.error("onReposUnknownSubscriptionEvent caught", e);
    }
  }

  /**
   * Checks whether the subscriber is still valid at the repository.
   */
  private boolean isValid(ReposSubscriber subscriber)
  {
    // Asks the repository, through a new ReposSubAPI for the subscriber's account, whether the
    // subscriber is still valid.
    boolean result = new ReposSubAPI(subscriber.getAccount()).isValid(subscriber);
    LOGGER.debug("isValid => " + result + " : " + subscriber);
    return result;
  }
  
  /**
   * On failure it emits a NetworkErrorEvent and rethrows as a RuntimeException, which ends the
   * whole unknown-subscription handling in its catch.
   */
  private ReposSubscriber register(ReposAccount account)
  {
    LOGGER.debug("register " + account);
    try
    {
      return new ReposSubAPI(account).register();
    }
    catch (SyncException | IOException e)
    {
      LOGGER.error("resubscribe caught", e);
      app.getEvents().emit(new NetworkErrorEvent(null, "resubscribe", e));
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Subscribes again at the old subscription path. The slave keeps its file path and root guid, so
   * local content is reused. On failure an event is emitted and no sync is added.
   */
  private void resubscribe(ReposSubscriber subscriber, AppSyncConfig oldConfig)
  {
    LOGGER.debug("resubscribe " + subscriber);
    ReposSubscription newSubscription;
    try
    {
      newSubscription =  new ReposSubAPI(subscriber.getAccount()).subscribe(subscriber, oldConfig.getMaster().getSubscription().getPath());
    }
    catch (SyncException | IOException e)
    {
      LOGGER.error("resubscribe caught", e);
      app.getEvents().emit(new NetworkErrorEvent(null, "resubscribe", e));
      return;
    }
    AppTreeConfig newMasterConfig = new AppTreeConfig(newSubscription);
    AppTreeConfig newSlaveConfig = new AppTreeConfig(SLAVE, oldConfig.getSlave().getFilePath(), oldConfig.getSlave().getRootGuid());
    AppSyncConfig newConfig = new AppSyncConfig(newMasterConfig, newSlaveConfig);
    add(newConfig);
  }
  
  private void remove(AppSyncConfig config)
  {
    try
    {
      LOGGER.debug("remove " + config);
      // The content is kept, because every caller either moves it or reuses it.
      app.removeSync(config, KEEP_CONTENT);
      // The interrupt is logged and the thread's interrupt flag is restored.
      Thread.sleep(5000); // wait a few seconds for things to calm down (just a hack)
      LOGGER.debug("remove ok");
    }
    catch (InterruptedException e)
    {
      LOGGER.error("remove caught", e);
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * Failures are reported as a NetworkErrorEvent and not thrown, so a caller going through several
   * configs carries on with the rest.
   */
  private void add(AppSyncConfig config)
  {
    try
    {
      LOGGER.debug("add " + config);
      app.addSync(config);
      LOGGER.debug("add ok");
    }
    catch (SyncException | IOException e)
    {
      LOGGER.error("add caught", e);
      app.getEvents().emit(new NetworkErrorEvent(null, "add sync", e));
    }
  }
  
  /**
   * Converts absolute paths like /Sites/testsite/documentLibrary/blah to
   * relative paths like /testsite/blah.
   */
  private static String toRelative(String absolute, ReposAccount account)
  {
    // Null passes through, and a path not under the sites label is returned unchanged.
    if (absolute == null) return null;
    
    String p = absolute;
    String sites = "/" + account.getLabelSites();
    if (p.startsWith(sites))
    {
      // strip /Sites
      p = p.substring(sites.length());
      // /mySite/documentLibrary/foo/bar
      int i = p.indexOf("/", 1);
      String site = p.substring(0, i);
      // /mySite
      String suffix = p.substring(i);
      // /documentLibrary/foo/bar
      String doclib = "/" + account.getLabelDocumentLibrary();
      if (!suffix.startsWith(doclib))
      {
        throw new IllegalArgumentException("absolute path includes sites but not document library '" + doclib + "' : " + absolute);
      }
      suffix = suffix.substring(doclib.length());
      p = site + suffix;
    }
    LOGGER.debug("toRelative abs=" + absolute + " rel=" + p);
    return p;
  }
  
  private static boolean isBelowRoot(String root, String path)
  {
    // Both paths are normalized, so ".." segments cannot escape the root. For example, root "/r"
    // with "/../x" gives "/x", which is false. The root itself also gives false.
    Path base = Paths.get(root).toAbsolutePath().normalize();
    Path target = Paths.get(root, path).toAbsolutePath().normalize();
    return target.startsWith(base) && ! target.equals(base);
  }
  
  private static void removeEmptyDirectories(String root, String path)
  {
    Path p = Paths.get(root, path);
    LOGGER.debug("removeEmptyDirectories " + p);
    // Pruning starts at the parent, since the path itself has already been moved away.
    p = p.getParent();
    // Compares string lengths, so the root itself is never deleted. For example, root "/g" and
    // path "/a/b" check "/g/a" and then stop at "/g".
    while (p.toString().length() > root.length())
    {
      File f = p.toFile();
      if (! f.isDirectory()) 
      {
        throw new IllegalArgumentException("not a directory: " + p);
      }
      String[] files = f.list();
      // Stops at the first non-empty directory; the ones above it are left as they are.
      if (files.length > 0)
      {
        LOGGER.debug("removeEmptyDirectories " + p + " not empty");
        break;
      }
      f.delete();
      LOGGER.debug("removeEmptyDirectories " + p + " removed");
      p = p.getParent();
    }
  }

}
