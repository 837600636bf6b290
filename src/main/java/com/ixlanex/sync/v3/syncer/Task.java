/*
 * Builder for one unit of sync work: a name, the changes it consumes on success, and an ordered
 * list of operations that SyncerTasks runs. Every mutator returns the task so calls can be
 * chained.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Change;

import java.util.LinkedList;
import java.util.List;

public class Task
{
    private static final Change[] NO_CHANGES = new Change[0];
    private String name;
    private Change[] changes = NO_CHANGES;
    private List<Operation> operations = new LinkedList<>();

    public Task(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return "Task[" + name + "]";
    }

    /**
     * Replaces the consumed changes rather than appending to them; the array is stored as passed,
     * and a null array reads back as empty.
     */
    public Task consume(Change... changes)
    {
        this.changes = changes;
        return this;
    }

    public Task operation(Change change)
    {
        operations.add(new Operation(change.getChangeType().name(), change));
        return this;
    }

    public Task operation(String methodName, Object... arguments)
    {
        operations.add(new Operation(methodName, arguments));
        return this;
    }

    public String getName()
    {
        return name;
    }

    public Change[] getChanges()
    {
        return changes == null ? NO_CHANGES : changes;
    }

    public List<Operation> getOperations()
    {
        return operations;
    }
}
