package com.ixlanex.sync.v3.file;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps JNotify watch calls. A failed add throws a RuntimeException; a failed remove is logged.
 */
public class FileJNotifyUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileJNotifyUtils.class);
    
    /**
     * add
     * 
     * @param rootPath
     * @param listener
     * @return
     */
    public static int add(String rootPath, JNotifyListener listener)
    {
        try
        {
            // The returned id is the handle that remove expects, so it must be kept to stop the
            // watch.
            int id = JNotify.addWatch(rootPath, JNotify.FILE_ANY, true, listener);
            LOGGER.debug("add "+rootPath+" => "+id);
            return id;
        }
        catch (JNotifyException e)
        {
            throw new RuntimeException(e);
        }
    }
        
    /**
     * remove
     * 
     * @param id
     */
    public static void remove(int id)
    {
        try
        {
            LOGGER.debug("remove "+id);
            JNotify.removeWatch(id);
        }
        catch (JNotifyException e)
        {
            // JNotify can hold a subfolder created during its scan twice: it removes the rest, then fails on the copy
            LOGGER.warn("remove " + id + ": " + e.getMessage());
        }
    }
}
