package com.ixlanex.sync.manager;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is used to reset the application settings of old versions
 * 
 *
 */
public class ConfigurationResetter {
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationResetter.class);

    // Preferences stored by versions older than this are reset.
    private final static DefaultArtifactVersion MIN_SUPPORTED_VERSION = new DefaultArtifactVersion("1.1.0.0-SNAPSHOT");

    // Whether app data is removed when preferences are reset
    public static boolean removeData = true;
    
    /**
     *  Checks and handles different versions implications.
     *  Removes application data if needed.
     */
    public static void resetIfNewVersion() {
    	
        // Remember the previous version and store the current one in the user preferences.
        DefaultArtifactVersion previousVersion = null;
        // The previous version must be read before the current one is saved below; reversing these
        // would compare the current version with itself.
        String previousVersionString = UserPreferences.getUserPref("version");
        if (!StringUtils.isEmpty(previousVersionString))
        {
          previousVersion = new DefaultArtifactVersion(previousVersionString);
        }
        
        UserPreferences.saveUserPref("version", AppProperties.getString(AppProperties.PROP_APPLICATION_VERSION));

        // do not reset the accounts if version is newer or equal than 1.1.0.0-SNAPSHOT - otherwise reset the preferences
        if(previousVersion != null && previousVersion.compareTo(ConfigurationResetter.MIN_SUPPORTED_VERSION)<0) {
          logger.warn("found old preferences (" + previousVersionString + ") - clearing them");
          resetConfiguration();

          // remove data in order to run full sync
          if (removeData) {
              removeAppData();
          }
        }
        else
        {
          logger.info("found current preferences (" + previousVersionString + ")");
        }
    }

    /**
     * Removes files of interest from configuration folder
     */
    private static void removeAppData() {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Removing app data...");
        }

        File configurationFolder = UserPreferences.getConfigurationFolder();

        for (File file : configurationFolder.listFiles()) {
            // Matches by suffix, so any file whose name ends with the cache file name is removed.
            // A failed delete is ignored.
            if (file.getName().endsWith(AppProperties.getString(AppProperties.CACHE_FILE_NAME))) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Removing file: " + file.getAbsolutePath());
                }
                file.delete();
            }
        }
    }

    /**
     * Resets all the application configuration
     */
    private static void resetConfiguration()
    {
        if (logger.isInfoEnabled()) {
            logger.info("Resetting accounts configuration...");
        }
        UserPreferences.removeAllUserPrefs();
    }
}
