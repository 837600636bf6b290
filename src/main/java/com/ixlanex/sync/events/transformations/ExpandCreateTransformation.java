/*
 * Expands a CREATED event for a directory into one synthetic CREATED event for each file and
 * subdirectory beneath it, found by a recursive Commons IO walk. Any other event returns null,
 * which tells callers that no expansion applied.
 */
package com.ixlanex.sync.events.transformations;

import com.ixlanex.sync.events.JNotifyEvent;
import com.ixlanex.sync.events.JNotifyEventImpl;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Implementation of transforms for expand create events
 * 
 */
public class ExpandCreateTransformation implements ExpandTransformation {

  public List<JNotifyEvent> expand(JNotifyEvent event) {
      File file = event.getCurrentFullPath().toFile();
      // Checked on disk at expansion time; if the folder is already gone, isDirectory is false and
      // null is returned.
      boolean isFolder = file.isDirectory();
      if (event.getType() == JNotifyEvent.Type.CREATED && isFolder){
          List<JNotifyEvent> list = new ArrayList<JNotifyEvent>();
          // listFilesAndDirs includes the starting directory itself, which is why the loop skips
          // it.
          Collection<File> files = FileUtils.listFilesAndDirs(file, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
          for (File f: files){
              if (f.equals(file)){
                  continue;
              }
              Path p = Paths.get(f.getPath());
              // Paths are made relative to the sync root, not to the new folder: root /r, folder
              // /r/a and file /r/a/b.txt give a/b.txt.
              Path relPath = Paths.get(event.getRootPath()).relativize(p);
              // Each synthetic event keeps the watch id and creation time of the original event.
              JNotifyEvent syntEvent = new JNotifyEventImpl(JNotifyEvent.Type.CREATED, event.getWatchId(), event.getRootPath(), relPath.toString(), event.getEventCreationTime());
              list.add(syntEvent);
          }
          return list;
      }
      return null;
  }

}
