/*
 * Drives synchronisation of one repository subscription through the shared Events queue. start
 * registers the listener and emits a full tree walk. Walk requests run ReposWalker over the
 * requested path and pass the resulting node map to Updater. Poll requests fetch a list of changes
 * from ReposPoller and pass those to Updater instead. Both handlers mark the tree data dirty while
 * updating, report failures as events instead of throwing, and always reschedule the next walk or
 * poll when auto sync is on.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.AbstractEventListener;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.LogUtils;
import com.ixlanex.sync.v3.NetworkErrorEvent;
import com.ixlanex.sync.v3.PathSet;
import com.ixlanex.sync.v3.Settings;
import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.SyncHttpResponseContentException;
import com.ixlanex.sync.v3.TreeDataImpl;
import com.ixlanex.sync.v3.TreePollRequestEvent;
import com.ixlanex.sync.v3.TreeWalkRequestEvent;
import com.ixlanex.sync.v3.events.Event;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.syncer.Updater;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposEventListener extends AbstractEventListener
{
	private static final String UNKNOWN_SUBSCRIPTION_MESSAGE = "The following subscriptionIds are unknown";

	private final Logger logger;
	
	private final TreeDataImpl data;

	private final String rootPath;
	private final ReposSubscription subscription;
	private final ReposPoller poller;
		
	private final Settings settings;

	private final String source;
	private final Event walkEvent;
	private final Event pollEvent;
	private final Events events;

	private final ReposFilters filters;
	
	/**
	 * Stays false until a walk completes, so pollNow and scheduleSync keep choosing a walk until
	 * one succeeds and only then switch to polls.
	 */
	private boolean treeWalked;
	
	public ReposEventListener(TreeDataImpl data, ReposSubscription subscription,
			Settings settings, Events events,
			ReposFilters filters)
	{
		this.data = data;
		this.rootPath = subscription.getPath();
		
		this.subscription = subscription;
		this.poller = new ReposPoller(this.subscription);
		this.settings = settings;
		
		this.source = data.getSource();
		
		this.pollEvent = new TreePollRequestEvent(source, subscription);
		this.walkEvent = new TreeWalkRequestEvent(source);
		
		this.events = events;

		this.logger = LoggerFactory.getLogger(
				ReposEventListener.class.getName() + LogUtils.toSuffix(data.getName()));

		this.filters = filters;
	}
	
	/**
	 * The data is marked dirty and treeWalked is reset before the walk is queued, so a restarted
	 * listener begins again with a full walk.
	 */
	public void start()
	{
		data.setDirty(true);
		
		this.treeWalked = false;
		events.addListener(source, this);
		events.emit(walkEvent);
	}
	
	public void stop()
	{
		events.removeListener(source, this);
	}
	
	/**
	 * The event is removed from the queue before it is emitted again, so a pending copy of the
	 * same event does not also stay queued.
	 */
	public void pollNow()
	{
		logger.trace("pollNow");
		Event event = this.treeWalked ? pollEvent : walkEvent;
		events.remove(event);
		events.emit(event);
	}
	
	@Override
	public void onTreeWalkRequestEvent(TreeWalkRequestEvent event)
	{
		try
		{
			String path = event.getPath();
			
			logger.trace("-----  walk " + path + " -----");
			
			data.setDirty(true);
			ReposNodeMap map = new ReposNodeMap();
			
			PathSet pathSet = new PathSet();
			pathSet.add(path);
			
			try
			{
				new ReposWalker(subscription, rootPath, map, filters).walk(pathSet);
			}
			catch (Exception e)
			{
				logger.error("onTreeWalkRequestEvent error walking", e);
				this.events.emit(new NetworkErrorEvent(source, "walking repository content", e));
				// The early return leaves data dirty and treeWalked unchanged, so the rescheduled
				// request in finally is another walk.
				return;
			}
			
			logger.trace("----- update -----");
			
			// Updater is given the walked path set, which scopes the update to the subtree that
			// was just walked.
			new Updater(data, pathSet).update(map);
			
			data.setDirty(false);

			data.emitInitialFullWalkEnd();
			
			this.treeWalked = true;
		}
		finally
		{
			// The finally block runs even after the error return above, so a failed walk is
			// retried after the poll period.
			scheduleSync();
		}
	}

	@Override
	public void onTreePollRequestEvent(TreePollRequestEvent event)
	{
		try
		{
			logger.trace("----- poll -----");
			
			List<Change> changes;
			try
			{
				changes = poller.poll();
			}
			catch (SyncException | IOException e)
			{
				// A content error whose message names unknown subscription IDs gets its own event;
				// every other failure is reported as a network error.
				if (e instanceof SyncHttpResponseContentException
						&& e.getMessage().contains(UNKNOWN_SUBSCRIPTION_MESSAGE))
				{
					logger.error("onTreePollRequestEvent unknown subscription");
					this.events.emit(new ReposUnknownSubscriptionEvent(source, subscription));
					return;
				}
				logger.error("onTreePollRequestEvent error polling", e);
				events.emit(new NetworkErrorEvent(source, "polling repository sync service", e));
				return;
			}

			if (!changes.isEmpty())
			{
				data.setDirty(true);

				logger.trace("----- update -----");
				
				// Here the path set is null, since poll changes are not limited to one walked
				// subtree.
				new Updater(data, null).update(changes);
				
				data.setDirty(false);
			}
			
			// pollEnd is not emitted when any change is of type createTree; an empty change list
			// still emits it.
			if (hasCreateTree(changes))
			{
				logger.trace("not emitting pollEnd event as createTree has raised a tree walk");
			}
			else
			{
				data.emitPollEnd();
			}
		}
		finally
		{
			scheduleSync();
		}
	}
	
	/**
	 * Does nothing unless auto sync is on. Otherwise it queues a walk or a poll, chosen by
	 * treeWalked, to fire after the configured poll period.
	 */
	private void scheduleSync()
	{
		if (! settings.isAutoSync())
		{
			return;
		}
		
		logger.trace("scheduleSync");
		events.emitAfterMillisIfNotQueued(
				treeWalked ? pollEvent : walkEvent,
				settings.getPollPeriodMillis());
	}
	
	private boolean hasCreateTree(List<Change> changes)
	{
		for (Change c : changes)
		{
			if (c.getChangeType() == ChangeType.createTree)
			{
				return true;
			}
		}
		return false;
	}

}
