/*
 * Mutable record of one open file reported by lsof, linked to the process that holds it. The
 * process is fixed at construction; path, access mode and type are set one by one as their output
 * lines are parsed and stay null if that line never appears.
 */
package com.ixlanex.sync.v3.file.mac;

public class FileInfo
    {
    private final ProcessInfo process;
    private String path;
    private FileAccessMode mode;
    private FileType type;
    
    public FileInfo(ProcessInfo process)
        {
        this.process = process;
        }
        
    public void setPath(String value)
        {
        path = value;
        }
    
    public void setAccessMode(FileAccessMode mode)
        {
        this.mode = mode;
        }
    
    public void setType(FileType type)
        {
        this.type = type;
        }

    public ProcessInfo getProcess()
        {
        return process;
        }
    
    public String getPath()
        {
        return path;
        }

    public FileAccessMode getMode()
        {
        return mode;
        }

    public FileType getType()
        {
        return type;
        }

    public String toString()
        {
        return "FileInfo[" + path + "," + type + "," + mode + "]";
        }
    }
