package com.ixlanex.sync.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class takes care of loading the user defined configuration
 * 
 *
 */
public class Config 
{	
	public static class UserConfig extends PropertyResourceBundle
	{
		public UserConfig(InputStream stream, ResourceBundle parent) throws IOException
		{
			super(stream);
			this.setParent(parent);
		}
	}
		
	/**
	 * Reads "config.properties" from the configuration folder. Keys it lacks fall back to the
	 * default bundle.
	 */
	public static ResourceBundle get(ResourceBundle defaultConfig)
	{
		try
		{
			String directory = UserPreferences.getConfigurationFolderPath();
			String path = directory + File.separator  + "config.properties";

			File file = new File(path);

			if (file.exists())
			{
				// PropertyResourceBundle reads the whole stream in its constructor, so closing the
				// stream right after is fine.
				try (InputStream inputStream = new FileInputStream(path))
				{
					return new UserConfig(inputStream, defaultConfig);
				}
			}

			return defaultConfig;
		}
		catch(Exception e)
		{
			// Any failure, including an unreadable file, falls back to the default configuration
			// and is printed only to stderr.
			e.printStackTrace();
			//null should never be possible as the default configuration is already loaded
		}
		
		return defaultConfig;
	}
}
