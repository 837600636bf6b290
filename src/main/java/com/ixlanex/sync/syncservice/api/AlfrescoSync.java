/*
 * Declares the sync service calls. start takes a StartSyncRequest and a subscriptions query and
 * returns a StartSyncResponse, while get and end take that query plus a sync id, with get
 * returning changes. sync takes start's inputs but returns a GetChangesResponse, and the two
 * configuration calls fetch client settings by device OS and service settings.
 */
package com.ixlanex.sync.syncservice.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.exception.ConnectionException;

import org.alfresco.service.synchronization.api.GetChangesResponse;
import org.alfresco.service.synchronization.api.StartSyncRequest;
import org.alfresco.service.synchronization.api.StartSyncResponse;
import org.alfresco.service.synchronization.api.SyncClientConfiguration;
import org.alfresco.service.synchronization.api.SyncServiceConfiguration;

public interface AlfrescoSync {

    StartSyncResponse start(StartSyncRequest request, String subscriptionsQuery) throws APIRequestException, ConnectionException;

    GetChangesResponse get(String subscriptionsQuery, String syncId) throws APIRequestException;
    
    void end(String subscriptionsQuery, String syncId) throws APIRequestException, ConnectionException;

    GetChangesResponse sync(StartSyncRequest request, String subscriptionsQuery) throws APIRequestException, ConnectionException;

    SyncClientConfiguration getSyncClientConfiguration(String deviceOS) throws APIRequestException;

    SyncServiceConfiguration getSyncServiceConfiguration() throws APIRequestException;
}
