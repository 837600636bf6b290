// Stand-in for the content-repository server, for tests and tries only: the CMIS side, Apache
// Chemistry's InMemory repository behind a thin wrapper for what the client needs and it lacks.
package stub.server;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractServiceFactory;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.inmemory.ConfigConstants;
import org.apache.chemistry.opencmis.inmemory.DummyCallContext;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.ObjectStore;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.StoredObject;
import org.apache.chemistry.opencmis.inmemory.types.DocumentTypeCreationHelper;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.apache.chemistry.opencmis.server.support.TypeManager;
import org.apache.chemistry.opencmis.server.support.wrapper.AbstractCmisServiceWrapper;

/**
 * Service factory handed to the browser-binding servlet. Every service it gives out wraps an
 * InMemory service and reports its writes to the {@link SyncJournal}.
 */
class StubCmis extends AbstractServiceFactory {

    static final String REPO = "-default-";
    /** cmis:name of the root folder, the label the client puts before every CMIS path. */
    static final String LABEL = "Company Home";
    static final String SITES = "Sites";
    static final String SHARED = "Shared";
    static final String USER_HOMES = "User Homes";
    static final String DOCLIB = "documentLibrary";

    private static final Pattern CONTAINS_PATH = Pattern.compile("CONTAINS\\s*\\(\\s*'PATH:\"([^\"]*)\"'\\s*\\)");
    private static final Map<String, String> PATH_NAMES = Map.of(
            "app:shared", SHARED, "app:user_homes", USER_HOMES, "st:sites", SITES);

    private final InMemoryServiceFactoryImpl inMemory = new InMemoryServiceFactoryImpl();
    final ObjectStore store;
    final SyncJournal journal;

    StubCmis(StubServer.Seed seed) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(ConfigConstants.REPOSITORY_ID, REPO);
        inMemory.init(parameters);
        store = inMemory.getStoreManger().getObjectStore(REPO);
        store.getRootFolder().setName(LABEL);
        addTypes(inMemory.getStoreManger().getTypeManager(REPO));
        journal = new SyncJournal(store);
        seed(seed);
    }

    private static void addTypes(TypeManager types) {
        TypeDefinitionFactory factory = DocumentTypeCreationHelper.getTypeDefinitionFactory();
        TypeDefinition folder = types.getTypeById("cmis:folder").getTypeDefinition();
        TypeDefinition secondary = types.getTypeById("cmis:secondary").getTypeDefinition();
        MutableTypeDefinition titled = type(factory, secondary, "P:cm:titled", "cm:titled");
        titled.addPropertyDefinition(factory.createPropertyDefinition("cm:title", "Title", null, PropertyType.STRING,
                Cardinality.SINGLE, Updatability.READWRITE, false, false, true, true));
        for (TypeDefinition type : List.of(type(factory, folder, "F:st:sites", "st:sites"), titled,
                type(factory, secondary, "P:devicesync:deviceSynced", "devicesync:deviceSynced"))) {
            types.addTypeDefinition(type, true);
        }
    }

    private static MutableTypeDefinition type(TypeDefinitionFactory factory, TypeDefinition parent, String id,
            String queryName) {
        MutableTypeDefinition type = factory.createChildTypeDefinition(parent, id, queryName, queryName, queryName,
                null, false, CmisVersion.CMIS_1_1);
        // InMemory's type classes set the query name from the id: set it again.
        type.setQueryName(queryName);
        type.setLocalName(queryName);
        return type;
    }

    /** Sites, Shared, User Homes with one folder per user, and the seed's extra folders. */
    private void seed(StubServer.Seed seed) {
        CmisService service = inMemory.getService(new DummyCallContext("System"));
        String root = store.getRootFolder().getId();
        String sites = folder(service, root, SITES, "F:st:sites", null);
        folder(service, root, SHARED, "cmis:folder", null);
        String homes = folder(service, root, USER_HOMES, "cmis:folder", null);
        for (String user : seed.users.keySet()) {
            folder(service, homes, user, "cmis:folder", null);
        }
        for (Map.Entry<String, String> site : seed.sites.entrySet()) {
            folder(service, folder(service, sites, site.getKey(), "cmis:folder", site.getValue()), DOCLIB,
                    "cmis:folder", null);
        }
        for (String path : seed.folders) {
            String parent = root;
            for (String name : path.substring(1).split("/")) {
                StoredObject child = store.getObjectByPath(pathOf(parent) + "/" + name, null);
                parent = child != null ? child.getId() : folder(service, parent, name, "cmis:folder", null);
            }
        }
        service.close();
    }

    private String pathOf(String folderId) {
        String path = store.getFolderPath(folderId);
        return "/".equals(path) ? "" : path;
    }

    private static String folder(CmisService service, String parent, String name, String type, String title) {
        List<PropertyData<?>> list = new ArrayList<>();
        list.add(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, type));
        list.add(new PropertyStringImpl(PropertyIds.NAME, name));
        if (title != null) {
            list.add(new PropertyIdImpl(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, List.of("P:cm:titled")));
            list.add(new PropertyStringImpl("cm:title", title));
        }
        return service.createFolder(REPO, new PropertiesImpl(list), parent, null, null, null, null);
    }

    /** Object id for a repository path given as {@code /app:company_home/app:shared/cm:NAME}, or null. */
    String idOfQueryPath(String queryPath) {
        StringBuilder path = new StringBuilder();
        for (String segment : queryPath.split("/")) {
            if (segment.isEmpty() || segment.equals("app:company_home")) {
                continue;
            }
            String name = PATH_NAMES.get(segment);
            // A segment not in PATH_NAMES is matched by its decoded local name alone, so its
            // namespace prefix (cm: or any other) is never checked. Alfresco resolves the prefixed
            // name instead.
            path.append('/').append(name != null ? name : decode(segment.substring(segment.indexOf(':') + 1)));
        }
        StoredObject object = store.getObjectByPath(path.length() == 0 ? "/" : path.toString(), null);
        return object == null ? null : object.getId();
    }

    /** ISO 9075 name decoding: {@code _x0020_} is a space. */
    private static String decode(String name) {
        Matcher m = Pattern.compile("_x([0-9A-Fa-f]{4})_").matcher(name);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(out).toString();
    }

    @Override
    public CmisService getService(CallContext context) {
        Service service = new Service(inMemory.getService(context));
        service.setCallContext(context);
        return service;
    }

    @Override
    public File getTempDirectory() {
        return inMemory.getTempDirectory();
    }

    @Override
    public int getMemoryThreshold() {
        return inMemory.getMemoryThreshold();
    }

    @Override
    public long getMaxContentSize() {
        return inMemory.getMaxContentSize();
    }

    @Override
    public void destroy() {
        inMemory.destroy();
    }

    /** The InMemory service plus what the client needs; writes are reported under the caller's client id. */
    class Service extends AbstractCmisServiceWrapper {

        Service(CmisService service) {
            super(service);
        }

        private String clientId() {
            Object request = getCallContext().get(CallContext.HTTP_SERVLET_REQUEST);
            return request instanceof HttpServletRequest
                    ? ((HttpServletRequest) request).getHeader("alfrescoClientId") : null;
        }

        /** PATH queries become object id matches; select-list query names come back as asked. */
        @Override
        public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
                Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
                BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
            // The rewrite keeps the rest of the statement as it is. Wildcard paths and any other
            // full-text terms inside CONTAINS are not recognised and go to the InMemory query
            // unchanged.
            Matcher m = CONTAINS_PATH.matcher(statement);
            StringBuffer rewritten = new StringBuffer();
            while (m.find()) {
                String id = idOfQueryPath(m.group(1));
                m.appendReplacement(rewritten, Matcher.quoteReplacement(
                        "cmis:objectId = '" + (id == null ? "none" : id) + "'"));
            }
            m.appendTail(rewritten);
            ObjectList result = super.query(repositoryId, rewritten.toString(), searchAllVersions,
                    includeAllowableActions, includeRelationships, renditionFilter, maxItems, skipCount, extension);
            Map<String, String> qualified = new HashMap<>();
            Matcher select = Pattern.compile("(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s").matcher(statement);
            if (select.find()) {
                for (String column : select.group(1).split(",")) {
                    column = column.trim();
                    int dot = column.indexOf('.');
                    if (dot > 0) {
                        qualified.put(column.substring(dot + 1), column);
                    }
                }
            }
            if (!qualified.isEmpty() && result.getObjects() != null) {
                for (ObjectData object : result.getObjects()) {
                    for (PropertyData<?> property : object.getProperties().getPropertyList()) {
                        String name = qualified.get(property.getQueryName());
                        if (name != null) {
                            ((AbstractPropertyData<?>) property).setQueryName(name);
                        }
                    }
                }
            }
            return result;
        }

        /** Document types here are not versionable: a MAJOR (or other) request creates a plain document. */
        @Override
        public String createDocument(String repositoryId, Properties properties, String folderId,
                ContentStream contentStream, VersioningState versioningState, List<String> policies, Acl addAces,
                Acl removeAces, ExtensionsData extension) {
            PropertyData<?> type = properties.getProperties().get(PropertyIds.OBJECT_TYPE_ID);
            TypeDefinition definition = getTypeDefinition(repositoryId,
                    type == null ? "cmis:document" : (String) type.getFirstValue(), null);
            if (definition instanceof DocumentTypeDefinition
                    && !Boolean.TRUE.equals(((DocumentTypeDefinition) definition).isVersionable())) {
                versioningState = VersioningState.NONE;
            }
            synchronized (journal) {
                String id = super.createDocument(repositoryId, properties, folderId, contentStream, versioningState,
                        policies, addAces, removeAces, extension);
                journal.record(clientId(), SyncJournal.CREATE, id, true);
                return id;
            }
        }

        @Override
        public String createFolder(String repositoryId, Properties properties, String folderId,
                List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
            synchronized (journal) {
                String id = super.createFolder(repositoryId, properties, folderId, policies, addAces, removeAces,
                        extension);
                journal.record(clientId(), SyncJournal.CREATE, id, false);
                return id;
            }
        }

        @Override
        public void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag,
                Holder<String> changeToken, ContentStream contentStream, ExtensionsData extension) {
            synchronized (journal) {
                super.setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream, extension);
                journal.record(clientId(), SyncJournal.UPDATE, objectId.getValue(), true);
            }
        }

        @Override
        public void updateProperties(String repositoryId, Holder<String> objectId, Holder<String> changeToken,
                Properties properties, ExtensionsData extension) {
            synchronized (journal) {
                StoredObject object = store.getObjectById(objectId.getValue());
                String before = object == null ? null : object.getName();
                super.updateProperties(repositoryId, objectId, changeToken, properties, extension);
                String after = store.getObjectById(objectId.getValue()).getName();
                journal.record(clientId(), after.equals(before) ? SyncJournal.UPDATE : SyncJournal.RENAME,
                        objectId.getValue(), false);
            }
        }

        @Override
        public void moveObject(String repositoryId, Holder<String> objectId, String targetFolderId,
                String sourceFolderId, ExtensionsData extension) {
            synchronized (journal) {
                super.moveObject(repositoryId, objectId, targetFolderId, sourceFolderId, extension);
                journal.record(clientId(), SyncJournal.MOVE, objectId.getValue(), false);
            }
        }

        @Override
        public void deleteObject(String repositoryId, String objectId, Boolean allVersions,
                ExtensionsData extension) {
            synchronized (journal) {
                List<String> ids = journal.subtree(objectId);
                super.deleteObject(repositoryId, objectId, allVersions, extension);
                journal.deleted(clientId(), ids);
            }
        }

        @Override
        public FailedToDeleteData deleteTree(String repositoryId, String folderId, Boolean allVersions,
                UnfileObject unfileObjects, Boolean continueOnFailure, ExtensionsData extension) {
            synchronized (journal) {
                List<String> ids = journal.subtree(folderId);
                FailedToDeleteData failed = super.deleteTree(repositoryId, folderId, allVersions, unfileObjects,
                        continueOnFailure, extension);
                ids.removeIf(id -> store.getObjectById(id) != null);
                journal.deleted(clientId(), ids);
                return failed;
            }
        }
    }
}
