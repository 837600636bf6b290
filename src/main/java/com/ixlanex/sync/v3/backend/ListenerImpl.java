/*
 * Turns syncer events into sync-status and progress updates for the front end. Each event's Syncer
 * is resolved to an account and subscription by getInfo, which matches the sync's repository URL
 * and root GUID against accounts rebuilt by Convert.toAccounts and caches the result. The listener
 * keeps one shared set of fields to nest three phases: a whole sync, then an account, then a
 * subscription. A begin event opens the sync and account phases if they are not already open and
 * always opens a subscription. Progress events move from tree walk to file transfer, and an end
 * event closes the subscription and, once the counters reach their totals, the account and the
 * sync. syncAll primes the totals beforehand so that several subscriptions count as one sync.
 */
package com.ixlanex.sync.v3.backend;

import com.ixlanex.sync.FrontEnd;
import com.ixlanex.sync.Global;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.util.DateTimeFormatters;
import com.ixlanex.sync.v3.AbstractEventListener;
import com.ixlanex.sync.v3.NetworkErrorEvent;
import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.AppSync;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.app.AppTreeConfig;
import com.ixlanex.sync.v3.syncer.Syncer;
import com.ixlanex.sync.v3.syncer.SyncerContext;
import com.ixlanex.sync.v3.syncer.SyncerSyncBeginEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncEndEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncLogEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncProgressEvent;
import com.ixlanex.sync.v3.syncer.Task;
import com.ixlanex.sync.view.i18n.I18N;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener that receives syncer events and makes corresponding updates to the UI.
 *
 * <p>
 * This is the event model for the UI for sync status and progress:
 *
 * <p>
 * Fields:<br>
 * Account: currentAccount<br>
 * Subscription: currentSubscription<br>
 * int: numCurrentAccountSubscriptions, numCurrentAccountSubscriptionsDone<br>
 * int: totalNumSubscriptions, totalNumSubscriptionsDone<br>
 * int: numOperations, currentOperationIndex<br>
 * <p>
 * Syncer events from "v3":<br>
 * onSyncerSyncBeginEvent(SyncerSyncBeginEvent)<br>
 * onSyncerSyncProgressEvent(SyncerSyncProgressEvent)<br>
 * onSyncerSyncEndEvent(SyncerSyncEndEvent)<br>
 * onSyncerSyncLogEvent(SyncerSyncLogEvent)
 * <p>
 * UI events to "v4" FrontEnd:
 * <p>
 * setSystemTrayTooltip(String message)<br>
 * setSystemTraySyncStatus(boolean isSyncing)<br>
 * setSyncProgressData(Account account, int currentSubscription, int currentStep, Subscription subscription, String stepDescription)<br>
 * setSyncProgressStatus(SyncStatus status)<br>
 * setSyncProgressLookingForChanges(boolean isLookingForChanges)<br>
 * setSyncFileProgressSpeed(long bytesPerSecond)<br>
 * setSyncFileProgressPercentage(double percentage)<br>
 *
 */
public class ListenerImpl extends AbstractEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerImpl.class);

    private final App app;
    /**
     * Filled lazily by getInfo, so each syncer is resolved only once.
     */
    private final Map<Syncer, Info> infoBySyncer = new HashMap<>();
    /**
     * Filled by start for a Sync All, and read in onSyncerSyncBeginEvent to learn how many
     * subscriptions the current account will run.
     */
    private final Map<Account, Integer> numSubscriptionsByAccount = new HashMap<>(); // num subscriptions synched for a account

    // fields tracking sync progress

    @SuppressWarnings("unused")
    private boolean syncingAll; // set the beginning of Sync All

    /**
     * While true, a begin event joins the running sync instead of opening a new one.
     */
    private boolean syncing; // set in beginSync, cleared in endSync

    /**
     * True between the start of a subscription and its first progress or end event; that event
     * runs beginSubscriptionSync2 and clears it.
     */
    private boolean treeWalk; // cleared after first progress event

    private int totalNumSubscriptions;
    private int totalNumSubscriptionsDone; // totalNumSubscriptionsDone++ in endSubscriptionSync

    private int numCurrentAccountSubscriptions;
    private int numCurrentAccountSubscriptionsDone; // numCurrentAccountSubscriptionsDone++ in endSubscriptionSync

    /**
     * Total operations across the current syncer's tasks. It is shown as the final step when a
     * subscription ends.
     */
    private int numOperations; // set in onSyncerSyncBeginEvent, cleared in beginSync

    private Account currentAccount; // set in beginAccountSync and always equal to the account in endAccountSync

    private Subscription currentSubscription; // set in beginSubscriptionSync1 and always equal to the subscription in endSubscriptionSync

    private int currentOperationIndex; // set in beginSubscriptionSync1 then updated in progressSubscriptionSync

    /**
     * Pairs the account and subscription that a syncer works on.
     */
    private class Info {
        private final Account account;
        private final Subscription subscription;

        @SuppressWarnings("hiding")
        public Info(Account account, Subscription subscription) {
            this.account = account;
            this.subscription = subscription;
        }

        public Account getAccount() {
            return this.account;
        }

        public Subscription getSubscription() {
            return this.subscription;
        }
    }

    public ListenerImpl(App app) {
        this.app = app;
    }

    /**
     * Counts, per account and in total, the store configs whose repository URL and root GUID match
     * a subscription of the rebuilt accounts. Each match adds one, so a subscription matched by
     * two configs is counted twice.
     */
    private void start(App app) {
        syncingAll = true;
        infoBySyncer.clear();
        numSubscriptionsByAccount.clear();
        totalNumSubscriptions = 0;
        final List<Account> accounts = Convert.toAccounts(app);
        final Collection<AppSyncConfig> configs = app.getStore().getSyncs();
        for (Account account : accounts) {
            final String url1 = account.getServer();
            for (Subscription subscription : account.getFolders()) {
                final String guid1 = subscription.getGuid();
                for (AppSyncConfig config : configs) {
                    final AppTreeConfig master = config.getMaster();
                    final String url2 = master.getSubscription().getSubscriber().getAccount().getReposUrl();
                    final String guid2 = master.getRootGuid();
                    if (url1.equals(url2) && guid1.equals(guid2)) {
                        new Info(account, subscription);
                        increment(numSubscriptionsByAccount, account, 1);
                        totalNumSubscriptions++;
                    }
                }
            }
        }
    }

    /**
     * A missing key counts as zero: adding 1 twice to an absent account stores 2.
     */
    private void increment(final Map<Account, Integer> map, Account account, int value) {
        Integer current = map.get(account);
        if (current == null) {
            current = 0;
        }
        current += value;
        map.put(account, current);
    }

    /**
     * Formats the message with the current time as the first argument and the current date as the
     * second. It then posts the tooltip update to the Swing event thread.
     */
    private void setSystemTrayTooltipComplete() {
        final String messageFormat = I18N.getString("systemtray.tooltip.synccomplete");
        final Date datetime = new Date();
        final String message = MessageFormat.format(messageFormat,
                DateTimeFormatters.getTimeOnlyFormat().format(datetime),
                DateTimeFormatters.getDateOnlyFormat().format(datetime));

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Global.getFrontEnd().setSystemTrayTooltip(message);
            }
        });
    }

    @SuppressWarnings("unused")
    private void debugSummary() {
        LOGGER.debug(
                "\n    numCurrentAccountSubscriptions       : " + numCurrentAccountSubscriptions +
                "\n    numCurrentAccountSubscriptionsDone   : " + numCurrentAccountSubscriptionsDone +
                "\n    totalNumSubscriptions                : " + totalNumSubscriptions +
                "\n    totalNumSubscriptionsDone            : " + totalNumSubscriptionsDone);
    }

    /**
     * Adds up the operation counts of every task. For example, tasks with 3 and 2 operations give
     * 5, and a context with no tasks gives 0.
     */
    private int calcNumOperations(SyncerContext context) {
        int num = 0;
        for (Task task : context.getTasks()) {
            num += task.getOperations().size();
        }
        return num;
    }

    /**
     * On a cache miss, finds the app sync whose syncer is this same instance, compared by
     * identity. It then looks for the account subscription with the same repository URL and root
     * GUID. If several match, the last one is cached. The method returns null when nothing
     * matches.
     */
    private Info getInfo(Syncer syncer) {
        Info info = infoBySyncer.get(syncer);
        if (info == null) {
            final Collection<AppSync> syncs = app.getSyncs();
            for (AppSync sync : syncs) {
                // Syncs driven by other syncers are skipped.
                if (sync.getSyncer() != syncer) {
                    continue;
                }

                final AppTreeConfig master = sync.getConfig().getMaster();
                final String url2 = master.getSubscription().getSubscriber().getAccount().getReposUrl();
                final String guid2 = master.getRootGuid();

                final List<Account> accounts = Convert.toAccounts(app);
                for (Account account : accounts) {
                    final String url1 = account.getServer();
                    for (Subscription subscription : account.getFolders()) {
                        final String guid1 = subscription.getGuid();
                        if (url1.equals(url2) && guid1.equals(guid2)) {
                            info = new Info(account, subscription);
                            infoBySyncer.put(sync.getSyncer(), info);
                        }
                    }
                }
            }
        }
        return info;
    }

    /**
     * Opens the whole-sync phase and clears the per-run state. It also blanks the progress panel
     * before pushing the total subscription count.
     */
    private void beginSync() {
        LOGGER.trace("beginSync");

        syncing = true;

        currentAccount = null;
        currentSubscription = null;
        // -1 is never a real index, so the first progress event always counts as a new operation.
        currentOperationIndex = -1; // indicates no operation

        totalNumSubscriptionsDone = 0;
        numCurrentAccountSubscriptionsDone = 0;
        numOperations = 0;

        final FrontEnd frontEnd = Global.getFrontEnd();
        frontEnd.setSystemTraySyncStatus(true);
        frontEnd.setSyncProgressTotalSubscriptionCount(totalNumSubscriptions);
        frontEnd.setSyncProgressData((Account)null, 0, 0, (Subscription)null, ""); // avoid a brief display of a previous state
        frontEnd.setSyncProgressStatus(SyncStatus.TREEWALK);
        frontEnd.setSyncProgressLookingForChanges(true);

        treeWalk = true;
    }

    /**
     * Counters are cleared before the pause check, so a paused sync still starts the next run from
     * zero.
     */
    private void endSync() {
        LOGGER.trace("endSync");

        syncing = false;
        syncingAll = false;

        totalNumSubscriptions = 0;
        totalNumSubscriptionsDone = 0;

        final FrontEnd frontEnd = Global.getFrontEnd();
        if (frontEnd.getPausedStatus()) {
            return; // a sync cut short by pause or cancel keeps the look those gave
        }
        frontEnd.setSetupStatusMessage(null);
        frontEnd.setSystemTraySyncStatus(false);
        frontEnd.setSyncProgressLookingForChanges(false);
        frontEnd.setSyncProgressStatus(SyncStatus.NOTSYNCING);

        // setSystemTrayTooltip
        setSystemTrayTooltipComplete();
    }

    /**
     * Precondition: no account may be in progress; a second account before endAccountSync throws.
     */
    private void beginAccountSync(Account account) {
        LOGGER.trace("beginAccountSync " + account.getServer());

        if (currentAccount != null) {
            throw new IllegalStateException("currentAccount=" + currentAccount + " but expected null");
        }
        currentAccount = account;
        numCurrentAccountSubscriptionsDone = 0;

        final FrontEnd frontEnd = Global.getFrontEnd();
        frontEnd.setSetupSyncingStatus(account, true);
        // The total subscription count is replaced with this account's count, so the panel shows
        // progress within the account.
        frontEnd.setSyncProgressTotalSubscriptionCount(numCurrentAccountSubscriptions); // number of subscriptions for this account
    }

    /**
     * The account must be the one begun, otherwise IllegalStateException. Clearing the account
     * total lets the next account's begin events count from zero.
     */
    private void endAccountSync(Account account) {
        LOGGER.trace("endAccountSync " + account.getServer());

        if (account.equals(currentAccount)) {
            currentAccount = null;
        } else {
            throw new IllegalStateException("account=" + account + " currentAccount=" + currentAccount);
        }

        numCurrentAccountSubscriptions = 0;
        numCurrentAccountSubscriptionsDone = 0;

        final FrontEnd frontEnd = Global.getFrontEnd();
        frontEnd.setSetupSyncingStatus(account, false);
    }

    /**
     * First half of a subscription start, run on its begin event, while the syncer may still be
     * walking the tree. The second half runs on the first progress or end event.
     */
    private void beginSubscriptionSync1(Account account, Subscription subscription) {
        LOGGER.trace("beginSubscriptionSync1 " + account.getServer() + " " + subscription.getName());

        if (currentSubscription != null) {
            throw new IllegalStateException("currentSubscription=" + currentSubscription + " but expected null");
        }
        currentSubscription = subscription;
        currentOperationIndex = -1; // indicates no operation

        final FrontEnd frontEnd = Global.getFrontEnd();
        frontEnd.setSyncProgressStatus(SyncStatus.TREEWALK);
        frontEnd.setSyncProgressLookingForChanges(true);
        // Do not yet call: Global.getFrontEnd().setConnectionAvailable(true);
        // If there is no connection, we do not want to immediately say "The connection is available".

        treeWalk = true;
    }

    /**
     * Runs once data from the syncer has arrived, so the connection is reported as available here.
     * The panel moves to SYNCING only when there is at least one operation; with zero it stays in
     * the tree-walk state.
     */
    private void beginSubscriptionSync2(Account account, Subscription subscription, int numFiles) {
        LOGGER.trace("beginSubscriptionSync2 " + account.getServer() + " " + subscription.getName());

        final FrontEnd frontEnd = Global.getFrontEnd();
        frontEnd.setConnectionAvailable(true);
        frontEnd.setSyncProgressTotalFileCount(numFiles);
        if (numFiles > 0) {
            frontEnd.setSyncProgressStatus(SyncStatus.SYNCING);
            frontEnd.setSyncProgressLookingForChanges(false);
        }
        // The subscription number shown is 1-based: with two subscriptions done it shows 3.
        frontEnd.setSyncProgressData(account, numCurrentAccountSubscriptionsDone + 1, 0, subscription, "");
        frontEnd.setSyncFileProgressSpeed(0L);
        frontEnd.setSyncFileProgressPercentage(0);
    }

    /**
     * Progress data, including the file name, is pushed only when the operation index changes.
     * Speed and percentage are pushed on every event.
     */
    private void progressSubscriptionSync(Account account, Subscription subscription,
            int operationIndex, long speed, double percentage, String fileName) {

        final FrontEnd frontEnd = Global.getFrontEnd();
        if (operationIndex != currentOperationIndex) { // detect crossing into new operation
            frontEnd.setSyncProgressData(account, numCurrentAccountSubscriptionsDone + 1, operationIndex, subscription, fileName);
            currentOperationIndex = operationIndex;
        }
        frontEnd.setSyncFileProgressSpeed(speed);
        frontEnd.setSyncFileProgressPercentage(percentage);
    }

    /**
     * Both the account and the subscription must be the ones in progress. The panel then shows the
     * last step and 100 %, after which the counters advance for the checks in
     * onSyncerSyncEndEvent.
     */
    private void endSubscriptionSync(Account account, Subscription subscription) {
        LOGGER.trace("endSubscriptionSync " + account.getServer() + " " + subscription.getName());

        // verify
        if (!account.equals(currentAccount)) {
            throw new IllegalStateException("account=" + account + " currentAccount=" + currentAccount);
        }
        if (!subscription.equals(currentSubscription)) {
            throw new IllegalStateException("subscription=" + subscription + " currentSubscription=" + currentSubscription);
        }

        final FrontEnd frontEnd = Global.getFrontEnd();
        frontEnd.setSyncProgressData(account, numCurrentAccountSubscriptionsDone + 1, numOperations, subscription, "");
        frontEnd.setSyncFileProgressPercentage(1); // 100 %

        currentSubscription = null;
        numCurrentAccountSubscriptionsDone++; // increment
        totalNumSubscriptionsDone++;

        subscription.setAllowReset(true);
    }

    /**
     * Must run before the syncers start: start fills the per-account and total counts, and
     * beginSync sets syncing so that begin events do not reset those totals.
     */
    public void syncAll(App app) {
        LOGGER.trace("syncAll");
        start(app);
        beginSync();
    }

    @Override
    public void onSyncerSyncBeginEvent(SyncerSyncBeginEvent event) {
        LOGGER.trace("onSyncerSyncBeginEvent " + event);

        final SyncerContext context = event.getContext();
        final Info info = getInfo(context.getSyncer());
        final Account account = info.getAccount();
        final Subscription subscription = info.getSubscription();

        // detect "begin" steps

        if (!syncing) {
            totalNumSubscriptions = 0;
            beginSync();
         }
        numOperations = calcNumOperations(context); // after beginSync, which clears it
        // During Sync All the per-account count comes from start. For a lone sync each begin event
        // adds one to both totals, so one subscription gives totals of 1, and its end event then
        // closes the account and the sync.
        if (syncingAll) {
            final Integer num = numSubscriptionsByAccount.get(account);
            if (num == null) {
                // There is no total number, so assume the user added a subscription while "Sync All" is being processed.
                LOGGER.trace("numSubscriptionsByAccount account not found: " + account);
                numCurrentAccountSubscriptions++;
            } else {
                numCurrentAccountSubscriptions = num;
            }
        } else {
            totalNumSubscriptions++;
            numCurrentAccountSubscriptions++;
        }

        // A begin event for a different account while one is open throws, because subscriptions of
        // one account must run together.
        if (currentAccount == null) {
            beginAccountSync(account);
        } else {
            if (!currentAccount.equals(account)) {
                throw new IllegalStateException("currentAccount=" + currentAccount + " account=" + account);
            }
        }

        // Subscriptions may not overlap: a begin event while one is open throws.
        if (currentSubscription == null) {
            beginSubscriptionSync1(account, subscription);
        } else {
            throw new IllegalStateException("currentSubscription=" + currentSubscription);
        }
    }

    @Override
    public void onSyncerSyncProgressEvent(SyncerSyncProgressEvent event) {
        LOGGER.trace("onSyncerSyncProgressEvent " + event);

        final Info info = getInfo(event.getSyncer());
        final Account account = info.getAccount();
        final Subscription subscription = info.getSubscription();

        final int operationIndex = event.getIndex(); // index of the current operation
        final String fileName = event.getFileName();
        final long speed = event.getSpeed(); // bytes / second
        final double percentage = event.getPercentage(); // current file percentage

        // The first progress event of a subscription ends its tree-walk phase.
        if (treeWalk) {
            beginSubscriptionSync2(account, subscription, numOperations);
            treeWalk = false;
        }

        progressSubscriptionSync(account, subscription, operationIndex, speed, percentage, fileName);
    }

    @Override
    public void onSyncerSyncEndEvent(SyncerSyncEndEvent event) {
        LOGGER.trace("onSyncerSyncEndEvent " + event);

        final Info info = getInfo(event.getSyncer());
        final Account account = info.getAccount();
        final Subscription subscription = info.getSubscription();

        // The end event must belong to the subscription in progress.
        if (!subscription.equals(currentSubscription)) {
            throw new IllegalStateException("currentSubscription=" + currentSubscription + " subscription=" + subscription);
        }

        // A subscription that ends with no progress events still passes through
        // beginSubscriptionSync2, so the panel shows its file count.
        if (treeWalk) {
            beginSubscriptionSync2(account, subscription, numOperations);
            treeWalk = false;
        }

        endSubscriptionSync(account, subscription);

        // With an account count of 2, the first end event leaves 1 done and the account open, and
        // the second closes it. The total check below closes the whole sync in the same way.
        if (numCurrentAccountSubscriptionsDone >= numCurrentAccountSubscriptions) {
            endAccountSync(account);
        }

        if (totalNumSubscriptionsDone >= totalNumSubscriptions) {
            endSync();
        }
    }

    @Override
    public void onSyncerSyncLogEvent(SyncerSyncLogEvent event) {
        LOGGER.info("SyncerSyncLogEvent"
         + "\n|"
         + "\n|   type : " + event.getType()
         + "\n|   from : " + event.getFrom()
         + "\n|   to   : " + event.getTo()
         + "\n|");
    }

    @Override
    public void onNetworkErrorEvent(NetworkErrorEvent event) {
        Global.getBackEnd().handleNetworkException(event.getMessage(), event.getException());
    }
}
