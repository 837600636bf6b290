/*
 * Wraps the operating system's proxy settings as a ProxySelector: the constructor asks ProxySearch
 * for a selector built from the OS default strategy, and both select and connectFailed forward to
 * it, with a direct connection used when no selector was found.
 */
package com.ixlanex.sync.filestore.util;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to select the OS default proxy.
 *
 */
public class AutoProxySelector extends ProxySelector
{
    private ProxySelector autoProxySelector;
    
    /**
     * Shared, unmodifiable single-entry list meaning a direct connection, returned whenever the OS
     * search produced no selector.
     */
    private static final List<Proxy> NO_PROXY_LIST = Collections.unmodifiableList(Arrays.asList(Proxy.NO_PROXY));
    
    public AutoProxySelector()
    {
        ProxySearch proxySearch = new ProxySearch();
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        autoProxySelector = proxySearch.getProxySelector();
    }

    @Override
    public List<Proxy> select(URI uri)
    {
        return (autoProxySelector == null ? NO_PROXY_LIST : autoProxySelector.select(uri));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
    {
        if (autoProxySelector != null)
        {
            autoProxySelector.connectFailed(uri, sa, ioe);
        }
    }

}
