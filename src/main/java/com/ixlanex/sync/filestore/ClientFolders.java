/*
 * Resolves the local folders and files the client uses: the default sync root for the operating
 * system, an account's sync root from its configured text, a subscription's folder below that, the
 * lost+found folder, timestamped backup folders inside lost+found, and the per-subscription cache
 * file in the configuration folder. The create methods build on getLostAndFoundRoot and create a
 * folder only when it is missing. An existing folder is reused only after validateFolder confirms
 * it is a readable, writable directory. The path lookups return null when the account's configured
 * text is not a valid path.
 */
package com.ixlanex.sync.filestore;

import com.ixlanex.sync.exception.SystemExceptions;
import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.manager.UserPreferences;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This is the component that manages what folders are used by the client in a local folders.
 * Related to these folders, this class is also responsible for ensuring some basic operations over those folders,
 * such as validation and creation.
 *
 * Provides access to folders such as:
 * - sync root folder
 * - sync lost+found
 * - sync lost+found backup timestamp folders
 * - sync cache file
 *
 */
public class ClientFolders {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientFolders.class);

    public static final String LOST_FOUND_DIR = "lost+found";

    /**
     * Millisecond precision means two backups requested within the same millisecond map to the
     * same folder name, which createLostAndFoundBackup then validates and reuses.
     */
    private static final SimpleDateFormat BACKUP_FOLDER_NAMING_PATTERN = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");

    /**
     * For a defaultFolderName of Sync, Windows and macOS give the visible folder home/Sync, while
     * other Unix systems prefix a dot and give the hidden folder home/.Sync. Any other system
     * throws UnsupportedExecutionEnvironment.
     */
    public Path getDefaultSyncRoot() {

        String defaultFolderName = AppProperties.getString("defaultFolderName");

        Path result;
        // Windows or Mac OS
        if (  SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC_OSX ) {
            result = Paths.get(SystemUtils.USER_HOME, defaultFolderName);
        }
        // Other Unixes
        else if ( SystemUtils.IS_OS_UNIX ) {
            result = Paths.get(SystemUtils.USER_HOME, "." + defaultFolderName);
        }
        else {
            String msg = "Unsupported Operating system.";
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Unsupported Operating system.");
            }
            throw new SystemExceptions.UnsupportedExecutionEnvironment(msg);
        }

        return result;
    }

    public Path getSyncRoot(Account account) {
        final String accountFolderText = account.getLocalFolderText();
        Path result = null;
        try {
            // Paths.get throws InvalidPathException for text the platform cannot parse; that case
            // is logged and null is returned instead.
            result = Paths.get(accountFolderText);
        } catch (InvalidPathException ignored ) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Cannot use configured path for account: " + account);
            }
        }

        return result;
    }

    public Path getSyncRoot(Account account, Subscription syncTarget)
    {
        Path syncRootForAccount = getSyncRoot(account);

        Path result = null;
        if (syncRootForAccount != null) {
            // The subscription name becomes a child of the account root. The first slash is
            // removed from the subfolder because Path.resolve returns an absolute argument
            // unchanged; without the removal, /docs would point at the filesystem root instead of
            // under the subscription. For example, /docs/a becomes docs/a.
            Path syncRootForSyncTarget = syncRootForAccount.resolve(syncTarget.getName());
            String subFolder = syncTarget.getSubFolder();
            if (subFolder == null) {
                result = syncRootForSyncTarget;
            } else {
                result = syncRootForSyncTarget.resolve(subFolder.replaceFirst("/", ""));
            }
        }

        return result;
    }

    /**
     * @return the lost+found folder path for an account
     */
    public Path getLostAndFoundRoot(Account account) {
        return getSyncRoot(account).resolve(LOST_FOUND_DIR);
    }


    public Path createLostAndFoundRootFolder(Account account) {
        Path lostAndFound = getLostAndFoundRoot(account);
        // Files.createDirectory creates only the last element, so the account's sync root must
        // already exist. A creation failure is rethrown as CouldNotCreateSystemFolder, and an
        // existing path must pass validateFolder before it is returned.
        if (!lostAndFound.toFile().exists()) {

            try {
                return Files.createDirectory(getLostAndFoundRoot(account));
            } catch (IOException iox) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Unable to create " + LOST_FOUND_DIR + " folder", iox);
                }
                throw new SystemExceptions.CouldNotCreateSystemFolder("Unable to create " + LOST_FOUND_DIR + " folder", iox);
            }
        } else {

            validateFolder(lostAndFound);
            return lostAndFound;
        }
    }

    /**
     * Creates a folder with the lost+found + timestamp
     * @param account
     * @return the backup folder
     */
    public Path createLostAndFoundBackup(Account account) {

        // Ensures lost+found exists and is usable before adding a child named from the current
        // time.
        Path lostAndFound = createLostAndFoundRootFolder(account);
        String backupFolderName = BACKUP_FOLDER_NAMING_PATTERN.format(new Date());
        Path backupFolder = Paths.get(lostAndFound.toString()).resolve(backupFolderName);
        // An existing folder with the same timestamp name is validated and reused rather than
        // treated as an error.
        if (Files.exists(backupFolder)) {
            // a folder for this time already exist
            validateFolder(backupFolder);
        } else {
            // attempt to create it
            try {
                Files.createDirectories(backupFolder);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Timestamp folder created at this location: " + backupFolder);
                }
            } catch (IOException iox) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Unable to create " + LOST_FOUND_DIR + " folder", iox);
                }
                throw new SystemExceptions.CouldNotCreateSystemFolder("Unable to create " + LOST_FOUND_DIR + " folder", iox);
            }
        }

        return backupFolder;
    }


    public Path getCacheDatFile(final Account account, final Subscription syncTarget) {
        String pathName;
        // Names of sites descendants are kept as they are; other names have every slash and
        // whitespace character replaced by an underscore.
        if (syncTarget.isSitesDescendant()) {
            pathName = syncTarget.getName();
        } else {
            // replace '/' and whitespace with '_'
            pathName = syncTarget.getName().replaceAll("[/\\s]", "_");
        }
        // With account id 7, name My Docs, subfolder /a b and a cacheFileName of cache.dat, this
        // yields 7_My_Docs__a_b_cache.dat. A null subfolder gives an empty part, as in
        // 7_My_Docs__cache.dat.
        String subFolderString = syncTarget.getSubFolder() != null ? syncTarget.getSubFolder().replaceAll("[/\\s]", "_") : "";
        Path syncFilePath = Paths.get(UserPreferences.getConfigurationFolderPath(),
                account.getId() + "_" + pathName + "_" + subFolderString + "_" + AppProperties.getString("cacheFileName"));

        return syncFilePath;
    }


    /**
     * A null folder throws NullPointerException. A missing path, a regular file, or a folder
     * lacking read or write permission throws IllegalArgumentException.
     */
    private void validateFolder(final Path folder) {
        if (folder == null) {
            throw new NullPointerException("Illegal null value for folder.");
        }
        final File folderFile = folder.toFile();
        if (!folderFile.exists() || !folderFile.isDirectory()) {
            throw new IllegalArgumentException("Must be an existing folder: " + folderFile);
        }
        if (!folderFile.canRead() || !folderFile.canWrite()) {
            throw new IllegalArgumentException("Must be a readable and writeable folder: " + folderFile);
        }
    }

}
