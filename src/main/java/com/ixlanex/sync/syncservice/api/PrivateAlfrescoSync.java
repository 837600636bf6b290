/*
 * Talks to the sync service's private REST API over HTTP for one account; sync URLs are built from
 * the configured server, the fixed version path and the account's subscriber id. A sync run posts
 * the client's changes to open a sync, takes the sync id from the last segment of the returned
 * URL, then polls for server changes until the status is ready or error, pausing between attempts;
 * end deletes that sync afterwards. Start, get and end go through execute, which rebuilds the
 * shared HTTP client after an I/O failure, while the two configuration lookups call the client
 * directly. JSON is written and read with the inherited Gson instance.
 */
package com.ixlanex.sync.syncservice.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.exception.ConnectionException;
import com.ixlanex.sync.model.Account;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.GetChangesResponse;
import org.alfresco.service.synchronization.api.StartSyncRequest;
import org.alfresco.service.synchronization.api.StartSyncResponse;
import org.alfresco.service.synchronization.api.SyncClientConfiguration;
import org.alfresco.service.synchronization.api.SyncFilters;
import org.alfresco.service.synchronization.api.SyncServiceConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing support to the private sync service api:
 * 
 * - get : get a list of document changes
 * 
 * 
 */
public class PrivateAlfrescoSync extends AbstractAlfrescoSync implements
		AlfrescoSync {
	private static final Logger LOGGER = LoggerFactory.getLogger(PrivateAlfrescoSync.class);
	public static final String SYNC_OK = "ready";
	public static final String SYNC_ERROR = "error";
	public static final String SYNC_NOT_READY = "not ready";
	public static final String SYNC_PATH = "/api/-default-/private/alfresco/versions/1";
	
	/**
	 * Public and not final, so the polling budget can be changed at runtime; with 20 attempts and
	 * a 500 ms pause, a sync spends at most about 10 seconds sleeping (20 × 500 ms) before sync
	 * returns the last not-ready response.
	 */
	public static int COUNT_LIMIT = 20; //how many attempts are made to get the sync changes
	public static int SLEEP_PERIOD = 500; //how long the system waits before the next changes get attempt
	
	/**
	 * Base URL of the server, joined to SYNC_PATH by plain concatenation in fullSyncPath with no
	 * separator handling.
	 */
	protected String syncServer = null;

	/**
	 * @param account
	 * @param syncServer
	 */
	public PrivateAlfrescoSync(final Account account, final String syncServer) {
		super(account);
		this.syncServer = syncServer;
	}

	/**
	 * A private helper method
	 * 
	 * @param subscriptionsQuery
	 * @return
	 */	
	private HttpPost getStartSyncRequest(final String subscriptionsQuery) {
		// Start, changes and end share one URL shape: start posts to .../sync, while changes and
		// end address .../sync/{syncId}, the GET reading its results and the DELETE closing it.
		String subscriberId = account.getSubscriberId();
		return new HttpPost(fullSyncPath()+"/subscribers/"+subscriberId+"/subscriptions/"+subscriptionsQuery+"/sync");
	}

	/**
	 * A private helper method
	 * 
	 * @param subscriptionsQuery
	 * @param syncId
	 * @return
	 */	
	private HttpGet getChangesRequest(final String subscriptionsQuery, final String syncId) {
		String subscriberId = account.getSubscriberId();
		return new HttpGet(fullSyncPath()+"/subscribers/"+subscriberId+"/subscriptions/"+subscriptionsQuery+"/sync/"+syncId);
	}

	/**
	 * A private helper method
	 * 
	 * @param subscriptionsQuery
	 * @param syncId
	 * @return
	 */	
	private HttpDelete endSyncRequest(final String subscriptionsQuery, final String syncId) {
		String subscriberId = account.getSubscriberId();
		return new HttpDelete(fullSyncPath()+"/subscribers/"+subscriberId+"/subscriptions/"+subscriptionsQuery+"/sync/"+syncId);
	}

	private String fullSyncPath(){
		return syncServer+SYNC_PATH;
	}
	
	private String getSyncId(StartSyncResponse startSyncResponse){
		// Takes the text after the last slash: for a URL ending in /sync/42 the id is 42; with no
		// slash lastIndexOf gives -1, so the whole URL is returned.
		String respUrl = startSyncResponse.getURL();
		return respUrl.substring(respUrl.lastIndexOf("/")+1,respUrl.length());
	}
	
	private void debug(String message){
		debug(message,null);
	}
	
	private void debug(String message, Throwable t){
		// getClass() gives the runtime class, so a subclass's name would prefix the message; the
		// prefix is built before the level check, so the concatenation happens even when debug is
		// off.
		message = this.getClass().getSimpleName()+"        "+message;
		if(logger.isDebugEnabled()){
			if(t == null){
				logger.debug(message);
			}else{
				logger.debug(message,t);
			}
		}
	}
	
	//if there is an IOException the httpclient is recreated as it may no longer be valid
	
	private HttpResponse execute(HttpUriRequest request) throws IOException{
		// After an I/O failure the client is reinitialised with the account's user and password so
		// the next call gets a fresh client, and the original exception is still thrown to the
		// caller.
		try{
			return httpClient.execute(request);
		}catch(IOException e){
			LOGGER.debug("=====================================================================================");
			LOGGER.debug("caught IOException - reinitialising http client before re-throwing");
			LOGGER.debug("=====================================================================================");
			this.init(account.getUser(),account.getPassword());
			throw e;
		}
	}
	
	private HttpGet syncClientConfigGetRequest(String deviceOS) {
		return new HttpGet(fullSyncPath()+"/config/syncClient/"+deviceOS);
	}

	@SuppressWarnings("unchecked")
	private SyncClientConfiguration parseClientConfigurationResponse(InputStream instream) throws IOException {
		// The whole body is read as UTF-8 text and parsed into a generic map; Gson turns a JSON
		// array into a list, so ignorePatterns comes out as a list, or null when the key is
		// absent, and is handed to the configuration as it stands.
		String respString = IOUtils.toString(instream, "UTF-8");
		HashMap<String, HashMap<String, Object>> json = gson.fromJson(respString, HashMap.class);
		List<String> ignorePatterns = (List<String>)json.get("ignorePatterns");
		return new SyncClientConfiguration(ignorePatterns);
	}

	private HttpGet syncSyncServiceConfigGetRequest() {
		return new HttpGet(fullSyncPath()+"/config/syncService");
	}

	@SuppressWarnings("unchecked")
	private SyncServiceConfiguration parseSyncServiceConfigurationResponse(InputStream instream) throws IOException {
		String respString = IOUtils.toString(instream, "UTF-8");
		Map<String, Map<String, Object>> json = gson.fromJson(respString, HashMap.class);
		// Expects a body like {"filters":{"filteredNodeTypes":[...],"filteredNodeAspects":[...]}};
		// without a filters object this yields null and the next get throws NullPointerException,
		// while a missing inner key just gives a null list.
		Map<String, Object> filters = json.get("filters");
		List<String> filteredNodeTypes = (List<String>)filters.get("filteredNodeTypes");
		List<String> filteredNodeAspects = (List<String>)filters.get("filteredNodeAspects");
		SyncFilters syncFilters = new SyncFilters(filteredNodeTypes, filteredNodeAspects);
		return new SyncServiceConfiguration(syncFilters);
	}
	
	/**
	 * Runs a full sync in one call: start opens it, then get is called up to COUNT_LIMIT times.
	 * Status ready ends the loop with that response, error throws, and any other status sleeps
	 * SLEEP_PERIOD ms and retries. end is not called here.
	 */
	@Override
	public GetChangesResponse sync(StartSyncRequest req,String subscriptionsQuery) throws APIRequestException, ConnectionException {
		GetChangesResponse getChangesResponse = null;
		debug("");
		debug("");
		debug("START");
		StartSyncResponse startSyncResponse = start(req,subscriptionsQuery);
		String syncId = getSyncId(startSyncResponse); 
		debug("SYNC ID "+ syncId +" ASSIGNED.");
		
		for (int count = 0; count < COUNT_LIMIT; count++) {
			getChangesResponse = get(subscriptionsQuery,syncId);
			String syncStatus = getChangesResponse.getStatus();
			if(syncStatus.equals(SYNC_OK)){
				List<Change> changes = getChangesResponse.getChanges();
				// A ready response may carry a null change list; it is counted as 0 only for the
				// log message.
				int numChanges = changes == null ? 0 : changes.size();
				debug("SYNC ID "+ syncId +" SUCCESS : "+numChanges+" changes received.");
				break;
			} else if (syncStatus.equals(SYNC_ERROR)){
				throw new APIRequestException("SYNC ID "+ syncId +" FAILED receiving changes.");
			}else{
				try {
			        debug("SYNC ID "+ syncId +" NOT READY : sleeping.");
					Thread.sleep(SLEEP_PERIOD);
				} catch (InterruptedException e) {
					if(LOGGER.isDebugEnabled()) LOGGER.debug(e.getMessage(),e);
					// Restores the interrupt flag so callers can still see it and stops polling;
					// the last not-ready response is returned rather than an exception.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		
		return getChangesResponse;
	}
	
	/**
	 * Serialises the request to JSON and posts it; only 201 Created counts as success, and its
	 * body is parsed into the response that holds the sync URL. Any other status throws an
	 * APIRequestException built from the code, an I/O error becomes a ConnectionException, and a
	 * response without an entity returns null.
	 */
	@Override
	public StartSyncResponse start(StartSyncRequest req,String subscriptionsQuery) throws APIRequestException, ConnectionException{
		StartSyncResponse startSyncResponse = null;
		HttpPost httppost = getStartSyncRequest(subscriptionsQuery);
		String reqJson = gson.toJson(req);
		StringEntity myEntity = new StringEntity(
				reqJson.toString(),
				ContentType.create("application/json", "UTF-8"));
		httppost.setEntity(myEntity);
		InputStream instream = null;
		//send request to the server
		try {
			// The change list is only walked when debug logging is on, and in that branch
			// getChanges must not return null.
			if(logger.isDebugEnabled()){
				if(req.getChanges().isEmpty()){
					debug("NO CLIENT CHANGES");
				}else{
					debug("CLIENT CHANGES: ");
					for(Change change: req.getChanges()){
						debug("- "+change.toString());        				
					}				
				}
			}
			debug("POSTING REQUEST "+httppost.getURI());
			HttpResponse response = execute(httppost);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED){
		        	debug("POSTING REQUEST FAILED");
		        	String error = "Status code: " + response.getStatusLine().getStatusCode() + " for sync service: "+httppost.getURI();
		        	// Consumed before throwing so the body is drained and the underlying
		        	// connection can be released.
		        	EntityUtils.consume(entity);
		        	throw APIRequestException.createInstance(response.getStatusLine().getStatusCode(), error);
				} else {
		        	debug("POSTING REQUEST SUCCESS");
		        	instream = entity.getContent();
		        	String respString = IOUtils.toString(instream, "UTF-8");
		            startSyncResponse = gson.fromJson(respString, StartSyncResponse.class);
				}
				//ensure that the entity is fully consumed and any allocated resources are released
				EntityUtils.consume(entity);
			}

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new ConnectionException(e.getMessage());
		} finally {
		    IOUtils.closeQuietly(instream);
		}
		return startSyncResponse;
	}

	/**
	 * Same pattern as start but expects 200 OK, and an I/O failure is reported as an
	 * APIRequestException instead of a ConnectionException; a response without an entity returns
	 * null.
	 */
	@Override
	public GetChangesResponse get(String subscriptionsQuery,String syncId) throws APIRequestException{
		GetChangesResponse changesResponse = null;
		HttpGet httpget = getChangesRequest(subscriptionsQuery,syncId);
		InputStream instream = null;
		try {
			debug("GETTING SYNC CHANGES = " + httpget.getURI());
			HttpResponse response = execute(httpget);
			//process response
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
					debug("GET CHANGES FAILED");
					String error = "Status code: " + response.getStatusLine().getStatusCode() + " for sync service: "+httpget.getURI();
					EntityUtils.consume(entity);
					throw APIRequestException.createInstance(response.getStatusLine().getStatusCode(), error);
				} else {
					debug("GET CHANGES SUCCESS");
					instream = entity.getContent();
					String respString = IOUtils.toString(instream, "UTF-8");

				    changesResponse = gson.fromJson(respString, GetChangesResponse.class);
			        if(logger.isDebugEnabled() && changesResponse != null){
			        	// The changes are only formatted into a debug string when debug logging is
			        	// enabled and a response was parsed.
			        	if(logger.isDebugEnabled()) LOGGER.debug(ChangesUtils.toDebugString(changesResponse.getChanges()));
					}					
				}
				EntityUtils.consume(entity);		
			}

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new APIRequestException(e.getMessage());
		} finally {
		    IOUtils.closeQuietly(instream);
		}
		return changesResponse;
	}

	/**
	 * Closes the sync with a DELETE; the body is consumed before the status is read because only
	 * the code matters, and anything but 200 OK throws. With no entity the status is not checked
	 * and the method returns normally.
	 */
	@Override
	public void end(String subscriptionsQuery,String syncId) throws APIRequestException, ConnectionException{
		HttpDelete httpdelete = endSyncRequest(subscriptionsQuery,syncId);
		try {
			debug("ENDING: "+httpdelete.getURI());
			HttpResponse response = execute(httpdelete);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				EntityUtils.consume(entity);
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
		        	String error = "END FAILED: Sync Service may resend changes in subsequent sync: " + response.getStatusLine().getStatusCode() + " for sync service: "+httpdelete.getURI();
					throw new APIRequestException(error);
				}else{
					debug("END SUCCESS: "+response.getStatusLine().getStatusCode()+" for sync service: "+httpdelete.getURI());
				}
			}
		} catch (IOException e) {
			logger.error("SYNC END FAILED: Sync Service may resend changes in subsequent sync+ response.getStatusLine().getStatusCode() for sync service: "+httpdelete.getURI());
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Fetches the client configuration for the given OS name by calling httpClient directly rather
	 * than execute, so an I/O error here does not rebuild the client. No entity gives null, a
	 * non-200 status throws with that code, and the body is parsed before the entity is consumed.
	 */
	@Override
	public SyncClientConfiguration getSyncClientConfiguration(String deviceOS) throws APIRequestException {

		HttpGet httpGet = syncClientConfigGetRequest(deviceOS);
		InputStream instream = null;

		try {
			logger.debug("Getting syncer config : "+httpGet.getURI());
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity == null)
				return null;
			
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	String message = "Get sync client config failed: status code: " + response.getStatusLine().getStatusCode() + " for service: "+httpGet.getURI();
	        	logger.error(message);
	        	EntityUtils.consume(entity);
	        	throw APIRequestException.createInstance(response.getStatusLine().getStatusCode(), message);
	        }
	        
			logger.debug("Get syncer config status code: "+response.getStatusLine().getStatusCode()+" for service: "+httpGet.getURI());
	        instream = entity.getContent();
        	logger.debug("Get syncer config reading response from service: ");
        	
        	SyncClientConfiguration config = parseClientConfigurationResponse(instream);
	        EntityUtils.consume(entity);
	        
	        return config;

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new APIRequestException(e.getMessage());
		} finally {
		    IOUtils.closeQuietly(instream);
		}
		
	}

	/**
	 * Same flow as the client configuration lookup, for the service-wide filters and with no path
	 * parameter.
	 */
	@Override
	public SyncServiceConfiguration getSyncServiceConfiguration() throws APIRequestException {

		HttpGet httpGet = syncSyncServiceConfigGetRequest();
		InputStream instream = null;

		try {
			logger.debug("Getting sync service config : "+httpGet.getURI());
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity == null)
				return null;
			
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	String message = "Get sync service config failed: status code: " + response.getStatusLine().getStatusCode() + " for service: "+httpGet.getURI();
	        	logger.error(message);
	        	EntityUtils.consume(entity);
	        	throw APIRequestException.createInstance(response.getStatusLine().getStatusCode(), message);
	        }
	        
			logger.debug("Get sync service config status code: "+response.getStatusLine().getStatusCode()+" for service: "+httpGet.getURI());
	        instream = entity.getContent();
        	logger.debug("Get sync service config reading response from service: ");
        	
        	SyncServiceConfiguration config = parseSyncServiceConfigurationResponse(instream);
	        EntityUtils.consume(entity);
	        
	        return config;

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new APIRequestException(e.getMessage());
		} finally {
		    IOUtils.closeQuietly(instream);
		}
		
	}
}
