package com.ixlanex.sync.v3.repos;

import java.lang.reflect.Proxy;

public class ReposHttpFactory
{
    /**
     * Create ReposHttpAPI with specified account details and subscription id.
     */
    public static ReposHttpAPI create(ReposAccount account, String subscriptionId)
    {
        ReposHttpAPI api = new ReposHttpImpl(account, subscriptionId);
        
        // every call goes through a ReposWrapper dynamic proxy
        api = (ReposHttpAPI) Proxy.newProxyInstance(
                ReposHttpAPI.class.getClassLoader(),
                new Class[] { ReposHttpAPI.class },
                new ReposWrapper(api));
        
        // The result implements only ReposHttpAPI, so callers cannot cast it back to
        // ReposHttpImpl.
        return api;
    }
}
