/*
 * Drives synchronisation between two trees, each either a file tree or a repository tree. The
 * constructor wires tree events so that a finished initial walk, a finished poll or, with
 * auto-sync on, a new change schedules a sync request. SyncerEventListener delivers that request
 * to sync(), which checks that both trees are clean and locks them. It then runs doSync, which
 * builds a SyncerContext, lets SyncerRules handle the changes and applies SyncerTasks while the
 * trees mark changes as coming from the sync. A false return from sync() makes the listener retry
 * later.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.AbstractEventListener;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.Settings;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.TreeChangeEvent;
import com.ixlanex.sync.v3.TreeInitialWalkEndEvent;
import com.ixlanex.sync.v3.TreePollEndEvent;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.file.FileTree;
import com.ixlanex.sync.v3.repos.ReposTree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Syncer {

	// /////////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////////

	private static final Logger LOGGER = LoggerFactory.getLogger(Syncer.class);

	// /////////////////////////////////////////////////////////////////////////
	// Fields
	// /////////////////////////////////////////////////////////////////////////

	private final SyncerEventListener eventListener;

	private final Tree firstTree;

	private final Tree secondTree;

	private final Events events;

	private final String source;

	private final Settings settings;

	/**
	 * Holds the enabled, running and cancelled flags shared by setEnabled, cancel and doSync.
	 */
	private final SyncerState state = new SyncerState();

	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////

	public Syncer(Tree firstTree, Tree secondTree, final Settings settings, Events events) {
		this.firstTree = firstTree;
		this.secondTree = secondTree;
		this.settings = settings;
		this.events = events;
		// Source id under which this syncer emits its error and log events.
		this.source = events.newSource();
		this.eventListener = new SyncerEventListener(this, events);
		LOGGER.trace("<init> " + this);

		// With two file trees, each tree schedules a sync directly.
		if (firstTree instanceof FileTree && secondTree instanceof FileTree) {
			events.addListener(firstTree.getSource(), new FileTreeListener());
			events.addListener(secondTree.getSource(), new FileTreeListener());
		} else {
			// Otherwise one tree is taken as the file tree and the other as the repository tree.
			final FileTree file = (FileTree) (firstTree instanceof FileTree ? firstTree : secondTree);
			final ReposTree repos = (ReposTree) (firstTree instanceof FileTree ? secondTree : firstTree);
			events.addListener(file.getSource(), new AbstractEventListener() {
				@Override
				public void onTreeChangeAddEvent(TreeChangeEvent event) {
					LOGGER.trace("file listener onChangeAdd source=" + event.getChange().getChangeSource());
					if (settings.isAutoSync()) {
						// A local change does not sync at once; it makes the repository poll now,
						// and the poll's end event below schedules the sync.
						repos.pollNow();
					}
				}
			});
			events.addListener(repos.getSource(), new AbstractEventListener() {
				@Override
				public void onTreeInitialWalkEndEvent(TreeInitialWalkEndEvent event) {
					scheduleSync();
				}

				@Override
				public void onTreePollEndEvent(TreePollEndEvent event) {
					scheduleSync();
				}
			});
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Public methods
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		// Lists the master tree first, whichever of the two trees holds that role.
		return "Syncer" + "[" + getMaster() + "," + getSlave() + "]";
	}

	public String getSource() {
		return source;
	}

	public void start() {
		LOGGER.trace("start");
		eventListener.start();
	}

	public void stop() {
		LOGGER.trace("stop");
		eventListener.stop();
	}

	public void setEnabled(boolean enabled) {
		state.setEnabled(enabled);
	}

	public void cancel() {
		state.cancel();
	}

	public boolean isCancelled() {
		return state.isCancelled();
	}

	/**
	 * Requests are merged: a request already waiting in the queue is not added again.
	 */
	public void scheduleSync() {
		eventListener.scheduleSync();
	}

	/**
	 * Returns false when the sync could not run or failed, which makes the caller retry. It also
	 * returns true when doSync skipped the work because syncing is disabled.
	 */
	public boolean sync() {
		LOGGER.trace("sync");
		if (firstTree.isDirty()) {
			LOGGER.trace("sync tree " + firstTree.getName() + " is dirty");
			return false;
		}
		if (secondTree.isDirty()) {
			LOGGER.trace("sync tree " + secondTree.getName() + " is dirty");
			return false;
		}
		// Locks are taken first tree then second, and released in reverse order by the nested
		// finally blocks. A tree that fails to lock leaves any lock already taken released.
		if (!firstTree.lock()) {
			LOGGER.trace("sync tree " + firstTree.getName() + " could not be locked");
			return false;
		}
		try {
			if (!secondTree.lock()) {
				LOGGER.trace("sync tree " + secondTree.getName() + " could not be locked");
				return false;
			}
			try {
				doSync();
			} catch (SyncCancelledException e) {
				LOGGER.trace("sync cancelled");
				return false;
			} catch (Exception e) {
				LOGGER.trace("sync caught", e);
				return false;
			} finally {
				secondTree.unlock();
			}
		} finally {
			firstTree.unlock();
		}
		return true;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Private methods
	// /////////////////////////////////////////////////////////////////////////

	private void doSync() {
		if (!state.isEnabled()) {
			LOGGER.trace("doSync ignoring as not enabled");
			return;
		}
		LOGGER.trace("----- sync -----");
		try {
			// Marked as running before any change is made, and cleared in the finally block
			// whatever the outcome.
			state.setRunning(true);
			// Mark changes made from here on as coming from the sync
			firstTree.setChangeSource(ChangeSource.sync);
			secondTree.setChangeSource(ChangeSource.sync);

			// Construct
			final SyncerContext context = new SyncerContext(events, this, firstTree, secondTree);
			// The rules run on the context before the begin event, so listeners are told of the
			// sync only once its changes have been handled.
			final SyncerRules rules = new SyncerRules(context);
			rules.handleChanges();

			// Notify listeners that the sync begins
			events.emit(new SyncerSyncBeginEvent(context));

			// Apply the tasks
			final SyncerTasks tasks = new SyncerTasks(context);
			tasks.apply();

		} catch (SyncCancelledException e) {
			// Cancellation gets its own event and is rethrown so that sync() returns false.
			events.emit(new SyncerSyncCancelledEvent(this));
			throw e;

		} finally {
			// Restores user attribution so that later edits are not taken as the sync's own. The
			// end event is emitted after success, cancellation and errors alike.
			firstTree.setChangeSource(ChangeSource.user);
			secondTree.setChangeSource(ChangeSource.user);
			state.setRunning(false);
			events.emit(new SyncerSyncEndEvent(this));
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Public methods
	// /////////////////////////////////////////////////////////////////////////

	public void addError(Change change, Exception exception) {
		events.emit(new SyncerSyncErrorEvent(source, change, exception));
	}

	public void log(String event, String from, String to) {
		events.emit(new SyncerSyncLogEvent(source, event, from, to));
	}

	// /////////////////////////////////////////////////////////////////////////
	// Getters
	// /////////////////////////////////////////////////////////////////////////

	public Tree getMaster() {
		// Decided only by the first tree's isMaster flag; the second tree is master whenever the
		// first is not.
		return firstTree.isMaster() ? firstTree : secondTree;
	}

	public Tree getSlave() {
		return firstTree.isMaster() ? secondTree : firstTree;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Inner classes
	// /////////////////////////////////////////////////////////////////////////

	public class FileTreeListener extends AbstractEventListener {
		/**
		 * Registered on each of two file trees: a finished initial walk always schedules a sync,
		 * and a new change schedules one only with auto-sync on.
		 */
		@Override
		public void onTreeInitialWalkEndEvent(TreeInitialWalkEndEvent event) {
			Syncer.this.scheduleSync();
		}

		@Override
		public void onTreeChangeAddEvent(TreeChangeEvent event) {
			if (settings.isAutoSync()) {
				scheduleSync();
			}
		}
	}
}
