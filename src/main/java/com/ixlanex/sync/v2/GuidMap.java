/*
 * Holds an old-to-new guid table and produces copies of Change lists and Operations with node ids,
 * parent ids and guids swapped through it. Ids without an entry, and nulls, pass through
 * unchanged. Names, paths, sizes and timestamps are copied as they are.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.manager.v2algorithm.Operation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.alfresco.service.synchronization.api.Change;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuidMap
{
  private static final Logger LOGGER = LoggerFactory.getLogger(GuidMap.class);

  /**
   * Lookup is one step only: with A→B and B→C stored, A maps to B, not C. Putting the same old
   * guid again replaces its earlier value.
   */
  private final Map<String, String> map = new HashMap<String, String>();

  public void put(String oldValue, String newValue)
  {
    LOGGER.debug("put " + oldValue + " -> " + newValue);
    map.put(oldValue, newValue);
  }

  /**
   * A null input gives an empty list rather than null. Order is kept.
   */
  public List<Change> map(List<Change> input)
  {
    List<Change> output = new LinkedList<Change>();
    if (input != null)
    {
      for (Change c : input)
      {
        output.add(map(c));
      }
    }
    return output;
  }

  /**
   * Returns null for null. The nested change, guid, parent and to-parent guids are mapped, and all
   * other listed fields are copied.
   */
  public Operation map(Operation input)
  {
    Operation output = null;
    if (input != null)
    {
      output = new Operation(map(input.getChange()), input.getType(), input.getSource(), input.getTarget(), map(input.getGuid()), map(input.getParentGUID()), input.getName());
      output.setChangeId(input.getChangeId());
      output.setToParentGUID(map(input.getToParentGUID()));
      output.setCollapsed(input.isCollapsed());
      output.setSize(input.getSize());
      output.setServerTimeStamp(input.getServerTimeStamp());
      output.setPath(input.getPath());
      output.setToPath(input.getToPath());
    }
    return output;
  }

  public void clear()
  {
    LOGGER.debug("clear");
    map.clear();
  }

  private String map(String input)
  {
    if (input == null)
    {
      return input;
    }
    String output = map.get(input);
    if (output == null)
    {
      return input;
    }
    LOGGER.debug("map " + input + " -> " + output);
    return output;
  }

  /**
   * A null or empty list is returned as the same instance. Otherwise a new mapped list is built.
   */
  private List<String> mapStringList(List<String> input)
  {
    if ((input == null) || (input.isEmpty()))
    {
      return input;
    }
    List<String> output = new LinkedList<String>();
    for (String guid : input)
    {
      output.add(map(guid));
    }
    return output;
  }

  /**
   * Builds a new Change, mapping only the node id and both parent id lists.
   */
  private Change map(Change input)
  {
    if (input == null)
    {
      return null;
    }

    return new Change(input.getId(),
      input.getType(),
      input.getName(),
      input.getToName(),
      input.getPath(),
      input.getToPath(),
      mapStringList(input.getParentNodeIds()),
      mapStringList(input.getToParentNodeIds()),
      map(input.getNodeId()),
      input.getEventTimestamp(),
      input.getChecksum(),
      input.getSize(),
      input.getNodeType(),
      input.isSkip(),
      input.isConflict(),
      input.isError(),
      input.getNodeTimestamp(),
      input.getUsername());
  }

}
