/*
 * Holds the state of one sync run: the two trees in master and slave roles, name lookups for each
 * tree and its partner, the combined change list, the task list, and progress details. It is built
 * afresh by Syncer.doSync and passed to the rules and the tasks. Cancelling through it sets the
 * cancel flag on the Syncer itself.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.events.Events;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncerContext implements SyncerCancellable {

	private static final Logger LOGGER = LoggerFactory.getLogger(SyncerContext.class);

	private final Events events;

	private final Syncer syncer;

	private final Tree master;

	private final Tree slave;

	private final Map<String, Tree> treeByName = new HashMap<>();

	/**
	 * Maps each tree's name to the other tree. If both names are equal, the later put wins in both
	 * maps.
	 */
	private final Map<String, Tree> otherTreeByName = new HashMap<>();

	/** List of local or remote changes. */
	private final List<Change> changes = new LinkedList<>();

	/** List of tasks to apply. */
	private final List<Task> tasks = new LinkedList<>();

	/**
	 * Volatile so that progress written by the syncing thread can be read from another thread.
	 */
	private volatile int operationIndex;

	private volatile String fileName;

	private volatile boolean cancelled = false;

	public SyncerContext(Events events, Syncer syncer, Tree first, Tree second) {
		this.events = events;
		this.syncer = syncer;
		treeByName.put(first.getName(), first);
		treeByName.put(second.getName(), second);
		otherTreeByName.put(first.getName(), second);
		otherTreeByName.put(second.getName(), first);
		// The master's changes always come first in the list, whichever argument holds the master.
		if (first.isMaster()) {
			changes.addAll(first.getChanges());
			changes.addAll(second.getChanges());
			master = first;
			slave = second;
		} else {
			changes.addAll(second.getChanges());
			changes.addAll(first.getChanges());
			master = second;
			slave = first;
		}
		final StringBuilder out = new StringBuilder();
		out.append("<init> changes:");
		for (Change c : changes) {
			out.append('\n').append(c);
		}
		LOGGER.trace(out.toString());
	}

	public Events getEvents() {
		return events;
	}

	public Syncer getSyncer() {
		return syncer;
	}

	public List<Change> getChanges() {
		return changes;
	}

	public List<Task> getTasks() {
		return tasks;
	}

	public Tree getTreeByName(String name) {
		return treeByName.get(name);
	}

	public Tree getOtherTreeByName(String name) {
		return otherTreeByName.get(name);
	}

	public Tree getMasterTree() {
		return master;
	}

	public Tree getSlaveTree() {
		return slave;
	}

	public int getOperationIndex() {
		return operationIndex;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public boolean isCancelled() {
		// Delegates to the Syncer, so a cancel requested on the Syncer is seen here as well.
		return syncer.isCancelled();
	}

	public void setOperationIndex(int operationIndex) {
		this.operationIndex = operationIndex;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void cancel() {
		syncer.cancel();
	}
}
