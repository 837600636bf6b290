/*
 * Installs the launch agent plist that makes the client start at login on macOS. install copies a
 * bundled plist into the user's LaunchAgents folder, and isInstalled checks for that same file, so
 * an existing file is never overwritten.
 */
package com.ixlanex.sync.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages app installation and startup on machine boot.
 * 
 *
 */
public class AutoStartupManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoStartupManager.class);

    private static final String PLIST_FILE_PATH = "/Library/LaunchAgents/com.ixlanex.DesktopSyncClient.plist";

    private static AutoStartupManager instance;
    
    public synchronized static AutoStartupManager getInstance()
    {
    	if (instance == null)
    	{
    		instance = new AutoStartupManager();
    	}
    	
    	return instance;
    }
    
    public File getStartupFile()
    {
        // The plist goes under the user's home LaunchAgents folder, e.g.
        // "<home>/Library/LaunchAgents/com.ixlanex.DesktopSyncClient.plist".
        return new File(SystemUtils.USER_HOME + PLIST_FILE_PATH);
    }

    public boolean isInstalled()
    {
        boolean startupFileExists = getStartupFile().exists();
        
        LOGGER.info(
        		"Startup file " + 
        				SystemUtils.USER_HOME + PLIST_FILE_PATH + 
        				" exists: " + startupFileExists
        		);

        return startupFileExists;
    }
    
    public void install()
    {
        // On other systems, or when the file already exists, nothing is done.
        if (SystemUtils.IS_OS_MAC_OSX && !isInstalled())
        {
            File startupFile = getStartupFile();

            // The relative resource name is resolved against this class's package, and both
            // streams are closed when the block exits.
            try (FileOutputStream out = new FileOutputStream(startupFile);
                    InputStream is = getClass().getResourceAsStream("com.ixlanex.sync.plist"))
            {
                IOUtils.copy(is, out);
            }
            catch (IOException e)
            {
                // Errors, such as a missing LaunchAgents folder that keeps the output file from
                // opening, are only logged, and install returns normally either way.
                if (LOGGER.isErrorEnabled())
                {
                    LOGGER.error("Failed to install.", e);
                }
            }
        }
    }
}
