/*
 * Checks that a folder, named by path or by guid, is both known to the cache and present locally
 * as a directory. The root paths and the subscription guid count as always present. If either
 * record is missing, the work is handed to the context's Repairer. If both exist but the local
 * item is not a directory, it logs and throws IllegalStateException.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.filestore.PathUtils;
import com.ixlanex.sync.model.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that folders exist in the cache and locally, repairing them when they do not.
 */
public class Checker
{
  private static final Logger LOGGER = LoggerFactory.getLogger(Checker.class);

  private final SyncContext context;

  public Checker(SyncContext context)
  {
    this.context = context;
  }

  /**
   * Empty and "/" paths return at once. Any other path has only its direct parent passed to
   * ensurePathExists.
   */
  public void ensureParentPathExists(String path)
  {
    LOGGER.debug("ensureParentPathExists " + path);

    if (path == null)
    {
      throw new IllegalArgumentException("path null");
    }
    /**
     * The root has no parent to check
     */
    if (path.equals(""))
    {
      return;
    }
    if (path.equals("/"))
    {
      return;
    }
    /**
     * Not at the root, ensure the parents exist
     */
    String parentPath = PathUtils.toParent(path);
    ensurePathExists(parentPath);
  }

  public void ensurePathExists(String path)
  {
    LOGGER.debug("ensurePathExists " + path);

    if (path == null)
    {
      throw new IllegalArgumentException("path null");
    }
    /**
     * The root always exists
     */
    if (path.equals("/"))
    {
      return;
    }
    if (path.equals(""))
    {
      return;
    }

    // Both the cache entry and the local resource must exist, or the path is repaired.
    boolean inCache = context.getCache().pathGetClientProperties(path) != null;

    Resource localResource = context.getLocal().getResource(path);
    boolean inLocal = localResource != null;

    if (inCache && inLocal)
    {
      if ((localResource != null) && (localResource.isDirectory()))
      {
        LOGGER.debug("ensurePathExists ok " + path);
        return;
      }
      throw error(path, "local path not a folder");

    }
    else
    {
      context.getRepairer().repairPath(path);
    }

  }

  public void ensureGuidExists(String guid)
  {
    LOGGER.debug("ensureGuidExists " + guid);

    if (guid == null)
    {
      throw new IllegalArgumentException("guid null");
    }

    if (guid.equals(context.getSubscription().getGuid()))
    {
      return;
    }

    // A null path means the guid is unknown to the cache, so the local lookup is skipped.
    String path = context.getCache().guidToPath(guid);

    boolean inCache = path != null;

    Resource localResource = (path == null ? null : context.getLocal().getResource(path));
    boolean inLocal = localResource != null;

    if (inCache && inLocal)
    {
      if ((localResource != null) && (localResource.isDirectory()))
      {
        LOGGER.debug("ensureGuidExists ok " + guid);
        return;
      }
      throw error(guid, "local path not a folder");
    }
    else
    {
      context.getRepairer().repairGuid(guid);
    }

  }

  /**
   * Logs the message and returns the exception for the caller to throw. Path callers pass the path
   * here, so the message reads like "local path not a folder guid=/a/b".
   */
  private IllegalStateException error(String guid, String message)
  {
    message += " guid=" + guid;
    LOGGER.error(message);
    return new IllegalStateException(message);
  }
}
