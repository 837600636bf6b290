/*
 * Callback that receives an EntityManager, passed as a body to DB.transaction.
 */
package com.ixlanex.sync.v3.db;

import javax.persistence.EntityManager;

public interface DBRunnable {
    public void run( EntityManager em);
}
