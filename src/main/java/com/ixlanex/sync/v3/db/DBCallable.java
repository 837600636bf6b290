/*
 * Callback that gets an EntityManager and returns a value of type T.
 */
package com.ixlanex.sync.v3.db;

import javax.persistence.EntityManager;

public interface DBCallable<T> {
    T call(EntityManager em);
}
