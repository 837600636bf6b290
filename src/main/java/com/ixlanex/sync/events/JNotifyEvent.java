/*
 * Abstract filesystem change event under a watched sync root. Subclasses supply the kind of
 * change, whether the path is a file or folder, its size, modification time, owning watch id and
 * relative paths.
 */
package com.ixlanex.sync.events;

import java.nio.file.Path;
import java.util.Comparator;

public abstract class JNotifyEvent extends AbstractSyncEvent
{

	public enum Type
	{
		CREATED,
		DELETED,
		MODIFIED,
		RENAMED
	}
	
	public enum FileType
	{
		FILE,
		FOLDER,
		UNKNOWN
	}

	
	public JNotifyEvent(long eventCreationTime)
	{
		super(eventCreationTime);
	}
	
	public abstract Type getType();
	public abstract long getFileModified();
	public abstract long getFileSize();
	public abstract FileType getFileType();
	public abstract int getWatchId();
	public abstract String getRootPath();
	public abstract String getPathRelativeToSyncRoot();
	public abstract String getName();
	public abstract String getNewPathRelativeToSyncRoot();
	public abstract Path getCurrentPathRelativeToSyncRoot();
	public abstract Path getCurrentFullPath();

	public static class ChronologicalComparator implements Comparator<JNotifyEvent>
	{
		@Override
		public int compare(JNotifyEvent e1, JNotifyEvent e2)
		{
			// Orders events by creation time, earlier first, using the difference of the two
			// timestamps.
			return (int) (e1.getEventCreationTime() - e2.getEventCreationTime());
		}
	}

}
