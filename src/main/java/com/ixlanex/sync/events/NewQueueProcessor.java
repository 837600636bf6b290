/*
 * Two-stage event pipeline, each stage on its own thread. The single stage takes raw events,
 * pauses after CREATED ones, filters and transforms them, and queues each result on
 * intermediateQueue followed by any expansions. The pair stage waits until each event reaches
 * eventAgeLimit, merges it with still-queued events through pair transformations, and emits the
 * result on sanitisedEventsQueue. destroy flags both threads to stop and interrupts them.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.events.transformations.ExpandTransformation;
import com.ixlanex.sync.events.transformations.PairTransformation;
import com.ixlanex.sync.events.transformations.SingleTransformation;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewQueueProcessor extends RawQueueProcessor
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NewQueueProcessor.class);

	private RunnableBase singleRunnable = new RunnableSingle();
	private RunnableBase pairRunnable = new RunnablePair();

	/**
	 * Each list is applied in the order its items were added.
	 */
	private List<SingleTransformation> singleTransformations = new LinkedList<>();
	private List<PairTransformation> pairTransformations = new LinkedList<>();
	private List<ExpandTransformation> expandTransformations = new LinkedList<>();
	private List<EventFilter> filters = new LinkedList<>();

	/**
	 * Shared by both threads: the single stage adds, and the pair stage takes, scans and removes.
	 * LinkedBlockingQueue allows these to run concurrently.
	 */
	private BlockingQueue<JNotifyEvent> intermediateQueue = new LinkedBlockingQueue<JNotifyEvent>();

	protected int createEventPause = 2*1000;

	public void start()
	{
		LOGGER.debug("start");
		new Thread(singleRunnable).start();
		new Thread(pairRunnable).start();
	}

	public void destroy()
	{
		LOGGER.debug("destroy");
		if (singleRunnable != null)
		{
			singleRunnable.shutdown();
			singleRunnable = null;
		}
		if (pairRunnable != null)
		{
			pairRunnable.shutdown();
			pairRunnable = null;
		}
	}

	public NewQueueProcessor addSingleTransformation(SingleTransformation t)
	{
		singleTransformations.add(t);
		return this;
	}

	public NewQueueProcessor addPairTransformation(PairTransformation t)
	{
		pairTransformations.add(t);
		return this;
	}
	
	public NewQueueProcessor addExpandTransformation(ExpandTransformation t)
	{
		expandTransformations.add(t);
		return this;
	}

	public NewQueueProcessor addFilter(EventFilter f)
	{
		filters.add(f);
		return this;
	}

	abstract class RunnableBase implements Runnable
	{
		/**
		 * Set by run so that shutdown, called from another thread, can interrupt the blocked
		 * worker. It is null before run starts and after it ends, when shutdown only sets the
		 * flag.
		 */
		private volatile Thread thread;
		protected volatile boolean shutdown;

		public abstract BlockingQueue<JNotifyEvent> getInputQueue();
		
		public abstract void runInternal();

		public abstract Logger getLogger();

		@Override
		public void run()
		{
			getLogger().debug("run enter");
			thread = Thread.currentThread();
			try
			{
				runInternal();
			}
			finally
			{
				thread = null;
			}
			getLogger().debug("run exit");
		}

		public void shutdown()
		{
			shutdown = true;
			if (thread != null)
			{
				thread.interrupt();
			}
		}

		/**
		 * take blocks until an event arrives. The CREATED pause goes through sleep, so an
		 * interrupt during it leaves run as a RuntimeException.
		 */
		protected JNotifyEvent blockTillNextEvent() throws InterruptedException
		{
			BlockingQueue<JNotifyEvent> inputQueue = getInputQueue();
			if (inputQueue.isEmpty())
			{
				LOGGER.trace("blockTillNextEvent waiting");
			}
			JNotifyEvent event = inputQueue.take();
			if (event.getType() == JNotifyEvent.Type.CREATED)
			{
				sleep(createEventPause);
			}
			// Flagged events are dropped, and the replacement is taken with no CREATED pause.
			while (ignoreEvent(event))
			{
				event = inputQueue.take();
			}
			getLogger().debug("blockTillNextEvent " + event);
			return event;
		}

	}
	
	private boolean ignoreEvent(JNotifyEvent event)
	{
		final JNotifyEvent.Type eventType = event.getType();
		// DELETED events return false at once, before the file-type check.
		if (eventType == JNotifyEvent.Type.DELETED)
		{
			return false;
		}
		final boolean ignore = event.getFileType() == JNotifyEvent.FileType.UNKNOWN;
		if (ignore)
		{
			LOGGER.trace("Ignoring event: File no longer exists " + event.toString());
		}
		return false;
		
	}

	class RunnableSingle extends RunnableBase
	{
		private final Logger LOGGER = LoggerFactory.getLogger(RunnableSingle.class);

		@Override
		public BlockingQueue<JNotifyEvent> getInputQueue()
		{
			return rawEventsQueue;
		}
		
		@Override
		public Logger getLogger()
		{
			return LOGGER;
		}

		@Override
		public void runInternal()
		{
			// Cleared only after the event is queued, so a null from filter or transformOne sends
			// the loop back for a new event.
			JNotifyEvent event = null;
			while (!shutdown)
			{
				try
				{
					if (event == null)
					{
						event = blockTillNextEvent();
					}
					event = filter(event);
					if (event == null)
					{
						continue;
					}
					event = transformOne(event);
					if (event == null)
					{
						continue;
					}
					// The event is queued before its expansions, so the pair stage sees it first.
					intermediateQueue.add(event);
					expandEvent(event);
					event = null;
				}
				catch (InterruptedException e)
				{
					LOGGER.debug("interrupted");
				}
			}
		}

		private JNotifyEvent filter(JNotifyEvent input)
		{
			for (EventFilter filter : filters)
			{
				// The first rejecting filter drops the event; with no filters every event passes.
				if (filter.accept(input) == false)
				{
					LOGGER.debug("filter: " + input);
					return null;
				}
			}
			return input;
		}

		private JNotifyEvent transformOne(JNotifyEvent input)
		{
			for (SingleTransformation transformation : singleTransformations)
			{
				// Transformations chain: a non-null output feeds the next one, while null keeps
				// the current event. With T1 returning X and T2 returning null, the result is X.
				JNotifyEvent output = transformation.transform(input);
				if (output != null)
				{
					LOGGER.debug("transformOne:\n    input  : " + input + "\n    output : " + output);
					input = output;
				}
			}
			return input;
		}
		
		private void expandEvent(JNotifyEvent event)
		{
			for (ExpandTransformation transformation : expandTransformations)
			{
				// Each expansion sees the same event, not the output of earlier expansions; a null
				// list adds nothing.
				List<JNotifyEvent> list = transformation.expand(event);
				if (list != null)
				{
					intermediateQueue.addAll(list); 
				}
			}
		}


	}

	class RunnablePair extends RunnableBase
	{
		private final Logger LOGGER = LoggerFactory.getLogger(RunnablePair.class);

		@Override
		public BlockingQueue<JNotifyEvent> getInputQueue()
		{
			return intermediateQueue;
		}

		@Override
		public Logger getLogger()
		{
			return LOGGER;
		}

		@Override
		public void runInternal()
		{
			JNotifyEvent event = null;
			while (!shutdown)
			{
				try
				{
					// An interrupt during the age wait keeps this event, so the next pass retries
					// it instead of taking a new one.
					if (event == null)
					{
						event = blockTillNextEvent();
					}
					// Gives events that arrive later up to the age limit to reach
					// intermediateQueue and be paired with this one.
					waitUntilOldEnough(event);
					process(event);
					event = null;
				}
				catch (InterruptedException e)
				{
					LOGGER.debug("interrupted");
				}
			}
		}

		private JNotifyEvent transformTwo(JNotifyEvent input, JNotifyEvent other)
		{
			// Unlike transformOne, the first non-null output wins and later transformations are
			// skipped.
			for (PairTransformation transformation : pairTransformations)
			{
				JNotifyEvent output = transformation.transform(input, other);
				if (output != null)
				{
					LOGGER.debug("transformTwo:\n    input  : " + input + "\n    input  : " + other + "\n    output : " + output);
					return output;
				}
			}
			return null;
		}

		private void process(JNotifyEvent event)
		{
			JNotifyEvent input = event;
			outer:
			while (true)
			{
				// When a pair transformation merges the input with a queued event into C, that
				// queued event is removed. The scan then restarts from the head with C, ending
				// when a full pass finds no partner.
				for (JNotifyEvent second : intermediateQueue)
				{
					JNotifyEvent output = transformTwo(input, second);
					if (output != null)
					{
						LOGGER.trace("process paired: " + input + ", " + second);
						if (!intermediateQueue.remove(second))
						{
							LOGGER.error("logic error removing paired event");
						}
						input = output;
						continue outer;
					}
				}
				// no pairs match
				break;
			}
			if (input == event)
			{
				LOGGER.trace("process unchanged: " + input);
			}
			// Exactly one event leaves for each event taken: the merged result or the original.
			sanitisedEventsQueue.add(input);
		}
		
		private void waitUntilOldEnough(JNotifyEvent event) throws InterruptedException
		{
			long now = System.currentTimeMillis();
			long age = now - event.creationTime;
			// E.g. a limit of 3000 ms and an age of 1200 ms give a sleep of 1800 ms. An event
			// already older than the limit is processed at once.
			long remaining = eventAgeLimit - age;
			if (remaining > 0)
			{
				LOGGER.trace("waitUntilOldEnough sleeping for " + remaining);
				Thread.sleep(remaining);
			}
		}

	}
	
	protected void sleep(int milliseconds)
	{
		try
		{
			LOGGER.debug("sleep " + milliseconds);
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e)
		{
			// Interruption is rethrown unchecked, and the worker loops do not catch it.
			throw new RuntimeException(e);
		}
	}

	public void setCreateEventPause(int createEventPause)
	{
		this.createEventPause = createEventPause;
	}

}
