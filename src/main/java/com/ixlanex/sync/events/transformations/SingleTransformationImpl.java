package com.ixlanex.sync.events.transformations;

import com.ixlanex.sync.events.JNotifyEvent;
import com.ixlanex.sync.events.JNotifyEventImpl;
import com.ixlanex.sync.events.PathFilter;
import com.ixlanex.sync.filestore.PathUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts renames whose source or target is filtered out into creates
 * or deletes.
 * 
 * A rename from a missing, conflict or ignored path becomes a create of the
 * target; a rename to a missing or ignored path becomes a delete of the source.
 */

public class SingleTransformationImpl implements SingleTransformation {

  private final static Logger LOGGER = LoggerFactory.getLogger(SingleTransformationImpl.class);
  
  private final PathFilter ignored;

  private final PathFilter conflict;

  public SingleTransformationImpl(PathFilter ignored, PathFilter conflict) {
    this.ignored = ignored;
    this.conflict = conflict;
  }

  public JNotifyEvent transform(JNotifyEvent input) {

    // Only renames are converted; every other type returns null.
    if (input.getType() == JNotifyEvent.Type.RENAMED ) {
      String from = input.getPathRelativeToSyncRoot();
      // Absolute paths are built with the platform separator for the path filters.
      String fromAbsolute = from == null ? null : input.getRootPath() + File.separator + from;
      String to = input.getNewPathRelativeToSyncRoot();
      String toAbsolute = to == null ? null : input.getRootPath() + File.separator + to;

      if (from == null && to == null) {
        throw new IllegalArgumentException("null from and to");
      }
      // The source is checked first, so when both ends are filtered the result is a create of the
      // target, unless the target is missing. The conflict filter applies only to the source.
      if (to != null && (from == null || !conflict.accept(fromAbsolute) || !ignored.accept(fromAbsolute))) {
        return convertTo(JNotifyEvent.Type.CREATED, input, to);
      }
      // A rename into an ignored or missing target is treated as the source disappearing.
      if (to == null || !ignored.accept(toAbsolute)) {
        return convertTo(JNotifyEvent.Type.DELETED, input, from);
      }
    }

    return null;
  }

  private JNotifyEvent convertTo(final JNotifyEvent.Type type, final JNotifyEvent input, final String path) {

    // The converted event is stamped with the current time, not the time of the original rename.
    return new JNotifyEvent(System.currentTimeMillis()) {

      public FileType getFileType() {
        return input.getFileType();
      }

      public long getFileSize() {
        return input.getFileSize();
      }

      public long getFileModified() {
        return input.getFileModified();
      }

      public Type getType() {
        return type;
      }

      public int getWatchId() {
        return input.getWatchId();
      }

      public String getRootPath() {
        return input.getRootPath();
      }

      public String getPathRelativeToSyncRoot() {
        return path;
      }

      public String getName() {
        return PathUtils.toName(path);
      }

      // A converted event is a create or a delete, so it has no second path.
      public String getNewPathRelativeToSyncRoot() {
        return null;
      }

      public Path getCurrentPathRelativeToSyncRoot() {
        return Paths.get(path);
      }

      public Path getCurrentFullPath() {
        return Paths.get(input.getRootPath(), path);
      }

      public String toString() {

        // Shows the original event's id when available, otherwise "-".
        String id = input instanceof JNotifyEventImpl ? String.valueOf(((JNotifyEventImpl) input).getId()) : "-";

        StringBuilder result = new StringBuilder();
        result.append("JNotifyEvent[").append(getWatchId()).append("/").append(id);
        result.append(" ").append(type);
        result.append(" ").append(path);
        result.append(" ").append(getFileType()).append("/").append(getFileModified());
        result.append("]");

        return result.toString();
      }
    };
  }
}
