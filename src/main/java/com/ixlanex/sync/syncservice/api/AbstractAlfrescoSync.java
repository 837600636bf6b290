/*
 * Builds the HTTP client for one Account. The constructor passes the account's server to
 * AbstractAPI and calls init at once. init sets up SSL and the server credentials, then adds proxy
 * routing according to the account's proxy type.
 */
package com.ixlanex.sync.syncservice.api;

import com.ixlanex.sync.filestore.util.AutoProxySelector;
import com.ixlanex.sync.filestore.util.CustomProxySelector;
import com.ixlanex.sync.model.Account;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public abstract class AbstractAlfrescoSync extends AbstractAPI {

    protected Account account = null;
    protected boolean isCloud = false;

    public AbstractAlfrescoSync(Account account) {
        super(account.getServer());
        this.account = account;
        // init runs during construction, so an override in a subclass executes before that
        // subclass's own fields are assigned.
        init();
    }

    public String getAlfrescoServer() {
        return alfrescoServer;
    }

    public void setAlfrescoServer(String alfrescoServer) {
        this.alfrescoServer = alfrescoServer;
    }

    public void init() {
        super.init(account.getUser(), account.getPassword());
        // AUTO and MANUAL each install a ProxySelectorRoutePlanner over the registry that holds
        // the https scheme; any other type leaves the client's default route planner in place.
        switch (account.getProxyType()) {
            case AUTO:
                // Proxy auto config
                ProxySelectorRoutePlanner autoRoutePlanner;
                autoRoutePlanner = new ProxySelectorRoutePlanner(
                        httpClient.getConnectionManager().getSchemeRegistry(),
                        new AutoProxySelector());
                httpClient.setRoutePlanner(autoRoutePlanner);
                break;
            case MANUAL:
                // custom proxy config
                // set the proxy
                ProxySelectorRoutePlanner manualRoutePlanner = new ProxySelectorRoutePlanner(
                        httpClient.getConnectionManager().getSchemeRegistry(),
                        new CustomProxySelector(account.getProxy()));
                httpClient.setRoutePlanner(manualRoutePlanner);
                // set the credentials
                if (!account.getProxy().getUser().isEmpty() && !account.getProxy().getPassword().isEmpty()) {
                    httpClient.getCredentialsProvider().setCredentials(
                            new AuthScope(account.getProxy().getHost(), account.getProxy().getPort()),
                            new UsernamePasswordCredentials(
                            account.getProxy().getUser(),
                            account.getProxy().getPassword()));
                }
                break;
            default:
                break;
        }
    }
}
