/*
 * Carries out tree changes against a CMIS repository below the subscription root and mirrors each
 * result into the shared TreeData. Each create, update, rename, reparent or remove call first acts
 * on the repository through the ReposHttpAPI wrapper. It then reads back the object the server
 * holds and records its guid, root-relative path and attributes in TreeData, so the local record
 * follows server state rather than the caller's arguments. Read-only lookups try the guid first
 * and the root-joined path second. Repository paths are absolute, and toRelative strips the root
 * prefix before they reach TreeData.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.TreeContent;
import com.ixlanex.sync.v3.TreeData;
import com.ixlanex.sync.v3.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.runtime.ObjectIdImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposTreeContent implements TreeContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReposTreeContent.class);

    /**
     * Shared detector, used only to guess a MIME type from a file name when content streams are
     * built.
     */
    private static final Tika tika = new Tika();

    /**
     * Shared with the ReposEventListener that ReposTreeImpl.create builds alongside this object;
     * every successful repository change ends with a call on it.
     */
    private final TreeData data;

    /**
     * Absolute repository path of the subscription. It is prefixed to root-relative paths for
     * lookups and stripped from repository paths by toRelative.
     */
    private final String root;

    private final ReposAccount account;

    private final ReposHttpAPI api;

    private final ReposUtils utils;

    /**
     * Builds its own API wrapper for the subscriber's account and subscription id, plus a
     * ReposUtils that resolves guids and paths through that same wrapper.
     */
    public ReposTreeContent(TreeData data, ReposSubscription subscription) {
        this.data = data;
        root = subscription.getPath();
        account = subscription.getSubscriber().getAccount();
        api = ReposHttpFactory.create(account, subscription.getSubscriptionId());
        utils = new ReposUtils(api);
        LOGGER.debug("<init> " + subscription);
    }

    /**
     * Converts from absolute path of cmis document to subscription root-relative
     * path.
     *
     * @param document to convert path
     * @return subscription root-relative path
     */
    private String toRelative(Document document) {
        // Only the first of a document's paths is used, so a multi-filed document is reported
        // under whichever path the server lists first.
        List<String> paths = document.getPaths();
        if (paths.isEmpty()) {
            throw new IllegalStateException("document has no paths: " + document);
        }
        return toRelative(paths.get(0));
    }

    private String toRelative(String absolute) {
        try {
            // Cuts off as many leading characters as the root has, without checking that the
            // prefix matches: with root "/Sites/a", "/Sites/a/docs/x.txt" becomes "/docs/x.txt". A
            // path shorter than the root makes substring throw, and that is rethrown with the path
            // in the message. Null passes through as null.
            final String relative = absolute == null ? null : absolute.substring(root.length());
            LOGGER.trace("toRelative '" + absolute + "' => " + relative);
            return relative;
        } catch (Exception e) {
            throw new RuntimeException("toRelative '" + absolute + "'", e);
        }
    }

    /**
     * A known parent guid wins. Otherwise the parent folder is looked up by the absolute path of
     * the child's parent, so guid-less callers depend on that folder existing at that path.
     */
    private Folder getParentFolder(String childPath, String parentGuid) {
        return parentGuid == null
                ? utils.getFolderByPath(root + Utils.toParent(childPath))
                : utils.getFolderByGuid(parentGuid);
    }

    /**
     * Unlike ReposUtils.toAttributes, this accepts any object type and reports anything other than
     * a folder or document as unknown instead of throwing. It reads the size through
     * Document.getContentStreamLength, and folders and unknown objects keep size -1.
     */
    private Attributes getAttributes(CmisObject object) {
        final boolean exists = true;
        final long modified = object.getLastModificationDate().getTimeInMillis();
        long size = -1;
        final ElementType type;

        if (object instanceof Folder) {
            type = ElementType.folder;
        } else if (object instanceof Document) {
            type = ElementType.file;
            size = ((Document) object).getContentStreamLength();
        } else {
            type = ElementType.unknown;
        }

        final Attributes attributes = new Attributes(type, exists, size, modified);
        return attributes;
    }

    @Override
    public Element createContentFolder(String path, String guid, long modified, String parentGuid) {
        LOGGER.debug("createContentFolder path='" + path + "' guid='" + guid + "' parentGuid='" + parentGuid + "'");

        final String name = Utils.toName(path);
        final Folder parentFolder = getParentFolder(path, parentGuid);

        final Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_FOLDER.value());
        properties.put(PropertyIds.NAME, name);

        // The repository assigns the folder's id and final path, so both are read from the
        // returned folder rather than taken from the arguments.
        Folder folder = api.createFolder(parentFolder, properties);

        final String actualGuid = ReposUtils.getGuid(folder);
        final String actualPath = toRelative(folder.getPath());
        final Attributes actualAttributes = ReposUtils.toAttributes(folder);
        return data.create(actualPath, actualGuid, actualAttributes);
    }

    @Override
    public Element createContentFile(String path, String guid, long modified, String parentGuid, InputStream input) {
        LOGGER.debug("createContentFile path='" + path + "' guid='" + guid + "' parentGuid='" + parentGuid + "'");

        String name = Utils.toName(path);
        Folder parentFolder = getParentFolder(path, parentGuid);
        // The stream length is left null (unknown) and the MIME type is guessed from the file name
        // alone, so a name without an extension gets Tika's fallback type.
        ContentStream contentStream = new ContentStreamImpl(name, null, tika.detect(name), input);

        final Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value());
        properties.put(PropertyIds.NAME, name);

        Document document = api.createDocument(parentFolder, properties, contentStream, VersioningState.MAJOR);
        final String actualGuid = ReposUtils.getGuid(document);

        // The aspect is added after creation. The document is then fetched again by its stripped
        // guid, so path and attributes come from the server's copy after that property update.
        ReposUtils.ensureDeviceSyncedAspect(document);
        document = utils.getDocumentByGuid(actualGuid);

        final String actualPath = toRelative(document);
        final Attributes actualAttributes = ReposUtils.toAttributes(document);
        return data.create(actualPath, actualGuid, actualAttributes);
    }

    @Override
    public Element updateContentFile(String path, String guid, long modified, InputStream input) {
        LOGGER.debug("updateContentFile path='" + path + "' guid='" + guid + "'");

        final String name = Utils.toName(path);
        final ContentStream contentStream = new ContentStreamImpl(name, null, tika.detect(name), input);
        Document document = utils.getDocumentByGuid(guid);

        // A checked-out document is refused before any content is written, so nothing changes on
        // the server or in TreeData.
        if (ReposUtils.isCheckedOut(document)) {
            throw new IllegalStateException("checked out");
        }

        // The last argument asks for any existing content to be overwritten.
        api.setContentStream(document, contentStream, true);

        // Passing false selects the latest version of any kind, not only the latest major one, and
        // the aspect is then ensured on that version.
        document = document.getObjectOfLatestVersion(false);

        ReposUtils.ensureDeviceSyncedAspect(document);

        // retrieve the latest version with the updated aspect
        document = utils.getDocumentByGuid(guid);

        final Attributes actualAttributes = ReposUtils.toAttributes(document);
        final String actualPath = toRelative(document);
        // The update is keyed on the path read back from the server, not on the path argument.
        return data.update(actualPath, actualAttributes);
    }

    @Override
    public Element renameContent(String path, String guid, long modified, String toName) {
        LOGGER.debug("renameContent path='" + path + "' guid='" + guid + "' toName='" + toName + "'");
        // The object is located by guid only; the path argument appears only in the log line.
        FileableCmisObject fileable = utils.getFileableByGuid(guid);
        final String fromPath = ReposUtils.getPath(fileable);

        final Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.NAME, toName);

        // Only the name property is sent, so the object stays in its folder and only the last path
        // segment changes. Documents are then reloaded at their latest version, so the new path
        // and attributes come from that version.
        fileable = (FileableCmisObject) api.updateProperties(fileable, properties);
        if (fileable instanceof Document) {
            fileable = ((Document) fileable).getObjectOfLatestVersion(false);
        }

        final String toPath = ReposUtils.getPath(fileable);
        final Attributes actualAttributes = ReposUtils.toAttributes(fileable);

        // Both paths are read from the repository, before and after the rename, so TreeData moves
        // the entry from where the server had it to where it now is.
        return data.move(toRelative(fromPath), toRelative(toPath), actualAttributes);
    }

    @Override
    public Element moveContent(String path, String guid, long modified, String toPath) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public Element reparentContent(String path, String guid, long modified, String toParentGuid) {
        LOGGER.debug("reparentContent path='" + path + "' guid='" + guid + "' toParentGuid='" + toParentGuid + "'");
        FileableCmisObject fileable = utils.getFileableByGuid(guid);
        final String fromPath = ReposUtils.getPath(fileable);

        // Only the first parent is used. An object with no parents fails here.
        final Folder fromParent = fileable.getParents().get(0);
        final Folder toParent = utils.getFolderByGuid(toParentGuid);

        // The returned object is used from here on because its path reflects the new parent.
        fileable = api.move(fileable, fromParent, toParent);

        final String toPath = ReposUtils.getPath(fileable);
        final Attributes actualAttributes = ReposUtils.toAttributes(fileable);

        return data.move(toRelative(fromPath), toRelative(toPath), actualAttributes);
    }

    @Override
    public Element conflictContent(String path, String guid) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public Element removeContent(String path, String guid) {
        LOGGER.debug("removeContent path='" + path + "' guid='" + guid + "'");

        FileableCmisObject fileable = utils.getFileableByGuid(guid);
        // A document is deleted on its own, while a folder is deleted together with its whole
        // subtree.
        if (fileable instanceof Document) {
            api.deleteFileable(fileable);

        } else if (fileable instanceof Folder) {
            List<String> failedIds = api.deleteTree((Folder) fileable, true, UnfileObject.DELETE, true);
            // Any reported failure throws before data.remove, so the TreeData entry is kept even
            // though other items of the subtree may already be deleted.
            if (failedIds != null && !failedIds.isEmpty()) {
                throw new IllegalStateException("failed to delete " + failedIds.size() + " items of " + path);
            }

        } else {
            throw new IllegalArgumentException("not a Folder or Document : " + fileable);
        }

        // Unlike the other changes, the entry is removed by the caller's path argument, not by a
        // path read from the repository.
        return data.remove(path);
    }

    @Override
    public void archiveAllContent() {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public InputStream readContentFile(String path, String guid) {
        LOGGER.debug("readContentFile path='" + path + "' guid='" + guid + "'");

        // The guid takes precedence: when it is set, its result is returned even if that result is
        // null, and the path is tried only when no guid is given. With neither, the call throws.
        if (guid != null) {
            // 1st attempt, search by guid
            final ObjectId objectId = new ObjectIdImpl(guid);
            final ContentStream contentStream = api.getContentStream(objectId);
            final InputStream input = contentStream == null ? null : contentStream.getStream();
            LOGGER.debug("readContentFile path='" + path + "' guid='" + guid + "' => by guid => stream " + (input == null ? "null" : "ok"));
            return input;

        } else if (path != null) {
            // 2nd attempt, search by absolute path
            final String absPath = root + path;
            // The relative path is joined to the root, e.g. root "/Sites/a" and path "/docs/x.txt"
            // give "/Sites/a/docs/x.txt".
            final CmisObject object = api.getObjectByPath(absPath);
            final ContentStream contentStream = api.getContentStream(object);
            final InputStream input = contentStream == null ? null : contentStream.getStream();
            LOGGER.debug("readContentFile path='" + path + "' guid='" + guid + "' => by path => stream " + (input == null ? "null" : "ok"));
            return input;

        } else {
            throw new RuntimeException("not found path='" + path + "' guid='" + guid + "'");
        }
    }

    @Override
    public Attributes getContentActualAttributes(String path, String guid) {
        LOGGER.debug("getContentActualAttributes path='" + path + "' guid='" + guid + "'");

        // Unlike readContentFile, a guid that resolves to null falls through to the path lookup.
        // The call throws only when both lookups fail or both keys are null.
        if (guid != null) {
            // 1st attempt, search by guid
            final ObjectId objectId = new ObjectIdImpl(guid);
            final CmisObject object = api.getObject(objectId);

            if (object != null) {
                final Attributes attributes = getAttributes(object);
                LOGGER.debug("getContentActualAttributes path='" + path + "' guid='" + guid + "' => by guid " + attributes);
                return attributes;
            }
        }
        if (path != null) {
            // 2nd attempt, search by absolute path
            final String absPath = root + path;
            final CmisObject object = api.getObjectByPath(absPath);

            if (object != null) {
                final Attributes attributes = getAttributes(object);
                LOGGER.debug("getContentActualAttributes path='" + path + "' guid='" + guid + "' => by path " + attributes);
                return attributes;
            }
        }
        throw new RuntimeException("not found path='" + path + "' guid='" + guid + "'");
    }

    @Override
    public long getContentActualModified(String path, String guid) {
        LOGGER.debug("getContentActualModified path='" + path + "' guid='" + guid + "'");

        // Uses the same guid-then-path fallback as getContentActualAttributes but returns only the
        // last modification time, in epoch milliseconds.
        if (guid != null) {
            // 1st attempt, search by guid
            final ObjectId objectId = new ObjectIdImpl(guid);
            final CmisObject object = api.getObject(objectId);

            if (object != null) {
                final long actualModified = object.getLastModificationDate().getTimeInMillis();
                LOGGER.debug("getContentActualModified path='" + path + "' guid='" + guid + "' => by guid " + actualModified);
                return actualModified;
            }
        }
        if (path != null) {
            // 2nd attempt, search by absolute path
            final String absPath = root + path;
            final CmisObject object = api.getObjectByPath(absPath);

            if (object != null) {
                final long actualModified = object.getLastModificationDate().getTimeInMillis();
                LOGGER.debug("getContentActualModified path='" + path + "' guid='" + guid + "' => by path " + actualModified);
                return actualModified;
            }
        }
        throw new RuntimeException("not found path='" + path + "' guid='" + guid + "'");
    }

    @Override
    public String getContentActualPath(String path, String guid) {
        LOGGER.debug("getContentActualPath path='" + path + "' guid='" + guid + "'");

        // Uses the same guid-then-path fallback. The returned path is the absolute repository path
        // from ReposUtils.getPath and is not converted to root-relative form.
        if (guid != null) {
            // 1st attempt, search by guid
            final ObjectId objectId = new ObjectIdImpl(guid);
            final CmisObject object = api.getObject(objectId);

            if (object != null) {
                final String actualPath = ReposUtils.getPath(object);
                LOGGER.debug("getContentActualPath path='" + path + "' guid='" + guid + "' => by guid " + actualPath);
                return actualPath;
            }
        }
        if (path != null) {
            // 2nd attempt, search by absolute path
            final String absPath = root + path;
            final CmisObject object = api.getObjectByPath(absPath);

            if (object != null) {
                final String actualPath = ReposUtils.getPath(object);
                LOGGER.debug("getContentActualPath path='" + path + "' guid='" + guid + "' => by guid " + actualPath);
                return actualPath;
            }
        }
        throw new RuntimeException("not found path='" + path + "' guid='" + guid + "'");
    }

    @Override
    public String getContentPath(String path, String guid) {
        // Plain string join with no repository call, so it returns a path whether or not the
        // object exists; the guid is not consulted.
        return root + path;
    }

}
