/*
 * Immutable change event built from a change type, watch id, sync root and relative paths. The
 * constructor normalises the paths, then probes the filesystem once at the current full path to
 * record file type, size and modification time. The current full path is the new path for RENAMED
 * events and the original path otherwise. Each instance also draws an id from a shared counter,
 * which is shown only in toString.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.filestore.PathUtils;
import com.ixlanex.sync.util.EqualsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNotifyEventImpl extends JNotifyEvent
{
	private static final Logger LOGGER = LoggerFactory.getLogger(JNotifyEventImpl.class);
	/**
	 * Both -1 sentinels mark a size or timestamp that does not apply or could not be read.
	 */
	private static long FILE_SIZE_NOT_APPLICABLE = -1;
	private static long FILE_MODIFIED_NOT_APPLICABLE = -1;
	
	private final Type type;
	private final int watchId;
	private final FileType fileType;
	private final long fileSize;
	private final long fileModified;
	private final static AtomicLong nextId = new AtomicLong();
	private final long id = nextId.incrementAndGet();	
	private final String rootPath;
	private final String name;
	private final String newName;

	public JNotifyEventImpl(Type type, int watchId, String rootPath, String name)
	{
		this(type, watchId, rootPath, name, null);
	}

	public JNotifyEventImpl(Type type, int watchId, String rootPath, String name, long eventCreationTime)
	{
		this(type, watchId, rootPath, name, null, eventCreationTime);
	}

	public JNotifyEventImpl(Type type, int watchId, String rootPath, String name, String newName)
	{
		this(type, watchId, rootPath, name, newName, System.currentTimeMillis());
	}
	
	public JNotifyEventImpl(Type type, int watchId, String rootPath, String name, String newName, long eventCreationTime)	
	{
		super(eventCreationTime);
		// type, rootPath, name and newName must all be assigned before the init calls below,
		// because each of those calls resolves the path through getCurrentFullPath.
		this.type = type;
		this.watchId = watchId;
		this.rootPath = PathUtils.normalisePath(rootPath);
		this.name = PathUtils.normalisePath(name);
		this.newName = PathUtils.normalisePath(newName);
		this.fileType = initFileType();
		this.fileSize = initFileSize();
		this.fileModified = initFileModified();
	}
	
	/**
	 * Merges a DELETED and a CREATED event into one RENAMED event. The old path comes from the
	 * deleted event; the watch id, root, new path and creation time come from the created one.
	 */
	public static JNotifyEvent createSyntheticRenameEvent(JNotifyEvent createdEvent, JNotifyEvent deletedEvent)
	{
		return new JNotifyEventImpl(
				Type.RENAMED,
				createdEvent.getWatchId(),
				createdEvent.getRootPath(),
				deletedEvent.getPathRelativeToSyncRoot(),
				createdEvent.getPathRelativeToSyncRoot(),
				createdEvent.getEventCreationTime()
		);
	}

	/**
	 * Yields UNKNOWN when the path is missing or exists but is neither a regular file nor a
	 * directory.
	 */
	private FileType initFileType()
	{
		final Path currentPath = getCurrentFullPath();
		FileType result = FileType.UNKNOWN;
		if (Files.exists(currentPath))
		{
			if (Files.isRegularFile(currentPath))
			{
				result = FileType.FILE;
				LOGGER.debug("initFileType is file : " + currentPath);
			}
			else if (Files.isDirectory(currentPath))
			{
				result = FileType.FOLDER;
				LOGGER.debug("initFileType is folder : " + currentPath);
			}
		}
		else
		{
			LOGGER.debug("initFileType not exists : " + currentPath);
		}
		return result;
	}

	private long initFileSize()
	{
		final Path currentPath = getCurrentFullPath();
		long result = FILE_SIZE_NOT_APPLICABLE;
		try
		{
			// Directories and other non-regular paths get -1, and a read failure also leaves -1.
			result = Files.isRegularFile(currentPath) ? Files.size(currentPath) : FILE_SIZE_NOT_APPLICABLE;
		}
		catch (IOException ignored)
		{
		}
		return result;
	}

	private long initFileModified()
	{
		final Path currentPath = getCurrentFullPath();
		long result = FILE_MODIFIED_NOT_APPLICABLE;
		try
		{
			// Works for folders as well as files, so folders also get a real timestamp.
			result = Files.getLastModifiedTime(currentPath).toMillis();
		}
		catch (IOException ignored)
		{
		}
		return result;
	}

	public long getId() { return id; }
	public FileType getFileType() { return fileType; }
	public long getFileSize() { return fileSize; }
	public long getFileModified() { return fileModified; }
	public Type getType() { return type; }
	public int getWatchId() {return watchId; }
	public String getRootPath() { return rootPath; }
	public String getPathRelativeToSyncRoot() { return name; }
	/**
	 * Last segment of the relative path, e.g. "docs/a.txt" yields "a.txt".
	 */
	public String getName() { return FilenameUtils.getName(getPathRelativeToSyncRoot()); }
	public String getNewPathRelativeToSyncRoot() { return newName; }

	@Override
	public Path getCurrentPathRelativeToSyncRoot()
	{
		// A RENAMED event with a null new name yields null, and getCurrentFullPath then falls back
		// to the root itself.
		final String relative = type == Type.RENAMED ? newName : name;
		return relative == null ? null : Paths.get(relative);
	}

	@Override
	public Path getCurrentFullPath()
	{
		final Path relative = getCurrentPathRelativeToSyncRoot();
		String full = rootPath;
		if (relative != null)
		{
			// E.g. root "/sync" and relative "docs/a.txt" give "/sync/docs/a.txt" with a Unix
			// separator.
			full = full + File.separator + relative;
		}
		return Paths.get(full);
	}

	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		result			.append("JNotifyEvent[")
						.append(getWatchId())
						.append("/")
						.append(id)
						.append(" ")
						.append(type)
						.append(" ")
						.append(name)
		;
		if (type == Type.RENAMED)
		{
			result		.append(" -> ").append(newName)
			;
		}
		result			.append(" ").append(getFileType())
						.append("/").append(getFileModified())
						.append("]")
		;
		return result.toString();
	}

	@Override
	public boolean equals(Object otherObject)
	{
		if (this == otherObject)
		{
			return true;
		}
		if (otherObject instanceof JNotifyEventImpl)
		{
			final JNotifyEventImpl that = (JNotifyEventImpl) otherObject;
			// File size, modification time and id are left out, so two events for the same change
			// compare equal even if they were probed at different moments.
			return
			this.creationTime						==			that.creationTime
			&&
			this.fileType 							== 			that.fileType
			&&
			EqualsUtil.nullSafeEquals(this.name, that.name)
			&&
			EqualsUtil.nullSafeEquals(this.newName, that.newName)
			&&
			EqualsUtil.nullSafeEquals(this.rootPath, that.rootPath)
			&&
			this.type								== 			that.type
			&&
			this.watchId							== 			that.watchId
					;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Weighted sum over a subset of the fields that equals compares, leaving out watch id, so
		// equal events always hash alike.
		return	3  *		Long.valueOf(this.creationTime)		.hashCode()
				+
				5  *		this.fileType						.hashCode()
				+
				7  *		(this.name == null ? 0 : this.name.hashCode())
				+
				11 *		(this.newName == null ? 0 : this.newName.hashCode())
				+
				13 *		this.rootPath						.hashCode()
				+
				17 *		this.type							.hashCode()
				;
	}

	/**
	 * Same ordering as the comparator in JNotifyEvent: earlier creation time first.
	 */
	public static class ChronologicalComparator implements Comparator<JNotifyEvent>
	{
		@Override
		public int compare(JNotifyEvent e1, JNotifyEvent e2)
		{
			return (int) (e1.getEventCreationTime() - e2.getEventCreationTime());
		}

	}

}
