/*
 * Account variant that adds a network name and reads its server address from the application
 * property server instead of storing one; the copy constructor rebuilds an account with the same
 * id.
 */
package com.ixlanex.sync.model;

import com.ixlanex.sync.manager.AppProperties;

import java.util.List;
import java.util.UUID;

@Deprecated
public class CloudAccount extends Account
{
    private String network;

    /**
     * Implicitly runs the Account no-argument constructor, which assigns a random id.
     */
    public CloudAccount()
    {

    }

    public CloudAccount(CloudAccount acc)
    {
        // getFolders turns a null list into an immutable empty list, which becomes both folders
        // and allFolders of the copy; syncUrl and account labels are not copied and stay null.
        this(acc.getId(), acc.getUser(), acc.getPassword(), acc.getFolders(),
                acc.getLocalFolderText(), acc.getNetwork());
        setSubscriberId(acc.getSubscriberId());
        setProxyType(acc.getProxyType());
        setProxy(acc.getProxy());
        setState(acc.getState());
    }

    public CloudAccount(String user, String password,
            List<Subscription> folders, String localFolder, String network)
    {
        super(user, password, folders, localFolder);
        this.network = network;
    }

    public CloudAccount(UUID id, String user, String password,
            List<Subscription> folders, String localFolder, String network)
    {
        super(id, user, password, folders, localFolder);
        this.network = network;
    }

    public String getNetwork()
    {
        return network;
    }

    public void setNetwork(String network)
    {
        this.network = network;
    }

    @Override
    public String toString()
    {
        return "CloudAccount [network=" + network + ", id=" + id + ", user="
                + user + ", folders=" + folders + ", localFolder="
                + localFolderText + ", proxyType=" + proxyType + ", proxy="
                + proxy + "]";
    }

    @Override
    public String getServer()
    {
        return AppProperties.getString("server");
    }

    @Override
    public String toStringUI()
    {
        return user + " - Cloud";
    }
}
