/*
 * Wraps a stream of known length so each bulk read reports progress: it aborts with
 * StopSyncException when the thread has been interrupted, times reads from the first one, and,
 * unless the sync manager runs headless, pushes speed and completed fraction to the front end.
 */
package com.ixlanex.sync.filestore.util;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.exception.StopSyncException;
import com.ixlanex.sync.manager.SyncManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for synchronization progress monitoring.
 * 
 *
 */
public class ObservableInputStream extends FilterInputStream
{
    private static final Logger logger = LoggerFactory.getLogger(ObservableInputStream.class);
    
    private long length;
    private long processed;
    private long start;

    public ObservableInputStream(InputStream in, long length)
    {
        super(in);
        this.length = length;
        this.processed = 0;
        this.start = -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int read;

        if (Thread.currentThread().isInterrupted())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Thread interrupted...");
            }

            throw new StopSyncException("Sync was paused...");
        }

        // The clock starts on the first read, so time spent before reading begins does not lower
        // the reported speed.
        if (start == -1)
        {
            start = System.currentTimeMillis();
        }

        read = in.read(b, off, len);
        
        long end = System.currentTimeMillis();
        processed += read;

        // A length of zero or less means the size is unknown, so no fraction can be computed and
        // nothing is reported.
        if (read != -1 && length > 0)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Reading InputStream... " + read + " bytes. " + "Percentage: " + ((processed * 100) / length)
                        + "%. Speed: " + ((double) processed / (end - start)) + " KB/s");
            }

            if (!SyncManager.getInstance().isHeadless())
            {
                // Guards the division when reads finish within the same millisecond; speed is in
                // bytes per second, e.g. 500,000 bytes over 250 ms gives 2,000,000.
                if ((end - start) != 0)
                {
                    Global.getFrontEnd().setSyncFileProgressSpeed((int) ((processed * 1000) / (end - start)));
                }

                // Passed as a fraction, not a percent: 250 of 1,000 bytes reports 0.25.
                Global.getFrontEnd().setSyncFileProgressPercentage(((double) processed) / length);
            }
        }

        return read;
    }
}
