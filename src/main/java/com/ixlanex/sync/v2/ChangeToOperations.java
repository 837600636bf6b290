/*
 * Turns one sync Change into a list of Operation objects, holding no state between calls. internal
 * reads the node id, names, paths, first parent ids and server timestamp once, then switches on
 * the change type. The private builders each produce one kind of Operation. The normal path yields
 * exactly one operation per change. The conflict path yields zero, one or two, depending on the
 * type, the recreate flag and, for local renames and moves, whether the item is a file.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.manager.v2algorithm.Operation;
import com.ixlanex.sync.manager.v2algorithm.Operation.SyncSide;

import java.util.LinkedList;
import java.util.List;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.ChangeType;

public class ChangeToOperations
{

  /**
   * Conflict handling with recreate switched on, so the server version is restored to the client
   * wherever the change type allows it.
   */
  public List<Operation> conflict(Change change)
  {
    return internal(change, true, true);
  }

  /**
   * Same as the one-argument form, but the caller decides whether the server version is restored
   * after the local item is set aside.
   */
  public List<Operation> conflict(Change change, boolean recreate)
  {
    return internal(change, true, recreate);
  }

  /**
   * Always returns a single operation. Its direction follows the change type: _LOCAL types go
   * CLIENT to SERVER and _REPOS types go SERVER to CLIENT.
   */
  public List<Operation> normal(Change change)
  {
    return internal(change, false, false);
  }

  private List<Operation> internal(Change change, boolean isConflict, boolean recreate)
  {
    List<Operation> operations = new LinkedList<Operation>();

    String guid = change.getNodeId();
    String name = change.getName();
    String toName = change.getToName();
    // Only the first entry of each parent id list is used. The value is null when the list is null
    // or empty.
    String parentGuid = getParentNodeId(change);
    String toParentGuid = getToParentNodeId(change);
    String path = change.getPath();
    String toPath = change.getToPath();
    Long serverMod = change.getNodeTimestamp();

    // A trailing slash marks a folder, so "/docs/a.txt" is a file and "/docs/" is not. A null path
    // throws NullPointerException here.
    boolean isFile = !change.getPath().endsWith("/");

    Operation op;
    ChangeType type = change.getType();

    if (isConflict)
    {
      switch (type)
      {
      case CREATE_LOCAL:
        // A local create in conflict only sets the local item aside. No server copy is created,
        // even when recreate is true.
        operations.add(moveToConflict(change, path, name, guid));
        break;

      case UPDATE_LOCAL:
        operations.add(moveToConflict(change, path, name, guid));
        if (recreate)
        {
          // With recreate, the server version comes back to the client as a CREATE at the original
          // path and name.
          operations.add(create(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change, path, serverMod));
        }
        break;

      case DELETE_LOCAL:
        if (recreate)
        {
          // Nothing is set aside because the local item was deleted. With recreate, a COPYALL
          // restores it from the server.
          operations.add(copyAll(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change));
        }
        break;

      case RENAME_LOCAL:
        if (isFile)
        {
          // The local file now sits at toPath and toName, so that location is set aside. The
          // recreate step then restores the server file under the old name and path.
          operations.add(moveToConflict(change, toPath, toName, guid));
          if (recreate)
          {
            operations.add(create(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change, path, serverMod));
          }
        }
        else
        {
          // A folder is not set aside. Instead, its original name is reapplied on the client, from
          // the server.
          operations.add(rename(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change, serverMod));
        }
        break;

      case MOVE_LOCAL:
        if (isFile)
        {
          operations.add(moveToConflict(change, toPath, toName, guid));
          if (recreate)
          {
            operations.add(create(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change, path, serverMod));
          }
        }
        else
        {
          // The parent arguments are swapped on purpose: the move runs from the new local parent
          // back to the original one.
          operations.add(move(SyncSide.SERVER, SyncSide.CLIENT, guid, toParentGuid, parentGuid, change, serverMod));
        }
        break;

      // For server-side conflicts, the local item at the original path is set aside. With
      // recreate, the server version is then created on the client.
      case CREATE_REPOS:
      case DELETE_REPOS:
      case UPDATE_REPOS:
        operations.add(moveToConflict(change, path, name, guid));
        if (recreate)
        {
          operations.add(create(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change, path, serverMod));
        }
        break;

      // Server moves and renames in conflict produce an empty list.
      case MOVE_REPOS:
      case RENAME_REPOS:
        break;

      default:
        throw new IllegalArgumentException("No handler clause defined for conflict type " + change.getType());
      }
    }

    else
    {
      switch (type)
      {
      case CREATE_LOCAL:
        op = create(SyncSide.CLIENT, SyncSide.SERVER, guid, parentGuid, name, change, path, serverMod);
        break;

      case UPDATE_LOCAL:
        op = update(SyncSide.CLIENT, SyncSide.SERVER, guid, parentGuid, name, change, serverMod);
        break;

      case DELETE_LOCAL:
        op = remove(SyncSide.CLIENT, SyncSide.SERVER, guid, parentGuid, name, change);
        break;

      case RENAME_LOCAL:
        // The new name comes from toName. rename itself copies path and toPath from the change.
        op = rename(SyncSide.CLIENT, SyncSide.SERVER, guid, parentGuid, toName, change, serverMod);
        break;

      case MOVE_LOCAL:
        // Parents are passed in from-then-to order, unlike the conflict folder move above.
        op = move(SyncSide.CLIENT, SyncSide.SERVER, guid, parentGuid, toParentGuid, change, serverMod);
        break;

      case CREATE_REPOS:
        op = create(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change, path, serverMod);
        break;

      case DELETE_REPOS:
        op = remove(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change);
        break;

      case UPDATE_REPOS:
        op = update(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, name, change, serverMod);
        break;

      case MOVE_REPOS:
        op = move(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, toParentGuid, change, serverMod);
        break;

      case RENAME_REPOS:
        op = rename(SyncSide.SERVER, SyncSide.CLIENT, guid, parentGuid, toName, change, serverMod);
        break;

      default:
        throw new IllegalStateException("invalid type: " + type);
      }

      // Every case either assigns op or throws, so exactly one operation is added here.
      operations.add(op);
    }

    return operations;
  }

  /**
   * Only CREATE operations carry a path together with the server timestamp. copyAll and remove set
   * neither.
   */
  private Operation create(SyncSide source, SyncSide target, String guid, String parentGUID, String name, Change change, String path, Long serverTimeStamp)
  {
    Operation op = new Operation(change, Operation.OperationType.CREATE, source, target, guid, parentGUID, name);
    op.setPath(path);
    op.setServerTimeStamp(serverTimeStamp);
    return op;
  }

  private Operation copyAll(Operation.SyncSide source, Operation.SyncSide target, String guid, String parentGUID, String name, Change change)
  {
    return new Operation(change, Operation.OperationType.COPYALL, source, target, guid, parentGUID, name);
  }

  private Operation update(SyncSide source, SyncSide target, String guid, String parentGuid, String name, Change change, Long serverTimeStamp)
  {
    Operation op = new Operation(change, Operation.OperationType.UPDATE, source, target, guid, parentGuid, name);
    op.setServerTimeStamp(serverTimeStamp);
    return op;
  }

  private Operation remove(SyncSide source, SyncSide target, String guid, String parentGuid, String name, Change change)
  {
    return new Operation(change, Operation.OperationType.REMOVE, source, target, guid, parentGuid, name);
  }

  private Operation rename(SyncSide source, SyncSide target, String guid, String parentGuid, String name, Change change, Long serverTimeStamp)
  {
    Operation op = new Operation(change, Operation.OperationType.RENAME, source, target, guid, parentGuid, name);
    op.setPath(change.getPath());
    op.setToPath(change.getToPath());
    op.setServerTimeStamp(serverTimeStamp);
    return op;
  }

  /**
   * Built through chained setters rather than the constructor. Source and target are both CLIENT
   * because the item is set aside within the local store. No parent guid is set.
   */
  private Operation moveToConflict(Change change, String path, String name, String guid)
  {
    return new Operation()
      .setChange(change)
      .setChangeId(change.getId())
      .setSource(SyncSide.CLIENT)
      .setTarget(SyncSide.CLIENT)
      .setType(Operation.OperationType.MOVE_TO_CONFLICT)
      .setPath(path)
      .setName(name)
      .setGuid(guid);
  }

  /**
   * The name falls back to the old name when toName is null, for example on a move that does not
   * rename.
   */
  private Operation move(SyncSide source, SyncSide target, String guid, String parentGUID, String toParentGUID, Change change, Long serverTimeStamp)
  {
    String name = change.getToName();
    if (name == null)
    {
      name = change.getName();
    }
    Operation op = new Operation(change, Operation.OperationType.MOVE, source, target, guid, parentGUID, name);
    op.setToParentGUID(toParentGUID);
    op.setServerTimeStamp(serverTimeStamp);
    return op;
  }

  private String getParentNodeId(Change change)
  {
    List<String> parentNodeIds = change.getParentNodeIds();
    return this.getImediateParentGuid(parentNodeIds);
  }

  private String getToParentNodeId(Change change)
  {
    List<String> toParentNodeIds = change.getToParentNodeIds();
    return getImediateParentGuid(toParentNodeIds);
  }

  /**
   * Returns the first element, or null for a null or empty list.
   */
  private String getImediateParentGuid(List<String> list)
  {
    if ((list != null) && (!list.isEmpty()))
    {
      return list.get(0);
    }
    return null;
  }
}
