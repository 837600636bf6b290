/*
 * Builds an App from command-line style arguments. The first argument picks an in-memory or
 * database store, and the optional second sets the global root folder. The rest is a run of 'file
 * master slave' or 'repos url user pass folder path' groups, each adding one sync to the app. For
 * a repository group it registers a subscriber and subscribes to the folder on the server before
 * adding the sync.
 */
package com.ixlanex.sync.v3.app;

import com.ixlanex.sync.manager.AccountManager;
import com.ixlanex.sync.model.PrivateAccount;
import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.backend.Convert;
import com.ixlanex.sync.v3.db.DBAppStore;
import com.ixlanex.sync.v3.memory.MemoryAppStore;
import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposSubAPI;
import com.ixlanex.sync.v3.repos.ReposSubscriber;
import com.ixlanex.sync.v3.repos.ReposSubscription;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Args {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(Args.class);
        
    private static final String MSG_FIRST_ARG = "First arg must be 'memory' or 'database'";
    private static final String MSG_EXPECTED_FILE_OR_REPOS = "Expected 'file' or 'repos'";
    
    public static App createApp(String... args) throws SyncException, IOException {
        // Arrays.asList wraps the varargs array, so both overloads share one parser.
        return createApp(Arrays.asList(args));
    }

    public static App createApp(List<String> args) throws SyncException, IOException {
        LOGGER.debug("createApp with " + args.size() + " args");
        Iterator<String> iterator = args.iterator();
        // An empty argument list is rejected with the same message as an unknown first word.
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException(MSG_FIRST_ARG);
        }
        AppStore store;
        switch (iterator.next()) {
            case "memory":
                store = new MemoryAppStore();
                break;
            case "database":
                store = new DBAppStore();
                break;
            default:
                throw new IllegalArgumentException(MSG_FIRST_ARG);
        }    
        App app = new App(store);
        // The listener, auto sync and poll period (5 * 60 * 1000 = 300000 ms, five minutes) are
        // set before any sync is added.
        app.getEvents().addListener(new AppListener(app));
        app.setAutoSync(true);
        app.setPollPeriodMillis(5 * 60 * 1000);
        if (iterator.hasNext()) {
            // The root is made absolute against the working directory and normalized, so a path
            // such as ./sync/../data becomes <cwd>/data.
            app.setGlobalRootPath(toAbsoluteFilePath(iterator.next()));
        }
        while (iterator.hasNext()) {
            // Each group starts with its keyword, and any other word throws. A group cut short
            // makes the iterator's next throw NoSuchElementException.
            switch (iterator.next()) {
                case "file":
                    addFile(app, iterator);
                    break;
                case "repos":
                    addRepos(app, iterator);
                    break;
                default:
                    throw new IllegalArgumentException(MSG_EXPECTED_FILE_OR_REPOS);
            }                   
        }
        return app;
    }    
    
    private static void addRepos(App app, Iterator<String> iterator) throws SyncException, IOException {
        // The five values are read in fixed order. The register and subscribe calls run before
        // addSync, so if either fails no sync is added.
        String url = iterator.next();
        String user = iterator.next();
        String pass = iterator.next();
        String folder = iterator.next();
        String path = iterator.next();
        // The company-home and sites labels come from the server as for the GUI's accounts.
        PrivateAccount account = new PrivateAccount(user, pass, null, null, url);
        AccountManager.setAccountLabels(account);
        ReposAccount reposAccount = Convert.toReposAccount(account);
        ReposSubAPI subAPI = new ReposSubAPI(reposAccount);
        ReposSubscriber subscriber = subAPI.register();
        ReposSubscription subscription = subAPI.subscribe(subscriber, folder);
        AppTreeConfig master = new AppTreeConfig(subscription);
        // The local slave carries the subscription's root guid, so both trees of the pair share
        // one root guid.
        AppTreeConfig slave = new AppTreeConfig(false, path, subscription.getRootGuid());
        AppSyncConfig config = new AppSyncConfig(master, slave);
        app.addSync(config);
    }
    
    private static void addFile(App app, Iterator<String> iterator) throws SyncException, IOException {
        // Both file trees of a pair carry this same fixed root guid; the first path is the master,
        // the second the slave.
        String rootGuid = "g0";
        String masterPath = iterator.next();
        String slavePath = iterator.next();
        AppTreeConfig master = new AppTreeConfig(true, masterPath, rootGuid);
        AppTreeConfig slave = new AppTreeConfig(false, slavePath, rootGuid);
        AppSyncConfig config = new AppSyncConfig(master, slave);
        app.addSync(config);
    }
    
    private static String toAbsoluteFilePath(String input) {
        return Paths.get(input).toAbsolutePath().normalize().toString();
    }
}
