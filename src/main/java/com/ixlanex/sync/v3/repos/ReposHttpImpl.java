/*
 * Implements the repository access interface by sending each call down one of two paths. The three
 * JSON calls (get, post, delete) go to the static HTTP helpers together with the account. The
 * document-model calls go to a CMIS session or to the object passed in. The session and the
 * operation context are built once in the constructor and shared by every later call on the
 * instance. Lookups by path, parent listing and descendant listing pass that shared context.
 * Fetching by id, reading content and deleting use the session without it.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.SyncException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposHttpImpl implements ReposHttpAPI
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReposHttpImpl.class);

    /**
     * Passed on each JSON call, so the helpers open a new HTTP client for that one request.
     */
    private final ReposAccount account;
    /**
     * Used only for session creation and the trace message; no method reads it afterwards.
     */
    private final String subscriptionId;
    private final Session session;
    private final OperationContext context;

    public ReposHttpImpl(ReposAccount account, String subscriptionId)
    {
        this.account = account;
        this.subscriptionId = subscriptionId;
        // The session is created eagerly here, so a failure surfaces from the constructor and not
        // from a later call.
        this.session = ReposUtils.createSession(account, subscriptionId);
        this.context = ReposUtils.createContext();
        
        LOGGER.trace("<init> " + account + ", " + subscriptionId);
    }
    
    @Override
    public JSONObject get(String method, String url) throws SyncException, IOException
    {
        // The method string is used only as a label in the helper's log and error messages.
        return ReposHttpUtils.get(method, account, url);
    }

    @Override
    public JSONObject post(String method, String url, String content) throws SyncException, IOException
    {
        return ReposHttpUtils.post(method, account, url, content);
    }

    @Override
    public void delete(String method, String url) throws SyncException, IOException
    {
        ReposHttpUtils.delete(method, account, url);
    }

    @Override
    public void deleteFileable(FileableCmisObject fileable)
    {
        session.delete(fileable);
    }

    @Override
    public ContentStream getContentStream(ObjectId objectId)
    {
        return session.getContentStream(objectId);
    }

    @Override
    public CmisObject getObject(ObjectId objectId)
    {
        return session.getObject(objectId);
    }

    @Override
    public CmisObject getObjectByPath(String path)
    {
        return session.getObjectByPath(path, context);
    }

    @Override
    public List<Folder> getParents(FileableCmisObject object)
    {
        return object.getParents(context);
    }

    @Override
    public List<Tree<FileableCmisObject>> getDescendants(Folder folder, int depth)
    {
        // Depth is handed straight to the folder; the shared context decides which properties each
        // returned node carries.
        return folder.getDescendants(depth, context);
    }

    @Override
    public Document createDocument(Folder parent, Map<String, Object> properties, ContentStream stream, VersioningState versioning)
    {
        return parent.createDocument(properties, stream, versioning);
    }

    @Override
    public Document setContentStream(Document document, ContentStream stream, boolean overwrite)
    {
        return document.setContentStream(stream, overwrite);
    }

    @Override
    public CmisObject updateProperties(CmisObject fileable, Map<String, Object> properties)
    {
        return fileable.updateProperties(properties);
    }

    @Override
    public FileableCmisObject move(FileableCmisObject fileable, ObjectId fromParent, ObjectId toParent)
    {
        // Both parent ids are passed because a CMIS object can be filed in more than one folder;
        // the move is made relative to fromParent.
        return fileable.move(fromParent, toParent);
    }

    @Override
    public List<String> deleteTree(Folder folder, boolean allversions, UnfileObject unfile, boolean continueOnFailure)
    {
        // Returns the list the folder reports from the tree delete; with continueOnFailure true
        // the delete keeps going past failures instead of stopping at the first one.
        return folder.deleteTree(allversions, unfile, continueOnFailure);
    }

    @Override
    public Folder createFolder(Folder parent, Map<String, Object> properties)
    {
        return parent.createFolder(properties);
    }
}
