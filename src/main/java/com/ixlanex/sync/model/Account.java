/*
 * Holds the shared state of a sync account: credentials, the subscribed and full folder lists, the
 * local folder, proxy settings, display labels, and a lifecycle state that starts at NEW.
 * Subclasses supply the server address and the UI label. Identity rests on a UUID, which the
 * no-argument and four-argument constructors generate at random and the five-argument one takes as
 * given. equals and hashCode combine only that id, the subscribed folders as a set and the local
 * folder text, so changing user, password, server or state leaves equality unchanged.
 */
package com.ixlanex.sync.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public abstract class Account
{
	public static enum AccountState
	{
		NEW,
		SYNC_STARTED
	}

    protected final UUID id;
    protected String subscriberId;
    protected String syncUrl;
    protected String user;

    protected String password;
    protected List<Subscription> folders;
    protected String localFolderText;

    protected List<Subscription> allFolders;
    protected Proxy.ProxyType proxyType;
    protected Proxy proxy;

    /**
     * Field initializers run for every constructor, so each account starts in NEW, including
     * accounts built with a given id.
     */
    private AccountState state = AccountState.NEW;
    private AccountLabels accountLabels;

    public Account()
    {
        id = UUID.randomUUID();
        proxy = null;
    }

    public Account(String user, String password, List<Subscription> folders,
            String localFolderText)
    {
        this();

        this.user = user;
        this.password = password;
        this.folders = folders;
        // Both fields point at the same list object, so edits to it through either getter show up
        // in both until a setter replaces one of them.
        this.allFolders = folders;
        this.localFolderText = localFolderText;
    }

    public Account(UUID id, String user, String password,
            List<Subscription> folders, String localFolderText)
    {
        // Does not call the no-argument constructor, so the id is taken as given and may be null;
        // equals and hashCode both handle a null id.
        this.id = id;
        this.user = user;
        this.password = password;
        this.folders = folders;
        this.allFolders = folders;
        this.localFolderText = localFolderText;
        this.proxy = null;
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

    public List<Subscription> getFolders()
    {
        // A null list is reported as the shared immutable empty list, so callers can iterate
        // without a null check but cannot add to the result.
        return this.folders == null ? Collections.<Subscription> emptyList()
                : this.folders;
    }

    public void setFolders(List<Subscription> folders)
    {
        this.folders = folders;
    }

    public List<Subscription> getAllFolders()
    {
        return this.allFolders == null ? Collections.<Subscription> emptyList()
                : this.allFolders;
    }

    public void setAllFolders(List<Subscription> allFolders)
    {
        this.allFolders = allFolders;
    }

    public String getLocalFolderText()
    {
        return localFolderText;
    }

    public void setLocalFolderText(String localFolder)
    {
        this.localFolderText = localFolder;
    }

    public AccountLabels getAccountLabels()
    {
        return accountLabels;
    }

    public void setAccountLabels(AccountLabels accountLabels)
    {
        this.accountLabels = accountLabels;
    }

    public UUID getId()
    {
        return id;
    }

    public abstract String getServer();

    public abstract String toStringUI();

    public Proxy.ProxyType getProxyType()
    {
        return proxyType;
    }

    public void setProxyType(Proxy.ProxyType proxyType)
    {
        this.proxyType = proxyType;
    }

    public void setProxy(Proxy proxy)
    {
        this.proxy = proxy;
    }

    public Proxy getProxy()
    {
        return this.proxy;
    }

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId)
    {
        this.subscriberId = subscriberId;
    }

    public String getSyncUrl()
    {
        return syncUrl;
    }

    public void setSyncUrl(String syncUrl)
    {
        this.syncUrl = syncUrl;
    }

	public AccountState getState()
	{
		return state;
	}

	public void setState(AccountState state)
	{
		this.state = state;
	}

	public boolean hasState(AccountState state)
	{
		return this.state == state;
	}

	@Override
    public int hashCode()
    {
        // Folders are hashed through a HashSet, so order and repeats do not matter, matching
        // equals: with the same id and local folder, [A, B], [B, A] and [A, A, B] all compare
        // equal and hash alike.
        return (this.id == null ? 0 : this.id.hashCode())
                + (this.folders == null ? 0 : 7 * new HashSet<Subscription>(this.folders).hashCode())
                + (this.localFolderText == null ? 0 : 11 * this.localFolderText
                        .hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires an exact class match, so a CloudAccount and a PrivateAccount with the same id
        // and folders are never equal.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Account other = (Account) obj;
        if (this.id == null)
        {
            if (other.id != null)
            {
                return false;
            }
        } else if (!this.id.equals(other.id))
        {
            return false;
        }
        if (this.folders == null)
        {
            if (other.folders != null)
            {
                return false;
            }
        } else if (other.folders == null)
        {
            return false;
        } else if (!this.folders.containsAll(other.folders)
                || !other.folders.containsAll(this.folders))
        {
            return false;
        }
        if (this.localFolderText == null)
        {
            if (other.localFolderText != null)
            {
                return false;
            }
        } else if (other.localFolderText == null)
        {
            return false;
        } else if (!this.localFolderText.equals(other.localFolderText))
        {
            return false;
        }
        return true;
    }

}
