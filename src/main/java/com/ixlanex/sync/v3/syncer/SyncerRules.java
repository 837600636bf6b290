/*
 * Turns the context's changes into tasks. Each change is matched against changes from the other
 * tree and against the other tree's current elements. handleChanges first expands subtree creates,
 * then runs handleChange on each change not yet consumed. handleChange walks an ordered chain of
 * rules, where the first matching rule returns a Task or a list of Tasks. Those tasks are appended
 * to the context's task list, and each change they consume is recorded in matched, so a paired
 * change is skipped when its own turn comes. The fields change and other carry state between
 * helpers: find sets other, and master() and slave() choose between the two depending on whether
 * the current change came from the master tree.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.ChangesWhere;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncer rules (declarative definition of how to handle changes using tasks).
 */
public class SyncerRules
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncerRules.class);

    /**
     * Sorts by plain path string. A parent's path is a prefix of its children's paths, so it sorts
     * before them: "/a" comes before "/a/b".
     */
    private final Comparator PARENT_FIRST_ELEMENT_COMPARATOR = new Comparator()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            Element a = (Element) o1;
            Element b = (Element) o2;
            return a.getPath().compareTo(b.getPath());
        }
    };

    private final SyncerContext context;

    /**
     * The membership checks here use Change equality and scan the list linearly.
     */
    private final List<Change> matched = new LinkedList<>();

    /**
     * Set for each change in turn, and read by every rule helper while that change is handled.
     */
    private Change change; // current change

    /**
     * Set only by find, so it holds the most recent match, or null when the last find failed.
     */
    private Change other; // temp that get replaced along the chain of "if"

    public SyncerRules(SyncerContext context)
    {
        this.context = context;
    }

    /**
     * Creates for whole subtrees are expanded first. Each change is handled on its own, and an
     * exception for one, other than cancellation, is logged without stopping the rest.
     */
    public void handleChanges()
    {
        // The expansion runs once, before the loop, so the synthetic creates pass through the same
        // rules and matching as real changes.
        for (Change c : expandCreateTreeChanges(context.getChanges()))
        {
            try
            {
                _handleChanges(c);
            }
            catch (SyncCancelledException e)
            {
                // Cancellation is rethrown so that it ends the whole run, while any other failure
                // only skips its own change.
                throw e;
            }
            catch (Exception e)
            {
                LOGGER.error("handleChanges "+c, e);
            }
        }
    }

    private void _handleChanges(Change c)
    {
        if (context.isCancelled())
        {
            LOGGER.debug("handleChanges cancelled");
            throw new SyncCancelledException();
        }

        change = c;

        if (isMatched(change))
        {
            LOGGER.debug("handleChanges already matched : " +change);
            return;
        }

        // Cleared so that a partner found for an earlier change cannot leak into master() or
        // slave() for this one.
        other = null;

        Object result = handleChange();

        // A null result adds no task, and the change stays unmatched.
        if (result == null)
        {
            LOGGER.error("handleChanges null returned : " +change);
        }
        else if (result instanceof Task)
        {
            LOGGER.debug("handleChanges one task : "+change);
            addTask((Task) result);
        }
        else if (result instanceof List)
        {
            List<Task> list = (List<Task>)result;
            LOGGER.debug("handleChanges "+list.size()+" tasks : "+change);
            for (Task task : list)
            {
                addTask(task);
            }
        }
    }

    private void addTask(Task task)
    {
        List<Task> tasks = context.getTasks();
        tasks.add(task);
        addMatches(task);
        LOGGER.trace("addTask "+tasks.size()+" : "+task.getName());
    }

    private void addMatches(Task task)
    {
        for (Change c : task.getChanges())
        {
            addMatch(c);
        }
    }

    private void addMatch(Change change)
    {
        LOGGER.trace("addMatch " + change);
        // A duplicate is logged but not added a second time.
        if (matched.contains(change))
        {
            LOGGER.error("***** already matched ***** " + change);
        }
        else
        {
            matched.add(change);
        }
    }

    private boolean isMatched(Change change)
    {
        return matched.contains(change);
    }

    /**
     * When the current change is from the slave, this returns other, which is null unless a find
     * has succeeded.
     */
    private Change master()
    {
        return change.getTreeIsMaster() ? change : other;
    }

    private Change slave()
    {
        return change.getTreeIsMaster() ?  other : change;
    }

    private String descriptionOf(Change change)
    {
        return (change.getTreeIsMaster() ? "master " : "slave ") + change.getChangeType().name();
    }

    /**
     * Starts a new query over all of the context's changes, taken relative to the current change,
     * and each rule narrows it with its own filters.
     */
    private ChangesWhere other()
    {
        return new ChangesWhere(context.getChanges(), change);
    }

    private boolean find(ChangesWhere where)
    {
        other = where.find();
        return other != null;
    }

    private Tree getOtherTree(Change change)
    {
        return context.getOtherTreeByName(change.getTreeName()); // todo cache these lookups
    }

    private Tree getTree(Change change)
    {
        return context.getTreeByName(change.getTreeName());
    }

    private Element getOtherElementByGuid(Change change)
    {
        return getOtherTree(change).getByGuid(change.getGuid(), false); // excluding deleted elements
    }

    private Element getOtherElementByPath(Change change)
    {
        return getOtherTree(change).getByPath(change.getToPath(), false); // excluding deleted elements
    }

    /**
     * Uses the tree opposite the current change field, not a tree derived from the element.
     */
    private Element getOtherParentElement(Element element)
    {
        return getOtherTree(change).getById(element.getParentId(), false); // excluding deleted elements
    }


    private String toName(Element element)
    {
        return Utils.toName(element.getPath());
    }

    // inserts synthetic master creates for the whole subtree before each createTree change
    private List<Change> expandCreateTreeChanges(List<Change> input)
    {
        LOGGER.trace("expandCreateTreeChanges enter");

        List<Change> output = new LinkedList<Change>();

        for (Change c : input)
        {
            if (c.getChangeType() == ChangeType.createTree)
            {
                output.addAll(masterCreateTreeChanges(c.getGuid()));
                output.add(c);
            }
            else
            {
                output.add(c);
            }
        }

        LOGGER.trace("expandCreateTreeChanges exit +"+(output.size()-input.size()));
        return output;
    }

    /**
     * Collects a synthetic master create for each element under the guid's path, sorted so that
     * parents come first. Any exception is logged, and whatever was collected before it is
     * returned, which can be an empty list.
     */
    private List<Change> masterCreateTreeChanges(String guid)
    {
        List<Change> output = new LinkedList<>();
        try
        {
            Tree master = context.getMasterTree();
            Element root = master.getByGuid(guid);
            Set<Element> set = context.getMasterTree().getElements(root.getPath());
            List<Element> list = new LinkedList(set);
            Collections.sort(list, PARENT_FIRST_ELEMENT_COMPARATOR);
            for (Element element : list)
            {
                Change create = ChangeUtils.syntheticMasterCreate(master, element.getGuid());
                output.add(create);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("masterCreateTreeChanges caught", e);
        }
        return output;
    }

    /**
     * Wraps each synthetic create in its own task with a single create operation, keeping the
     * parent-first order.
     */
    private List<Task> masterCreateTreeTasks(String guid)
    {
        List<Task> tasks =  new LinkedList<>();
        List<Change> changes = masterCreateTreeChanges(guid);
        for (Change c : changes)
        {
            tasks.add(new Task("createTree expansion").operation("create", c));
        }
        return tasks;
    }

    /**
     * Rules are tried in order, and the first match returns. Rules that pair the change with a
     * change from the other tree come first. Rules that compare it with the other tree's current
     * element by guid come next, then rules that compare by path. The last rule replays the change
     * unchanged.
     */
    private Object handleChange()
    {
        if (change.isCreate() && find(other().samePath().sameSize().isCreate()))
        {
            // link by path
            return new Task("link by path")
                    .consume(change, other)
                    .operation("link", master(), slave());
        }

        // Reached only when no create of the same size exists at the same path. The slave's
        // content is then linked and moved to the master's path.
        if (change.isCreate() && find(other().sameName().sameSize().isCreate()))
        {
            // link by name
            String path = master().getToPath();
            return new Task("link by name")
                    .consume(change, other)
                    .operation("link", master(), slave())
                    .operation("move", slave(), path);
        }

        if (change.isRemove() && find(other().sameGuid().isRemove()))
        {
            // skip concurrent remove
            return new Task("skip concurrent remove").consume(change, other);
        }

        // A remove paired with any other change to the same guid. A master remove conflicts the
        // slave's change. A slave remove recreates the master's content: the whole subtree for a
        // folder, or a single create for a file.
        if (change.isRemove() && find(other().sameGuid()))
        {
            // remove conflict
            if (change.getTreeIsMaster())
            {
                return new Task("conflict master remove / slave "+other.getChangeType())
                    .consume(change, other)
                    .operation("conflict", other);
            }
            else if (change.getElementType().isFolder())
            {
                List<Task> tasks = masterCreateTreeTasks(change.getGuid());
                tasks.add(new Task("conflict slave remove / master "+other.getChangeType()).consume(change));
                return tasks;
            }
            else
            {
                Change create = ChangeUtils.syntheticMasterCreate(context.getMasterTree(), change.getGuid());
                return new Task("conflict slave remove / master "+other.getChangeType())
                    .consume(change)
                    .operation(create);
            }
        }

        // A concurrent update keeps both versions: the slave's copy is conflicted and the master's
        // is created again.
        if (change.isUpdate() && find(other().sameGuid().isUpdate()))
        {
            // update conflict
            return new Task("conflict "+descriptionOf(change)+" / "+descriptionOf(other))
                    .consume(change, other)
                    .operation("conflict", slave())
                    .operation("create", master());
        }

        // Reached only after the same-size link rules, so this covers two creates at one path
        // whose sizes or types differ.
        if (change.isCreate() && find(other().samePath().anyType().isCreate()))
        {
            // create conflict
            return new Task("conflict "+descriptionOf(change)+" / "+descriptionOf(other))
                    .consume(change, other)
                    .operation("conflict", slave())
                    .operation("create", master());
        }

        if (change.isRename() && find(other().sameGuid().isRename()))
        {
            // rename#rename
            if (change.getTo().equals(other.getTo()))
            {
                // concurrent rename to same
                return new Task("skip concurrent rename to same")
                        .consume(change, other);
            }
            else if (change.getElementType().isFolder())
            {
                // concurrent rename to different (FOLDER)
                return new Task("master wins concurrent folder rename")
                        .consume(change, other)
                        .operation(master());
            }
            else
            {
                // concurrent rename to different (FILE)
                return new Task("conflict concurrent rename")
                        .consume(change, other)
                        .operation("conflict", slave())
                        .operation("create", master());
            }
        }

        if (change.isReparent() && find(other().sameGuid().isReparent()))
        {
            // reparent#reparent
            if (change.getTo().equals(other.getTo()))
            {
                // concurrent reparent to same
                return new Task("skip concurrent reparent to same")
                        .consume(change, other);
            }
            else if (change.getElementType().isFolder())
            {
                // concurrent reparent to different (FOLDER)
                return new Task("master wins concurrent folder reparent")
                        .consume(change, other)
                        .operation(master());
            }
            else
            {
                // concurrent reparent to different (FILE)
                return new Task("conflict concurrent reparent")
                        .consume(change, other)
                        .operation("conflict", slave())
                        .operation("create", master());
            }
        }

        // From here on the rules compare the change with the other tree's current state. No
        // earlier rule found a matching change from the other tree.
        Element targetElementByGuid = getOtherElementByGuid(change);
        boolean targetElementByGuidExists = targetElementByGuid != null;

        if (change.isCreate() && targetElementByGuidExists)
        {
            // skip already exists
            return new Task("skip create / already exists").consume(change);
        }

        if (change.isRename() && targetElementByGuidExists && toName(targetElementByGuid).equals(change.getTo()))
        {
            // skip already correct
            return new Task("skip rename / already correct").consume(change);
        }

        // Skips the reparent when the other tree's element already sits under the parent whose
        // guid is the change's "to" value.
        if (change.isReparent() && targetElementByGuidExists)
        {
            Element targetParent =  getOtherParentElement(targetElementByGuid);
            if (targetParent.getGuid().equals(change.getTo()))
            {
                // skip already correct
                return new Task("skip reparent / already correct").consume(change);
            }
        }

        if (change.isRemove() && !targetElementByGuidExists)
        {
            // remove : not found
            return new Task("skip remove / not found").consume(change);
        }

        // A non-create change whose guid is missing on the other side. From the master, the
        // subtree is recreated and the change consumed. From the slave, the change becomes a
        // conflict.
        if (!change.isCreate() && !targetElementByGuidExists)
        {
            if (change.getTreeIsMaster())
            {
                List<Task> tasks = masterCreateTreeTasks(change.getGuid());
                tasks.add(new Task("create because target not found in slave "+change.getChangeType()).consume(change));
                return tasks;
            }
            else
            {
                return new Task("conflict because target not found in master")
                    .consume(change)
                    .operation("conflict", change);
            }
        }

        String path = change.getToPath(); // use to path (not from path) in case it has moved on other side
        Element targetElementByPath = getOtherElementByPath(change);
        boolean targetElementByPathExists = targetElementByPath != null;

        // A create, rename or reparent whose destination path is taken on the other side by an
        // element that also has a change there. What happens depends on what the slave change was.
        if ((change.isCreate() || change.isRename() || change.isReparent()) && targetElementByPathExists && find(other().samePath().anyType()))
        {
            Change slave = slave();
            Change master = master();

            String label = "conflict " + descriptionOf(change) + " / " + descriptionOf(other);
            if (slave.isCreate())
            {
                // conflict slave create, then apply master
                return new Task(label)
                        .consume(change, other)
                        .operation("conflict", slave)
                        .operation(master);
            }
            else if (slave.getElementType().isFolder() && (slave.isRename() || slave.isReparent()))
            {
                // undo slave folder rename/move, then apply master
                return new Task(label)
                        .consume(change, other)
                        .operation("undo", slave)
                        .operation(master);
            }
            else
            {
                // conflict slave, recreate from master, then apply master
                Change create = ChangeUtils.syntheticMasterCreate(context.getMasterTree(), slave.getGuid());
                return new Task(label)
                        .consume(change, other)
                        .operation("conflict", slave)
                        .operation("create", create)
                        .operation(master);
            }
        }

        // The path is taken with no matching change. From the master, the existing content at that
        // path is conflicted and the change then created. From the slave, the slave change itself
        // is conflicted.
        if ((change.isCreate() || change.isRename() || change.isReparent()) && targetElementByPathExists)
        {
            // path already taken on the other side
            if (change.getTreeIsMaster())
            {
                return new Task("conflict path exists")
                        .consume(change)
                        .operation("conflictPath", path)
                        .operation("create", change);
            }
            else
            {
                return new Task("conflict path exists")
                        .consume(change)
                        .operation("conflict", change);
            }
        }

        // replay change
        return new Task(descriptionOf(change))
                .consume(change)
                .operation(change);
    }
}
