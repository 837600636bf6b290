/*
 * Places recursive native JNotify watches on directories and tracks each one as a WatchSet in a
 * map keyed by path, so any path is watched at most once. watch validates the path before the
 * native call and records the set only after that call succeeds. unwatch removes the native watch,
 * then the map entry, and marks the set inactive. setEventComponent must be called before watch or
 * destroy, since both use the component.
 */
package com.ixlanex.sync.events;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNotifyWatchServiceImpl implements JNotifyWatchService {

	private final Logger LOGGER = LoggerFactory.getLogger(JNotifyWatchServiceImpl.class);
	public static int JNOTIFY_REPORTING_PERIOD = 2*1000;
	private EventComponent eventComponent;

	public void setEventComponent(EventComponent component) {
		this.eventComponent = component;
	}

	/**
	 * Ordered by the natural ordering of Path, and holds only watches whose native registration
	 * succeeded.
	 */
	private final Map<Path, WatchSet> watches = new TreeMap<Path, WatchSet>();

	@Override
	public WatchSet watch(Path path) {
		validateWatchPath(path);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Adding watch to " + path);
		}
		final int watchId;
		try {
			// FILE_ANY reports every kind of change, and true extends the watch to the whole
			// subtree. Each watch gets its own listener from the component.
			watchId = JNotify.addWatch(path.toString(), JNotify.FILE_ANY, true,
					eventComponent.createJNotifyListener());
		} catch (JNotifyException e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("Failed to add watch to " + path + " " + e);
			}
			// On failure nothing is recorded, so the path can be watched again later.
			throw new JNotifyWatchExceptions.UncheckedJNotifyException(e);
		}		
		final WatchSet watchSet = new WatchSet(watchId, path);
		watches.put(path, watchSet);
		if (LOGGER.isDebugEnabled()) {
			debugLog();
		}
		return watchSet;
	}

	private void validateWatchPath(Path path) {
		if (!Files.exists(path)) {
			throw new JNotifyWatchExceptions.IllegalWatchPath("Cannot watch non-existent path " + path, path);
		}
		if (!Files.isDirectory(path)) {
			throw new JNotifyWatchExceptions.CannotWatchNonFolderPath(path);
		}
		if (!Files.isReadable(path)) {
			throw new JNotifyWatchExceptions.IllegalWatchPath("Cannot watch unreadable path " + path, path);
		}
		if (watches.containsKey(path)) {
			throw new JNotifyWatchExceptions.CannotWatchAnyPathMoreThanOnce(path);
		}
	}

	@Override
	public boolean unwatch(WatchSet watchSet) {
		boolean removed;
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Removing watch " + watchSet);
			}
			// If this throws, the map entry and active flag stay as they were. A false result
			// still leads to removal below.
			removed = JNotify.removeWatch(watchSet.getId());
		} catch (JNotifyException e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("Failed to remove watch " + watchSet + " " + e);
			}
			throw new JNotifyWatchExceptions.UncheckedJNotifyException(e);
		}
		watches.remove(watchSet.getPath());
		watchSet.setActive(false);
		return removed;
	}

	@Override
	public void destroy() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Unwatching all watchsets ");
		}
		Set<WatchSet> set = new HashSet<WatchSet>(watches.values()); // wrap to avoid concurrent modification
		// Only the first failure is kept and rethrown after cleanup; later ones are dropped.
		RuntimeException failure = null;
		for (WatchSet watchSet : set) {
			try {
				unwatch(watchSet);
			} catch (RuntimeException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Destroying eventComponent ");
		}
		// The component is destroyed only after removal of every watch has been attempted.
		eventComponent.destroy();
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public SortedSet<WatchSet> getWatchSets() {
		// Fresh copy ordered by WatchSet's own comparison, so callers cannot change the map
		// through it.
		final SortedSet<WatchSet> result = new TreeSet<WatchSet>();
		result.addAll(this.watches.values());
		return result;

	}

	@Override
	public WatchSet getWatchSet(Path p) {
		// Null when the path has no watch.
		return watches.get(p);
	}

	private void debugLog() {
		final StringBuilder out = new StringBuilder().append("watches:");
		final Set<Path> set = watches.keySet();
		final List<Path> list = new LinkedList<Path>();
		list.addAll(set);
		Collections.sort(list);
		for (Path path : list) {
			final WatchSet ws = watches.get(path);
			out.append('\n').append(path.toString()).append(" id=")
					.append(ws.getId()).append(" active=")
					.append(ws.isActive());
		}
		LOGGER.debug(out.toString());
	}
}
