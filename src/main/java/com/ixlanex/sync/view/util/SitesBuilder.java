/*
 * Collects the folders an account can subscribe to: favourite sites, favourite folders, and the
 * shared-files and my-files folders. They are fetched through an API client made once for the
 * account in the constructor. Results go into a LinkedHashSet, so a subscription returned by two
 * calls is kept once. The list is sorted by the natural order of Subscription before it is
 * returned. The fetch repeats up to five times while nothing has been found. An
 * APIRequestException ends it at once with null.
 */
package com.ixlanex.sync.view.util;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.manager.api.APIFactory;
import com.ixlanex.sync.manager.api.AlfrescoAPI;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SitesBuilder {

    private static final Logger logger =
            LoggerFactory.getLogger(SitesBuilder.class);

    /**
     * Both flags are constant true, so the shared-files and my-files lookups always run.
     */
    private static final boolean INCLUDE_SHARED_FILES_AS_FAVORITE =
            true;

    private static final boolean INCLUDE_MY_FILES_AS_FAVORITE =
            true;

    private Account account;
    private AlfrescoAPI api;

    public SitesBuilder(Account account, APIFactory apiFactory) {
        this.account = account;
        this.api = apiFactory.create(account);
    }

    public List<Subscription> getFavFoldersAndSites() {
        Set<Subscription> folders = new LinkedHashSet<Subscription>();

        // With a null account no request is made and an empty list is returned, not null.
        if (account != null) {
            // Retry a few times while no folders have been found
            int retries = 0;
            // If every round returns nothing, the loop makes five rounds back to back with no
            // delay and ends with an empty list. As soon as one round adds any item, the loop
            // stops after that round.
            while (folders.isEmpty() && retries < 5) {
                try {
                    List<Subscription> favouriteSites = api.getFavouriteSites(account);
                    List<Subscription> favouriteFolders = api.getFavouriteFolders(account);

                    folders.addAll(favouriteSites);
                    folders.addAll(favouriteFolders);

                    if (INCLUDE_SHARED_FILES_AS_FAVORITE) {
                        Subscription sharedFilesFolder = api.getSharedFilesFolder(account);
                        // A null folder is skipped, so the set never holds null, which would break
                        // the sort.
                        if (sharedFilesFolder != null) {
                            folders.add(sharedFilesFolder);
                        }
                    }

                    if (INCLUDE_MY_FILES_AS_FAVORITE) {
                        Subscription myFilesFolder = api.getMyFilesFolder(account);
                        if (myFilesFolder != null) {
                            folders.add(myFilesFolder);
                        }
                    }
                } catch (APIRequestException e) {
                    logger.error("Error retrieving favourite folders from Account: " + account, e);
                    // Callers must tell apart null, meaning the request failed, from an empty
                    // list, meaning nothing was found.
                    return null; // Do not retry for the same error
                }

                retries++;
            }
        }
        List<Subscription> foldersList = new ArrayList<Subscription>(folders);
        Collections.sort(foldersList); // sort the items
        return foldersList;
    }
}
