// Stand-in for the content-repository server, for tests and tries only: subscribers, subscriptions
// and the change lists of the sync service, computed from the stand-in's own journal of CMIS writes.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.chemistry.opencmis.inmemory.storedobj.api.Content;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Fileable;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Folder;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.ObjectStore;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.StoredObject;

/**
 * Each subscription keeps the tree as its client last saw it: the whole repository at its committed
 * cursor, with the writes that carried its own client id already applied. A sync compares that with
 * the repository now; the journal's sequence numbers put the changes in the order they happened, and
 * paths are those the client has after applying the changes before. Ending a sync commits the cursor.
 */
class SyncJournal {

    static final int CREATE = 0, MOVE = 1, RENAME = 2, UPDATE = 3, DELETE = 4;

    /** One folder or document as the client knows it. cv counts content writes. */
    static final class Node {
        String id, parent, name;
        boolean folder;
        long mod, size;
        int cv;

        Node copy() {
            Node n = new Node();
            n.id = id; n.parent = parent; n.name = name; n.folder = folder; n.mod = mod; n.size = size; n.cv = cv;
            return n;
        }
    }

    static final class Subscription {
        final String id, subscriberId, targetId;
        Map<String, Node> known;

        Subscription(String id, String subscriberId, String targetId, Map<String, Node> known) {
            this.id = id; this.subscriberId = subscriberId; this.targetId = targetId; this.known = known;
        }
    }

    static final class Sync {
        final String id, subscriptionId;
        final JsonArray changes;
        final String error;
        Map<String, Node> result;

        Sync(String id, String subscriptionId, JsonArray changes, Map<String, Node> result, String error) {
            this.id = id; this.subscriptionId = subscriptionId; this.changes = changes; this.result = result;
            this.error = error;
        }
    }

    private final ObjectStore store;
    private long seq;
    /** Per node, the sequence number of its last journal entry of each kind. */
    private final Map<String, long[]> seqs = new HashMap<>();
    private final Map<String, Integer> contentVersions = new HashMap<>();
    /** Subscriber id to its subscriptions by id. */
    private final Map<String, Map<String, Subscription>> subscribers = new LinkedHashMap<>();
    private final Map<String, Sync> syncs = new HashMap<>();

    SyncJournal(ObjectStore store) {
        this.store = store;
    }

    // ---- journal of CMIS writes ----

    /** A create, move, rename or update of one node; content tells whether its content was written. */
    synchronized void record(String clientId, int kind, String id, boolean content) {
        if (content) {
            contentVersions.merge(id, 1, Integer::sum);
        }
        seqs.computeIfAbsent(id, k -> new long[5])[kind] = ++seq;
        Node now = read(store.getObjectById(id), null);
        for (Map<String, Node> view : ownViews(clientId)) {
            Node k = view.get(id);
            if (kind == CREATE) {
                view.put(id, now.copy());
            } else if (k != null) {
                k.mod = now.mod;
                if (kind == MOVE) {
                    k.parent = now.parent;
                } else if (kind == RENAME) {
                    k.name = now.name;
                } else if (content) {
                    k.size = now.size;
                    k.cv = now.cv;
                }
            }
        }
    }

    /** Deleted nodes, the topmost first. */
    synchronized void deleted(String clientId, List<String> ids) {
        seq++;
        for (String id : ids) {
            seqs.computeIfAbsent(id, k -> new long[5])[DELETE] = seq;
        }
        for (Map<String, Node> view : ownViews(clientId)) {
            if (!ids.isEmpty()) {
                removeSubtree(view, ids.get(0));
            }
            view.keySet().removeAll(ids);
        }
    }

    /** The node and everything below it, as stored now. */
    synchronized List<String> subtree(String id) {
        List<String> ids = new ArrayList<>();
        StoredObject top = store.getObjectById(id);
        if (top != null) {
            ids.add(id);
            if (top instanceof Folder) {
                ids.addAll(walk((Folder) top, new LinkedHashMap<>()).keySet());
            }
        }
        return ids;
    }

    /** The views a write by this client id goes straight into: its subscription and that one's open syncs. */
    private List<Map<String, Node>> ownViews(String clientId) {
        List<Map<String, Node>> views = new ArrayList<>();
        Subscription s = clientId == null ? null : find(clientId);
        if (s != null) {
            views.add(s.known);
            for (Sync sync : syncs.values()) {
                if (sync.subscriptionId.equals(clientId) && sync.result != null) {
                    views.add(sync.result);
                }
            }
        }
        return views;
    }

    // ---- repository state ----

    private Node read(StoredObject object, String parent) {
        Node n = new Node();
        n.id = object.getId();
        n.name = object.getName();
        n.folder = object instanceof Folder;
        n.parent = parent;
        if (parent == null && object instanceof Fileable && !((Fileable) object).getParentIds().isEmpty()) {
            n.parent = ((Fileable) object).getParentIds().get(0);
        }
        n.mod = object.getModifiedAt().getTimeInMillis();
        n.size = -1;
        if (object instanceof Content && ((Content) object).hasContent()) {
            n.size = ((Content) object).getContent().getLength();
        }
        n.cv = contentVersions.getOrDefault(n.id, 0);
        return n;
    }

    private Map<String, Node> walk(Folder top, Map<String, Node> into) {
        Deque<Folder> todo = new ArrayDeque<>();
        todo.push(top);
        while (!todo.isEmpty()) {
            Folder folder = todo.pop();
            for (Fileable child : store.getChildren(folder, -1, -1, null, false).getChildren()) {
                into.put(child.getId(), read(child, folder.getId()));
                if (child instanceof Folder) {
                    todo.push((Folder) child);
                }
            }
        }
        return into;
    }

    private Map<String, Node> snapshot() {
        Folder root = store.getRootFolder();
        Map<String, Node> all = new HashMap<>();
        all.put(root.getId(), read(root, null));
        return walk(root, all);
    }

    private static Map<String, Node> copy(Map<String, Node> map) {
        Map<String, Node> copy = new HashMap<>();
        map.forEach((id, n) -> copy.put(id, n.copy()));
        return copy;
    }

    /** CMIS path of a node in a view ("/" for the root), null if its chain is broken or loops. */
    private static String path(Map<String, Node> view, String id) {
        StringBuilder path = new StringBuilder();
        Node n = view.get(id);
        for (int depth = 0; n != null && n.parent != null; depth++) {
            if (depth > view.size()) {
                return null;
            }
            path.insert(0, "/" + n.name);
            n = view.get(n.parent);
        }
        return n == null ? null : path.length() == 0 ? "/" : path.toString();
    }

    private static void removeSubtree(Map<String, Node> view, String top) {
        Set<String> gone = new HashSet<>();
        for (String id : view.keySet()) {
            int depth = 0;
            for (Node n = view.get(id); n != null && depth++ <= view.size(); n = view.get(n.parent)) {
                if (n.id.equals(top)) {
                    gone.add(id);
                    break;
                }
            }
        }
        view.keySet().removeAll(gone);
    }

    // ---- subscribers and subscriptions ----

    synchronized String register() {
        String id = UUID.randomUUID().toString();
        subscribers.put(id, new LinkedHashMap<>());
        return id;
    }

    synchronized boolean isSubscriber(String subscriberId) {
        return subscribers.containsKey(subscriberId);
    }

    synchronized boolean unregister(String subscriberId) {
        return subscribers.remove(subscriberId) != null;
    }

    /** A new subscription whose cursor is now, or null for an unknown subscriber. */
    synchronized Subscription subscribe(String subscriberId, String targetId) {
        Map<String, Subscription> subscriptions = subscribers.get(subscriberId);
        if (subscriptions == null) {
            return null;
        }
        Subscription s = new Subscription(UUID.randomUUID().toString(), subscriberId, targetId, snapshot());
        subscriptions.put(s.id, s);
        return s;
    }

    synchronized boolean unsubscribe(String subscriberId, String subscriptionId) {
        Map<String, Subscription> subscriptions = subscribers.get(subscriberId);
        return subscriptions != null && subscriptions.remove(subscriptionId) != null;
    }

    private Subscription find(String subscriptionId) {
        for (Map<String, Subscription> subscriptions : subscribers.values()) {
            if (subscriptions.containsKey(subscriptionId)) {
                return subscriptions.get(subscriptionId);
            }
        }
        return null;
    }

    // ---- syncs ----

    /** Computes the changes now; an unknown subscription gives a sync that reports the error. */
    synchronized Sync start(String subscriberId, String subscriptionId) {
        Map<String, Subscription> subscriptions = subscribers.get(subscriberId);
        Subscription s = subscriptions == null ? null : subscriptions.get(subscriptionId);
        String id = UUID.randomUUID().toString();
        // A sync never ended is superseded: its changes are computed again.
        syncs.values().removeIf(x -> x.subscriptionId.equals(subscriptionId));
        Sync sync = s == null
                ? new Sync(id, subscriptionId, null, null,
                        "The following subscriptionIds are unknown: [" + subscriptionId + "]")
                : compute(id, s);
        syncs.put(id, sync);
        return sync;
    }

    synchronized Sync get(String syncId) {
        return syncs.get(syncId);
    }

    /** Commits the sync's view as its subscription's cursor. */
    synchronized boolean end(String syncId) {
        Sync sync = syncs.remove(syncId);
        if (sync == null) {
            return false;
        }
        Subscription s = find(sync.subscriptionId);
        if (s != null && sync.result != null) {
            s.known = sync.result;
        }
        return true;
    }

    private static final class Candidate {
        final String id;
        final int kind;
        final long key;

        Candidate(String id, int kind, long key) {
            this.id = id; this.kind = kind; this.key = key;
        }
    }

    private Sync compute(String syncId, Subscription s) {
        Map<String, Node> now = snapshot();
        Map<String, Node> view = copy(s.known);
        String label = store.getRootFolder().getName();
        JsonArray out = new JsonArray();
        String target = path(view, s.targetId);
        if (target == null) {
            return new Sync(syncId, s.id, out, now, null);
        }
        String prefix = target.equals("/") ? "/" : target + "/";
        Emitter emit = new Emitter(view, now, out, label, prefix);

        // The target or an ancestor deleted, moved or renamed: that change alone, the rest comes later.
        List<String> chain = new ArrayList<>();
        for (Node n = view.get(s.targetId); n != null && n.parent != null; n = view.get(n.parent)) {
            chain.add(0, n.id);
        }
        for (String id : chain) {
            Node k = view.get(id), c = now.get(id);
            String from = path(view, id) + "/";
            if (c == null) {
                out.add(change("DELETE_REPOS", k, label, from, null, k.parent, null));
                return new Sync(syncId, s.id, out, now, null);
            }
            boolean moved = !Objects.equals(k.parent, c.parent);
            if (moved || !k.name.equals(c.name)) {
                String oldParent = k.parent;
                if (moved) {
                    emit.quietly(c.parent);
                    k.parent = c.parent;
                } else {
                    k.name = c.name;
                }
                out.add(change(moved ? "MOVE_REPOS" : "RENAME_REPOS", c, label, from, path(view, id) + "/",
                        oldParent, k.parent));
                return new Sync(syncId, s.id, out, view, null);
            }
        }

        List<Candidate> candidates = new ArrayList<>();
        Set<String> ids = new HashSet<>(view.keySet());
        ids.addAll(now.keySet());
        for (String id : ids) {
            Node k = view.get(id), c = now.get(id);
            long[] q = seqs.getOrDefault(id, new long[5]);
            if (k == null) {
                candidates.add(new Candidate(id, CREATE, Math.max(q[CREATE], Math.max(q[MOVE], q[RENAME]))));
            } else if (c == null) {
                if (k.parent == null || !view.containsKey(k.parent) || now.containsKey(k.parent)) {
                    candidates.add(new Candidate(id, DELETE, q[DELETE]));
                }
            } else {
                boolean moved = !Objects.equals(k.parent, c.parent), renamed = !k.name.equals(c.name);
                if (moved) {
                    candidates.add(new Candidate(id, MOVE, q[MOVE]));
                }
                if (renamed) {
                    candidates.add(new Candidate(id, RENAME, moved ? Math.max(q[MOVE], q[RENAME]) : q[RENAME]));
                }
                if (!k.folder && (k.cv != c.cv || k.mod != c.mod && !moved && !renamed)) {
                    candidates.add(new Candidate(id, UPDATE, q[UPDATE]));
                }
            }
        }
        candidates.sort(Comparator.comparingLong((Candidate x) -> x.key).thenComparingInt(x -> x.kind));
        for (Candidate x : candidates) {
            Node k = view.get(x.id), c = now.get(x.id);
            if (k == null && x.kind != CREATE) {
                continue;
            }
            switch (x.kind) {
                case CREATE:
                    emit.create(x.id);
                    break;
                case DELETE: {
                    String from = path(view, x.id);
                    removeSubtree(view, x.id);
                    if (emit.inside(from)) {
                        out.add(change("DELETE_REPOS", k, label, from, null, k.parent, null));
                    }
                    break;
                }
                case MOVE:
                case RENAME: {
                    String from = path(view, x.id), oldParent = k.parent;
                    if (x.kind == MOVE) {
                        emit.create(c.parent);
                        k.parent = c.parent;
                    } else {
                        k.name = c.name;
                    }
                    String to = path(view, x.id);
                    if (emit.inside(from) || emit.inside(to)) {
                        out.add(change(x.kind == MOVE ? "MOVE_REPOS" : "RENAME_REPOS", c, label, from, to,
                                oldParent, k.parent));
                    }
                    break;
                }
                default: {
                    k.cv = c.cv;
                    k.mod = c.mod;
                    k.size = c.size;
                    String at = path(view, x.id);
                    if (emit.inside(at)) {
                        out.add(change("UPDATE_REPOS", c, label, at, null, c.parent, null));
                    }
                }
            }
        }
        return new Sync(syncId, s.id, out, now, null);
    }

    /** Puts new nodes into the view, parents first, and emits a CREATE for those inside the target. */
    private static final class Emitter {
        final Map<String, Node> view, now;
        final JsonArray out;
        final String label, prefix;
        boolean quiet;

        Emitter(Map<String, Node> view, Map<String, Node> now, JsonArray out, String label, String prefix) {
            this.view = view; this.now = now; this.out = out; this.label = label; this.prefix = prefix;
        }

        boolean inside(String path) {
            return path != null && path.startsWith(prefix) && path.length() > prefix.length();
        }

        void quietly(String id) {
            quiet = true;
            create(id);
            quiet = false;
        }

        void create(String id) {
            Node c = id == null ? null : now.get(id);
            if (c == null || view.containsKey(id)) {
                return;
            }
            create(c.parent);
            view.put(id, c.copy());
            String at = path(view, id);
            if (!quiet && inside(at)) {
                out.add(change("CREATE_REPOS", c, label, at, null, c.parent, null));
            }
        }
    }

    private static JsonObject change(String type, Node n, String label, String path, String toPath, String parent,
            String toParent) {
        JsonObject change = new JsonObject();
        change.addProperty("type", type);
        change.addProperty("nodeId", n.id);
        change.addProperty("path", full(label, path, n.folder));
        if (toPath != null) {
            change.addProperty("toPath", full(label, toPath, n.folder));
        }
        change.addProperty("nodeType", n.folder ? "cm:folder" : "cm:content");
        change.add("parentNodeIds", ids(parent));
        change.add("toParentNodeIds", ids(toParent));
        change.addProperty("nodeTimestamp", n.mod);
        change.addProperty("size", n.folder ? -1 : n.size);
        return change;
    }

    /** "/" + label + CMIS path, folders ending in "/". */
    private static String full(String label, String path, boolean folder) {
        String full = "/" + label + (path.equals("/") ? "" : path);
        return folder && !full.endsWith("/") ? full + "/" : full;
    }

    private static JsonArray ids(String id) {
        JsonArray array = new JsonArray();
        if (id != null) {
            array.add(id);
        }
        return array;
    }
}
