/*
 * Deletes persisted sync entities together with what hangs off them, walking from a sync to its
 * logs and trees, from a tree to its elements and changes, and from a change to its errors. Each
 * overload first removes the dependents, then clears the entity's links to its owners through
 * their setters, and only then calls em.remove on the entity itself. All methods use the caller's
 * EntityManager, so they act inside whatever transaction that manager is in.
 */
package com.ixlanex.sync.v3.db;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

public class DBRemove {
    public static void remove( final EntityManager em, final Collection set) {
        // The list is copied because clearing links during removal, such as DBTree.setSync(null),
        // takes the entity out of the very collection passed in, which would break iterating over
        // it directly.
        List copy = new LinkedList( set);
        for( final Object object : copy) {
            // Dispatches by runtime type; objects of any other type, DBSync and DBAccount
            // included, are skipped.
            if( object instanceof DBTree) remove( em, (DBTree)object);
            if( object instanceof DBElement) remove( em, (DBElement)object);
            if( object instanceof DBChange) remove( em, (DBChange)object);
            if( object instanceof DBLog) remove( em, (DBLog)object);
            if( object instanceof DBError) remove( em, (DBError)object);
        }
    }
    
    public static void remove( final EntityManager em, final DBSync sync) {
        remove( em, sync.getLogs());
        remove( em, sync.getTrees());
        em.remove( sync);
    }

    public static void remove( final EntityManager em, final DBTree tree) {
        remove( em, tree.getElements());
        remove( em, tree.getChanges());
        DBAccount account = tree.getAccount();
        if( account != null) {
            // The link is cleared before the emptiness check so this tree no longer counts,
            // letting an account whose only tree this was be removed as well.
            tree.setAccount( null);
            if( account.getTrees().isEmpty()) {
                em.remove( account);
            }
        }
        tree.setSync( null);
        em.remove( tree);
    }
    
    public static void remove( final EntityManager em, final DBElement element) {
        remove( em, element.getChanges());
        remove( em, element.getChildren());
        element.setParent( null);
        element.setTree( null);
        em.remove( element);
    }

    public static void remove( final EntityManager em, final DBChange change) {
        remove( em, change.getErrors());
        change.setElement( null);
        change.setTree( null);
        em.remove( change);
    }

    public static void remove( final EntityManager em, final DBLog log) {
        log.setSync( null);
        em.remove( log);
    }

    public static void remove( final EntityManager em, final DBError error) {
        error.setChange( null);
        em.remove( error);
    }
    
    public static void remove( final EntityManager em, final DBAccount account) {
        if( !account.getTrees().isEmpty()) throw new IllegalStateException();
        em.remove( account);
    }
}
