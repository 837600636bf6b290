package com.ixlanex.sync.v3.file;

import java.util.Objects;

import com.ixlanex.sync.v3.events.Event;

/**
 * A change seen by the file watcher; paths are relative to the watched root. Equal when all four
 * fields are, so expected events can be matched against seen ones.
 */
public class FileWatcherEvent extends Event
{
    public enum Type
    {
        created,
        deleted,
        updated,
        moved
    }

    private final Type type;
    private final String from;
    private final String to;

    public FileWatcherEvent(String source, Type type, String from, String to)
    {
        super(source);
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public Type getType()
    {
        return type;
    }

    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof FileWatcherEvent)) return false;
        FileWatcherEvent that = (FileWatcherEvent) o;
        return Objects.equals(getSource(), that.getSource()) && type == that.type
                && Objects.equals(from, that.from) && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getSource(), type, from, to);
    }

    @Override
    public String toString()
    {
        return "FileWatcherEvent[" + getSource() + "," + type + "," + from + "," + to + "]";
    }
}
