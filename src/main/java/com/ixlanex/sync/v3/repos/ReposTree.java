/*
 * Adds to Tree a getRoot accessor and a pollNow request, with no implementation here.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Tree;

public interface ReposTree extends Tree {

    public String getRoot();

    public void pollNow();

}
