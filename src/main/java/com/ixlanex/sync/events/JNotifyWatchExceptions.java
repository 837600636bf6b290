/*
 * Unchecked exceptions for watch setup and teardown. IllegalWatchPath and its two subclasses carry
 * the rejected path for callers. UncheckedJNotifyException wraps the checked JNotifyException so
 * it can propagate without throws clauses.
 */
package com.ixlanex.sync.events;

import java.nio.file.Path;

import net.contentobjects.jnotify.JNotifyException;

public class JNotifyWatchExceptions extends RuntimeException
{
	private static final long serialVersionUID = 1L;


	public JNotifyWatchExceptions()
	{
		// The no-argument form gives an empty message and no cause.
		this("", null);
	}

	public JNotifyWatchExceptions(String message)
	{
		this(message, null);
	}

	public JNotifyWatchExceptions(Throwable cause)
	{
		this("", cause);
	}

	public JNotifyWatchExceptions(String message, Throwable cause)
	{
		super(message, cause);
	}


	public static class IllegalWatchPath extends JNotifyWatchExceptions
	{
		private static final long serialVersionUID = 1L;

		private final Path failedPath;

		public IllegalWatchPath(Path p)
		{
			this("Cannot watch path " + p, p);
		}

		public IllegalWatchPath(String message, Path p)
		{
			// The path is kept apart from the message so handlers need not parse text.
			super(message);
			failedPath = p;
		}

		public Path getPath()
		{
			return failedPath;
		}
	}


	public static class CannotWatchAnyPathMoreThanOnce extends IllegalWatchPath
	{
		private static final long serialVersionUID = 1L;

		public CannotWatchAnyPathMoreThanOnce(Path p)
		{
			super("Failed to add second watch to path " + p, p);
		}
	}


	public static class CannotWatchNonFolderPath extends IllegalWatchPath
	{
		private static final long serialVersionUID = 1L;

		public CannotWatchNonFolderPath(Path p)
		{
			super("Failed to add watch to non-folder path " + p, p);
		}
	}


	public static class UncheckedJNotifyException extends JNotifyWatchExceptions
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The JNotify exception becomes the cause, with an empty message.
		 */
		public UncheckedJNotifyException(JNotifyException e)
		{
			super(e);
		}
	}



}
