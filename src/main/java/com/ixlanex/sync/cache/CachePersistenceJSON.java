/*
 * Saves a CacheData snapshot as a single UTF-8 JSON document at a fixed file path and loads it
 * back. read parses the file and passes the object to fromJSON. fromJSON checks a header of
 * product name and version 1, restores the static record-id counter, then rebuilds the change list
 * and the three record indices. write goes the other way through the toJSON overloads, attaching
 * each record's path taken from an inverted copy of the path map. When the file is missing, read
 * writes the current data instead, which creates it; close only empties the in-memory collections.
 */
package com.ixlanex.sync.cache;

import com.ixlanex.sync.filestore.Properties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.ChangeType;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParseException;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachePersistenceJSON implements CachePersistence
{
    private final static Logger LOGGER = LoggerFactory.getLogger(CachePersistenceJSON.class);

    private final String filePath;

    public CachePersistenceJSON(String path)
    {
        filePath = path;
    }

    /**
     * Entries are added to whatever data already holds rather than replacing it, so data should be
     * empty on entry; close is what empties it between uses.
     */
    public void fromJSON(JSONObject input, CacheData data)
    {
        // Check header.
        if (!((String)input.get("product")).equals("AlfrescoSync"))
        {
            throw new IllegalStateException("invalid product");
        }

        // Only format version 1 is accepted, which is the value toJSON writes.
        if (longFromJSON(input, "version") != 1)
        {
            throw new IllegalStateException("invalid version");
        }

        // Continue record ids from the persisted value.
        CacheRecord.nextId = longFromJSON(input, "nextRecordId");

        // Changes
        JSONArray changes = (JSONArray)input.get("changes");
        // Either array may be absent, in which case that section stays as it is; null array
        // elements produce no entry.
        if (changes != null)
        {
            Iterator i = changes.iterator();
            while (i.hasNext())
            {
                JSONObject object = (JSONObject)i.next();
                Change change = changeFromJSON(object);
                if (change == null) continue;
                data.changes.add(change);
            }
        }

        // Records
        JSONArray records = (JSONArray)input.get("records");
        // Each record is registered under three indices: id to record, guid to id and path to id.
        // The path is read from the JSON object rather than the record because CacheRecord has no
        // path field. If two records share a guid or path, the later one in the array wins that
        // index entry.
        if (records != null)
        {
            Iterator i = records.iterator();
            while (i.hasNext())
            {
                JSONObject object = (JSONObject)i.next();
                CacheRecord record = recordFromJSON(object);
                if (record == null) continue;
                data.records.put(record.id, record);
                data.guids.put(record.guid, record.id);
                data.paths.put((String)object.get("path"), record.id);
            }
        }
    }

    /**
     * Reads back exactly the keys toJSON(Change) writes, so the two must be changed together.
     * Missing string, list, Boolean or number keys come back as null, while a type name that is
     * not a ChangeType constant makes valueOf throw IllegalArgumentException.
     */
    private Change changeFromJSON(JSONObject input)
    {
        if (input == null) return null;

        String typeString = (String)input.get("type");
        ChangeType type = typeString == null ? null : ChangeType.valueOf(typeString);

        return new Change(
            (String)input.get("id"),
            type,
            (String)input.get("name"),
            (String)input.get("toName"),
            (String)input.get("path"),
            (String)input.get("toPath"),
            listStringFromJSON((JSONArray)input.get("parentNodeIds")),
            listStringFromJSON((JSONArray)input.get("toParentNodeIds")),
            (String)input.get("nodeId"),
            longFromJSON(input, "eventTimestamp"),
            (String)input.get("checksum"),
            longFromJSON(input, "size"),
            (String)input.get("nodeType"),
            (Boolean)input.get("skip"),
            (Boolean)input.get("conflict"),
            (Boolean)input.get("error"),
            longFromJSON(input, "nodeTimestamp"),
            (String)input.get("username")
        );
    }

    private Long longFromJSON(JSONObject input, String name)
    {
        return longFromJSON(input, name, null);
    }

    /**
     * The parser supplies integers as BigInteger; for example {"size": 42} gives 42L. A missing
     * key or a null object yields valueIfNull, and longValue keeps only the low 64 bits of a value
     * outside the long range.
     */
    private Long longFromJSON(JSONObject input, String name, Long valueIfNull)
    {
        if (input == null) return valueIfNull;
        BigInteger bi = (BigInteger)input.get(name);
        if (bi == null) return valueIfNull;
        return bi.longValue();
    }

    /**
     * The type is resolved in order: an explicit "type" name, otherwise an "isFolder" flag (true
     * gives folder, false gives file), otherwise unknown. A missing stateLastMod defaults to 0,
     * while a missing props object leaves that field null.
     */
    private CacheRecord recordFromJSON(JSONObject input)
    {
        if (input == null) return null;
        CacheRecord record = new CacheRecord();
        record.id = longFromJSON(input, "id");
        record.parentId = longFromJSON(input, "parentId");
        record.guid = (String)input.get("guid");
        record.state = CacheState.valueOf((String)input.get("state"));
        record.stateLastMod = longFromJSON(input, "stateLastMod", 0L);
        record.clientProps = propsFromJSON((JSONObject)input.get("clientProps"));
        record.serverProps = propsFromJSON((JSONObject)input.get("serverProps"));
        if (input.containsKey("type"))
        {
            record.type = CacheType.valueOf((String)input.get("type"));
        }
        else if (input.containsKey("isFolder"))
        {
            Boolean isFolder = (Boolean)input.get("isFolder");
            record.type = isFolder ? CacheType.folder : CacheType.file;
        }
        else
        {
            record.type = CacheType.unknown;
        }
        return record;
    }

    private Properties propsFromJSON(JSONObject input)
    {
        if (input == null) return null;
        return new Properties(
            longFromJSON(input, "modified"),
            longFromJSON(input, "size"),
            (String)input.get("checksum")
        );
    }

    /**
     * A missing array gives null rather than an empty list, so an absent list survives a round
     * trip; null elements are dropped.
     */
    private List<String> listStringFromJSON(JSONArray input)
    {
        if (input == null) return null;
        List<String> output = new LinkedList<>();
        Iterator i = input.iterator();
        while (i.hasNext())
        {
            String s = (String)i.next();
            if (s == null) continue;
            output.add(s);
        }
        return output;
    }

    /**
     * Mirror of listStringFromJSON: null stays null and null elements are left out.
     */
    private JSONArray toJSON(List<String> input)
    {
        if (input == null) return null;
        JSONArray output = new JSONArray();
        for (String s : input)
        {
            if (s == null) continue;
            output.add(s);
        }
        return output;
    }

    /**
     * Builds the top-level document with the same header keys that fromJSON checks.
     */
    private JSONObject toJSON(CacheData data)
    {
        // Changes
        JSONArray changes = new JSONArray();
        for (Change change : data.changes)
        {
            if (change == null) continue;
            changes.add(toJSON(change));
        }

        // Paths - need to lookup for each record
        Map<Long, String> idToPath = new HashMap<Long, String>();
        // data.paths maps path to id, so it is inverted to look up each record's path. If two
        // paths point at one id, whichever is iterated last is kept.
        for (Map.Entry<String, Long> entry : data.paths.entrySet())
        {
            String path = entry.getKey();
            Long id = entry.getValue();
            idToPath.put(id, path);
        }

        // Records
        JSONArray records = new JSONArray();
        for (CacheRecord record : data.records.values())
        {
            JSONObject object = toJSON(record);
            // A record with no entry in paths is written with a null path, which fromJSON then
            // indexes under a null key.
            object.put("path", idToPath.get(record.id));
            records.add(object);
        }

        JSONObject output = new JSONObject();
        output.put("product", "AlfrescoSync");
        output.put("version", 1);
        output.put("changes", changes);
        output.put("records", records);
        // Persisting the counter means records created after a reload get ids above those already
        // stored, instead of restarting at 1.
        output.put("nextRecordId", CacheRecord.nextId);
        return output;
    }

    private JSONObject toJSON(Change input)
    {
        if (input == null) return null;
        JSONObject output = new JSONObject();
        ChangeType type = input.getType();
        String typeString = type == null ? null : type.toString();
        output.put("id", input.getId());
        output.put("type", typeString);
        output.put("name", input.getName());
        output.put("toName", input.getToName());
        output.put("path", input.getPath());
        output.put("toPath", input.getToPath());
        output.put("parentNodeIds", toJSON(input.getParentNodeIds()));
        output.put("toParentNodeIds", toJSON(input.getToParentNodeIds()));
        output.put("nodeId", input.getNodeId());
        output.put("eventTimestamp", input.getEventTimestamp());
        output.put("checksum", input.getChecksum());
        output.put("size", input.getSize());
        output.put("nodeType", input.getNodeType());
        output.put("skip", input.isSkip());
        output.put("conflict", input.isConflict());
        output.put("error", input.isError());
        output.put("nodeTimestamp", input.getNodeTimestamp());
        output.put("username", input.getUsername());
        return output;
    }

    private JSONObject toJSON(CacheRecord input)
    {
        if (input == null) return null;
        JSONObject output = new JSONObject();
        output.put("id", input.id);
        output.put("parentId", input.parentId);
        output.put("guid", input.guid);
        // type and state are dereferenced, so a record with either one null cannot be written.
        output.put("type", input.type.toString());
        output.put("serverProps", toJSON(input.serverProps));
        output.put("clientProps", toJSON(input.clientProps));
        output.put("state", input.state.toString());
        output.put("stateLastMod", input.stateLastMod);
        return output;
    }

    private JSONObject toJSON(Properties input)
    {
        if (input == null) return null;
        JSONObject output = new JSONObject();
        output.put("modified", input.modified);
        output.put("size", input.size);
        output.put("checksum", input.checksum);
        return output;
    }

    /**
     * FileNotFoundException is caught before IOException because it is a subclass. On a missing
     * file, data is left as it is and saved to create the file. Any other I/O or parse failure is
     * logged and rethrown as IllegalStateException with the path.
     */
    @Override
    public void read(CacheData data)
    {
        LOGGER.trace("read");
        try (FileInputStream fis = new FileInputStream(filePath))
        {
            String string = IOUtils.toString(fis, "UTF-8");
            LOGGER.trace("read JSON\n"+string);
            JSONParser parser = new JSONParser();
            JSONObject object = (JSONObject)parser.parse(string);
            fromJSON(object, data);
        }
        catch (FileNotFoundException e)
        {
            LOGGER.debug("file not found "+filePath);
            write(data);
        }
        catch (IOException|JSONParseException e)
        {
            LOGGER.error("caught", e);
            throw new IllegalStateException("cannot read cache file " + filePath, e);
        }
    }

    /**
     * FileOutputStream truncates the file, so each call rewrites the whole document from data. An
     * IOException is only logged, so callers get no sign that the save did not happen.
     */
    @Override
    public void write(CacheData data)
    {
        LOGGER.trace("write");
        try (FileOutputStream fos = new FileOutputStream(filePath))
        {
            JSONObject object = toJSON(data);
            String string = object.toJSONString();
            LOGGER.trace("write JSON\n"+string);
            IOUtils.write(string, fos, "UTF-8");
        }
        catch (IOException e)
        {
            LOGGER.error("caught", e);
        }
    }

    /**
     * Clears the four collections but leaves CacheRecord.nextId unchanged, so ids keep increasing
     * until the next read overwrites the counter.
     */
    @Override
    public void close(CacheData data)
    {
        // Empty data structures.
        data.changes.clear();
        data.records.clear();
        data.guids.clear();
        data.paths.clear();
    }
}
