/*
 * Runs single JSON requests against the repository over Apache HttpClient. Each public call wraps
 * its request in an HttpWork lambda and hands it to doHttpWork. doHttpWork opens a fresh client
 * for the account, runs the lambda and closes the client, so the response must be fully read
 * inside the lambda. After the request is sent, the status is checked: 401 becomes a
 * not-authorized error and other unwanted codes a response-code error. For get and post, the body
 * is then parsed into a JSON object.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.SyncHttpNotAuthorizedException;
import com.ixlanex.sync.v3.SyncHttpResponseCodeException;
import com.ixlanex.sync.v3.SyncHttpResponseContentException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParseException;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposHttpUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReposHttpUtils.class);
    /**
     * Used for POST bodies, so the JSON text is encoded as UTF-8 and sent with that charset
     * declared.
     */
    private static final ContentType CONTENT_TYPE = ContentType.create("application/json", "UTF-8");

    public static JSONObject get(String method, ReposAccount account, String url) throws SyncException, IOException
    {
        return doHttpWork(account, client -> {
            HttpGet get = new HttpGet(url);
            LOGGER.trace(method + " " + get.toString());
            HttpResponse response = client.execute(get);
            // The status check runs before parsing, so an error body is never parsed and the
            // caller only sees the exception.
            expectStatusCodeBelow300(response);
            return toJSON(method, response);
        });
    }

    public static JSONObject post(String method, ReposAccount account, String url, String content) throws SyncException, IOException
    {
        return doHttpWork(account, (client) -> {
            HttpPost post = new HttpPost(url);
            StringEntity requestEntity = new StringEntity(content, CONTENT_TYPE);
            post.setEntity(requestEntity);
            LOGGER.trace(method + " " + post.toString() + " / " + content);
            HttpResponse response = client.execute(post);
            // POST accepts only 201 Created; a 200 or 204 from the server still raises a
            // response-code error.
            expectStatusCode201(response);
            return toJSON(method, response);
        });
    }

    public static void delete(String method, ReposAccount account, String url) throws SyncException, IOException
    {
        doHttpWork(account, (client) -> {
            HttpDelete delete = new HttpDelete(url);
            // The request carries no body; this header only marks the call as JSON.
            delete.addHeader("Content-Type", "application/json");
            LOGGER.trace(method + " " + delete.toString());
            HttpResponse response = client.execute(delete);
            expectStatusCodeBelow300(response);
            // There is nothing to parse, so the lambda returns null and doHttpWork's result is
            // dropped.
            return null;
        });
    }

    /**
     * One unit of work run against an open client; it may throw the same checked exceptions as the
     * public calls.
     */
    interface HttpWork
    {
        JSONObject run(HttpClient client) throws IOException, SyncException;
    }

    private static JSONObject doHttpWork(ReposAccount account, HttpWork work) throws IOException, SyncException
    {
        // try-with-resources closes the client even when the work throws, so no client outlives a
        // single request.
        try (CloseableHttpClient client = ReposHttpClientFactory.create(account))
        {
            return work.run(client);
        }
    }

    private static void expectStatusCode201(HttpResponse response) throws SyncException
    {
        int code = response.getStatusLine().getStatusCode();
        // 401 is tested first so it maps to the dedicated not-authorized exception rather than the
        // generic code exception.
        if (code == HttpStatus.SC_UNAUTHORIZED)
        {
            throw new SyncHttpNotAuthorizedException();
        }
        else if (code != HttpStatus.SC_CREATED)
        {
            throw new SyncHttpResponseCodeException(code);
        }
    }

    private static void expectStatusCodeBelow300(HttpResponse response) throws SyncException
    {
        // Codes below 300 pass, so 200, 201 and 204 all succeed; a 302 throws a response-code
        // error, and a 401 throws not-authorized.
        int code = response.getStatusLine().getStatusCode();
        if (code == HttpStatus.SC_UNAUTHORIZED)
        {
            throw new SyncHttpNotAuthorizedException();
        }
        else if (code >= 300)
        {
            throw new SyncHttpResponseCodeException(code);
        }
    }

    private static JSONObject toJSON(String method, HttpResponse response)
            throws SyncHttpResponseContentException, IOException
    {
        HttpEntity responseEntity = response.getEntity();
        // A response with no entity is treated as an empty body, so the same parse and close steps
        // run either way.
        InputStream responseStream = responseEntity != null ? responseEntity.getContent() : IOUtils.toInputStream("");
        try
        {
            String responseString = IOUtils.toString(responseStream);
            LOGGER.trace("toJSON " + responseString);
            // The parsed value is cast to a JSON object, so the body must be an object at its top
            // level; a JSON array fails the cast.
            return (JSONObject)new JSONParser().parse(responseString);
        }
        catch (JSONParseException e)
        {
            // Parse failures are logged with the method label and rethrown wrapped, so callers see
            // a content error and not the parser's exception.
            LOGGER.error(method + " threw " + e);
            throw new SyncHttpResponseContentException(e);
        }
        finally
        {
            // Closing in finally releases the stream on both success and failure.
            IOUtils.closeQuietly(responseStream);
        }
    }
}
