/*
 * Mutable record of one process from lsof output, holding its login name and command; both stay
 * null if lsof prints no such line. FileInfo objects point back to it.
 */
package com.ixlanex.sync.v3.file.mac;

public class ProcessInfo
    {
    private String user;
    private String command;
    
    public void setUser(String value)
        {
        user = value;
        }
    
    public void setCommand(String value)
        {
        command = value;
        }

    public String getUser()
        {
        return user;
        }

    public String getCommand()
        {
        return command;
        }
    
    public String toString()
        {
        return "ProcessInfo[" + user + "," + command + "]";
        }
    }
