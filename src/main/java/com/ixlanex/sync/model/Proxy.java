/*
 * Holds a proxy's host and port, which are fixed at construction, plus an optional user and
 * password that can be set. ProxyType lists the three ways a proxy can be chosen.
 */
package com.ixlanex.sync.model;

/**
 * A proxy chosen for an account: host, port and optional credentials.
 */
public class Proxy
{
    public enum ProxyType
    {
        NO_PROXY,
        AUTO,
        MANUAL
    }

    private String host;
    private int port;
    /**
     * User and password start as empty strings, not null, so callers can test them with isEmpty.
     */
    private String user = "";
    private String password = "";

    public Proxy(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public String toString()
    {
        // The password is left out, so logging a Proxy does not expose it.
        return "Proxy[" + host + ":" + port + ", user=" + user + "]";
    }
}
