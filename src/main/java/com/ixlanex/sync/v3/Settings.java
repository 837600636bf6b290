package com.ixlanex.sync.v3;

/**
 * Settings.
 */
public interface Settings {

    /**
     * 
     * @param autoSync true if auto sync is turned on;
     * 	false otherwise
     */
    void setAutoSync(boolean autoSync);
    
    boolean isAutoSync();

    /**
     * The period between polls is in milliseconds, and it is set independently of autoSync.
     */
    void setPollPeriodMillis(long pollPeriodMillis);
    
    long getPollPeriodMillis();
}
