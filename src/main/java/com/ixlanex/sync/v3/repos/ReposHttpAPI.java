/*
 * Defines the repository operations the sync code calls. Three methods send JSON requests by URL
 * and take a label, and both kinds of method can throw SyncException or IOException. The rest work
 * on OpenCMIS objects: reading, creating, updating, moving and deleting documents and folders.
 * ReposHttpFactory pairs an implementation with a ReposWrapper dynamic proxy, so every call made
 * through this interface passes through that wrapper first.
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
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

public interface ReposHttpAPI
{
	/**
	 * The label is passed alongside the URL on every JSON call; get and post return the parsed
	 * JSON object, while delete returns nothing.
	 */
	JSONObject get(String label, String url) throws SyncException, IOException;
	JSONObject post(String label, String url, String payload) throws SyncException, IOException;
	void delete(String label, String url) throws SyncException, IOException;

	public void deleteFileable(FileableCmisObject object);
	public ContentStream getContentStream(ObjectId objectId);
	public CmisObject getObject(ObjectId objectId);
	public CmisObject getObjectByPath(String path);
	public List<Folder> getParents(FileableCmisObject object);
	public List<Tree<FileableCmisObject>> getDescendants(
	            Folder folder, int depth);
	public Document createDocument(Folder folder,
	            Map<String,Object> properties, ContentStream contentStream,
	            VersioningState versioningState);
	public Document setContentStream(Document document, ContentStream contentStream, boolean overwrite);
	public CmisObject updateProperties(CmisObject object, Map<String,Object> properties);
    FileableCmisObject move(FileableCmisObject source, ObjectId sourceFolderId, ObjectId targetFolderId);
    List<String> deleteTree(Folder folder, boolean allVersions, UnfileObject unfileObjects, boolean continueOnFailure);
	public Folder createFolder(Folder parentFolder,
	            Map<String,Object> properties);

}
