/*
 * Talks to a remote server's private subscriber REST endpoints: it registers a device subscriber,
 * fetches or deletes it, adds and removes subscriptions under it, and checks login against the
 * CMIS browser root. Each public method gets its request from a private builder that appends a
 * path constant to alfrescoServer, runs it on the shared httpClient, checks the status code, and
 * reads any JSON body with gson. Calls scoped to a subscriber take its id as a string that goes
 * into the URL. Failures are handled differently: register and getRegistration throw
 * APIRequestException on an unexpected status, Subscribe returns null, and the two delete calls
 * only log. An IOException becomes an APIRequestException everywhere except the credential check,
 * which returns false instead.
 */
package com.ixlanex.sync.syncservice.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.model.Account;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class PrivateAlfrescoSubscriber extends AbstractAlfrescoSync implements AlfrescoSubscriber {

    /**
     * Used only by the credential check, which requests this CMIS browser root.
     */
    public static final String CMIS_PATH = "/api/-default-/public/cmis/versions/1.1/browser";
    /**
     * Base path for subscribers; the GET and DELETE builders add "/" and the subscriber id to it.
     */
    public static final String REGISTRATION_PATH = "/api/-default-/private/alfresco/versions/1/subscribers";
    public static final String UNREGISTRATION_PATH = "/api/-default-/private/alfresco/versions/1/subscribers";
    /**
     * The single %s is filled with the subscriber id by String.format in getSubscriptionRequest.
     */
    public static final String SUBSCRIPTION_PATH = "/api/-default-/private/alfresco/versions/1/subscribers/%s/subscriptions";
    /**
     * The first %s is the subscriber id and the second is the subscription id, so ids "abc" and
     * "7" give .../subscribers/abc/subscriptions/7.
     */
    public static final String UNSUBSCRIPTION_PATH = "/api/-default-/private/alfresco/versions/1/subscribers/%s/subscriptions/%s";
    /**
     * Sent as the deviceOS value in the registration body.
     */
    public static final String DEVICE_MODEL = "Alfresco-Desktop-Sync-Client-Java";

    public PrivateAlfrescoSubscriber(Account account) {
        super(account);
    }
    /**
     * Reads the whole stream as UTF-8 and lets gson parse it into a raw HashMap, so the generic
     * types are not checked at runtime. The map is then handed to the Registration constructor.
     * Closing the stream is left to the caller's finally block.
     */
    private Registration parseResponse(
            final InputStream instream) throws IOException {
        String respString = IOUtils.toString(instream, "UTF-8");
        HashMap<String, HashMap<String, Object>> json = gson.fromJson(respString, HashMap.class);
        return new Registration(json);
    }


    @Override
    public Registration register() throws APIRequestException {
        HttpPost httppost = registrationPostRequest();
        // The JSON is built by string concatenation, which works because DEVICE_MODEL contains no
        // quote or backslash.
        StringEntity myEntity = new StringEntity("{ \"deviceOS\":\"" + DEVICE_MODEL + "\" }",
                ContentType.create("application/json", "UTF-8"));

        httppost.setEntity(myEntity);

        InputStream instream = null;
        try {
            logger.debug("Registering with : " + httppost.getURI());
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity entity = response.getEntity();

            // A response with no body returns null without an exception, so callers must handle a
            // null Registration as well as the exception.
            if (entity == null) {
                return null;
            }

            // Only 201 Created counts as success here; a 200 is still treated as a failure and
            // becomes an exception carrying the status code.
            if ((response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)) {
                String message = "Registration Failed: Status code: " + response.getStatusLine().getStatusCode() + " for service: " + httppost.getURI();
                logger.error(message);

                // The body is consumed before throwing so the connection can go back to the
                // client.
                EntityUtils.consume(entity);
                throw APIRequestException.createInstance(response.getStatusLine().getStatusCode(), message);
            }

            logger.debug("Registering Status code: " + response.getStatusLine().getStatusCode() + " for service: " + httppost.getURI());
            instream = entity.getContent();
            logger.debug("Registered Reading response from service: ");

            Registration reg = parseResponse(instream);

            logger.debug("Registered: " + reg);
            // The entity is consumed only after parsing, because parseResponse reads from its
            // content stream.
            EntityUtils.consume(entity);
            return reg;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        } finally {
            // Runs on every path, including early returns where instream is still null.
            IOUtils.closeQuietly(instream);
        }
    }

    @Override
    public Registration getRegistration(String subscriberId) throws APIRequestException {
        HttpGet httpGet = registrationGetRequest(subscriberId);
        InputStream instream = null;
        try {
            logger.debug("Getting registration : " + httpGet.getURI());
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }

            if ((response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
                String message = "Get registration Failed: Status code: " + response.getStatusLine().getStatusCode()
                        + " for service: " + httpGet.getURI();
                logger.error(message);

                EntityUtils.consume(entity);
                throw APIRequestException.createInstance(response.getStatusLine().getStatusCode(), message);
            }

            logger.debug("Get registration Status code: " + response.getStatusLine().getStatusCode() + " for service: " + httpGet.getURI());
            instream = entity.getContent();
            logger.debug("Get registration reading response from service: ");
            Registration reg = parseResponse(instream);
            EntityUtils.consume(entity);
            return reg;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        } finally {
            IOUtils.closeQuietly(instream);
        }
    }

    @Override
    public void unRegister(String subscriberId) throws APIRequestException {
        // Issues a DELETE on the subscriber URL. A non-200 status is only logged and the method
        // returns normally. If the response has no body, nothing is logged at all.
        HttpDelete httpDelete = getUnRegistrationRequest(subscriberId);
        HttpResponse response = null;
        try {
            logger.debug("UnRegistering: " + httpDelete.getURI());
            response = httpClient.execute(httpDelete);
            HttpEntity entity = response.getEntity();
            if ((entity != null)) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    logger.debug("UnRegistering Status code: " + response.getStatusLine().getStatusCode() + " for service: " + httpDelete.getURI());
                } else {
                    logger.error("UnRegister Failed Status code: " + response.getStatusLine().getStatusCode() + " for service: " + httpDelete.getURI());
                }
                EntityUtils.consume(entity);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        }
    }

    @Override
    public String Subscribe(String subscriberId, String targetPath) throws APIRequestException {
        HashMap<String, String> subscriptionRequest = new HashMap<String, String>();
        subscriptionRequest.put("targetPath", targetPath);
        // The request body is a JSON object with targetPath and subscriptionType fixed to BOTH.
        subscriptionRequest.put("subscriptionType", "BOTH");

        HttpPost httppost = getSubscriptionRequest(subscriberId);

        String reqJson = gson.toJson(subscriptionRequest);
        StringEntity myEntity = new StringEntity(reqJson.toString(),
                ContentType.create("application/json", "UTF-8"));
        httppost.setEntity(myEntity);

        InputStream instream = null;
        try {
            logger.debug("Subscribing: " + httppost.getURI());
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }

            // Unlike register, a non-201 status here returns null instead of throwing, so a null
            // result covers both a missing body and a rejected subscription.
            if ((response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)) {
                logger.error("Subscription failed. Status code: " + response.getStatusLine().getStatusCode()
                        + " for service: " + httppost.getURI());
                EntityUtils.consume(entity);
                return null;
            }

            logger.debug("Subscription Status code: " + response.getStatusLine().getStatusCode()
                    + " for service: " + httppost.getURI());
            instream = entity.getContent();
            logger.debug("Reading response from subscription service: ");
            String respString = IOUtils.toString(instream, "UTF-8");
            // The response is expected to have a top-level "entry" object; its "id" string is the
            // new subscription's id.
            HashMap<String, HashMap<String, String>> json = gson.fromJson(respString, HashMap.class);

            Map<String, String> entry = json.get("entry");
            String subscriptionId = entry.get("id");
            logger.debug("Subscribed:  subscriberId: " + subscriberId + " targetPath: " + targetPath
                    + " subscriptionId: " + subscriptionId);
            EntityUtils.consume(entity);
            // Returns the same id that was just logged as subscriptionId.
            return entry.get("id");
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        } finally {
            IOUtils.closeQuietly(instream);
        }

    }

    @Override
    public void unSubscribe(String subscriberId, String subscriptionId) throws APIRequestException {
        HttpDelete httpDelete = getUnSubscriptionRequest(subscriberId, subscriptionId);
        HttpResponse response = null;
        try {
            logger.debug("UnSubscribing: " + httpDelete.getURI());
            response = httpClient.execute(httpDelete);
            HttpEntity entity = response.getEntity();
            if ((entity != null)) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    logger.debug("Unsubscribed Status code: " + response.getStatusLine().getStatusCode()
                            + " for service: " + httpDelete.getURI());
                } else {
                    logger.error("Unsubscribe Failed Status code: " + response.getStatusLine().getStatusCode()
                            + " for service: " + httpDelete.getURI());
                }
                EntityUtils.consume(entity);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        }

    }

    /**
     * The builders concatenate the server base and a path; ids are inserted into the URL as given.
     */
    private HttpPost registrationPostRequest() {
        return new HttpPost(alfrescoServer + REGISTRATION_PATH);
    }

    private HttpGet registrationGetRequest(String subscriberId) {
        return new HttpGet(alfrescoServer + REGISTRATION_PATH + "/" + subscriberId);
    }

    private HttpDelete getUnRegistrationRequest(String subscriberId) {
        return new HttpDelete(alfrescoServer + REGISTRATION_PATH + "/" + subscriberId);
    }

    private HttpDelete getUnSubscriptionRequest(String subscriberId, String subscriptionId) {
        return new HttpDelete(alfrescoServer + String.format(UNSUBSCRIPTION_PATH, subscriberId, subscriptionId));
    }

    private HttpPost getSubscriptionRequest(String subscriberId) {
        return new HttpPost(alfrescoServer + String.format(SUBSCRIPTION_PATH, subscriberId));
    }

    private HttpGet getCMISRootRequest() {
        return new HttpGet(alfrescoServer + CMIS_PATH);
    }

    @Override
    public boolean validateLoginCredentials() {
        boolean isValidConnection = true;
        HttpGet httpGet = getCMISRootRequest();
        HttpResponse response = null;
        HttpEntity entity = null;
        try {
            response = httpClient.execute(httpGet);
            entity = response.getEntity();
            if ((response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
                isValidConnection = false;

            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            isValidConnection = false;
        } finally {
            // entity stays null if execute threw, so there is nothing to consume. An IOException
            // while consuming is ignored so it cannot change the result.
            if (entity != null) {
                try {
                    EntityUtils.consume(entity);
                } catch (IOException e) {

                }
            }
        }

        return isValidConnection;
    }


}
