/*
 * Keeps the application settings, the sync pairs and their trees and accounts in JPA entities.
 * Each public method hands DB.transaction a label and an anonymous DBRunnable or DBCallable whose
 * code uses the given EntityManager. The settings sit on a single DBApp row, which getApp finds or
 * creates. addSync writes one DBSync and two DBTree rows, and trees share a DBAccount row per
 * repository URL and user. The convert methods rebuild AppSyncConfig and AppTreeConfig values from
 * those rows, and removeSync and createTreeStore find a row by converting every stored row and
 * comparing it with equals.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.v3.TreeDataStore;
import com.ixlanex.sync.v3.app.AppStore;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.app.AppTreeConfig;
import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposPathType;
import com.ixlanex.sync.v3.repos.ReposSubscriber;
import com.ixlanex.sync.v3.repos.ReposSubscription;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBAppStore implements AppStore {
    
    /* -[ Constants ]------------------------------------------------------------------------------------------------- */

    private static final Logger LOGGER = LoggerFactory.getLogger(DBAppStore.class);

    /**
     * Each of these queries loads every row of its entity, and the callers do the filtering in
     * Java.
     */
    private static final String QUERY_APPS = "FROM DBApp";

    private static final String QUERY_SYNCS = "FROM DBSync";
    
    private static final String QUERY_TREES = "FROM DBTree";

    /**
     * MessageFormat pattern in which each doubled quote prints as one literal quote, so user bob
     * at URL u yields WHERE reposUrl = 'u' AND reposUser = 'bob'.
     */
    private static final String QUERY_ACCOUNT = 
        "FROM DBAccount"
        + " WHERE reposUrl  = ''{0}''"
        + " AND   reposUser = ''{1}'' ";

    /* -[ Public methods ]--------------------------------------------------------------------------------------------- */

    @Override
    public void setGlobalRootPath(final String path) {
        DB.transaction("setGlobalRootPath", new DBRunnable() {
            @Override
            public void run(EntityManager em) {
                // getApp persists a new DBApp when none exists, so a setter works on an empty
                // database.
                getApp(em).setGlobalRootPath(path);
            }
        });
    }

    @Override
    public String getGlobalRootPath() {
        return DB.transaction("getGlobalRootPath", new DBCallable<String>() {
            @Override
            public String call(EntityManager em) {
                // Even this getter can persist a new DBApp row, because getApp creates one when
                // none exists.
                return getApp(em).getGlobalRootPath();
            }
        });
    }

    @Override
    public void setAutoSync(final boolean auto) {
        DB.transaction("setAutoSync", new DBRunnable() {
            @Override
            public void run(EntityManager em) {
                getApp(em).setAutoSync(auto);
            }
        });
    }
    @Override
    public boolean isAutoSync() {
        return DB.transaction("isAutoSync", new DBCallable<Boolean>() {
            @Override
            public Boolean call(EntityManager em) {
                return getApp(em).getAutoSync();
            }
        }).booleanValue();
    }

    @Override
    public void setPollPeriodMillis(final long millis) {
        DB.transaction("setPollPeriodMillis", new DBRunnable() {
            @Override
            public void run(EntityManager em) {
                getApp(em).setPollPeriodMillis(millis);
            }
        });
    }

    @Override
    public long getPollPeriodMillis() {
        return DB.transaction("getPollPeriodMillis", new DBCallable<Long>() {
            @Override
            public Long call(EntityManager em) {
                return getApp(em).getPollPeriodMillis();
            }
        }).longValue();
    }

    @Override
    public void addSync(final AppSyncConfig config) {
        DB.transaction("addSync", new DBRunnable() {
            @Override
            public void run(EntityManager em) {
                // The sync is persisted before its trees so each DBTree can point at it; convert
                // later tells master from slave by the master flag, not by this order.
                DBSync sync = new DBSync();
                em.persist(sync);
                addTree(em, sync, config.getMaster());
                addTree(em, sync, config.getSlave());
            }
        });
    }

    @Override
    public void removeSync(final AppSyncConfig config) {
        DB.transaction("removeSync", new DBRunnable() {
            @Override
            public void run(EntityManager em) {
                // Each stored sync is converted and compared with config through
                // AppSyncConfig.equals, and only the first match is passed to DBRemove.remove.
                List<DBSync> syncs = (List<DBSync>) em.createQuery(QUERY_SYNCS).getResultList();
                for (DBSync sync : syncs) {
                    if (config.equals(convert(sync))) {
                        DBRemove.remove(em, sync);
                        return;
                    }
                }
                // Thrown from inside the callback when no stored sync equals config.
                throw new IllegalArgumentException("config not found: " + config);
            }
        });
    }
    @Override
    public List<AppSyncConfig> getSyncs() {
        return DB.transaction("getSyncs", new DBCallable<List<AppSyncConfig>>() {
            @Override
            public List<AppSyncConfig> call(EntityManager em) {
                List<DBSync> syncs = (List<DBSync>) em.createQuery(QUERY_SYNCS).getResultList();
                // The query has no ORDER BY, so the list follows the order the database returns.
                List<AppSyncConfig> out = new LinkedList<>();
                for (DBSync sync : syncs) {
                    out.add(convert(sync));
                }
                return out;
            }
        });
    }

    @Override
    public TreeDataStore createTreeStore(final AppTreeConfig config) {
        // The callback only finds the entity, returning null when nothing matches; the exception
        // is thrown after DB.transaction has returned.
        DBTree dbTree = DB.transaction("createTreeStore", new DBCallable<DBTree> () {
            @Override
            public DBTree call(EntityManager em) {
                List<DBTree> trees = (List<DBTree>) em.createQuery(QUERY_TREES).getResultList();
                for (DBTree tree : trees) {
                    if (config.equals(convert(tree))) {
                        return tree;
                    }
                }
                return null;
            }
        });
        if (dbTree == null) {
            throw new IllegalArgumentException("config not found: " + config);
        }
        // Only the tree id goes to the new store, not the DBTree entity loaded here.
        return new DBTreeDataStore(dbTree.getId());
    }

    @Override
    public void updateAccountPassword(final ReposAccount account, final String password) {
        DB.transaction("updateAccountPassword", new DBRunnable() {
            @Override
            public void run(EntityManager em) {
                // Precondition: an account with this URL and user must already exist, or queryOne
                // returns null and setReposPassword throws NullPointerException.
                DBAccount dbAccount = (DBAccount) queryOne(em, QUERY_ACCOUNT, account.getReposUrl(), account.getReposUser());
                dbAccount.setReposPassword(password);
            }
        });
    }

    @Override
    public void dump() {
        throw new UnsupportedOperationException();
    }

    /* -[ Private methods ]--------------------------------------------------------------------------------------------- */

    private Object queryOne(EntityManager em, String formatString, Object ... args) {
        // double single quotes so string values stay inside the quoted literals of the query
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // For example, user O'Brien becomes O''Brien, which the query reads as O'Brien inside
            // its quoted literal; non-String arguments pass through unchanged.
            escaped[i] = args[i] instanceof String ? ((String) args[i]).replace("'", "''") : args[i];
        }
        String query = MessageFormat.format(formatString, escaped);
        List results = em.createQuery(query).getResultList();
        // A null result and an empty result both give null, so callers must check.
        if (results == null || results.isEmpty()) {
            return null;
        }
        else {
            // Duplicate rows are only logged, and the first row in result order is returned.
            if (results.size() > 1) {
                LOGGER.warn("query returned more than one");
            }
            return results.get(0);
        }
    }

    private DBApp getApp(EntityManager em) {
        List<DBApp> apps = (List<DBApp>) em.createQuery(QUERY_APPS).getResultList();
        // Zero rows persists a new DBApp and one row returns it, so after the first call exactly
        // one row exists; more than one row throws.
        switch (apps.size()) {
        case 0: 
            DBApp app = new DBApp(); 
            em.persist(app); 
            return app;
        case 1: 
            return apps.get(0);
        default: 
            throw new IllegalStateException("found multiple apps"); 
        }
    }

    private DBAccount getOrCreateAccount(EntityManager em, ReposSubscriber subscriber) {
        ReposAccount account = subscriber.getAccount();
        // An account is matched by URL and user only; if it exists, it is returned unchanged and
        // the password, proxy and label values passed in are not stored.
        DBAccount dbAccount = (DBAccount) queryOne(em, QUERY_ACCOUNT, account.getReposUrl(), account.getReposUser());
        if (dbAccount == null) {
            dbAccount = new DBAccount();
            dbAccount.setReposUrl(account.getReposUrl());
            dbAccount.setReposUser(account.getReposUser());
            dbAccount.setReposPassword(account.getReposPassword());
            dbAccount.setSubscriber(subscriber.getSubscriberId());
            dbAccount.setSyncServiceURL(subscriber.getSyncUrl());
            dbAccount.setProxyType(account.getProxyType());
            dbAccount.setProxyHost(account.getProxyHost());
            dbAccount.setProxyPort(account.getProxyPort());
            dbAccount.setProxyUser(account.getProxyUser());
            dbAccount.setProxyPassword(account.getProxyPassword());
            dbAccount.setLabelCompanyHome(account.getLabelCompanyHome());
            dbAccount.setLabelDocumentLibrary(account.getLabelDocumentLibrary());
            dbAccount.setLabelSites(account.getLabelSites());
            em.persist(dbAccount);
        }
        return dbAccount;
    }

    private void addTree(EntityManager em, DBSync sync, AppTreeConfig config) {
        DBTree dbTree = new DBTree();
        dbTree.setSync(sync);
        dbTree.setType(config.getType());
        dbTree.setMaster(config.isMaster());
        dbTree.setRootGuid(config.getRootGuid());
        dbTree.setName(config.getName());
        // Common columns are set first; a file tree then clears every repository column to null,
        // so its row never carries account or subscription data.
        switch (config.getType()) {
        case repos:
            ReposSubscription subscription = config.getSubscription();
            ReposSubscriber subscriber = subscription.getSubscriber();

            ReposPathType pathType = subscription.getPathType();

            dbTree.setAccount(getOrCreateAccount(em, subscriber));

            dbTree.setTitle(subscription.getTitle());
            dbTree.setPath(subscription.getPath());
            // The enum is stored by name with null kept as null; convert(DBTree) reverses this
            // with ReposPathType.valueOf.
            dbTree.setPathType(pathType == null ? null : pathType.name());
            dbTree.setPathCreator(subscription.getPathCreator());

            dbTree.setSubscriptionId(subscription.getSubscriptionId());
            dbTree.setSubscriptionSubPath(subscription.getSubPath());
            dbTree.setSubscriptionName(subscription.getName());
            break;
        case file:
            dbTree.setAccount(null);

            dbTree.setTitle(null);
            // For a file tree the path column holds the local file path from the config.
            dbTree.setPath(config.getFilePath());
            dbTree.setPathType(null);
            dbTree.setPathCreator(null);

            dbTree.setSubscriptionId(null);
            dbTree.setSubscriptionSubPath(null);
            dbTree.setSubscriptionName(null);
            break;
        default: throw new IllegalStateException();
        }
        em.persist(dbTree);
    }

    private AppSyncConfig convert(DBSync sync) {
        AppTreeConfig master = null;
        AppTreeConfig slave  = null;
        Set<DBTree> trees = sync.getTrees();
        // Exactly two trees are required; with any other count the sync can't be turned into a
        // master and slave pair.
        if (trees.size() != 2) {
            throw new IllegalStateException();
        }
        // Roles come from each tree's master flag; if both trees carry the same flag, the later
        // one in iteration order fills that slot and the other slot stays null.
        for (DBTree tree : trees) {
            if (tree.getMaster()) {
                master = convert(tree);
            }
            else {
                slave = convert(tree);
            }
        }
        return new AppSyncConfig(master, slave);
    }

    private AppTreeConfig convert(DBTree tree) {
        switch (tree.getType()) {
        case repos:
            // The password, proxy and label values all come from the shared account row, and the
            // path, guid and subscription values come from this tree's own columns.
            DBAccount dbAccount = tree.getAccount();

            String pathType = tree.getPathType();

            ReposAccount account = new ReposAccount(
                dbAccount.getReposUrl(),
                dbAccount.getReposUser(),

                dbAccount.getReposPassword(),
                dbAccount.getProxyType(),
                dbAccount.getProxyHost(),

                dbAccount.getProxyPort(),
                dbAccount.getProxyUser(),
                dbAccount.getProxyPassword(),

                dbAccount.getLabelCompanyHome(),
                dbAccount.getLabelDocumentLibrary(),
                dbAccount.getLabelSites()
            );

            ReposSubscriber subscriber = new ReposSubscriber(
                account,
                dbAccount.getSubscriber(),
                dbAccount.getSyncServiceURL()
            );

            // A stored path-type name that no ReposPathType constant matches makes valueOf throw
            // IllegalArgumentException here.
            ReposSubscription subscription = new ReposSubscription(
                subscriber,

                tree.getSubscriptionId(),
                tree.getPath(),
                tree.getRootGuid(),

                tree.getSubscriptionName(),
                tree.getTitle(),
                pathType == null ? null : ReposPathType.valueOf(pathType),

                tree.getPathCreator(),
                tree.getSubscriptionSubPath()
            );

            return new AppTreeConfig(subscription);
        case file:
            // A file tree is rebuilt from only its master flag, path and root guid.
            return new AppTreeConfig(tree.getMaster(), tree.getPath(), tree.getRootGuid());
        default: throw new IllegalStateException();
        }
    }
}
