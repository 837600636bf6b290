/*
 * The two origins a change can have, user or sync, with a test for each.
 */
package com.ixlanex.sync.v3;

public enum ChangeSource
{
    user,
    sync;

    public boolean isUser()
    {
        return equals(user);
    }

    public boolean isSync()
    {
        return equals(sync);
    }
}
