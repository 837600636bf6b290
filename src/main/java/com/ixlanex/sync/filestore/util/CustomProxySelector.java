/*
 * Routes every connection through one fixed HTTP proxy taken from the user's proxy settings,
 * whatever the target URI.
 */
package com.ixlanex.sync.filestore.util;

import com.ixlanex.sync.model.Proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an easy way to plug the custom proxy
 * defined by the user.
 *
 */
public class CustomProxySelector extends ProxySelector
{
    private InetSocketAddress proxyAddress;

    public CustomProxySelector(Proxy proxy)
    {
        // Host and port are read once here, so later changes to the Proxy object do not change the
        // address this selector returns.
        proxyAddress = new InetSocketAddress(proxy.getHost(), proxy.getPort());
    }   

    @Override
    public List<java.net.Proxy> select(URI uri)
    {
        List<java.net.Proxy> proxiesList = new ArrayList<java.net.Proxy>();
        proxiesList.add(new java.net.Proxy(java.net.Proxy.Type.HTTP, proxyAddress));
        
        return proxiesList;
    }

    /**
     * Failures are ignored, so the same proxy keeps being returned for later connections.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
}
