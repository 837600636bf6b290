/*
 * Runs lsof with field output and groups the open files it reports by path. getTreeInfo asks for
 * everything open under a directory tree and getFileInfo for a single path; both build a fresh
 * instance, since the parser keeps the current process and file in fields between lines. parse
 * reads one field per line, with the first character naming the field: a p line starts a process,
 * an f line starts a file under it, and later lines fill in whichever is current. Each file is
 * added to the result under its name as soon as that name line is read, so one path can collect
 * entries from several processes.
 */
package com.ixlanex.sync.v3.file.mac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacNativeFiles
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(MacNativeFiles.class);
    /**
     * Unknown access letters are absent here, so the file's mode ends up null.
     */
    private static final Map<String, FileAccessMode> FILE_ACCESS_MODES = new HashMap<String, FileAccessMode>();
    private static final Map<String, FileType> FILE_TYPES;
    
    static
        {
        FILE_ACCESS_MODES.put("r", FileAccessMode.read);
        FILE_ACCESS_MODES.put("w", FileAccessMode.write);
        FILE_ACCESS_MODES.put("u", FileAccessMode.readWrite);
        
        FILE_TYPES = new HashMap<String, FileType>();
        FILE_TYPES.put("DIR", FileType.directory);
        FILE_TYPES.put("REG", FileType.regularFile);
        FILE_TYPES.put("CHR", FileType.characterSpecialFile);
        FILE_TYPES.put("FIFO", FileType.firstInFirstOut);
        }
    
    public static Map<String, List<FileInfo>>  getTreeInfo(String path) throws IOException
        {
        LOGGER.debug("getTreeInfo " + path);
        
        // +D makes lsof search the whole directory tree, so the result can hold many paths.
        return new MacNativeFiles().getInfo("lsof", "-F", "+D", path);
        }
    
    @SuppressWarnings("unchecked")
    public static List<FileInfo> getFileInfo(String path) throws IOException
        {
        LOGGER.debug("getFileInfo " + path);
        
        // The result is keyed by the name lsof prints, so the list is found only if that name
        // equals the given path exactly; otherwise an empty list comes back.
        Map<String, List<FileInfo>> map = new MacNativeFiles().getInfo("lsof", "-F", "--", path);
        List<FileInfo> list = map.get(path);
        
        if (list == null)
            {
            list = Collections.EMPTY_LIST;
            }
        
        return list;
        }
    
    /**
     * Parser state: the process and file that later field lines fill in; both start null for each
     * new instance.
     */
    private ProcessInfo proc = null;
    private FileInfo file = null;
    
    private MacNativeFiles()
        {
        }
    
    private Map<String, List<FileInfo>> getInfo(String ...args) throws IOException
        {
        LOGGER.trace("getInfo " + Arrays.toString(args));
        
        // Only standard output is read; the child's error stream is left alone.
        Process p = new ProcessBuilder(args).start();
        
        try
            {
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())))
                {
                return parse(reader);
                }
            }
        finally
            {
            // Runs after the reader is closed, whether parsing finished or threw.
            p.destroy();
            }
        }
    
    private Map<String, List<FileInfo>> parse(BufferedReader reader) throws IOException
        {
        LOGGER.trace("parse");
        
        Map<String, List<FileInfo>> map = new HashMap<String, List<FileInfo>>();
        
        String line;
        
        while ((line = reader.readLine()) != null)
            {
            char type = line.charAt(0);
            String value = line.substring(1);
            
            switch(type)
                {
                case 'p':
                    // Logs the entry just finished before the new process replaces it; file is
                    // reset so later file fields cannot attach to the previous process.
                    output(proc, file);
                    proc = new ProcessInfo();
                    file = null;
                    break;
                    
                case 'f':
                    // A file descriptor line before any process line is malformed output and stops
                    // the parse with an exception.
                    checkProc();
                    output(proc, file);
                    file = new FileInfo(proc);
                    break;
                    
                case 'L':
                    checkProc();
                    proc.setUser(value);
                    break;
                    
                case 'c':
                    checkProc();
                    proc.setCommand(value);
                    break;
                    
                case 'n':
                    checkFile();
                    file.setPath(value);
                    // The file is stored here under its name and filled in further by later a and
                    // t lines, since the list holds the same object.
                    add(map, value, file);
                    break;
                    
                case 'a':
                    checkFile();
                    // Unmapped codes give null rather than an error.
                    file.setAccessMode(FILE_ACCESS_MODES.get(value));
                    break;
                    
                case 't':
                    checkFile();
                    file.setType(FILE_TYPES.get(value));
                    break;
                    
                // Other fields, such as the file descriptor value itself, are ignored.
                default:
                    break;
                }
            }
        
        // Logs the last entry, which no following p or f line has flushed.
        output(proc, file);
        
        return map;
        }
    
    /**
     * Appends to the list for the path, creating it on first use, so duplicate paths keep every
     * entry in read order.
     */
    private void add(Map map, String path, FileInfo fileInfo)
        {
        List<FileInfo> list = (List<FileInfo>)map.get(path);
        
        if (list == null)
            {
            list = new LinkedList<FileInfo>();
            map.put(path, list);
            }
        
        list.add(fileInfo);
        }
    
    private void checkProc()
        {
        if (proc == null)
            {
            throw new IllegalStateException("no proc");
            }
        }
    
    private void checkFile()
        {
        if (file == null)
            {
            throw new IllegalStateException("no file");
            }
        }
    
    /**
     * Trace logging only; the file is logged when one is current, otherwise the bare process.
     */
    private void output(ProcessInfo proc, FileInfo file)
        {
        if (file != null)
            {
            output(file);
            }
        else if (proc != null)
            {
            output(proc);
            }
        }
    
    private void output(ProcessInfo proc)
        {
        LOGGER.trace(proc.toString());
        }
    
    private void output(FileInfo file)
        {
        LOGGER.trace("  " + file);
        }
    }
