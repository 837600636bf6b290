/*
 * Exposes application settings as string lookups keyed by the constants below. A bundled resource
 * bundle supplies the defaults, and when the class loads, the static block swaps in the bundle
 * returned by Config.get, which layers a user config.properties over those defaults when that file
 * exists.
 */
package com.ixlanex.sync.manager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppProperties {
    
    public final static String API_SERVER = "apiServer"; // Alfresco API Server
    public final static String APPLICATION_NAME = "applicationName";
    public final static String PROP_APPLICATION_VERSION = "applicationVersion";
    
    /** Application build number. */
    public final static String PROP_APPLICATION_BUILD_NUMBER = "applicationBuildNumber";
    
    public final static String CACHE_FILE_NAME = "cacheFileName";
    public final static boolean CLOUD_ACCOUNT_DISABLED = false;
    public final static String DEFAULT_FOLDER_NAME = "defaultFolderName";
    public final static String HELP_URL = "helpUrl";
    public final static String KEY1 = "key1";
    public final static String LOG_FILE_NAME = "logFileName";
    public final static String LOG_FILE_NAME_PATTERN = "logFileNamePattern";
    public final static String LOG_MAX_HISTORY = "logMaxHistory";
    public final static String LOG_PATTERN = "logPattern";
    public final static String LOG_LEVEL = "logLevel";
    public final static String SERVER_URL = "server"; // Desktop Sync Application Server Name.    
    public final static String SYNC_TIMER_PERIOD = "syncPeriodSeconds";
    public final static String PROP_DEBUG_PROGRESS = "debugProgress";

    public final static ResourceBundle defaultConfig = ResourceBundle.getBundle("com.ixlanex.sync.application");
    /**
     * Starts as the defaults and is replaced in the static block; static initializers run in
     * source order, so defaultConfig is already loaded when Config.get receives it.
     */
    public static ResourceBundle config = defaultConfig;

    static {
    	config =  Config.get(defaultConfig);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AppProperties.class);
    
    /**Gets an Int Valued Key or -1 if it doesn't exist.
     * @param key the properties Key to look up
     * @return an int value or -1 if not found.
     */
    public static int getInt(String key){
    	// Returns -1 when the key is absent; e.g. a value of "30" gives 30, while a non-numeric
    	// value throws NumberFormatException here.
    	String strValue = getString(key);
    	return strValue!=null?Integer.parseInt(strValue):-1;
    }

    public static String getString(String key){

    	try{
    		// A null key, a key found in neither bundle, or a non-string value is logged as a
    		// warning and turned into null instead of an exception.
    		return config.getString(key);
    	}
    	catch(NullPointerException |
    		  MissingResourceException | 
    		  ClassCastException e){
    		LOGGER.warn(e.getMessage());
    		return null;
    	}
    }
}
