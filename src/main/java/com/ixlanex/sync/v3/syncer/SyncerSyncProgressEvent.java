/*
 * Event reporting progress of one sync operation: its running index across the whole run, the file
 * name, a completed fraction and a speed. SyncerTasks emits it at fraction 0.0 before each
 * operation and 1.0 after it, passing speed 0 both times.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.events.Event;

public class SyncerSyncProgressEvent extends Event
{
    private final Syncer syncer;
    private final int index;
    private final String fileName;
    private final double percentage;
    private final long speed;

    public SyncerSyncProgressEvent(Syncer syncer, int index, String fileName, double percentage, long speed)
    {
        super(syncer.getSource());
        this.syncer = syncer;
        this.index = index;
        this.fileName = fileName;
        this.percentage = percentage;
        this.speed = speed;
    }

    public Syncer getSyncer()
    {
        return syncer;
    }

    public int getIndex()
    {
        return index;
    }

    public String getFileName()
    {
        return fileName;
    }

    public double getPercentage()
    {
        return percentage;
    }

    public long getSpeed()
    {
        return speed;
    }

    /**
     * Overrides the Event hook to mark this event as sync-only; the end, error and request events
     * in this package keep the base behaviour.
     */
    @Override
    public boolean isSyncOnly()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "SyncerSyncProgressEvent[" +
                (syncer == null ? "null" : syncer.getMaster().getName()) + "," +
                index + "," +
                fileName + "," +
                percentage + "," +
                speed + "]";
    }
}
