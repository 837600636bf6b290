// Stand-in for the content-repository server, for tests and tries only: the REST calls the client
// makes besides CMIS (registration, subscriptions, syncs, sync configuration, favourites).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.inmemory.storedobj.api.Folder;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.StoredObject;

/** Serves {@code /api/-default-/private/alfresco/versions/1/...} and the public favourites call. */
class SyncServlet extends HttpServlet {

    private static final String PRIVATE = "/-default-/private/alfresco/versions/1";
    private static final String PUBLIC = "/-default-/public/alfresco/versions/1";
    /** File names the client leaves out of syncs, as the client config call hands them out. */
    private static final List<String> IGNORE_PATTERNS = List.of(
            "Thumbs\\.db,IGNORE", "desktop\\.ini,IGNORE", "\\.~lock\\..*#,IGNORE");

    private final StubCmis cmis;
    private final SyncJournal journal;
    private final StubServer.Seed seed;
    /** Seed path of each favourite to its node id: a favourite follows its node when it is renamed or moved. */
    private final Map<String, String> favouriteIds = new HashMap<>();

    SyncServlet(StubCmis cmis, StubServer.Seed seed) {
        this.cmis = cmis;
        this.journal = cmis.journal;
        this.seed = seed;
        for (StubServer.Favourites favourites : seed.favourites.values()) {
            List<String> paths = new ArrayList<>(favourites.folders);
            favourites.sites.forEach(name -> paths.add(sitePath(name)));
            for (String path : paths) {
                StoredObject target = cmis.store.getObjectByPath(path, null);
                if (target != null) {
                    favouriteIds.put(path, target.getId());
                }
            }
        }
    }

    private static String sitePath(String name) {
        return "/" + StubCmis.SITES + "/" + name;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        String[] p;
        if (path.startsWith(PUBLIC + "/")) {
            p = path.substring(PUBLIC.length() + 1).split("/");
            if (is(request, "GET") && p.length == 3 && p[0].equals("people") && p[2].equals("favorites")) {
                favourites(request, response, p[1]);
                return;
            }
        } else if (path.startsWith(PRIVATE + "/")) {
            p = path.substring(PRIVATE.length() + 1).split("/");
            if (p[0].equals("config") && is(request, "GET") && p.length >= 2) {
                config(response, p);
                return;
            }
            if (p[0].equals("subscribers")) {
                subscribers(request, response, p);
                return;
            }
        }
        error(response, 404, "Not found: " + path);
    }

    private static boolean is(HttpServletRequest request, String method) {
        return request.getMethod().equals(method);
    }

    private void subscribers(HttpServletRequest request, HttpServletResponse response, String[] p)
            throws IOException {
        String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath();
        if (p.length == 1 && is(request, "POST")) {
            send(response, 201, subscriberEntry(journal.register(), base));
        } else if (p.length == 2 && is(request, "GET") && journal.isSubscriber(p[1])) {
            send(response, 200, subscriberEntry(p[1], base));
        } else if (p.length == 2 && is(request, "DELETE") && journal.unregister(p[1])) {
            response.setStatus(204);
        } else if (p.length == 3 && is(request, "POST") && p[2].equals("subscriptions")) {
            subscribe(request, response, p[1]);
        } else if (p.length == 4 && is(request, "DELETE") && p[2].equals("subscriptions")) {
            if (journal.unsubscribe(p[1], p[3])) {
                response.setStatus(204);
            } else {
                error(response, 404, "Unknown subscription " + p[3]);
            }
        } else if (p.length == 5 && is(request, "POST") && p[4].equals("sync")) {
            SyncJournal.Sync sync = journal.start(p[1], p[3]);
            JsonObject json = new JsonObject();
            json.addProperty("syncId", sync.id);
            json.addProperty("URL", request.getRequestURL() + "/" + sync.id);
            send(response, 201, json);
        } else if (p.length == 6 && p[4].equals("sync") && is(request, "GET") && journal.get(p[5]) != null) {
            SyncJournal.Sync sync = journal.get(p[5]);
            JsonObject json = new JsonObject();
            json.addProperty("status", sync.error == null ? "ready" : "error");
            json.addProperty("syncId", sync.id);
            if (sync.error == null) {
                json.add("changes", sync.changes);
            } else {
                json.addProperty("message", sync.error);
            }
            send(response, 200, json);
        } else if (p.length == 6 && p[4].equals("sync") && is(request, "DELETE") && journal.end(p[5])) {
            response.setStatus(204);
        } else {
            error(response, 404, "Not found: " + String.join("/", p));
        }
    }

    private static JsonObject subscriberEntry(String id, String base) {
        JsonObject syncService = new JsonObject();
        syncService.addProperty("id", "stand-in-sync-service");
        syncService.addProperty("uri", base);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.add("syncService", syncService);
        JsonObject json = new JsonObject();
        json.add("entry", entry);
        return json;
    }

    /** targetPath is "/" + company-home label + CMIS path of a folder. */
    private void subscribe(HttpServletRequest request, HttpServletResponse response, String subscriberId)
            throws IOException {
        JsonElement body = JsonParser.parseReader(request.getReader());
        JsonElement target = body.isJsonObject() ? body.getAsJsonObject().get("targetPath") : null;
        String label = "/" + cmis.store.getRootFolder().getName();
        String targetPath = target == null || target.isJsonNull() ? "" : target.getAsString();
        if (!journal.isSubscriber(subscriberId)) {
            error(response, 404, "Unknown subscriber " + subscriberId);
            return;
        }
        StoredObject folder = null;
        if (targetPath.equals(label) || targetPath.startsWith(label + "/")) {
            String cmisPath = targetPath.substring(label.length());
            cmisPath = cmisPath.length() > 1 && cmisPath.endsWith("/")
                    ? cmisPath.substring(0, cmisPath.length() - 1) : cmisPath;
            folder = cmis.store.getObjectByPath(cmisPath.isEmpty() ? "/" : cmisPath, null);
        }
        if (!(folder instanceof Folder)) {
            error(response, 404, "No folder at targetPath " + targetPath);
            return;
        }
        SyncJournal.Subscription s = journal.subscribe(subscriberId, folder.getId());
        JsonObject entry = new JsonObject();
        entry.addProperty("id", s.id);
        entry.addProperty("targetNodeId", s.targetId);
        entry.addProperty("targetPath", targetPath);
        entry.addProperty("subscriptionType", "BOTH");
        JsonObject json = new JsonObject();
        json.add("entry", entry);
        send(response, 201, json);
    }

    private void config(HttpServletResponse response, String[] p) throws IOException {
        JsonObject json = new JsonObject();
        if (p[1].equals("syncClient") && p.length == 3) {
            JsonArray patterns = new JsonArray();
            IGNORE_PATTERNS.forEach(patterns::add);
            json.add("ignorePatterns", patterns);
        } else if (p[1].equals("syncService") && p.length == 2) {
            JsonObject filters = new JsonObject();
            filters.add("filteredNodeTypes", new JsonArray());
            filters.add("filteredNodeAspects", new JsonArray());
            json.add("filters", filters);
        } else {
            error(response, 404, "Unknown config " + String.join("/", p));
            return;
        }
        send(response, 200, json);
    }

    /** where=(EXISTS(target/site)) lists the user's favourite sites, otherwise favourite folders. */
    private void favourites(HttpServletRequest request, HttpServletResponse response, String user)
            throws IOException {
        // Favourites come only from the seed, resolved once by the constructor, and this servlet
        // has no POST or DELETE for them, so they cannot be changed while it runs, unlike the real
        // server, whose public REST API also adds and removes favourites.
        if (user.equals("-me-")) {
            user = (String) request.getAttribute("user");
        }
        if (!seed.users.containsKey(user)) {
            error(response, 404, "Unknown person " + user);
            return;
        }
        String where = request.getParameter("where");
        // Any where clause without "target/site", or no where clause at all, lists the favourite
        // folders. The real API also filters on target/file and target/folder.
        boolean sites = where != null && where.contains("target/site");
        StubServer.Favourites favourites = seed.favourites.getOrDefault(user, new StubServer.Favourites());
        JsonArray entries = new JsonArray();
        for (String name : sites ? favourites.sites : favourites.folders) {
            String id = favouriteIds.get(sites ? sitePath(name) : name);
            StoredObject target = id == null ? null : cmis.store.getObjectById(id);
            if (target != null) {
                // Each entry carries only targetGuid. The real API's favourite entries also hold
                // the target object and a creation time.
                JsonObject entry = new JsonObject();
                entry.addProperty("targetGuid", target.getId());
                JsonObject wrapper = new JsonObject();
                wrapper.add("entry", entry);
                entries.add(wrapper);
            }
        }
        // No pagination object is returned beside the entries, unlike the list responses of the
        // real public REST API.
        JsonObject list = new JsonObject();
        list.add("entries", entries);
        JsonObject json = new JsonObject();
        json.add("list", list);
        send(response, 200, json);
    }

    private static void send(HttpServletResponse response, int status, JsonObject json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }

    private static void error(HttpServletResponse response, int status, String message) throws IOException {
        // The error body holds only statusCode and briefSummary. The real server's error object
        // also carries fields such as errorKey, stackTrace and descriptionURL.
        JsonObject error = new JsonObject();
        error.addProperty("statusCode", status);
        error.addProperty("briefSummary", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        send(response, status, json);
    }
}
