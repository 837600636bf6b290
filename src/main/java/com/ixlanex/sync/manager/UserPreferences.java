/*
 * Keeps key-value preferences in one properties file inside a per-user folder under the user's
 * home directory. No state is held in memory: every read loads the whole file, and every write
 * loads it, changes it and rewrites all of it. The public methods are synchronized on the class,
 * so one read-modify-write in this JVM is never interleaved with another. Read and write failures
 * surface as IllegalStateException.
 */
package com.ixlanex.sync.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's preferences, kept in a properties file in the per-user configuration folder
 * (~/.ixlanex-sync). Used while AppProperties itself starts, so it neither logs nor reads
 * AppProperties.
 */
public class UserPreferences {

    private static final String FOLDER_NAME = ".ixlanex-sync";
    private static final String FILE_NAME = "preferences.properties";

    /**
     * The folder is created on every call if it is absent, so callers never have to create it
     * first.
     */
    public static File getConfigurationFolder() {
        File folder = new File(System.getProperty("user.home"), FOLDER_NAME);
        folder.mkdirs();
        return folder;
    }

    public static String getConfigurationFolderPath() {
        return getConfigurationFolder().getAbsolutePath();
    }

    /**
     * Returns null when the file or the key does not exist yet.
     */
    public static synchronized String getUserPref(String key) {
        return load().getProperty(key);
    }

    /**
     * Example: with a=1 already stored, saving b=2 writes a file that holds both a=1 and b=2.
     */
    public static synchronized void saveUserPref(String key, String value) {
        Properties properties = load();
        properties.setProperty(key, value);
        store(properties);
    }

    /**
     * Writing an empty set of properties leaves an empty file behind rather than deleting it.
     */
    public static synchronized void removeAllUserPrefs() {
        store(new Properties());
    }

    private static File file() {
        return new File(getConfigurationFolder(), FILE_NAME);
    }

    /**
     * A missing file is not an error here; it simply yields empty properties.
     */
    private static Properties load() {
        Properties properties = new Properties();
        File file = file();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return properties;
    }

    private static void store(Properties properties) {
        try (OutputStream out = new FileOutputStream(file())) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file(), e);
        }
    }
}
