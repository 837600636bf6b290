/*
 * Processes one batch of changes end to end: sort, convert to operations, collapse, and run them
 * through OperationsHandler. Afterwards the changes are remapped through the context GuidMap and
 * removed from the cache. toOperations sorts each change into error, conflict, skip, late-delete
 * conflict, echo or normal, counting each case in SyncStatistics. Conflict operations always come
 * before normal ones. Server moves across the subscribed folder boundary are rewritten as creates
 * or deletes before classification.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.filestore.Properties;
import com.ixlanex.sync.manager.v2algorithm.Operation;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.ChangeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangesHandler
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesHandler.class);

  private final SyncContext context;
  private final ChangeToOperations convert;
  private final OperationsCollapser operationsCollapser;
  private final OperationsHandler operationsHandler;

  public ChangesHandler(SyncContext context)
  {
    this.context = context;
    this.operationsCollapser = new OperationsCollapser(context);
    this.operationsHandler = new OperationsHandler(context);
    this.convert = new ChangeToOperations();
  }

  /**
   * A null or empty changes list returns at once without touching the cache, so localChanges also
   * stay cached in that case.
   */
  public void handle(List<Change> localChanges, List<Change> changes)
  {

    if ((changes == null) || (changes.isEmpty()))
    {
      return;
    }

    changes = sort(changes);

    List<Operation> operations = toOperations(changes);

    operations = operationsCollapser.collapse(operations);

    operationsHandler.handle(operations);

    GuidMap guidMap = context.getGuidMap();

    // The changes are mapped before the map is cleared, so cache removal uses node ids as replaced
    // by any entries put since the last clear.
    changes = guidMap.map(changes);
    guidMap.clear();

    Cache cache = context.getCache();
    cache.removeChanges(changes);
    // Local changes are removed as given, without guid mapping.
    cache.removeChanges(localChanges);

  }

  private List<Operation> toOperations(List<Change> changes)
  {
    List<Operation> normalOperations = new LinkedList<Operation>();
    List<Operation> conflictOperations = new LinkedList<Operation>();

    // Holds node ids of server moves out of the subscription, which become deletes. A later
    // client-to-server change on the same node in this batch is then treated as a conflict. Only
    // changes after the delete in list order are caught.
    List<String> lateDeleteGuids = new LinkedList<String>();

    SyncStatistics stats = context.getStatistics();

    for (Change change : changes)
    {

      stats.incNumChangesTotal();

      String label = change.getId() + ":" + change.getType() + ":" + change.getName();

      if (change.isError())
      {
        label += " --- ERROR ---";
      }
      else if (change.isConflict())
      {
        label += " --- CONFLICT ---";
      }
      else if (change.isSkip())
      {
        label += " --- SKIP ---";
      }

      LOGGER.debug("========================================");
      LOGGER.debug("Change " + label);
      LOGGER.debug("========================================");

      // Runs before the checks below, so a rewritten move is classified as a create or delete. The
      // Change object is modified in place.
      change = convertMoveInOrOutOfSubscription(change, lateDeleteGuids);

      if (change.isError())
      {
        LOGGER.debug("toOperations error");
        stats.incNumChangesError();
        continue;
      }

      if (change.isConflict())
      {
        LOGGER.debug("toOperations conflict");
        conflictOperations.addAll(convert.conflict(change));
        stats.incNumChangesConflict();
        continue;
      }

      if (change.isSkip())
      {
        LOGGER.debug("toOperations skip");
        stats.incNumChangesSkip();
        continue;
      }

      // deal with the problem delete that conflicts with a late change
      if (isClientToServer(change))
      {
        if (lateDeleteGuids.contains(change.getNodeId()))
        {
          LOGGER.debug("toOperations late delete conflict");
          conflictOperations.addAll(convert.conflict(change));
          stats.incNumChangesConflict();
          continue;
        }
      }

      // The echo test runs only after the error, conflict, skip and late-delete cases.
      if (isEcho(change))
      {
        LOGGER.debug("toOperations echo");
        stats.incNumChangesEcho();
        continue;
      }

      LOGGER.debug("toOperations normal");
      normalOperations.addAll(convert.normal(change));
      stats.incNumChangesNormal();
    }

    List<Operation> operations = new LinkedList<Operation>();
    // Conflict operations go first so they run before any normal operation of the batch.
    operations.addAll(conflictOperations);
    operations.addAll(normalOperations);

    return operations;
  }

  /**
   * Conflicts come first in reversed order, and the others keep their order. For example, [A
   * conflict, B, C conflict] becomes [C, A, B].
   */
  private List<Change> sort(List<Change> input)
  {
    List<Change> conflicts = new LinkedList<Change>();
    List<Change> other = new LinkedList<Change>();

    for (Change change : input)
    {
      if (change.isConflict())
      {
        conflicts.add(change);
      }
      else
      {
        other.add(change);
      }
    }

    Collections.reverse(conflicts);
    conflicts.addAll(other);

    return conflicts;
  }

  /**
   * Only MOVE_REPOS changes are touched. If both ends are inside the subscribed folder, the change
   * stays a move. If neither is inside, it throws.
   */
  private Change convertMoveInOrOutOfSubscription(Change input, List<String> lateDeleteGuids)
  {
    if (input.getType().equals(ChangeType.MOVE_REPOS))
    {
      String folderGuid = context.getSubscription().getGuid();

      boolean fromInside = input.getParentNodeIds().contains(folderGuid);

      boolean toInside = input.getToParentNodeIds().contains(folderGuid);

      if (!fromInside && !toInside)
      {
        throw new IllegalStateException("neither from or to is inside folder");
      }

      // into folder = create
      if (!fromInside)
      {
        LOGGER.info("moved into subscribed folder\n    form  " + input.getPath() + "\n    to    " + input.getToPath());
        // A move into the folder becomes a create at the destination, with the destination
        // parents, path and name. The old name is used when toName is null.
        input.setType(ChangeType.CREATE_REPOS);
        input.setParentNodeIds(input.getToParentNodeIds());
        input.setPath(input.getToPath());
        input.setName(input.getToName() != null ? input.getToName() : input.getName());
      }
      // out of folder = delete
      else if (!toInside)
      {
        LOGGER.info("moved out of subscribed folder\n    form  " + input.getPath() + "\n    to    " + input.getToPath());
        // A move out of the folder becomes a delete, and its node id is recorded for the
        // late-delete check.
        input.setType(ChangeType.DELETE_REPOS);
        lateDeleteGuids.add(input.getNodeId());
      }
    }
    return input;
  }

  private boolean isEcho(Change change)
  {
    if (isClientToServer(change))
    {
      // client to server changes are never echoes
      LOGGER.debug("isEcho false : client to server");
      return false;
    }

    ChangeType type = change.getType();

    String guid = change.getNodeId();

    Cache cache = context.getCache();

    // With no cached server properties, a delete counts as an echo and anything else does not.
    // With a cached entry, a delete is never an echo.
    Properties cacheServerProps = cache.guidGetServerProperties(guid);

    // no mod in cache: a delete is treated as an echo
    if (cacheServerProps == null)
    {
      if (type == ChangeType.DELETE_REPOS)
      {
        LOGGER.debug("isEcho true : no cache entry and delete");
        return true;
      }
      else
      {
        LOGGER.debug("isEcho false : no cache entry and not delete");
        return false;
      }
    }
    else
    {
      if (type == ChangeType.DELETE_REPOS)
      {
        LOGGER.debug("isEcho false : cache entry and delete");
        return false;
      }
    }

    // compare modification timestamps encoded in the change and cache

    long cacheTime = cacheServerProps.modified;
    // The change's node timestamp is unboxed here. Equal times count as an echo: cache 1000
    // against change 1000 is an echo, but cache 1000 against change 1001 is not.
    long changeTime = change.getNodeTimestamp();

    if (cacheTime >= changeTime)
    {
      LOGGER.debug("isEcho true : cache.mod >= change.mod");
      return true;
    }
    else
    {
      LOGGER.debug("isEcho false : cache.mod < change.mod");
      return false;
    }

  }

  /**
   * _LOCAL types return true and _REPOS types return false. Any other type throws.
   */
  public static boolean isClientToServer(Change change)
  {
    switch (change.getType())
    {
    case CREATE_LOCAL:
    case DELETE_LOCAL:
    case MOVE_LOCAL:
    case UPDATE_LOCAL:
    case RENAME_LOCAL:
      return true;

    case CREATE_REPOS:
    case DELETE_REPOS:
    case MOVE_REPOS:
    case UPDATE_REPOS:
    case RENAME_REPOS:
      return false;

    default:
      throw new IllegalStateException();
    }
  }
}
