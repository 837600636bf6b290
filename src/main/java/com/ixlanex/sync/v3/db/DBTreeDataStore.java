/*
 * Stores one tree's elements and changes in the database for the sync engine, behind the
 * TreeDataStoreBase operations. The constructor loads the DBTree once as a detached copy that
 * answers name, role, type and path without further queries, makes sure a root element "/" exists,
 * and resumes the guid counter. Each operation runs inside DB.transaction, finding managed
 * entities by id or by JPQL queries filtered on this tree's id, and converts results into Element
 * and Change values through DBConvert. Master trees get generated "g<n>" guids for elements added
 * without one; slave trees leave them null.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.TreeDataStoreBase;
import com.ixlanex.sync.v3.TreeType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DBTreeDataStore extends TreeDataStoreBase {
    /**
     * Each query keeps ?1 for this tree's id; buildQuery binds arguments by position starting at
     * 1, so they must be passed in placeholder order.
     */
    private static final String QUERY_ELEMENTS = "FROM DBElement WHERE tree.id = ?1";
    private static final String QUERY_ELEMENT_BY_GUID = "FROM DBElement WHERE tree.id = ?1 AND guid = ?2";
    private static final String QUERY_ELEMENT_BY_PATH = "FROM DBElement WHERE tree.id = ?1 AND path = ?2";
    /**
     * Takes the LIKE pattern built in getChildElements.
     */
    private static final String QUERY_ELEMENTS_BY_PARENT_PATH = "FROM DBElement WHERE tree.id = ?1 AND path LIKE ?2";
    private static final String QUERY_GUIDS = "SELECT guid FROM DBElement WHERE tree.id = ?1";
    
    private static final String QUERY_CHANGES = "FROM DBChange  WHERE tree.id = ?1";
    private static final String QUERY_CHANGES_BY_ELEMENT = "FROM DBChange  WHERE tree.id = ?1 AND element.id = ?2";
    /**
     * changeType is compared with the ChangeType's toString value, which is what findChange
     * passes.
     */
    private static final String QUERY_CHANGE_BY_ELEMENT_AND_TYPE
        = "FROM DBChange  WHERE tree.id = ?1 AND element.id = ?2 AND changeType = ?3";

    private static final Logger LOGGER = LoggerFactory.getLogger( DBTreeDataStore.class);

    /**
     * The counter starts past the highest stored "g<n>" guid of the tree ("g1" for a new tree).
     */
    private final AtomicLong nextGuid = new AtomicLong();
    private final long treeId;
    /**
     * Snapshot read once in the constructor; being detached, it does not reflect later database
     * changes, and its master flag decides whether nextGuid generates guids.
     */
    private final DBTree detachedTree;
    private boolean removed = false;

    public DBTreeDataStore( long treeId) {
        this.treeId = treeId;
        // getTree returns null for an unknown id, which the next line turns into an exception.
        detachedTree = getTree( treeId);
        if( detachedTree == null) throw new IllegalArgumentException( "tree id not found: " + treeId);
        // When no "/" element exists yet, the root folder is added with parent id -1 and the
        // tree's root guid; on a master tree without a root guid, nextGuid gives it "g1", which
        // the scan below then counts.
        if( getElementByPath( "/", false) == null)
            addElement( detachedTree.getRootGuid(), -1, "/",
                        new Attributes( ElementType.folder, true, -1, -1), false);
        // Resumes the counter past the "g<n>" guids already stored, so a resumed tree never reuses one.
        List guids = DB.transaction( "guids", new DBCallable<List>() {
            @Override
            public List call( EntityManager em) {
                return queryMany( QUERY_GUIDS, treeId);
            }
        });
        // Example: stored guids "g3", "g12" and "abc" leave the counter at 12, so the next
        // generated guid is "g13"; "abc" and null guids do not match and are skipped.
        for( Object g : guids)
            if( g != null && ((String) g).matches( "g\\d+"))
                nextGuid.set( Math.max( nextGuid.get(), Long.parseLong( ((String) g).substring( 1))));
        LOGGER.trace( "<init> " + this);
    }

    private DBTree getTree( final long treeId) {
        return DB.transaction( "getTree", new DBCallable<DBTree>() {
            @Override
            public DBTree call( EntityManager em) {
                DBTree tree = em.find( DBTree.class, treeId);
                // Detached so the returned tree is no longer managed by the transaction's entity
                // manager and edits to it are not written back.
                if( tree != null)
                    em.detach( tree);
                return tree;
            }
        });
    }
        
    @Override
    public String toString() {
        return "TreeDataStoreDatabase[" + detachedTree + "]";
    }

    public long getTreeId() {
        return treeId;
    }

    public TreeType getType() {
        return detachedTree.getType();
    }

    public String getPath() {
        return detachedTree.getPath();
    }

    public String getSubscription() {
        return detachedTree.getSubscriptionId();
    }

    /**
     * Deletes the tree row with its elements, changes and their errors, plus its account if this
     * was the account's last tree; the flag is set only after the transaction returns.
     */
    public void remove() {
        DB.transaction( "remove", new DBRunnable() {
            @Override
            public void run( EntityManager em) {
                DBRemove.remove( em, detachedTree);
            }
        });
        removed = true;
    }

    /**
     * Null-safe inequality; primitives arrive boxed, so different(5L, 5L) is false while
     * different(null, "x") is true.
     */
    private boolean different( Object a, Object b) {
        if( a == null && b == null)
            return false;
        if( a != null && b != null)
            return !a.equals( b);
        return true;
    }
    
    /**
     * Returns null for no rows; for several rows it logs a warning and returns the first in result
     * order.
     */
    private Object queryOne( String queryString, Object ... args) {
        final List results = queryMany( queryString, args);
        if( results == null || results.isEmpty())
            return null;
        if( results.size() > 1)
            LOGGER.warn( "query returned more than one");
        return results.get( 0);
    }

    /**
     * Raw list of whatever the query selects, entities or, for QUERY_GUIDS, strings.
     */
    private List queryMany( String queryString, Object ... args) {
        return buildQuery( queryString, args).getResultList();
    }
    
    private Query buildQuery( String queryString, Object[] args) {
        LOGGER.trace( "buildQuery: \"" + queryString + "\", " + Arrays.asList( args));
        // The query is created on DB.entityManager() rather than on a manager passed in.
        Query query = DB.entityManager().createQuery( queryString);
        for( int i=0; i<args.length; i++)
            query.setParameter( i+1, args[ i]);
        return query;
    }

    /**
     * A given guid always wins; otherwise a master tree gets the next "g<n>" (counter 12 gives
     * "g13") and a slave tree gets null.
     */
    private String nextGuid( String guid) {
        if( guid != null) return guid;
        if( detachedTree.getMaster())
            return "g" + nextGuid.incrementAndGet();
        return null;
    }
    
    @Override
    public String getName() {
        return detachedTree.getName();
    }

    @Override
    public boolean isMaster() {
        return detachedTree.getMaster();
    }

    @Override
    public boolean isSlave() {
        return !detachedTree.getMaster();
    }

    @Override
    public final Element addElement( final String guid, final long parentId, final String path,
                                     final Attributes attributes, final boolean ignore)
    {
        return DB.transaction( "addElement", new DBCallable<Element>() {
            @Override
            public Element call( EntityManager em) {
                // A negative parentId, such as the root's -1, means no parent.
                final DBElement parent = parentId < 0 ? null : em.find( DBElement.class, parentId);
                // New elements start with master-modified -1, and the returned Element carries the
                // same value.
                final long masterModified = -1;
                final DBTree tree = em.find( DBTree.class, treeId);
                final DBElement element = new DBElement();
                element.setTree( tree);
                element.setParent( parent);
                element.setGuid( nextGuid( guid));
                element.setPath( path);
                element.setExists( true);
                element.setIgnore( ignore);
                element.setType( attributes.getType());
                element.setSize( attributes.getSize());
                element.setModified( attributes.getModified());
                element.setMasterModified( masterModified);
                // The returned Element takes its id from the entity right after persist and its
                // guid from the value nextGuid chose.
                em.persist( element);
                return new Element( tree.getName(), tree.getMaster(), element.getId(), parentId, element.getGuid(),
                                    path, attributes, masterModified, element.getIgnore());
            }
        });
    }
    
    @Override
    public void removeElement( final Element element) {
        DB.transaction( "removeElement", new DBRunnable() {
            @Override
            public void run( EntityManager em) {
                DBElement dbElement = em.find( DBElement.class, element.getId());
                DBRemove.remove( em, dbElement);
            }
        });
    }
    
    @Override
    public void updateElement( final Element prev, final Element next) {
        DB.transaction( "updateElement", new DBRunnable() {
            @Override
            public void run( EntityManager em) {
                // Throws when prev's id has no row; next supplies only the new values, its id is
                // not used.
                final DBElement element = em.find( DBElement.class, prev.getId());
                if( element == null) throw new IllegalArgumentException( "element id not found: " + prev.getId());
                final Attributes prevA = prev.getAttributes();
                final Attributes nextA = next.getAttributes();
                final String guid = next.getGuid();
                // Each field is written only when prev and next differ: with prev size 10 and next
                // size 10, setSize is not called, whatever size the row holds.
                if( different( prev.getGuid(), guid))
                    element.setGuid( guid);
                final String path = next.getPath();
                if( different( prev.getPath(), path))
                    element.setPath( path);
                final ElementType type = nextA.getType();
                if( different( prevA.getType(), type))
                    element.setType( type);
                final boolean exists = nextA.exists();
                if( different( prevA.exists(), exists))
                    element.setExists( exists);
                final long size = nextA.getSize();
                if( different( prevA.getSize(), size))
                    element.setSize( size);
                final long modified = nextA.getModified();
                if( different( prevA.getModified(), modified))
                    element.setModified( modified);
                final long mmod = next.getMasterModified();
                if( different( prev.getMasterModified(), mmod))
                    element.setMasterModified( mmod);
                final boolean ignore = next.getIgnore();
                if( different( prev.getIgnore(), ignore))
                    element.setIgnore( ignore);
                final long parentId = next.getParentId();
                // The new parent is looked up by next's parent id.
                if( different( prev.getParentId(), parentId)) {
                    final DBElement parent = em.find( DBElement.class, parentId);
                    LOGGER.trace( "new parent " + parent);
                    element.setParent( parent);
                }
            }
        });
    }

    @Override
    public Element getElementById( final long id, boolean expectToExist) {
        // A missing row gives null, which throws when expectToExist is set and otherwise goes to
        // DBConvert.convert as is.
        final DBElement element = DB.transaction( "getElementById " + id, new DBCallable<DBElement>() {
            @Override
            public DBElement call( EntityManager em) { return em.find( DBElement.class, id); }
        });
        if( element == null && expectToExist)
            throw new IllegalArgumentException( "element not found with id: " + id);
        return DBConvert.convert( detachedTree, element);
    }

    @Override
    public Element getElementByGuid( final String guid, boolean expectToExist) {
        final DBElement element = DB.transaction( "getElementByGuid " + guid, new DBCallable<DBElement>() {
            @Override
            public DBElement call( EntityManager em) {
                return (DBElement) queryOne( QUERY_ELEMENT_BY_GUID, treeId, guid);
            }
        });
        if( element == null && expectToExist)
            throw new IllegalArgumentException( "element not found with guid: " + guid);
        return DBConvert.convert( detachedTree, element);
    }
    
    @Override
    public Element getElementByPath( final String path, boolean expectToExist) {
        // An empty path is looked up as the root "/", and the exception message shows that mapped
        // path.
        final String lookupPath = path.equals( "") ? "/" : path;
        final DBElement element = DB.transaction( "getElementByPath " + lookupPath, new DBCallable<DBElement>() {
            @Override
            public DBElement call( EntityManager em) {
                return (DBElement) queryOne( QUERY_ELEMENT_BY_PATH, treeId, lookupPath);
            }
        });
        if( element == null && expectToExist)
            throw new IllegalArgumentException( "element not found with path: " + lookupPath);
        return DBConvert.convert( detachedTree, element);
    }

    @Override
    public Set<String> getPaths() {
        return DB.transaction( "getPaths", new DBCallable<Set<String>>() {
            @Override
            public Set<String> call( EntityManager em) {
                // Loads every element of the tree and leaves pulling out the paths to
                // DBConvert.convertToPaths.
                return DBConvert.convertToPaths( detachedTree, queryMany( QUERY_ELEMENTS, treeId));
            }
        });
    }
    
    @Override
    public List<Element> getChildElements( final Element parent) {
        return DB.transaction( "getChildElements " + parent.getPath(), new DBCallable<List<Element>>() {
            @Override
            public List<Element> call( EntityManager em) {
                // For the root, "/_%" needs at least one character after the slash, so "/" itself
                // is left out; for "/docs" the pattern is "/docs/%", matching paths such as
                // "/docs/a".
                String likePath = parent.getPath().equals( "/") ? "/_%" : parent.getPath() + "/%";
                return DBConvert.convertElements( detachedTree, queryMany( QUERY_ELEMENTS_BY_PARENT_PATH, treeId, likePath));
            }
        });
    }
    
    @Override
    public Change addChange( final Element element, final ChangeType changeType,
                             final String from, final String to,
                             final ChangeSource changeSource, final String parentGuid)
    {
        return DB.transaction( "addChange", new DBCallable<Change>() {
            @Override
            public Change call( EntityManager em) {
                // The change's "to" fields copy the element's current guid, path, existence,
                // ignore flag, size and times, while from, to and parentGuid are stored as given.
                final Attributes attributes = element.getAttributes();
                final DBElement dbElement = em.find( DBElement.class, element.getId());
                final DBTree dbTree = em.find( DBTree.class, treeId);
                final DBChange change = new DBChange();
                change.setChangeType( changeType);
                change.setTree( dbTree);
                change.setElement( dbElement);
                change.setElementType( attributes.getType());
                change.setFrom( from);
                change.setGuid( element.getGuid());
                change.setParentGuid( parentGuid);
                change.setTo( to);
                change.setToExists( attributes.exists());
                change.setToIgnore( element.getIgnore());
                change.setToMasterModified( element.getMasterModified());
                change.setToModified( attributes.getModified());
                change.setToPath( element.getPath());
                change.setToSize( attributes.getSize());
                // Persisted through DB.entityManager() rather than the em passed to call.
                DB.entityManager().persist( change);
                return DBConvert.convert( detachedTree, change);
            }
        });
    }

    @Override
    public void updateChange( final Change from, final Change to) {
        DB.transaction( "updateChange", new DBRunnable() {
            @Override
            public void run( EntityManager em) {
                final DBChange dbChange = DB.entityManager().find( DBChange.class, from.getChangeId());
                if( dbChange == null) throw new IllegalArgumentException( "change id not found: " + from.getChangeId());
                // Only the conflict flag is copied from to; from supplies just the change id.
                dbChange.setIsConflict( to.isConflict());
            }
        });
    }
    
    @Override
    public void removeChange( final Change change) {
        // The existence result is returned out of the transaction, so the exception below is
        // thrown after it has finished.
        final boolean exists = DB.transaction( "removeChange", new DBCallable<Boolean>() {
            @Override
            public Boolean call( EntityManager em) {
                DBChange dbChange = DB.entityManager().find( DBChange.class, change.getChangeId());
                boolean exists = dbChange != null;
                if( exists) DBRemove.remove( em, dbChange);
                return exists;
            }
        }).booleanValue();
        if( !exists) throw new IllegalArgumentException( "Change not found: " + change);
    }

    @Override
    public List<Change> removeChanges( final Element element) {
        return DB.transaction( "removeChanges", new DBCallable<List<Change>>() {
            @Override
            public List<Change> call( EntityManager em) {
                List<DBChange> changes = queryMany( QUERY_CHANGES_BY_ELEMENT, treeId, element.getId());
                // Changes are converted before they are deleted, so the returned list describes
                // the removed rows.
                List<Change> out = DBConvert.convertChanges( detachedTree, changes);
                DBRemove.remove( em, changes);
                return out;
            }
        });
    }

    @Override
    public Change findChange( final Element element, final ChangeType type) {
        return DB.transaction( "findChange", new DBCallable<Change>() {
            @Override
            public Change call( EntityManager em) {
                // queryOne gives null when no change of this type exists, and that null goes to
                // DBConvert.convert as is.
                return DBConvert.convert( detachedTree,
                                          (DBChange) queryOne( QUERY_CHANGE_BY_ELEMENT_AND_TYPE,
                                                                  treeId, element.getId(), type.toString()));
            }
        });
    }

    @Override
    public List<Change> getChanges() {
        return DB.transaction( "getChanges", new DBCallable<List<Change>>() {
            @Override
            public List<Change> call( EntityManager em) {
                return DBConvert.convertChanges( detachedTree, queryMany( QUERY_CHANGES, treeId));
            }
        });
    }

    @Override
    public void dump() {
        DB.transaction( "dump", new DBRunnable() {
            @Override
            public void run( EntityManager em) {
                // Logs every element row and then every change row of the tree at debug level,
                // each through the entity's toString.
                for( Object row : queryMany( QUERY_ELEMENTS, treeId))
                    LOGGER.debug( "  " + row);
                for( Object row : queryMany( QUERY_CHANGES, treeId))
                    LOGGER.debug( "  " + row);
            }
        });
    }
}
