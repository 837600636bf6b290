/*
 * Static and instance helpers for working with a CMIS repository through OpenCMIS. The static
 * methods build a browser-binding session and a narrow property filter, and turn objects into
 * guids, paths, sizes, checked-out flags and Attributes. The instance methods resolve guids or
 * absolute paths to objects of an expected type through the ReposHttpAPI given to the constructor,
 * and throw when the result has another type. ensureDeviceSyncedAspect is the one helper that
 * writes to the repository.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.ElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.SecondaryType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.ObjectIdImpl;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository CMIS utility methods.
 */
public class ReposUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReposUtils.class);

    /**
     * Repository id placed both in the session URL and in the REPOSITORY_ID parameter.
     */
    private static final String DEFAULT_REPO_ID = "-default-";

    private static final boolean PARAM_COMPRESSION = true;

    /**
     * Number of objects the OpenCMIS session may keep in its object cache.
     */
    private static final int PARAM_CACHE_SIZE_OBJECTS = 5000;

    /**
     * Connection timeout passed to OpenCMIS in milliseconds, i.e. seven seconds.
     */
    private static final int PARAM_CONNECT_TIMEOUT_MS = 7000;

    /**
     * Secondary type id that ensureDeviceSyncedAspect adds to documents; it is compared as an
     * exact string.
     */
    private static final String DEVICE_SYNCED_ASPECT = "P:devicesync:deviceSynced";

    private final ReposHttpAPI api;

    public ReposUtils(ReposHttpAPI api) {
        this.api = api;
    }

    /**
     * Create Subscriber CMIS session.
     */
    public static Session createSession(ReposAccount account, String subscriptionId) {
        LOGGER.trace("createSession " + account + ", " + subscriptionId);

        final String alfrescoClientId = subscriptionId;
        final String repositoryId = DEFAULT_REPO_ID;
        // The URL is the account's base URL followed by the fixed browser-binding path, which
        // embeds the default repository id.
        final String cmisURL = account.getReposUrl() + "/api/" + repositoryId + "/public/cmis/versions/1.1/browser";

        final Map<String, String> parameters = new HashMap<>();

        parameters.put(SessionParameter.BROWSER_URL, cmisURL);
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameters.put(SessionParameter.REPOSITORY_ID, repositoryId);
        parameters.put(SessionParameter.USER, account.getReposUser());
        parameters.put(SessionParameter.PASSWORD, account.getReposPassword());
        parameters.put(SessionParameter.COMPRESSION, String.valueOf(PARAM_COMPRESSION));
        parameters.put(SessionParameter.CACHE_SIZE_OBJECTS, String.valueOf(PARAM_CACHE_SIZE_OBJECTS));
        parameters.put(SessionParameter.CONNECT_TIMEOUT, String.valueOf(PARAM_CONNECT_TIMEOUT_MS));
        if (alfrescoClientId != null) {
            // OpenCMIS turns numbered binding header parameters into extra HTTP headers, so each
            // request carries the subscription id. With a null id no header is sent.
            parameters.put("org.apache.chemistry.opencmis.binding.header.0", "alfrescoClientId:" + alfrescoClientId);
        }

        if (LOGGER.isTraceEnabled()) {
            // Logs a copy with the password masked, leaving the map passed to the session
            // untouched.
            Map<String, String> copy = new HashMap<>(parameters);
            copy.put(SessionParameter.PASSWORD, "***");
            LOGGER.trace("createSession parameters " + copy);
        }

        // find session factory
        SessionFactoryImpl sessionFactory = SessionFactoryImpl.newInstance();

        // create session
        return sessionFactory.createSession(parameters);
    }

    public static OperationContext createContext() {
        // Objects loaded with this context carry only these properties. Any other property read
        // from them is absent, and helpers such as getContentStreamLength then fall back to their
        // default.
        final Set<String> propertyFilter = new HashSet<>();
        propertyFilter.add("cmis:name");
        propertyFilter.add("cmis:lastModificationDate");
        propertyFilter.add("cmis:objectId");
        propertyFilter.add("cmis:path");
        propertyFilter.add("cmis:contentStreamLength");
        propertyFilter.add("cmis:parentId");
        propertyFilter.add("cmis:secondaryObjectTypeIds");
        propertyFilter.add("cmis:versionSeriesId");
        propertyFilter.add("cmis:versionSeriesCheckedOutBy");
        propertyFilter.add("cmis:isVersionSeriesCheckedOut");

        final OperationContext context = new OperationContextImpl();
        context.setFilter(propertyFilter);
        return context;
    }

    /**
     * Helper method to retrieve content stream "cmis:contentStreamLength" from
     * CMIS object as long. Missing or non-numeric values yield -1.
     *
     * @param object to retrieve "cmis:contentStreamLength"
     * @return content stream length, -1 if null or invalid value
     */
    public static long getContentStreamLength(CmisObject object) {
        if (object == null) {
            return -1;
        }
        // The length is read as a string and parsed, so it works whatever numeric type the binding
        // returns: "1024" gives 1024, while a null object, a missing property, a null value or
        // "abc" give -1.
        final Property<Object> prop = object.getProperty("cmis:contentStreamLength");
        if (prop == null) {
            return -1;
        }
        final String value = prop.getValueAsString();
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            LOGGER.warn("getContentStream property value not an integer: object='" + object + "' value='" + value + "'");
            return -1;
        }
    }

    public static Attributes toAttributes(CmisObject object) {
        final boolean exists = true;
        final ElementType eType;
        final long size;

        // Folders always get size -1, and any type other than folder or document is rejected.
        if (object instanceof Folder) {
            eType = ElementType.folder;
            size = -1;
        } else if (object instanceof Document) {
            eType = ElementType.file;
            size = getContentStreamLength(object);
        } else {
            throw new IllegalArgumentException("invalid object type");
        }
        final long modified = object.getLastModificationDate().getTimeInMillis();

        return new Attributes(eType, exists, size, modified);
    }

    /**
     * Get CMIS object id and strip out any ';version' suffix if present.
     *
     * @param object CMIS
     * @return guid
     */
    public static String getGuid(CmisObject object) {
        // For example, "abc123;1.0" and "abc123;2.0" both yield the guid "abc123".
        return stripVersion(object.getId().toString());
    }

    public static String stripVersion(String in) {
        // Everything from the first semicolon onward is dropped, and an id without a semicolon is
        // returned unchanged.
        int index = in.indexOf(";");
        return index < 0 ? in : in.substring(0, index);
    }

    public static void ensureDeviceSyncedAspect(Document targetDocument) {
        Map<String, Object> properties = new HashMap<>();
        boolean hasDeviceSyncedAspect = false;
        // Existing secondary type ids are collected because the update writes the whole list, and
        // leaving them out would drop them from the document.
        final List<SecondaryType> currentSecondaryTypes = targetDocument.getSecondaryTypes();
        Set<String> secondaryTypes = new HashSet<>();

        if (currentSecondaryTypes != null && currentSecondaryTypes.size() > 0) {
            for (SecondaryType secondaryType : currentSecondaryTypes) {
                final String typeId = secondaryType.getId();
                // Finding the aspect ends the scan early; the partial set is then unused because
                // no update is made.
                if (typeId.equals(DEVICE_SYNCED_ASPECT)) {
                    hasDeviceSyncedAspect = true;
                    break;
                }

                secondaryTypes.add(secondaryType.getId());
            }

        }

        if (!hasDeviceSyncedAspect) {
            secondaryTypes.add(DEVICE_SYNCED_ASPECT);

            properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, new ArrayList<>(secondaryTypes));
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Adding " + DEVICE_SYNCED_ASPECT + " aspect to " + targetDocument);
            }
            // Writes through the passed object only, so callers fetch the document again to see
            // the result.
            targetDocument.updateProperties(properties);
        }
    }

    /**
     * cmis:isVersionSeriesCheckedOut
     *
     * @param object CMIS
     * @return true if version series checked out, false otherwise
     */
    public static boolean isCheckedOut(CmisObject object) {
        final Property<Boolean> checkedOutProperty = object.getProperty("cmis:isVersionSeriesCheckedOut");
        // A missing property counts as not checked out.
        boolean isCheckedOut = checkedOutProperty != null
                ? checkedOutProperty.getFirstValue()
                : false;
        return isCheckedOut;
    }

    /**
     * @param object CMIS
     * @return path
     */
    public static String getPath(CmisObject object) {
        // A folder has a single path. A document yields its first path, and a document filed
        // nowhere throws.
        if (object instanceof Folder) {
            final Folder folder = (Folder) object;
            return folder.getPath();
        } else if (object instanceof Document) {
            final Document document = (Document) object;
            final List<String> paths = document.getPaths();
            if (paths.isEmpty()) {
                throw new IllegalStateException("Document has no paths : " + object);
            }
            return paths.get(0);
        }
        throw new IllegalArgumentException("not a Folder or Document : " + object);
    }

    public FileableCmisObject getFileableByGuid(String guid) {
        return getByGuid(guid, FileableCmisObject.class);
    }

    public Folder getFolderByGuid(String guid) {
        return getByGuid(guid, Folder.class);
    }

    public Document getDocumentByGuid(String guid) {
        return getByGuid(guid, Document.class);
    }

    public FileableCmisObject getFileableByPath(String path) {
        return getByPath(path, FileableCmisObject.class);
    }

    public Folder getFolderByPath(String path) {
        return getByPath(path, Folder.class);
    }

    public Document getDocumentByPath(String path) {
        return getByPath(path, Document.class);
    }

    public <T extends CmisObject> T getByGuid(String guid, Class<T> type) {
        // A null guid throws at once instead of reaching the API.
        if (guid == null) {
            throw new IllegalStateException("guid null");
        }
        final ObjectId objectId = new ObjectIdImpl(guid);
        CmisObject object = api.getObject(objectId);
        // isInstance is false for null, so an object that was not found and an object of the wrong
        // type both end in IllegalStateException.
        if (!type.isInstance(object)) {
            throw new IllegalStateException(object + " is not a " + type);
        }
        return type.cast(object);
    }

    public <T extends CmisObject> T getByPath(String path, Class<T> type) {
        // The path is used as given, with no root joined and no null check, so callers pass
        // absolute repository paths.
        final CmisObject object = api.getObjectByPath(path);
        if (!type.isInstance(object)) {
            throw new IllegalStateException(object + " is not a " + type);
        }
        return type.cast(object);
    }
}
