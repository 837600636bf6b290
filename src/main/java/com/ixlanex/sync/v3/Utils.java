/*
 * Static helpers for slash-separated paths and file names.
 */
package com.ixlanex.sync.v3;

public class Utils
{
    /**
     * "/a/b.txt" gives "b.txt", a path without a slash is returned whole, and null gives null.
     */
    public static String toName(String path)
    {
        if (path == null)
        {
            return null;
        }

        int i = path.lastIndexOf("/");

        if (i < 0)
        {
            return path;
        }
        else
        {
            return path.substring(i+1);
        }
    }

    /**
     * null, "" and "/" give "", "/a/b" gives "/a", "/a" gives "" and "a" gives "/".
     */
    public static String toParent(String path)
    {
        if (path == null || path.equals("") || path.equals("/"))
        {
            return "";
        }

        int len = path.length();

        if (path.endsWith("/"))
        {
            path = path.substring(0, len-2);
        }

        int i = path.lastIndexOf("/");

        if (i < 0)
        {
            return "/";
        }
        else
        {
            return path.substring(0, i);
        }
    }

    public static String toExtension(String name)
    {
        // i < 1 treats names without a dot, or with only a leading dot, as having none: ".cfg"
        // gives "" and "a.tar.gz" gives "gz".
        int i = name.lastIndexOf('.');

        if (i < 1)
        {
            return "";
        }
        else
        {
            return name.substring(i+1);
        }
    }

    public static String stripExtension(String name)
    {
        // Same rule as toExtension: ".cfg" stays ".cfg" and "a.tar.gz" gives "a.tar".
        int i = name.lastIndexOf('.');

        if (i < 1)
        {
            return name;
        }
        else
        {
            return name.substring(0, i);
        }
    }

    /**
     * Avoids a doubled slash: ("/", "x") gives "/x" and ("/a", "x") gives "/a/x".
     */
    public static String join(String parentPath, String name)
    {
        if (parentPath.endsWith("/"))
        {
            return parentPath + name;
        }
        else
        {
            return parentPath + "/" + name;
        }
    }
}
