/*
 * Talks to the repository's subscriber service through the JSON HTTP calls. It registers a device
 * as a subscriber, checks and removes it, and adds or removes subscriptions on a path. Each method
 * builds its URL by appending a path template to the account's repository URL, fills the ids with
 * String.format and sends the request. Replies are read through their entry object. The subscriber
 * returned by register supplies the id that subscribe, unsubscribe and unregister put in their
 * URLs, so register must come first.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.SyncException;

import java.io.IOException;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposSubAPI
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReposSubAPI.class);

    /**
     * Templates are appended to the repository URL; each %s takes a subscriber id and, in the last
     * one, also a subscription id.
     */
    private static final String REGISTRATION_PATH      = "/api/-default-/private/alfresco/versions/1/subscribers";
    private static final String UNREGISTRATION_PATH    = "/api/-default-/private/alfresco/versions/1/subscribers/%s";
    private static final String IS_VALID_PATH          = "/api/-default-/private/alfresco/versions/1/subscribers/%s";
    private static final String SUBSCRIPTION_PATH      = "/api/-default-/private/alfresco/versions/1/subscribers/%s/subscriptions";
    private static final String UNSUBSCRIPTION_PATH    = "/api/-default-/private/alfresco/versions/1/subscribers/%s/subscriptions/%s";

    public static final String DEVICE_MODEL = "Alfresco-Desktop-Sync-Client-Java";

    private final ReposAccount account;
    private final ReposHttpAPI api;

    public ReposSubAPI(ReposAccount account)
    {
        if (account == null)
            throw new IllegalArgumentException("account null");

        this.account = account;
        // Built with a null subscription id; these calls are made for the account as a whole.
        this.api = ReposHttpFactory.create(account, null);
    }

    public ReposSubscriber register() throws SyncException, IOException
    {
        String url = account.getReposUrl() + REGISTRATION_PATH;
        String content = "{ \"deviceOS\":\"" + DEVICE_MODEL + "\" }";
        // The reply must hold entry.id and entry.syncService.uri. If entry or syncService is
        // absent, the following get calls throw a NullPointerException, and a null id or uri is
        // rejected by the subscriber constructor.
        JSONObject object = api.post("register", url, content);
        JSONObject entry = (JSONObject)object.get("entry");
        String subscriberId = (String)entry.get("id");
        JSONObject syncService = (JSONObject)entry.get("syncService");
        String syncUri = (String)syncService.get("uri");
        ReposSubscriber subscriber = new ReposSubscriber(account, subscriberId, syncUri);
        LOGGER.debug("register ok " + subscriber);
        return subscriber;
    }

    public void unregister(ReposSubscriber subscriber) throws SyncException, IOException
    {
        if (subscriber == null)
            throw new IllegalArgumentException("subscriber null");

        String url = account.getReposUrl() + String.format(UNREGISTRATION_PATH, subscriber.getSubscriberId());
        api.delete("unregister", url);
        LOGGER.debug("unregister ok " + subscriber);
    }

    public boolean isValid(ReposSubscriber subscriber)
    {
        String url = account.getReposUrl() + String.format(IS_VALID_PATH, subscriber.getSubscriberId());
        try 
        {
            JSONObject object = api.get("isValid", url);
            // Any parsed reply counts as valid; a 401, a code of 300 or above, a parse error or an
            // I/O failure all yield false instead of an exception.
            return object != null;
        }
        catch (SyncException | IOException e)
        {
            return false;
        }
    }

    public ReposSubscription subscribe(ReposSubscriber subscriber, String path)
            throws SyncException, IOException
    {
        if (subscriber == null)
            throw new IllegalArgumentException("subscriber null");

        if (path == null)
            throw new IllegalArgumentException("path null");

        // The path is joined straight after the home label with no separator, so it should start
        // with a slash: label "Home" and path "/Sites/a" give "/Home/Sites/a".
        String targetPath = "/" + account.getLabelCompanyHome() + path;
        String url = account.getReposUrl()
                + String.format(SUBSCRIPTION_PATH, subscriber.getSubscriberId());
        JSONObject json = new JSONObject();
        json.put("targetPath", targetPath);
        // Requests the BOTH subscription type; the body is built through a JSON object, which
        // escapes the values, rather than by string concatenation as in register.
        json.put("subscriptionType", "BOTH");
        String content = json.toJSONString();
        JSONObject object = api.post("subscribe", url, content);
        JSONObject entry = (JSONObject)object.get("entry");
        String subscriptionId = (String)entry.get("id");
        String rootGuid = (String)entry.get("targetNodeId");
        // The subscription keeps the caller's path, not targetPath, and takes its root id from the
        // reply's targetNodeId.
        ReposSubscription subscription = new ReposSubscription(subscriber, path, subscriptionId, rootGuid);
        LOGGER.debug("subscribe " + path + " ok " + subscription);
        return subscription;
    }

    public void unsubscribe(ReposSubscription subscription)
            throws SyncException, IOException
    {
        if (subscription == null)
            throw new IllegalArgumentException("subscription null");

        String url = account.getReposUrl() + String.format(UNSUBSCRIPTION_PATH,
                subscription.getSubscriber().getSubscriberId(), subscription.getSubscriptionId());
        // The URL needs both the subscriber id, taken from the subscription's subscriber, and the
        // subscription id.
        api.delete("unsubscribe", url);
        LOGGER.debug("unsubscribe ok " + subscription);
    }
}
