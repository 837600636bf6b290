/*
 * Builds an Apache HttpClient for an account: a pooled connection manager, HTTP/1.1 parameters
 * with the application's user agent and timeouts, an https scheme on port 443 using the default
 * SSL socket factory, a proxy route planner chosen from the account's proxy type, and basic-auth
 * credentials limited to the account's server host and port. The scheme is registered before proxy
 * setup, and both proxy route planners are given that same scheme registry. The steps sit in
 * protected methods so a subclass can override any one of them.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.filestore.util.AutoProxySelector;
import com.ixlanex.sync.filestore.util.CustomProxySelector;
import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.model.Account;
import com.googlecode.sardine.Version;

import java.net.URI;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpClientConfigurerImpl implements HttpClientConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(DefaultHttpClientConfigurerImpl.class);
    
    // TCP connection timeout in milliseconds.
    private static final int TIMEOUT = 10000;

    public HttpClient createHttpClientInstance(Account account) {
        // Prepare an http client.
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();

        // The pooled manager allows the returned client to be shared across threads and reuse
        // connections.
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, createDefaultHttpParams());

        SchemeRegistry sch = httpClient.getConnectionManager().getSchemeRegistry();
        sch.register(getHttpsScheme());
        
        setProxySettings(httpClient, account);
        setBasicAuth(httpClient, account.getServer(), account.getUser(), account.getPassword());
        
        
        return httpClient;
    }

    protected Scheme getHttpsScheme() {
        // Prepare a https scheme with the default trust store and host name verification
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        return new Scheme("https", 443, sf);
    }

    protected void setBasicAuth(DefaultHttpClient httpClient, String server, String user, String password) {
         // Set basic auth, for the account's server alone
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, password);
        // URI.create throws IllegalArgumentException for a malformed server string; if the URI has
        // no explicit port, getPort gives -1, which AuthScope treats as any port on that host.
        URI serverUri = URI.create(server);
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(serverUri.getHost(), serverUri.getPort()), creds);
    }

    protected HttpParams createDefaultHttpParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        String version = Version.getSpecification();
        if(version == null) {
            version = "UNAVAILABLE";
        }
        // User agent takes the form applicationName/applicationVersion, both read from
        // AppProperties.
        HttpProtocolParams.setUserAgent(params, AppProperties.getString("applicationName") + "/" + AppProperties.getString("applicationVersion"));
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEF_CONTENT_CHARSET.name());
        HttpConnectionParams.setTcpNoDelay(params, true);
        // 8 KB socket buffer per connection.
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // TODO: Read this timeout value from a setting.
        // set the timeout until a connection is established
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        // set the socket timeout
        HttpConnectionParams.setSoTimeout(params, 60000);
        return params;
    }

    protected void setProxySettings(DefaultHttpClient httpClient, Account account) {
        // AUTO uses the system's proxy settings, MANUAL the account's own proxy, and any other
        // type leaves the client's default routing in place.
        switch (account.getProxyType()) {
            case AUTO:
                // we need to get system default proxy settings
                ProxySelectorRoutePlanner autoRoutePlanner = new ProxySelectorRoutePlanner(
                        httpClient.getConnectionManager().getSchemeRegistry(),
                        new AutoProxySelector()
                );
                httpClient.setRoutePlanner(autoRoutePlanner);
                break;
            case MANUAL:
                // we need to get proxy settings from passed argument
                ProxySelectorRoutePlanner manualRoutePlanner = new ProxySelectorRoutePlanner(
                        httpClient.getConnectionManager().getSchemeRegistry(),
                        new CustomProxySelector(account.getProxy())
                );
                httpClient.setRoutePlanner(manualRoutePlanner);

                // let's set proxy credentials, if they are passed
                if (!account.getProxy().getUser().isEmpty() && !account.getProxy().getPassword().isEmpty()) {
                    httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(account.getProxy().getHost(), account.getProxy().getPort()),
                        new UsernamePasswordCredentials(account.getProxy().getUser(), account.getProxy().getPassword())
                    );
                }
                break;
            default:
                // we do not need to set anything
                break;
        }
    }
}
