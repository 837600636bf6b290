/*
 * Base for HTTP API clients: it keeps the server URL given at construction, plus a Gson instance
 * and a JSON mime type for subclasses, and builds the shared DefaultHttpClient. init must run
 * before any request or setBasicAuth, since only init creates httpClient. It sets up an SSL
 * context with the JVM default key and trust managers, and registers an https scheme on port 443
 * over a pooling connection manager. It then applies the parameters from createDefaultHttpParams
 * and stores basic-auth credentials scoped to the server's host and port.
 */
package com.ixlanex.sync.syncservice.api;

import com.ixlanex.sync.exception.FatalApplicationException;
import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.manager.util.EasyX509TrustManager;
import com.google.gson.Gson;
import com.googlecode.sardine.Version;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAPI {

    protected final Logger logger = LoggerFactory.getLogger(AbstractAPI.class);
    protected static final String JSON_MIMETYPE = "application/json";
    /**
     * Connection-establish timeout in milliseconds (10 s); the socket read timeout is set
     * separately to 60000 ms.
     */
    private static final int TIMEOUT = 10000;
    protected Gson gson = new Gson();
    protected String alfrescoServer = null;
    /**
     * Null until init runs; AbstractAlfrescoSync.init adds its route planner and proxy credentials
     * to this client after calling init here.
     */
    protected DefaultHttpClient httpClient = null;

    public AbstractAPI(String alfrescoServer) {
        this.alfrescoServer = alfrescoServer;
    }

    /**
     * Initialise the HTTP client
     */
    protected void init(String username, String password) {

        // Prepare a SSL context that uses the default trust store for the calling client. 
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            String msg = "Could not initialise SSLContext. " + NoSuchAlgorithmException.class.getSimpleName();
            if (logger.isWarnEnabled()) {
                logger.warn(msg);
            }
            // A missing algorithm aborts init before any client is built.
            throw new FatalApplicationException.SSLContextException(msg, e);
        }

        try {
            // Null key and trust managers make the context fall back to the JVM default managers.
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            String msg = "Could not initialise SSLContext. " + KeyManagementException.class.getSimpleName();
            if (logger.isWarnEnabled()) {
                logger.warn(msg);
            }
            throw new FatalApplicationException.SSLContextException(msg, e);
        }
        // Hostnames are checked with HttpClient's browser-compatible verifier.
        SSLSocketFactory sf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        Scheme httpsScheme = new Scheme("https", 443, sf);
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();

        httpClient = new DefaultHttpClient(cm, createDefaultHttpParams());
        SchemeRegistry sch = httpClient.getConnectionManager().getSchemeRegistry();
        // Registering after the client is built replaces the manager's default https entry with
        // this socket factory.
        sch.register(httpsScheme);
        
        // Set up basic authentication
        setBasicAuth(username, password);
    }

    /**
     * Requires init to have created httpClient first, or this throws on the null client.
     */
    protected void setBasicAuth(String user, String password) {
        // Create basic auth credentials, for the server alone
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, password);
        // URI.create throws IllegalArgumentException for a malformed server string; a URL with no
        // explicit port yields -1, which AuthScope treats as any port.
        URI serverUri = URI.create(alfrescoServer);
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(serverUri.getHost(), serverUri.getPort()), creds);
    }
    
    protected HttpParams createDefaultHttpParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        String version = Version.getSpecification();
        if (version == null) {
            version = "UNAVAILABLE";
        }
	// The user agent is applicationName/applicationVersion read from AppProperties, e.g. a name of
	// Sync and a version of 1.2 give Sync/1.2.
	HttpProtocolParams.setUserAgent(params, AppProperties.getString("applicationName") + "/" + AppProperties.getString("applicationVersion"));
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Set the default charset
        HttpProtocolParams.setContentCharset(params, HTTP.DEF_CONTENT_CHARSET.name());
        // Disable Nagle's algorithm
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        // Reads that stall for 60 seconds fail, while connecting is bounded by TIMEOUT (10 s).
        HttpConnectionParams.setSoTimeout(params, 60000);

        return params;
    }
}
