/*
 * Brings a TreeData in line with a newer view of its content, given as a path-to-attributes map, a
 * path-to-repository-node map or a ready list of changes. The map forms compare each entry with
 * the tree to build Diff records, collapse them through DiffCollapser, then apply them; the change
 * list becomes diffs one for one and is applied without collapsing. Applying walks the diffs in
 * order, skips those marked matched, and either calls the tree's create, update, remove and move
 * methods or emits events for subscription changes. All update paths append to the one diff list
 * held by the Updater.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.AttributesMap;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.LogUtils;
import com.ixlanex.sync.v3.PathSet;
import com.ixlanex.sync.v3.TreeData;
import com.ixlanex.sync.v3.TreeWalkRequestEvent;
import com.ixlanex.sync.v3.Utils;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.repos.ReposMoveSubscriptionEvent;
import com.ixlanex.sync.v3.repos.ReposNode;
import com.ixlanex.sync.v3.repos.ReposNodeMap;
import com.ixlanex.sync.v3.repos.ReposRemoveSubscriptionEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater
{
    private final Logger logger;
    private final TreeData tree;
    /**
     * Pending diffs in the order they were found; apply skips entries whose matched flag is set.
     */
    private final List<Diff> diffs = new LinkedList<>();
    private final PathSet paths;

    public Updater(TreeData tree, PathSet paths)
    {
        logger = LoggerFactory.getLogger(Updater.class.getName() + LogUtils.toSuffix(tree.getName()));
        this.tree = tree;
        this.paths = paths;
        logger.trace("<init> " + tree.getName() + ", " + paths);
    }

    /**
     * Update tree elements from attributes map.
     *
     * @param map attributes map
     */
    public void update(AttributesMap map)
    {
        // Collapsing has to see the complete diff list before apply runs, since apply honours the
        // matched flag it may set.
        diff(map);
        new DiffCollapser(diffs).collapse();
        apply();
    }

    /**
     * Update tree elements from repository node map.
     *
     * @param map repository node map
     */
    public void update(ReposNodeMap map)
    {
        diff(map);
        new DiffCollapser(diffs).collapse();
        apply();
    }

    /**
     * Update tree elements from given changes.
     *
     * @param changes list of changes, order is preserved
     */
    public void update(List<Change> changes)
    {
        logger.trace("update " + changes.size() + " changes");

        // Each change becomes one diff with its guid, target path, from and to values and target
        // attributes, so move, rename, reparent and subscription diffs, which the map comparisons
        // never produce, reach apply only through here.
        for (Change change : changes)
        {
            final Diff diff = new Diff(change.getChangeType(), change.getGuid(), change.getToPath(), change.getFrom(), change.getTo(), change.getToAttributes());
            diffs.add(diff);
        }

        apply();
    }

    /**
     * The first loop only traces the input. The second skips paths the tree's filter ignores and
     * finds elements by path alone, since this map carries no guid, so creates from it get a null
     * guid.
     */
    private void diff(AttributesMap map)
    {
        logger.trace("diff " + map.size());

        for (Map.Entry<String, Attributes> entry : map.entrySet())
        {
            final String path = entry.getKey();
            final Attributes eventAttributes = entry.getValue();
            logger.trace("diff '" + path + "' : " + eventAttributes);
        }

        for (Map.Entry<String, Attributes> entry : map.entrySet())
        {
            final String path = entry.getKey();

            if (tree.getPathFilter().shouldIgnore(path))
            {
                logger.trace("diff '" + path + "' : ignore");
                continue;
            }

            final Attributes eventAttributes = entry.getValue();
            final String guid = null;
            final Element element = tree.getByPath(path, false);

            diff(path, guid, eventAttributes, element);
        }
    }

    /**
     * Each node may carry a guid, so the element is found by guid first, matching it even if its
     * path changed, and by path only when there is no guid or no element has it.
     */
    private void diff(ReposNodeMap map)
    {
        logger.trace("diff " + map.size());

        for (Map.Entry<String, ReposNode> entry : map.entrySet())
        {
            final String path = entry.getKey();
            final ReposNode node = entry.getValue();
            logger.trace("diff '" + path + "' : " + node);
        }

        for (Map.Entry<String, ReposNode> entry : map.entrySet())
        {
            final String path = entry.getKey();

            if (tree.getPathFilter().shouldIgnore(path))
            {
                logger.trace("diff '" + path + "' : ignore");
                continue;
            }

            final ReposNode node = entry.getValue();
            final Attributes eventAttributes = node.getAttributes();
            final String guid = node.getGuid();

            Element element = null;
            if (guid != null)
            {
                element = tree.getByGuid(guid, false);
            }
            if (element == null)
            {
                element = tree.getByPath(path, false);
            }

            diff(path, guid, eventAttributes, element);
        }
    }

    /**
     * Without an element, existing attributes give a create and anything else gives nothing. With
     * an element, absent or non-existent attributes give a remove, a changed element type gives a
     * remove then a create at the same path, and an equal type gives an update only for files.
     */
    private void diff(String path, String guid, Attributes eventAttributes, Element element)
    {
        if (element == null)
        {
            if (eventAttributes != null && eventAttributes.exists())
            {
                logger.trace("diff '" + path + "' : create");
                diffs.add(new Diff(ChangeType.create, guid, path, eventAttributes));
            }

        }
        else
        {
            final Attributes treeAttributes = element.getAttributes();

            if (eventAttributes != null && eventAttributes.exists())
            {
                final ElementType treeType = treeAttributes.getType();
                final ElementType eventType = eventAttributes.getType();

                if (!treeType.equals(eventType))
                {
                    logger.error("diff '" + path + "' : type changed " + treeType + " -> " + eventType);
                    // The remove keeps the tree element's own guid while the create uses the
                    // incoming guid, which is null for attributes-map input.
                    diffs.add(new Diff(ChangeType.remove, element.getGuid(), path, treeAttributes));
                    diffs.add(new Diff(ChangeType.create, guid, path, eventAttributes));
                }
                else
                {
                    // Skipped only when the tree copy is at least as recent and the same size; for
                    // example tree modified 100 size 10 against event modified 90 size 12 still
                    // updates, because the size differs.
                    if (treeAttributes.getModified() >= eventAttributes.getModified() &&
                            treeAttributes.getSize() == eventAttributes.getSize())
                    {
                        logger.trace("diff '" + path + "' : skip old update");
                    }
                    else
                    {
                        if (treeAttributes.isFile())
                        {
                            logger.trace("diff '" + path + "' : file update");
                            diffs.add(new Diff(ChangeType.update, guid, path, eventAttributes));
                        }
                        else
                        {
                            logger.trace("diff '" + path + "' : skip directory update");
                        }
                    }
                }
            }
            else
            {
                logger.trace("diff '" + path + "' : remove");
                // This remove carries the incoming guid, which may be null; applyNormal then
                // removes the given path instead of looking up the element's current path.
                diffs.add(new Diff(ChangeType.remove, guid, path, treeAttributes));
            }
        }
    }

    /**
     * Traces all pending diffs first, then applies them in list order. Each diff runs in its own
     * try block, so a failing diff is logged and the rest still apply; diffs whose type is an
     * event are emitted instead of applied to the tree.
     */
    private void apply()
    {
        logger.trace("apply");

        for (Diff diff : diffs)
        {
            if (diff.matched)
            {
                continue;
            }
            logger.trace("    " + diff);
        }

        for (Diff diff : diffs)
        {
            if (diff.matched)
            {
                continue;
            }

            logger.trace("apply " + diff);

            try
            {
                if (diff.type.isEvent())
                {
                    raiseEvent(diff);
                }
                else
                {
                    applyNormal(diff);
                }
            }
            catch (Exception e)
            {
                logger.error("apply caught", e);
            }
        }
    }

    private void applyNormal(Diff diff)
    {
        // Apart from create and createTree, a diff with a guid acts on the element's current path
        // found by guid, not the recorded path. For example, an update for guid g whose element
        // now sits at /new/f updates /new/f even if the diff says /old/f.
        final String path = (diff.type == ChangeType.create || diff.type == ChangeType.createTree) || null == diff.guid ? diff.path : tree.getByGuid(diff.guid).getPath();

        switch (diff.type)
        {
            case createTree:
                // createTree does not create anything itself; it asks, through an event, for the
                // subtree at the diff path to be walked again.
                tree.getEvents().emit(new TreeWalkRequestEvent(tree.getSource(), diff.path));
                break;

            case create:
                tree.create(diff.path, diff.guid, diff.attributes);
                break;

            case update:
                tree.update(path, diff.attributes);
                break;

            case remove:
                tree.remove(path);
                break;

            case move:
                tree.move(path, diff.to, diff.attributes);
                break;

            case rename:
                // For a rename, to holds a bare name placed under the parent of the recorded diff
                // path, not of the resolved path.
                final String rename_to = Utils.toParent(diff.path) + "/" + diff.to;
                tree.move(path, rename_to, diff.attributes);
                break;

            case reparent:
                // For a reparent, to is the guid of the new parent; the element keeps its name and
                // moves under that parent's current path.
                final String reparent_to = Utils.join(tree.getByGuid(diff.to).getPath(), Utils.toName(path));
                tree.move(path, reparent_to, diff.attributes);
                break;

            default:
                error(diff);
                break;
        }
    }

    /**
     * Subscription diffs become repository events from the tree's source instead of tree edits; a
     * move passes the from and to values, while a remove passes only the source.
     */
    private void raiseEvent(Diff diff)
    {
        final Events events = tree.getEvents();
        final String source = tree.getSource();

        switch (diff.type)
        {
            case moveSubscription:
                events.emit(new ReposMoveSubscriptionEvent(source, diff.from, diff.to));
                break;

            case removeSubscription:
                events.emit(new ReposRemoveSubscriptionEvent(source));
                break;

            default:
                error(diff);
                break;
        }
    }

    private void error(Diff diff)
    {
        logger.error("*****     unhandled type: " + diff + "     *****");
    }
}
