/*
 * Turns Alfresco folder and site node references into Subscription objects and builds the HTTP
 * requests for the server's legacy and public REST endpoints. The constructor strips a trailing
 * slash from the server URL, opens a CMIS session and builds two operation contexts from it. It
 * then resolves the sites container, shared files and user home folders to paths, which later
 * decide whether a folder counts as favoriteable. Folder lookups use one CMIS IN query per group
 * of at most 100 ids, and fall back to per-node loads when a query fails. Paths are sorted by
 * regex into site subfolder, site root or outside sites. The sites folder name, shared files id
 * and home folder id are cached lazily in fields behind synchronized getters, and site titles are
 * cached in a map.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.exception.FatalApplicationException;
import com.ixlanex.sync.model.PrivateAccount;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.util.CmisSessionUtil;

import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;

/**
 * Relies on inherited members (logger, init, legacyApiServer, publicApiServer) and supplies the
 * request builders and folder lookups the parent class declares abstract or overridable.
 */
public class PrivateAPI extends AbstractAlfrescoAPI
{
    /**
     * Upper bound on ids per IN clause; longer lists are split into groups of this size before
     * querying.
     */
    private static final int MAX_FOLDERS_FOR_SINGLE_QUERY = 100;
    
    /** Selects the cmis:name of the sites folder */
    private static final String SITES_FOLDER_QUERY = "SELECT cmis:name FROM st:sites";
    
    /**
     * Finds the shared folder through a PATH search inside CONTAINS; only the first result's
     * object id is used.
     */
    private static final String SHARED_FILES_QUERY = 
            "SELECT cmis:objectId FROM cmis:folder " +
                    "WHERE CONTAINS('PATH:\"//app:company_home/app:shared\"')";
    
    /**
     * A MessageFormat pattern, so each doubled single quote renders as one literal quote; for user
     * bob it yields CONTAINS('PATH:"//app:company_home/app:user_homes/cm:bob"').
     */
    private static final String MY_FILES_QUERY_FORMAT_STRING = 
            "SELECT cmis:objectId FROM cmis:folder " +
                    "WHERE CONTAINS(''PATH:\"//app:company_home/" +
                    "app:user_homes/cm:{0}\"'')";
    
    private static final String SITES_CONTAINER_QUERY = "SELECT cmis:objectId FROM st:sites";
                            
    /**
     * Also a MessageFormat pattern; for id abc it renders as SELECT cmis:parentId FROM cmis:folder
     * WHERE cmis:objectId = 'abc'.
     */
    private static final String FOLDER_PARENT_QUERY = "SELECT cmis:parentId FROM " + 
            BaseTypeId.CMIS_FOLDER.value() + " " + "WHERE " + 
            PropertyIds.OBJECT_ID + " = ''{0}''";
    
    /**
     * Appended to the normalized server base URL in the constructor; the legacy prefix serves the
     * CMIS, site, node and doclib endpoints.
     */
    private static final String LEGACY_API_PREFIX = "/service";
    private static final String PUBLIC_API_PREFIX = "/api/-default-/public/alfresco/versions/1";
    
    /** doclib folder name */
    private static final String DOCLIB_NAME = "documentLibrary";

    private static final String PROP_TITLE = "cm:title";
    
    /**
     * Null means not yet looked up, or the last lookup found nothing, in which case the next call
     * queries again.
     */
    private String sitesFolderName;
    private String sharedFilesNodeRef;
    private String myFilesNodeRef;
    private Session cmisSession;
    /**
     * Loads only id, parent id, name and path, for lookups that never need permissions or titles.
     */
    private OperationContext minimalOperationContext;
    /**
     * Adds creator, title and allowable actions, which Subscription building reads for permissions
     * and display.
     */
    private OperationContext folderOperationContext;
    /**
     * Filled once by the constructor; isFolderFavoriteable reads it, so it must be set before any
     * call with checkFavoritable true.
     */
    private Set<String> safeAncestorPaths;
    /**
     * Site name to title, filled by both buildSiteInfoFromNodeRef and getSiteTitleFromName; a null
     * title is stored but still counts as a miss on lookup.
     */
    private Map<String, String> cachedSiteTitles = new HashMap<String, String>(4);
    
    
    /**
     * Full constructor.
     * 
     * @param account - user account info
     */
    public PrivateAPI(PrivateAccount account)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating new PrivateAPI for account: " + account);
        }
        
        // Runs first, before the URLs and session are derived from the account.
        init(account);
        
        String serverBaseUrl = account.getServer();
        if (serverBaseUrl.endsWith("/"))
        {
            serverBaseUrl = serverBaseUrl.substring(0, serverBaseUrl.length() - 1);
        }

        legacyApiServer = serverBaseUrl + LEGACY_API_PREFIX;
        publicApiServer = serverBaseUrl + PUBLIC_API_PREFIX;

        // Prepare CMIS session
		CmisSessionUtil cmisSessionUtil = CmisSessionUtil.getInstance();
		// The session must exist before the contexts below, since both are created from it.
		this.cmisSession = cmisSessionUtil.getSession(account);
		
		// Minimal Operation Context: ids, names and paths only, no allowable actions
		Set<String> minimalPropertyFilter = new HashSet<String>();
		minimalPropertyFilter.add(PropertyIds.OBJECT_ID);
		minimalPropertyFilter.add(PropertyIds.PARENT_ID);
		minimalPropertyFilter.add(PropertyIds.NAME);
		minimalPropertyFilter.add(PropertyIds.PATH);
		minimalOperationContext = cmisSession.createOperationContext();
		minimalOperationContext.setFilter(minimalPropertyFilter);
		minimalOperationContext.setIncludeAllowableActions(false);
		
		// Folder Operation Context: also loads creator, title and allowable actions
		Set<String> folderPropertyFilter = new HashSet<String>();
		folderPropertyFilter.add(PropertyIds.OBJECT_ID);
		folderPropertyFilter.add(PropertyIds.PARENT_ID);
		folderPropertyFilter.add(PropertyIds.NAME);
		folderPropertyFilter.add(PropertyIds.PATH);
		folderPropertyFilter.add(PropertyIds.CREATED_BY);
		folderPropertyFilter.add(PROP_TITLE);
		folderOperationContext = cmisSession.createOperationContext();
		folderOperationContext.setFilter(folderPropertyFilter);
		folderOperationContext.setIncludeAllowableActions(true);
		folderOperationContext.setLoadSecondaryTypeProperties(true);
				
		try
		{
			// Needs the session and both contexts, so it runs last; a failure is rethrown as
			// FatalApplicationException and the object is never returned.
			this.initSafeAncestorPaths(account.getUser());
		}
		catch (APIRequestException e)
		{
			throw new FatalApplicationException("Could not initialize the API", e);
		}
    }


	/**
	 * Creates the list of favoriteable paths
	 * @throws APIRequestException 
	 */
	protected void initSafeAncestorPaths(String user) throws APIRequestException
	{
		logger.debug("Initializing safeAncestorNodeRefs");
		safeAncestorPaths = new HashSet<String>();
		
		// Up to three root folders are gathered; any lookup returning null is skipped and the set
		// drops duplicate ids.
		String sitesGuid = getSitesContainerNodeRef();
		Set<String> safeAncestorNodeRefs = new HashSet<String>();
		
		// add the site ancestors
		if (sitesGuid != null)
		{
			// add the sites container
			safeAncestorNodeRefs.add(sitesGuid);
		}
		
		String sharedFiles = getSharedFilesNodeRef();
		if (sharedFiles != null)
		{
			// add the shared files
			safeAncestorNodeRefs.add(sharedFiles);
		}
		
		String myFiles = getMyFilesNodeRef(user);
		if (myFiles != null)
		{
			// add my files
			safeAncestorNodeRefs.add(myFiles);
		}

		for (String safeAncestorNodeRef : safeAncestorNodeRefs)
		{
			// Ids are turned into repository paths because favoriteability is checked by string
			// prefix on paths, not by id.
			String path = getPathFromFolderNodeRef(safeAncestorNodeRef);
			if (path != null)
			{
				safeAncestorPaths.add(path);
			}
		}
		
		logger.debug("Initialization of safeAncestorNodeRefs complete");
	}

	
    @Override
    protected HttpGet getFavouriteSitesRequest(String user)
    {
        // Asks the public API for the user's favorites limited to sites; the user name is appended
        // to the URL without encoding.
        return new HttpGet(publicApiServer + "/people/" + user + "/favorites?where=(EXISTS(target/site))");
    }
	
	
	@Override
	protected Subscription buildSiteInfoFromNodeRef(String siteNodeRef) throws APIRequestException
	{
		// Loaded with the folder context so title, creator and allowable actions are available
		// below; the cast assumes the node is a folder.
		Folder cmisFolder = (Folder) cmisSession.getObject(siteNodeRef, folderOperationContext);
		
		String siteName = cmisFolder.getName();

		
		// A site-level subscription always uses "/" as its path inside the site.
		Subscription folder = new Subscription(
				siteName,
				false,
				"/",
				Subscription.SubscriptionLocation.SITE);
		String siteTitle = (String) cmisFolder.getPropertyValue(PROP_TITLE); 
		folder.setTitle(siteTitle);
		// Caching here lets a later getSiteTitleFromName for the same site skip the server lookup.
		cachedSiteTitles.put(siteName, siteTitle);
		
		folder.setCreator(cmisFolder.getCreatedBy());

    	// The site is marked writable only when both document and folder creation are allowed.
    	Set<Action> allowableActions = cmisFolder.getAllowableActions().getAllowableActions();
		boolean hasPermissions = 
				allowableActions.contains(Action.CAN_CREATE_DOCUMENT) &&
				allowableActions.contains(Action.CAN_CREATE_FOLDER);
		
		folder.setHasPermissions(hasPermissions);
			
		String doclibNodeRef = null;
		// Every child is scanned and the last one named documentLibrary wins; the subscription's
		// guid is that library's id, not the site's.
		for (CmisObject child : cmisFolder.getChildren(minimalOperationContext))
		{
			if (child.getName().equals(DOCLIB_NAME))
			{
				doclibNodeRef = child.getId();
			}
		}
		
		// A site without a document library cannot be synced, so this is reported as a request
		// failure.
		if (doclibNodeRef == null)
		{
			throw new APIRequestException(
					"Could not get document library for site " + 
							cmisFolder.getName());
		}
		folder.setGuid(doclibNodeRef);
		
		return folder;
	}

	
	/**
	 * For ["a","b"] this builds SELECT * FROM cmis:folder WHERE cmis:objectId IN ( 'a', 'b' );
	 * callers never pass an empty list, which would leave an empty IN clause.
	 */
	protected String getQueryForNodeRefs(List<String> folderNodeRefs)
	{
	    StringBuilder query = new StringBuilder(
	    		"SELECT * FROM " + BaseTypeId.CMIS_FOLDER.value() + " " +
				"WHERE " + PropertyIds.OBJECT_ID + " IN ( ");
	
	    int i = 0;
	    
	    for (String folderNodeRef : folderNodeRefs)
	    {
	        query.append("'" + escapeQueryLiteral(folderNodeRef) + "'");
	        // The counter suppresses the comma after the last id.
	        if (i < folderNodeRefs.size()-1)
	        {
	            query.append(", ");
	        }
	        i++;
	    }
	    query.append(" )");
	
	    return query.toString();
	}
	
	
	/**
	 * Classifies a folder by its path and copies its id, creator and permissions onto a new
	 * Subscription.
	 */
	protected Subscription createFolderFromServerFolderInfo(
			String serverFolderGuid,
			String serverFolderName,
			String serverFolderPath,
			String createdBy,
			Set<Action> allowableActions) throws APIRequestException
	{
		String sitesFolder = this.getSitesFolderName();
		Subscription folder = null;
		
		// With sites folder "Sites", "/Sites/eng/documentLibrary/specs" matches with site "eng"
		// and suffix "/specs"; the library root itself has no suffix and falls through.
		Pattern privateSitesPathPattern = 
				Pattern.compile("/" + sitesFolder + "/(.+)/" + DOCLIB_NAME + "(.+)");		
		Matcher matcher = privateSitesPathPattern.matcher(serverFolderPath);
		if (matcher.matches())
		{
			// site subfolder
			String siteName = matcher.group(1);
			String suffix = matcher.group(2);
			folder = new Subscription(
					siteName,
					false,
					suffix,
					Subscription.SubscriptionLocation.SITE);
			// May hit the server on a cache miss, and throws if the site cannot be found by path.
			String siteTitle = getSiteTitleFromName(siteName);
			folder.setTitle(siteTitle);
		}
		else
		{
			// An exact library path such as "/Sites/eng/documentLibrary" is the site root, stored
			// with path "/".
			privateSitesPathPattern = 
					Pattern.compile("/" + sitesFolder + "/(.+)/" + DOCLIB_NAME);		
			matcher = privateSitesPathPattern.matcher(serverFolderPath);
			if (matcher.matches())
			{
				// site root
				String siteName = matcher.group(1);
				folder = new Subscription(
						siteName,
						false,
						"/",
						Subscription.SubscriptionLocation.SITE);
				String siteTitle = getSiteTitleFromName(siteName);
				folder.setTitle(siteTitle);
			}
			else
			{
				// outside site
				String name = (serverFolderPath.indexOf("/") == 0) ? 
						serverFolderPath.substring(1) : serverFolderPath;
				
				// Outside sites the leading slash is dropped and the whole path becomes the name,
				// so "/Shared/x" gives "Shared/x" with a null in-site path.
				folder = new Subscription(
						name,
						false,
						null,
						Subscription.SubscriptionLocation.OUTSIDE_SITES);
				folder.setTitle(name);
			}
		}

		// Creator and permissions are set the same way for all three branches.
		folder.setCreator(createdBy);

		// the folder is writable only if documents and folders can be created in it
		boolean hasPermissions = 
				allowableActions.contains(Action.CAN_CREATE_DOCUMENT) &&
				allowableActions.contains(Action.CAN_CREATE_FOLDER);
		
		folder.setHasPermissions(hasPermissions);
		folder.setGuid(serverFolderGuid);

	    if (logger.isDebugEnabled())
	    {
	    	logger.debug(Subscription.class.getSimpleName() + " created: " + folder);
	    }

		return folder;
	}
	
	
	/**
	 * The fallback used when a bulk query fails. Null input gives null, nodes that no longer exist
	 * are skipped, and null (unfavoriteable) results are dropped; other exceptions propagate.
	 */
	protected List<Subscription> buildFolderInfoFromNodeRefsIndividually(List<String> folderNodeRefs, boolean checkFavoritable) throws APIRequestException
	{
		if (folderNodeRefs == null)
		{
			return null;
		}
		
		List<Subscription> folders = new ArrayList<Subscription>();
		
		for (String folderNodeRef : folderNodeRefs)
		{
			Subscription folder;
			try
			{
				folder = buildFolderInfoFromNodeRef(folderNodeRef, checkFavoritable);
			}
			catch (CmisObjectNotFoundException e)
			{
				continue;
			}
			if (folder != null)
			{
				folders.add(folder);
			}
		}
		
		return folders;
	}
	
	
	/**
	 * Null input gives null and empty input gives an empty list; otherwise ids are fetched in one
	 * query per group of at most 100.
	 */
	@Override
	protected List<Subscription> buildFolderInfoFromNodeRefs(
			List<String> folderNodeRefs,
			boolean checkFavoritable) throws APIRequestException
	{
		if (folderNodeRefs == null)
		{
			return null;
		}
		
		List<Subscription> folders = new ArrayList<Subscription>();

		if (folderNodeRefs.size() == 0)
		{
			// nothing to do, so return empty list
			return folders;
		}
		else if (folderNodeRefs.size() > MAX_FOLDERS_FOR_SINGLE_QUERY)
		{
			// no of nodes exceeds the limit, so create query for groups
			List<List<String>> folderNodeRefGroups = new ArrayList<List<String>>();

			// For 250 ids, ceil(2.5) gives 3 groups covering indexes 0-100, 100-200 and 200-250,
			// with the last group ending at the list size.
			int numGroups = (int) Math.ceil((folderNodeRefs.size() + 0.) / MAX_FOLDERS_FOR_SINGLE_QUERY);
			for (int i = 0; i < numGroups; i++)
			{
				int startIndex = i * MAX_FOLDERS_FOR_SINGLE_QUERY;
				int endIndex = (i == numGroups - 1) ? folderNodeRefs.size() : (i + 1) * MAX_FOLDERS_FOR_SINGLE_QUERY;
				// subList gives views of the caller's list, so the list must not be changed while
				// grouping runs.
				folderNodeRefGroups.add(folderNodeRefs.subList(startIndex, endIndex));
			}
			
			for (List<String> folderNodeRefGroup : folderNodeRefGroups)
			{
				// Each group holds at most 100 ids, so the recursive call queries directly rather
				// than splitting again.
				folders.addAll(buildFolderInfoFromNodeRefs(folderNodeRefGroup, checkFavoritable));
			}
			return folders;
		}
		
		// build query for nodes
		String query = getQueryForNodeRefs(folderNodeRefs);

		ItemIterable<QueryResult> results = null;
		try
		{
			// Any failure here, not just missing nodes, switches to loading each id on its own.
			results = cmisSession.query(query, false, folderOperationContext);
		}
		catch (Throwable e)
		{
			// if the bulk query fails (e.g. because some of the nodes no longer exist),
			// get each subscription individually
			return buildFolderInfoFromNodeRefsIndividually(folderNodeRefs, checkFavoritable);
		}

		if ((results == null) || results.getTotalNumItems()==0)
		{
			return folders;
		}

		// Ids matching no folder produce no row, and results follow server order rather than input
		// order.
		for (QueryResult queryResult : results)
		{
			if (checkFavoritable)
			{
				// With checkFavoritable set, rows whose path lies outside every safe ancestor are
				// dropped.
				if (!isFolderFavoriteable((String) queryResult.getPropertyValueById(PropertyIds.PATH)))
				{
					continue;
				}
			}
			Subscription folder = createFolderFromServerFolderInfo(
					(String) queryResult.getPropertyValueById(PropertyIds.OBJECT_ID),
					(String) queryResult.getPropertyValueById(PropertyIds.NAME),
					(String) queryResult.getPropertyValueById(PropertyIds.PATH),
					(String) queryResult.getPropertyValueById(PropertyIds.CREATED_BY),
					queryResult.getAllowableActions().getAllowableActions());
			
			if (folder != null)
			{
				folders.add(folder);
			}
		}
		
		return folders;
	}


	@Override
	protected Subscription buildFolderInfoFromNodeRef(
			String folderNodeRef,
			boolean checkFavoritable) throws APIRequestException
	{
		// A missing id throws CmisObjectNotFoundException, which
		// buildFolderInfoFromNodeRefsIndividually catches and skips.
		Folder cmisFolder = (Folder) cmisSession.getObject(folderNodeRef, folderOperationContext);
		
		if (checkFavoritable)
		{
			if (!isFolderFavoriteable(cmisFolder.getPath()))
			{
				// Returning null rather than throwing lets callers drop the folder quietly.
				return null;
			}
		}
		
		return createFolderFromServerFolderInfo(
				cmisFolder.getId(),
				cmisFolder.getName(),
				cmisFolder.getPath(),
				cmisFolder.getCreatedBy(),
				cmisFolder.getAllowableActions().getAllowableActions());
	}


	/**
	 * With safe path "/Sites", "/Sites" and "/Sites/eng" match but "/SitesArchive" does not,
	 * because of the added slash; an empty set makes every folder unfavoriteable.
	 */
	private boolean isFolderFavoriteable(String folderPath)
	{
		for (String safeAncestorPath : safeAncestorPaths)
		{
			// The path matches if it is the safe ancestor path itself or lies below it.
			String prefix = safeAncestorPath.endsWith("/") ? safeAncestorPath : safeAncestorPath + "/";
			if (folderPath.equals(safeAncestorPath) || folderPath.startsWith(prefix))
			{
				return true;
			}
		}
		return false;
	}

	
	@Override
	public synchronized String getSitesFolderName() throws APIRequestException
	{
		if (sitesFolderName == null)
		{
			// Only the first row's name is used.
			sitesFolderName = getSingleStringPropertyFromQuery(
					PropertyIds.NAME,
					SITES_FOLDER_QUERY,
					minimalOperationContext);
		}
		
		return sitesFolderName;
	}

	protected String getSiteTitleFromName(String siteName) throws APIRequestException
	{
    	// A cached non-null title avoids a server round trip.
    	String siteTitle = cachedSiteTitles.get(siteName);
    	if (siteTitle != null)
    	{
    		return siteTitle;
    	}
    	// Looks up the site folder by path, such as "/Sites/eng", directly below the sites folder.
    	CmisObject cmisObject = cmisSession.getObjectByPath(
    			"/" + getSitesFolderName() + 
    					"/" + siteName, 
    					folderOperationContext);
    	if (cmisObject == null)
    	{
    		throw new APIRequestException("Could not get site title for site: " + siteName);
    	}
    	
    	// The fetched title is cached even when null, but a null entry is fetched again next time.
    	siteTitle = (String) cmisObject.getPropertyValue(PROP_TITLE);
    	cachedSiteTitles.put(siteName, siteTitle);

    	return siteTitle;
	}

	@Override
    protected HttpGet getFavouriteFoldersRequest(String user)
    {
        return new HttpGet(publicApiServer + "/people/" + user + "/favorites?where=(EXISTS(target/folder))");
    }

	
	@Override
	protected synchronized String getSharedFilesNodeRef() throws APIRequestException
	{
		// Looked up once and reused for the life of the object.
		if (sharedFilesNodeRef == null)
		{
			sharedFilesNodeRef = getSingleStringPropertyFromQuery(
					PropertyIds.OBJECT_ID,
					SHARED_FILES_QUERY,
					minimalOperationContext);
		}
		
		return sharedFilesNodeRef;
	}

	
	@Override
	protected synchronized String getMyFilesNodeRef(String user) throws APIRequestException
	{
		// The cached id is reused on later calls whatever user is passed.
		if (myFilesNodeRef == null)
		{
			String query = MessageFormat.format(MY_FILES_QUERY_FORMAT_STRING,
					escapeQueryLiteral(escapeContainsPhrase(user)));
			myFilesNodeRef = getSingleStringPropertyFromQuery(
					PropertyIds.OBJECT_ID,
					query,
					minimalOperationContext);
		}
		
		return myFilesNodeRef;
	}

	
	/**
	 * Escapes a value for use inside a single-quoted CMIS query string literal.
	 */
	private static String escapeQueryLiteral(String value)
	{
		if (value == null)
		{
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Escapes a value for use inside a double-quoted phrase of a CONTAINS expression.
	 */
	private static String escapeContainsPhrase(String value)
	{
		if (value == null)
		{
			return null;
		}
		// Same ordering as the literal escape, but it escapes double quotes, which delimit the
		// PATH phrase.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	
	/**
	 * Returns the given property from the first result row only, or null when the query returns no
	 * rows.
	 */
	protected synchronized String getSingleStringPropertyFromQuery(
			String propertyId,
			String query,
			OperationContext operationContext)
	{
		ItemIterable<QueryResult> results = 
				cmisSession.query(query, false, operationContext);
		Iterator<QueryResult> iterator = results.iterator();
		if (iterator.hasNext())
		{
			QueryResult queryResult = iterator.next();
			return (String) queryResult.getPropertyValueById(propertyId);
		}
		else
		{
			return null;
		}
	}
	

	@Override
	protected HttpGet getSiteInfoRequest(String site)
	{
	    // Site details come from the legacy site endpoint, keyed by site short name.
	    return new HttpGet(legacyApiServer + "/api/sites/" + site);
	}

	
	@Override
	protected HttpGet getAllowableActionsRequest(String id)
	{
	    // Builds the legacy CMIS allowable-actions URL for a node in the SpacesStore workspace.
	    return new HttpGet(legacyApiServer + "/cmis/s/workspace:SpacesStore/i/" + id + "/allowableactions");
	}


	@Override
	protected HttpGet getNodeIdFromPathRequest(String path)
	{
		HttpGet httpget;
		
		try
		{
			// URIBuilder percent-encodes the path, so "/Sites/my site" becomes "/Sites/my%20site";
			// if building fails, the raw path is appended instead.
			URIBuilder uribuilder = new URIBuilder();
			uribuilder.setPath(path);
            httpget = new HttpGet(legacyApiServer + "/cmis/p" + uribuilder.build().toString());
		}
		catch (URISyntaxException e)
		{
            httpget = new HttpGet(legacyApiServer + "/cmis/p" + path);
		}
		
        return httpget;
    }

	
	@Override
	protected HttpPost getRenameRequest(String nodeId)
	{
		// Renames go through the legacy form processor for the node.
		return new HttpPost(legacyApiServer + "/api/node/workspace/SpacesStore/" + nodeId + "/formprocessor");
	}

	
	@Override
	protected HttpPost getAspectRequest(String nodeId)
	{
		// Aspect changes go through the doclib aspects action for the node.
		return new HttpPost(legacyApiServer + "/slingshot/doclib/action/aspects/node/workspace/SpacesStore/" + nodeId);
	}

	
	@Override
	public String getSitesContainerNodeRef()
	{
		// Unlike the other root lookups this one is not cached and queries on every call.
		return getSingleStringPropertyFromQuery(
				PropertyIds.OBJECT_ID, 
				SITES_CONTAINER_QUERY,
				minimalOperationContext);
	}


	/**
	 * Collects the ancestor nodeRefs of a folder by querying parent ids one level at a time,
	 * up to the top of the hierarchy or up to and including the given stop ancestor.
	 */
    protected Set<String> getAncestorNodeRefs(Subscription folder, String stopAtAncestorNodeRef)
    {
        // For folder, then library, then site, then sites container, stopping at the container
        // returns {library, site, container}; with no stop, or a stop outside the chain, the walk
        // goes on until a node has no parent id.
        Set<String> parentNodeRefs = new HashSet<String>();
        
        String currentFolderGuid = folder.getGuid();
        boolean stop = false;
    
        while (!stop)
        {
            String parentQuery = MessageFormat.format(FOLDER_PARENT_QUERY, escapeQueryLiteral(currentFolderGuid));
            String parentGuid = getSingleStringPropertyFromQuery(
            		PropertyIds.PARENT_ID, 
            		parentQuery,
                    minimalOperationContext);
            
            // The query yields no parent for the repository root, and a null parent also ends the
            // loop.
            if (parentGuid == null)
            {
            	// we've reached the top of the hierarchy
            	break;
            }
            
            parentNodeRefs.add(parentGuid);
            currentFolderGuid = parentGuid;
            if (stopAtAncestorNodeRef != null)
            {
            	// The stop ancestor is itself added before the loop ends.
            	if (parentGuid.equals(stopAtAncestorNodeRef)) stop = true;
            }
        }
	
        return parentNodeRefs;
    }


	@Override
	public String getPathFromFolderNodeRef(String folderNodeRef)
	{
		// Uses the minimal context because only the path is needed; a null object gives a null
		// path.
		Folder cmisFolder = (Folder) cmisSession.getObject(folderNodeRef, minimalOperationContext);
		if (cmisFolder == null)
		{
			return null;
		}
		return cmisFolder.getPath();
	}

        
}
