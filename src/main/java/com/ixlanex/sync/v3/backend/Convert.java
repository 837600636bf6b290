/*
 * Converts between the v3 sync store's model, in which each AppSyncConfig pairs a repository-side
 * tree (holding a ReposSubscription, its ReposSubscriber and ReposAccount) with a local tree, and
 * the v4 model of an Account that owns a list of Subscription folders. toAccounts reads the
 * store's configs into accounts, while fromAccount and fromAccounts go the other way and build one
 * AppSyncConfig per subscription. toReposAccount and toReposSubscriber flatten an Account's
 * connection, proxy and label data into the repository-side objects. The two private convert
 * methods map the location and path-type enums in each direction, and equals tests whether a
 * config and an account/subscription pair refer to the same server, subscriber and subscription.
 */
package com.ixlanex.sync.v3.backend;

import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.AccountLabels;
import com.ixlanex.sync.model.PrivateAccount;
import com.ixlanex.sync.model.Proxy;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.model.Subscription.SubscriptionLocation;
import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.app.AppTreeConfig;
import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposPathType;
import com.ixlanex.sync.v3.repos.ReposSubscriber;
import com.ixlanex.sync.v3.repos.ReposSubscription;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions to help the migration from "v3" to "v4" terminology.
 *
 */
public class Convert {

    private static final Logger LOGGER = LoggerFactory.getLogger(Convert.class);

    private static boolean MASTER = true;
    /**
     * Passed as the first argument when fromAccount builds the local-side AppTreeConfig for each
     * subscription.
     */
    private static boolean SLAVE = false;

    /**
     * Builds at most one account, from the repository data of the first config, and adds one
     * Subscription per config. Each config's subscription goes into the same list that was handed
     * to that account's constructor, so a store with three configs yields one account and three
     * subscriptions. An empty store yields an empty list.
     */
    public static List<Account> toAccounts(App app) {
        final List<Account> accounts = new LinkedList<>();

        List<Subscription> subscriptions = new LinkedList<>();
        Account account = null;

        for (AppSyncConfig config : app.getStore().getSyncs()) {
            final ReposSubscription reposSubscription = config.getMaster().getSubscription();
            final ReposSubscriber reposSubscriber = reposSubscription.getSubscriber();
            final ReposAccount reposAccount = reposSubscriber.getAccount();

            // Only the first config creates the account; the connection, proxy and label data of
            // every later config is not read.
            if (account == null) {
                account = new PrivateAccount(reposAccount.getReposUser(), reposAccount.getReposPassword(), subscriptions,
                        app.getGlobalRootPath(), reposAccount.getReposUrl());

                // copy over subscriber info
                account.setSubscriberId(reposSubscriber.getSubscriberId());
                account.setSyncUrl(reposSubscriber.getSyncUrl());

                // copy over proxy info
                final String proxyType = reposAccount.getProxyType();
                final String proxyHost = reposAccount.getProxyHost();
                final Integer proxyPort = reposAccount.getProxyPort();
                // A proxy is built only when both host and port are present; if either is missing,
                // any proxy user and password stored for the account are dropped as well.
                final Proxy proxy = proxyHost == null ? null : (proxyPort == null ? null : new Proxy(proxyHost, proxyPort));
                if (proxy != null) {
                    proxy.setUser(reposAccount.getProxyUser());
                    proxy.setPassword(reposAccount.getProxyPassword());
                }
                // Enum valueOf throws IllegalArgumentException if the stored string is not the
                // exact name of a ProxyType constant.
                account.setProxyType(proxyType == null ? null : Proxy.ProxyType.valueOf(proxyType));
                account.setProxy(proxy);

                // copy over account labels
                final AccountLabels labels = new AccountLabels();
                labels.setCompanyHome(reposAccount.getLabelCompanyHome());
                labels.setDocumentLibrary(reposAccount.getLabelDocumentLibrary());
                labels.setSites(reposAccount.getLabelSites());

                account.setAccountLabels(labels);

                accounts.add(account);
            }

            // Subscriptions rebuilt from the store are always enabled.
            final Subscription subscription = new Subscription(reposSubscription.getName(),
                    true /*isEnabled*/, reposSubscription.getSubPath());

            // copy over subscription info
            subscription.setGuid(reposSubscription.getRootGuid());
            subscription.setSubscriptionId(reposSubscription.getSubscriptionId());
            subscription.setSubFolderAbsolutePath(reposSubscription.getPath()); // full path with prefix
            // Maps the stored path type to a SubscriptionLocation; a null path type gives a null
            // location.
            subscription.setSubscriptionLocation(convert(reposSubscription.getPathType()));
            subscription.setCreator(reposSubscription.getPathCreator());
            subscription.setTitle(reposSubscription.getTitle());

            subscriptions.add(subscription);
        }

        return accounts;
    }


    /**
     * Flattens the account into a ReposAccount. A missing proxy or missing labels turns each of
     * their fields into null rather than throwing, and the proxy type is stored by enum name so
     * toAccounts can turn it back with valueOf.
     */
    public static ReposAccount toReposAccount(Account account) {
        // copy over proxy info
        final Proxy.ProxyType proxyType = account.getProxyType();
        final Proxy proxy = account.getProxy();

        // copy over account labels
        final AccountLabels labels = account.getAccountLabels();

        // copy over account info
        return new ReposAccount(account.getServer(), account.getUser(), account.getPassword(),
                (proxyType == null ? null : proxyType.name()),
                (proxy == null ? null : proxy.getHost()),
                (proxy == null ? null : proxy.getPort()),
                (proxy == null ? null : proxy.getUser()),
                (proxy == null ? null : proxy.getPassword()),
                (labels == null ? null : labels.getCompanyHome()),
                (labels == null ? null : labels.getDocumentLibrary()),
                (labels == null ? null : labels.getSites()));
    }


    /**
     * Builds a subscriber around a fresh ReposAccount from toReposAccount, carrying the account's
     * subscriber id and sync URL.
     */
    public static ReposSubscriber toReposSubscriber(Account account) {
        // copy over account info
        final ReposAccount reposAccount = toReposAccount(account);
        return new ReposSubscriber(reposAccount, account.getSubscriberId(), account.getSyncUrl());
    }


    /**
     * Returns one config per subscription in the account's folder list, or an empty list when it
     * has none. Every subscription shares the single ReposAccount built below.
     */
    public static List<AppSyncConfig> fromAccount(Account account) {
        final List<AppSyncConfig> configs = new LinkedList<>();

        // copy over account info
        final ReposAccount reposAccount = toReposAccount(account);

        for (Subscription subscription : account.getFolders()) {
            // copy over subscriber info
            final ReposSubscriber reposSubscriber = new ReposSubscriber(reposAccount, account.getSubscriberId(), account.getSyncUrl());

            final ReposSubscription reposSubscription = new ReposSubscription(
                    reposSubscriber,
                    subscription.getSubscriptionId(), subscription.getSubFolderAbsolutePath(), subscription.getGuid(),
                    subscription.getName(), subscription.getTitle(), convert(subscription.getSubscriptionLocation()),
                    subscription.getCreator(), subscription.getSubFolder());

            // master config
            final AppTreeConfig master = new AppTreeConfig(reposSubscription);

            // slave config
            final String subFolder = subscription.getSubFolder();
            // The local path is the subscription name followed by its sub-folder when that is
            // longer than one character: name "Docs" with sub-folder "/a" gives "Docs/a", while
            // "/" or "" gives just "Docs".
            final String filePath = subscription.getName() + (subFolder.length() > 1 ? subFolder : "");
            final AppTreeConfig slave = new AppTreeConfig(SLAVE, filePath, subscription.getGuid());

            final AppSyncConfig config = new AppSyncConfig(master, slave);
            configs.add(config);
        }

        return configs;
    }


    /**
     * Concatenates fromAccount's configs for each account in list order.
     */
    public static List<AppSyncConfig> fromAccounts(List<Account> accounts) {
        final List<AppSyncConfig> configs = new LinkedList<>();

        for (Account account : accounts) {
            configs.addAll(fromAccount(account));
        }

        return configs;
    }


    /**
     * Null maps to null. Any constant not listed in the switch falls through to the
     * IllegalStateException.
     */
    private static ReposPathType convert(SubscriptionLocation location) {
        if (location == null) {
            return null;
        }

        switch (location) {
            case SITE:
                return ReposPathType.site;

            case FOLDER:
                return ReposPathType.siteFolder;

            case OUTSIDE_SITES:
                return ReposPathType.outsideSites;
        }

        throw new IllegalStateException();
    }


    /**
     * Inverse of the method above: null maps to null and a path type not listed in the switch
     * throws IllegalStateException.
     */
    private static SubscriptionLocation convert(ReposPathType pathType) {
        if (pathType == null) {
            return null;
        }

        switch (pathType) {
            case site:
                return SubscriptionLocation.SITE;

            case siteFolder:
                return SubscriptionLocation.FOLDER;

            case outsideSites:
                return SubscriptionLocation.OUTSIDE_SITES;
        }

        throw new IllegalStateException();
    }

    /**
     * Rejects a null argument with IllegalArgumentException and otherwise compares three keys
     * taken from the config's repository-side tree.
     */
    static boolean equals(AppSyncConfig config, Account account, Subscription subscription) {
        if (config == null) {
            throw new IllegalArgumentException("null config");
        }
        if (account == null) {
            throw new IllegalArgumentException("null account");
        }
        if (subscription == null) {
            throw new IllegalArgumentException("null subscription");
        }

        final AppTreeConfig master = config.getMaster();
        final ReposSubscription rSubscription = master.getSubscription();
        final ReposSubscriber rSubscriber = rSubscription.getSubscriber();
        final ReposAccount rAccount = rSubscriber.getAccount();

        final String reposUrl = rAccount.getReposUrl();
        final String subscriberId = rSubscriber.getSubscriberId();
        final String subscriptionId = rSubscription.getSubscriptionId();

        // True only when the subscription id, subscriber id and repository URL are all non-null
        // and equal their counterparts. A null key on the config side gives false, even when the
        // account side is null too.
        return (subscriptionId != null) && subscriptionId.equals(subscription.getSubscriptionId()) &&
                (subscriberId != null) && subscriberId.equals(account.getSubscriberId()) &&
                (reposUrl != null) && reposUrl.equals(account.getServer());
    }
}
