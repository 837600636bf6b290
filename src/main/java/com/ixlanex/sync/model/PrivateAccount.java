/*
 * Account for a server the user names. Both value constructors normalise that address before
 * storing it, while setServer stores whatever it receives, and the UI label shows the stored
 * value.
 */
package com.ixlanex.sync.model;

import java.util.List;
import java.util.UUID;

public class PrivateAccount extends Account
{
    private static String HTTP = "http://";
    private String server;

    public PrivateAccount()
    {

    }

    /**
     * The server passes through the normalising constructor again. An already prefixed value comes
     * out unchanged, and a null server stays null. The id is kept and the folders list is shared.
     */
    public PrivateAccount(PrivateAccount acc)
    {
        this(acc.getId(), acc.getUser(), acc.getPassword(), acc.getFolders(),
                acc.getLocalFolderText(), acc.getServer());

        setSubscriberId(acc.getSubscriberId());
        setSyncUrl(acc.getSyncUrl());
        setProxy(acc.getProxy());
        setProxyType(acc.getProxyType());
        setState(acc.getState());
        setAccountLabels(acc.getAccountLabels());
    }

    public PrivateAccount(String user, String password,
            List<Subscription> folders, String localFolder, String server)
    {
        super(user, password, folders, localFolder);

        if (server.isEmpty())
            this.server = null;
        else if (!server.startsWith("http"))
            this.server = HTTP + server;
        else
            this.server = server;
    }

    public PrivateAccount(UUID id, String user, String password,
            List<Subscription> folders, String localFolder, String server)
    {
        super(id, user, password, folders, localFolder);
        // Checks for null before isEmpty, so a missing server is accepted and stored as null.
        if (server == null || server.isEmpty())
            this.server = null;
        else if (!server.startsWith("http"))
            this.server = HTTP + server;
        else
            this.server = server;
    }

    @Override
    public String getServer()
    {
        return this.server;
    }

    public void setServer(String server)
    {
        // No prefix is added here, so host:8080 is stored as given.
        this.server = server;
    }

    @Override
    public String toString()
    {
        return "PrivateAccount [server=" + server + ", id=" + id + ", user="
                + user + ", folders=" + folders + ", localFolder="
                + localFolderText + ", proxyType=" + proxyType + ", proxy="
                + proxy + "]";
    }

    @Override
    public String toStringUI()
    {
        return user + " - Server - " + server;
    }
}
