/*
 * Static helpers through which ReposSyncTest and AccountSyncTest change and read the server
 * through an OpenCMIS session as a user other than the synced one. createFolder and createDocument
 * build property maps with the CMIS object type id and name; content builds the UTF-8 content
 * stream that createDocument and content updates use. serverObject and serverContent turn a
 * missing object into null, so polling conditions can wait for objects to appear or vanish without
 * catching exceptions.
 */
package com.ixlanex.sync.v3.repos;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.IOUtils;

/**
 * What the tests do on the server as another user, through an OpenCMIS session.
 */
public final class ServerFiles {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private ServerFiles() {
    }

    public static Folder createFolder(Folder parent, String name) {
        Map<String, Object> props = new HashMap<>();
        props.put("cmis:objectTypeId", "cmis:folder");
        props.put("cmis:name", name);
        // The new folder is returned so that callers can create objects inside it in turn.
        return parent.createFolder(props);
    }

    public static Document createDocument(Folder parent, String name, String content) {
        Map<String, Object> props = new HashMap<>();
        props.put("cmis:objectTypeId", "cmis:document");
        props.put("cmis:name", name);
        // VersioningState.MAJOR creates the document as a major version.
        return parent.createDocument(props, content(name, content), VersioningState.MAJOR);
    }

    public static ContentStream content(String name, String content) {
        // The declared length counts UTF-8 bytes, not characters: "two" gives 3 and "héllo" gives
        // 6.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Each call makes a fresh stream over the bytes, because a stream can be read only once.
        return new ContentStreamImpl(name, BigInteger.valueOf(bytes.length), "text/plain", new ByteArrayInputStream(bytes));
    }

    public static void rename(CmisObject object, String name) {
        Map<String, Object> props = new HashMap<>();
        props.put("cmis:name", name);
        // Only cmis:name is sent, so the object is renamed in place under the same parent.
        object.updateProperties(props);
    }

    /** The object at the path, or null. */
    public static CmisObject serverObject(Session session, String path) {
        try {
            return session.getObjectByPath(path);
        } catch (CmisObjectNotFoundException e) {
            // Only not-found becomes null; any other CMIS error still propagates.
            return null;
        }
    }

    /** The text of the document at the path, or null when there is none. */
    public static String serverContent(Session session, String path) throws IOException {
        CmisObject object = serverObject(session, path);
        // A missing path and a folder both give null, since instanceof is false for null.
        if (!(object instanceof Document)) {
            return null;
        }
        // try-with-resources closes the content stream once its text has been read.
        try (InputStream in = ((Document) object).getContentStream().getStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
