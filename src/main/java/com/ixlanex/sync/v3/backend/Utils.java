/*
 * Writes debug-level log dumps of sync state: account models with their proxy, labels and
 * subscription folders, and each sync pair of an app with its master and slave trees down to the
 * repository account. Each dump method walks its object graph and logs one indented line per
 * property, so the indentation in the log mirrors the nesting in the data. Every password value
 * shown is masked: a present password prints as asterisks and a missing one as null. The overloads
 * call one another, and the class holds no state beyond its logger.
 */
package com.ixlanex.sync.v3.backend;

import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.AccountLabels;
import com.ixlanex.sync.model.Proxy;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.app.AppTreeConfig;
import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposSubscriber;
import com.ixlanex.sync.v3.repos.ReposSubscription;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    /**
     * Dumps each account in list order through dump(Account). The list must not be null, and an
     * empty list logs nothing.
     */
    public static void dump(final List<Account> accounts)
        {
        for (final Account account : accounts)
            dump(account);
        }

    /**
     * Logs the account's own fields, then its folders and allFolders lists. Proxy and labels may
     * be null, in which case their lines print null instead of throwing.
     */
    public static void dump(final Account account)
        {
        final Proxy proxy = account.getProxy();
        final AccountLabels labels = account.getAccountLabels();

        LOGGER.debug("account");
        // Identity hash codes show in the log whether two dumped entries are the same instance,
        // for example a subscription listed in both folders and allFolders.
        LOGGER.debug("      idhash          " + System.identityHashCode(account));
        LOGGER.debug("      server          " + account.getServer());
        LOGGER.debug("      user            " + account.getUser());
        // Only whether a password is set is logged: null stays null, and any other value prints as
        // asterisks.
        LOGGER.debug("      password        " + (account.getPassword() == null ? null : "********"));
        LOGGER.debug("      localFolderText " + account.getLocalFolderText());
        LOGGER.debug("      subscriberId    " + account.getSubscriberId());
        LOGGER.debug("      syncUrl         " + account.getSyncUrl());
        LOGGER.debug("      proxyType       " + account.getProxyType());
        LOGGER.debug("      proxy.host      " + (proxy == null ? null : proxy.getHost()));
        LOGGER.debug("      proxy.port      " + (proxy == null ? null : proxy.getPort()));
        LOGGER.debug("      proxy.user      " + (proxy == null ? null : proxy.getUser()));
        // The proxy password is masked only when both the proxy and its password exist; otherwise
        // null is printed.
        LOGGER.debug("      proxy.password  " + (proxy == null || proxy.getPassword() == null ? null : "********"));
        LOGGER.debug("      labels.cohome   " + (labels == null ? null : labels.getCompanyHome()));
        LOGGER.debug("      labels.doclib   " + (labels == null ? null : labels.getDocumentLibrary()));
        LOGGER.debug("      labels.site     " + (labels == null ? null : labels.getSites()));

        LOGGER.debug("  folders");
        // Both getFolders and getAllFolders must return non-null lists, because the for-each in
        // dumpSubscriptions throws on null.
        dumpSubscriptions(account.getFolders());

        LOGGER.debug("  allFolders");
        dumpSubscriptions(account.getAllFolders());
        }

    /**
     * Logs each subscription as an indented block under the preceding folders or allFolders
     * header.
     */
    public static void dumpSubscriptions(final List<Subscription> subscriptions)
        {
        for (final Subscription subscription : subscriptions)
            {
            LOGGER.debug("    subscription");
            LOGGER.debug("      idhash          " + System.identityHashCode(subscription));
            LOGGER.debug("      creator         " + subscription.getCreator());
            LOGGER.debug("      guid            " + subscription.getGuid());
            LOGGER.debug("      name            " + subscription.getName());
            LOGGER.debug("      title           " + subscription.getTitle());
            LOGGER.debug("      subFolder       " + subscription.getSubFolder());
            LOGGER.debug("      subFolderAbs    " + subscription.getSubFolderAbsolutePath());
            LOGGER.debug("      subId           " + subscription.getSubscriptionId());
            LOGGER.debug("      subLoc          " + subscription.getSubscriptionLocation());
            LOGGER.debug("      selected        " + subscription.isSelected());
            LOGGER.debug("      reset           " + subscription.getReset());
            }
        }

    /**
     * Walks every sync in the app's store and dumps its master tree, then its slave tree, under a
     * sync header. getStore and getSyncs must return non-null values.
     */
    public static void dump(final App app)
        {
        for (final AppSyncConfig sync : app.getStore().getSyncs())
            {
            LOGGER.debug("sync");
            dump(sync.getMaster());
            dump(sync.getSlave());
            }
        }

    public static void dump(final AppTreeConfig tree)
        {
        // The header is chosen by isMaster, so a tree flagged as master prints master even when it
        // is dumped in the slave position.
        LOGGER.debug("  " + (tree.isMaster() ? "master" : "slave"));
        LOGGER.debug("    type            " + tree.getType());
        LOGGER.debug("    name            " + tree.getName());
        LOGGER.debug("    guid            " + tree.getRootGuid());
        LOGGER.debug("    filePath        " + tree.getFilePath());

        final ReposSubscription sub = tree.getSubscription();

        // Subscription, subscriber and repository account lines are printed only down to the first
        // null link in that chain. A tree with no subscription logs just its five tree lines.
        if (sub != null)
            {
            LOGGER.debug("    name            " + sub.getName());
            LOGGER.debug("    title           " + sub.getTitle());
            LOGGER.debug("    path            " + sub.getPath());
            LOGGER.debug("    pathCreator     " + sub.getPathCreator());
            LOGGER.debug("    pathType        " + sub.getPathType());
            LOGGER.debug("    guid            " + sub.getRootGuid());
            LOGGER.debug("    subscriptionId  " + sub.getSubscriptionId());

            final ReposSubscriber reg = sub.getSubscriber();

            if (reg != null)
                {
                LOGGER.debug("    subscruberId    " + reg.getSubscriberId());
                LOGGER.debug("    syncUrl         " + reg.getSyncUrl());

                final ReposAccount account = reg.getAccount();

                if (account != null)
                    {
                    LOGGER.debug("    reposUrl        " + account.getReposUrl());
                    LOGGER.debug("    reposUser       " + account.getReposUser());
                    // Repository and proxy passwords are both logged as asterisks when present.
                    LOGGER.debug("    reposPass       " + (account.getReposPassword() == null ? null : "********"));
                    LOGGER.debug("    proxyType       " + account.getProxyType());
                    LOGGER.debug("    proxyHost       " + account.getProxyHost());
                    LOGGER.debug("    proxyPort       " + account.getProxyPort());
                    LOGGER.debug("    proxyUser       " + account.getProxyUser());
                    LOGGER.debug("    proxyPass       " + (account.getProxyPassword() == null ? null : "********"));
                    LOGGER.debug("    labelCoHome     " + account.getLabelCompanyHome());
                    LOGGER.debug("    labelDocLib     " + account.getLabelDocumentLibrary());
                    LOGGER.debug("    labelSites      " + account.getLabelSites());
                    }
                }
            }
        }

    }
