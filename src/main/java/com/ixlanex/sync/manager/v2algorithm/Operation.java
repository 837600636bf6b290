/*
 * Describes one sync step as a mutable record: the kind of change, which side it is read from and
 * which it is written to, node ids, name, paths, size and server timestamp, plus the Change it
 * came from. Setters return the same instance, so clone and callers can chain them. Each instance
 * takes an id from a counter shared by all instances. Equality and hashing include that id, so two
 * separately built operations with identical data are unequal unless setOpId makes their ids
 * match.
 */
package com.ixlanex.sync.manager.v2algorithm;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.service.synchronization.api.Change;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Operation
{
    @SuppressWarnings("unused")
    private static final Logger LOGGER = LoggerFactory.getLogger(Operation.class);

    public static enum SyncSide
    {
        CLIENT, SERVER
    }

    public static enum OperationType
    {
        CREATE, COPY, COPYALL, UPDATE, REMOVE, MOVE, RENAME, MOVE_TO_CONFLICT
    };

    /**
     * Shared by all instances and threads; AtomicLong gives concurrent constructions distinct
     * values, and the first id handed out is 1.
     */
    private static final AtomicLong nextId = new AtomicLong();
    /**
     * The initializer runs for every constructor, including the no-argument one that clone uses,
     * so each new object takes the next counter value.
     */
    private long opId = nextId.incrementAndGet();

    private Change change;
    private String changeId;
    private OperationType type;
    private SyncSide source;
    private SyncSide target;
    private String guid;
    private String parentGUID;
    private String toParentGUID;
    private String name;
    private boolean collapsed;
    /**
     * Boxed, so null means the value was never set; equals and hashCode treat null as an ordinary
     * value.
     */
    private Long size;
    private Long serverTimeStamp;

    // noRef/local
    private String path;
    private String toPath;

    public Operation()
    {
        super();
    }

    /**
     * changeId is read from change.getId() here, so a null change throws NullPointerException; a
     * later setChange does not refresh changeId.
     */
    public Operation(Change change, OperationType type, SyncSide source,
            SyncSide target, String guid, String parentGUID, String name)
    {
        super();
        this.change = change;
        this.changeId = change.getId();
        this.type = type;
        this.source = source;
        this.target = target;
        this.guid = guid;
        this.parentGUID = parentGUID;
        this.name = name;
    }

    @Override
    public Operation clone()
    {
        // The fresh object draws a new opId, and the chain below does not copy opId, so the clone
        // differs from the original in equals and hashCode; the Change object is shared by
        // reference, not duplicated.
        Operation res = new Operation();
        res
                .setChange(this.change)
                .setChangeId(this.changeId)
                .setType(this.type)
                .setSource(this.source)
                .setTarget(this.target)
                .setGuid(this.guid)
                .setParentGUID(this.parentGUID)
                .setToParentGUID(this.toParentGUID)
                .setName(this.name)
                .setCollapsed(this.collapsed)
                .setSize(this.size)
                .setServerTimeStamp(this.serverTimeStamp)
                .setPath(this.path)
                .setToPath(this.toPath);

        return res;
    }

    public long getOpId()
    {
        return opId;
    }

    /**
     * Replaces the counter-assigned id without touching the counter, so a value set by hand can
     * coincide with an id handed out elsewhere.
     */
    public Operation setOpId(long opId)
    {
        this.opId = opId;
        return this;
    }

    public String getChangeId()
    {
        return changeId;
    }

    public Operation setChangeId(String changeId)
    {
        this.changeId = changeId;
        return this;
    }

    public OperationType getType()
    {
        return type;
    }

    public Operation setType(OperationType type)
    {
        this.type = type;
        return this;
    }

    public SyncSide getSource()
    {
        return source;
    }

    public Operation setSource(SyncSide source)
    {
        this.source = source;
        return this;
    }

    public SyncSide getTarget()
    {
        return target;
    }

    public Operation setTarget(SyncSide target)
    {
        this.target = target;
        return this;
    }

    public String getGuid()
    {
        return guid;
    }

    public Operation setGuid(String guid)
    {
        this.guid = guid;
        return this;
    }

    public String getParentGUID()
    {
        return parentGUID;
    }

    public Operation setParentGUID(String guid)
    {
        this.parentGUID = guid;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public Operation setName(String name)
    {
        this.name = name;
        return this;
    }

    public boolean isCollapsed()
    {
        return collapsed;
    }

    public Operation setCollapsed(boolean b)
    {
        this.collapsed = b;
        return this;
    }

    public Long getSize()
    {
        return size;
    }

    public Operation setSize(Long size)
    {
        this.size = size;
        return this;
    }

    public Long getServerTimeStamp()
    {
        return serverTimeStamp;
    }

    public Operation setServerTimeStamp(Long mod)
    {
        this.serverTimeStamp = mod;
        return this;
    }

    public String getPath()
    {
        return path;
    }

    public Operation setPath(String path)
    {
        this.path = path;
        return this;
    }

    public String getToPath()
    {
        return toPath;
    }

    public Operation setToPath(String toPath)
    {
        this.toPath = toPath;
        return this;
    }

    public String getToParentGUID()
    {
        return toParentGUID;
    }

    public Operation setToParentGUID(String guid)
    {
        this.toParentGUID = guid;
        return this;
    }

    public Change getChange()
    {
        return change;
    }

    public Operation setChange(Change change)
    {
        this.change = change;
        return this;
    }

    /**
     * Both sides must match exactly; a null source or target makes this check and the two below
     * false.
     */
    public boolean isLocalToLocal()
    {
        return source == SyncSide.CLIENT && target == SyncSide.CLIENT;
    }

    public boolean isLocalToRemote()
    {
        return source == SyncSide.CLIENT && target == SyncSide.SERVER;
    }

    public boolean isRemoteToLocal()
    {
        return source == SyncSide.SERVER && target == SyncSide.CLIENT;
    }

    /**
     * Maps the sides to a sign: 0 for client to client, 1 for client to anything else, including a
     * null target, and -1 whenever the source is not CLIENT, so SERVER to SERVER and a null source
     * also give -1.
     */
    public int getDirection()
    {
        if (source == SyncSide.CLIENT && target == SyncSide.CLIENT)
        {
            return 0;
        } else if (source == SyncSide.CLIENT)
        {
            return 1;
        } else
        {
            return -1;
        }
    }

    @Override
    public String toString()
    {
        // The target path and the Change object are left out of this text, though equals compares
        // both.
        return "Operation[" + "oId=" + opId + ", " + "cId=" + changeId + ", "
                + "type=" + type + ", " + "src=" + source + ", " + "tar="
                + target + ", " + "guid=" + guid + ", " + "pGUID=" + parentGUID
                + ", " + "topGUID=" + toParentGUID + ", " + "name=" + name
                + ", " + "collapsed=" + collapsed + ", " + "size=" + size
                + ", " + "sMod=" + serverTimeStamp + ", " + "path=" + path
                + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Operation other = (Operation) obj;
        // opId is compared first, so operations built separately fail here even when every other
        // field matches.
        if (this.opId != other.opId)
        {
            return false;
        }
        if (!Objects.equals(this.change, other.change))
        {
            return false;
        }
        if (!Objects.equals(this.changeId, other.changeId))
        {
            return false;
        }
        if (this.type != other.type)
        {
            return false;
        }
        if (this.source != other.source)
        {
            return false;
        }
        if (this.target != other.target)
        {
            return false;
        }
        if (!Objects.equals(this.guid, other.guid))
        {
            return false;
        }
        if (!Objects.equals(this.parentGUID, other.parentGUID))
        {
            return false;
        }
        if (!Objects.equals(this.toParentGUID, other.toParentGUID))
        {
            return false;
        }
        if (!Objects.equals(this.name, other.name))
        {
            return false;
        }
        if (this.collapsed != other.collapsed)
        {
            return false;
        }
        if (!Objects.equals(this.size, other.size))
        {
            return false;
        }
        if (!Objects.equals(this.serverTimeStamp, other.serverTimeStamp))
        {
            return false;
        }
        if (!Objects.equals(this.path, other.path))
        {
            return false;
        }
        if (!Objects.equals(this.toPath, other.toPath))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same fields that equals compares, multiplying by 23 at each step; the long
        // opId is folded to an int by XORing its high and low 32 bits.
        int hash = 5;
        hash = 23 * hash + (int) (this.opId ^ (this.opId >>> 32));
        hash = 23 * hash + Objects.hashCode(this.change);
        hash = 23 * hash + Objects.hashCode(this.changeId);
        hash = 23 * hash + Objects.hashCode(this.type);
        hash = 23 * hash + Objects.hashCode(this.source);
        hash = 23 * hash + Objects.hashCode(this.target);
        hash = 23 * hash + Objects.hashCode(this.guid);
        hash = 23 * hash + Objects.hashCode(this.parentGUID);
        hash = 23 * hash + Objects.hashCode(this.toParentGUID);
        hash = 23 * hash + Objects.hashCode(this.name);
        hash = 23 * hash + (this.collapsed ? 1 : 0);
        hash = 23 * hash + Objects.hashCode(this.size);
        hash = 23 * hash + Objects.hashCode(this.serverTimeStamp);
        hash = 23 * hash + Objects.hashCode(this.path);
        hash = 23 * hash + Objects.hashCode(this.toPath);
        return hash;
    }
}
