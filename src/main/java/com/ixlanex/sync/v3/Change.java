/*
 * Immutable record of one change to a tree element. It holds which tree the change came from and
 * whether that tree is the master, the kind of change, its from and to values, whether a user or
 * sync produced it, a parent guid and a conflict flag. The element the change leads to is kept
 * whole, and the getters for path, guid, id, size and modified times read through it. Each new*
 * method copies every field and replaces one or two, so a held Change never changes under its
 * holder.
 */
package com.ixlanex.sync.v3;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Change
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Change.class);

    private final long       changeId;
    private final String     treeName;
    private final boolean    treeIsMaster;
    /**
     * Must be non-null: every element getter, hashCode and equals dereference it.
     */
    private final Element    toElement;
    private final ChangeType changeType;
    /**
     * from and to are free strings set by the creator and are not checked against the element's
     * path. getToPath reads the element while getTo reads this field, and the two may differ.
     */
    private final String     from;
    private final String     to;
    private final ChangeSource changeSource;
    private final String     parentGuid;
    private final boolean    isConflict;

    public Change(long changeIdParam,
            String treeNameParam,
            boolean treeIsMasterParam,
            Element toElementParam,
            ChangeType changeTypeParam,
            String fromParam,
            String toParam,
            ChangeSource changeSourceParam,
            String parentGuidParam,
            boolean isConflictParam)
    {
        changeId     = changeIdParam;
        treeName     = treeNameParam;
        treeIsMaster = treeIsMasterParam;
        toElement    = toElementParam;
        changeType   = changeTypeParam;
        from         = fromParam;
        to           = toParam;
        changeSource = changeSourceParam;
        parentGuid   = parentGuidParam;
        isConflict   = isConflictParam;

        // The message string, and so toString, is built on every construction, whether or not
        // trace logging is enabled.
        LOGGER.trace("<init> " + this);
    }

    @Override
    public String toString()
    {
        // Prints master or slave from the tree flag and appends ,conflict only when that flag is
        // set. For example, a user create with id 7 on master tree t gives
        // Change[source=user,tree=t,master,id=7,type=create,...].
        return "Change[source=" + changeSource + ",tree=" + treeName + "," + (treeIsMaster ? "master" : "slave") + ",id=" + changeId + ",type=" + changeType + ",from=" + from + ",to=" + to + ",parent=" + parentGuid + (isConflict ? ",conflict" : "") + ",toElement=" + toElement + "]";
    }

    public Attributes getToAttributes()
    {
        return toElement.getAttributes();
    }

    public ElementType getElementType()
    {
        return toElement.getAttributes().getType();
    }

    public String getToPath()
    {
        return toElement.getPath();
    }

    public String getGuid()
    {
        return toElement.getGuid();
    }

    public long getElementId()
    {
        return toElement.getId();
    }

    public long getToSize()
    {
        return toElement.getAttributes().getSize();
    }

    public long getToModified()
    {
        return toElement.getAttributes().getModified();
    }

    public long getToMasterModified()
    {
        return toElement.getMasterModified();
    }

    public long getChangeId()
    {
        return changeId;
    }

    public String getTreeName()
    {
        return treeName;
    }

    public boolean getTreeIsMaster()
    {
        return treeIsMaster;
    }

    public ChangeType getChangeType()
    {
        return changeType;
    }

    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    public ChangeSource getChangeSource()
    {
        return changeSource;
    }

    public String getParentGuid()
    {
        return parentGuid;
    }

    public boolean isCreate()
    {
        return (changeType == ChangeType.create);
    }

    public boolean isRemove()
    {
        return (changeType == ChangeType.remove);
    }

    public boolean isUpdate()
    {
        return (changeType == ChangeType.update);
    }

    public boolean isRename()
    {
        return (changeType == ChangeType.rename);
    }

    public boolean isReparent()
    {
        return (changeType == ChangeType.reparent);
    }
    
    public boolean isConflict()
    {
        return isConflict;
    }

    /**
     * Keeps changeId, tree, element, source, parent and conflict flag while swapping the type and
     * both endpoints. The result still refers to the same element but is not equal to the original
     * under equals.
     */
    public Change newChangeTypeAndFromAndTo(ChangeType changeTypeParam, String fromParam, String toParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement, changeTypeParam, fromParam, toParam, changeSource, parentGuid, isConflict);
    }

    public Change newFromAndTo(String fromParam, String toParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement, changeType, fromParam, toParam, changeSource, parentGuid, isConflict);
    }

    public Change newTreeName(String treeNameParam)
    {
        return new Change(changeId, treeNameParam, treeIsMaster, toElement, changeType, from, to, changeSource, parentGuid, isConflict);
    }

    public Change newChangeType(ChangeType changeTypeParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement, changeTypeParam, from, to, changeSource, parentGuid, isConflict);
    }

    /**
     * The element-level helpers call Element's own copy methods and wrap the new element, leaving
     * from, to and parentGuid as they were; newPath does not update to.
     */
    public Change newPath(String pathParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement.newPath(pathParam), changeType, from, to, changeSource, parentGuid, isConflict);
    }

    public Change newGuid(String guid)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement.newGuid(guid), changeType, from, to, changeSource, parentGuid, isConflict);
    }

    public Change newSize(long sizeParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement.newSize(sizeParam), changeType, from, to, changeSource, parentGuid, isConflict);
    }

    public Change newElementType(ElementType elementTypeParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement.newElementType(elementTypeParam), changeType, from, to, changeSource, parentGuid, isConflict);
    }

    public Change newElementModified(long elementModifiedParam)
    {
        // The modified time is replaced in two steps: a copy of the element's Attributes via
        // newModified, then a copy of the element carrying it via newAttributes.
        return new Change(changeId, treeName, treeIsMaster, toElement.newAttributes(toElement.getAttributes().newModified(elementModifiedParam)), changeType, from, to, changeSource, parentGuid, isConflict);
    }

    public Change newParentGuid(String parentGuidParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement, changeType, from, to, changeSource, parentGuidParam, isConflict);
    }

    public Change newIsConflict(boolean isConflictParam)
    {
        return new Change(changeId, treeName, treeIsMaster, toElement, changeType, from, to, changeSource, parentGuid, isConflictParam);
    }

    //-----------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        // Only the element's guid enters the hash, matching equals; a null guid adds 0 through
        // Objects.hashCode.
        int hash = 3;
        hash = 89 * hash + (int) (this.changeId ^ (this.changeId >>> 32));
        hash = 89 * hash + Objects.hashCode(this.treeName);
        hash = 89 * hash + (this.treeIsMaster ? 1 : 0); 
        hash = 89 * hash + Objects.hashCode(this.toElement.getGuid());
        hash = 89 * hash + Objects.hashCode(this.changeType);
        hash = 89 * hash + Objects.hashCode(this.from);
        hash = 89 * hash + Objects.hashCode(this.to);
        hash = 89 * hash + Objects.hashCode(this.changeSource);
        hash = 89 * hash + Objects.hashCode(this.parentGuid);
        hash = 89 * hash + (this.isConflict ? 1 : 0);
        return hash;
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
        final Change other = (Change) obj;
        if (this.changeId != other.changeId)
        {
            return false;
        }
        if (!Objects.equals(this.treeName, other.treeName))
        {
            return false;
        }
        if (this.treeIsMaster != other.treeIsMaster)
        {
            return false;
        }
        // The element is compared by guid alone, so two changes that agree on every other field
        // are equal even if their elements differ in path, size, times or id. Two null guids count
        // as equal, but a null against a non-null does not.
        String a = this.toElement.getGuid();
        String b = other.toElement.getGuid();
        if (a != null || b != null)
        {
            if (a == null || b == null)
            {
                return false;
            }
            if (!a.equals(b))
            {
                return false;
            }
        }
        if (this.changeType != other.changeType)
        {
            return false;
        }
        if (!Objects.equals(this.from, other.from))
        {
            return false;
        }
        if (!Objects.equals(this.to, other.to))
        {
            return false;
        }
        // Enum constants are singletons, so != compares them correctly here, as it does for
        // changeType.
        if (this.changeSource != other.changeSource)
        {
            return false;
        }
        if (!Objects.equals(this.parentGuid, other.parentGuid))
        {
            return false;
        }
        if (this.isConflict != other.isConflict)
        {
            return false;
        }
        return true;
    }
}
