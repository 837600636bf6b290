/*
 * Kinds of change; the three subscription kinds are marked as events through their constructor
 * argument, and the rest are not.
 */
package com.ixlanex.sync.v3;

public enum ChangeType
{
    link,
    create,
    createTree,
    update,
    move,
    rename,
    reparent,
    remove,
    moveSubscription(true),
    removeSubscription(true),
    moveBetweenSubscriptions(true);
    
    private boolean isEvent;
    
    /**
     * Constants declared without an argument use this constructor and report isEvent as false.
     */
    private ChangeType()
    {
        isEvent = false;
    }
    
    private ChangeType(boolean isEventParam)
    {
        isEvent = isEventParam;
    }
    
    /**
     * Test helpers exist for seven kinds; createTree and the subscription kinds have no helper
     * here.
     */
    public boolean isLink()
    {
        return equals(link);
    }
    
    public boolean isCreate()
    {
        return equals(create);
    }
    
    public boolean isUpdate()
    {
        return equals(update);
    }
    
    public boolean isMove()
    {
        return equals(move);
    }
    
    public boolean isRename()
    {
        return equals(rename);
    }
    
    public boolean isReparent()
    {
        return equals(reparent);
    }
    
    public boolean isRemove()
    {
        return equals(remove);
    }

    public boolean isEvent()
    {
        return isEvent;
    }
}
