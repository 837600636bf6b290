/*
 * Holds the connection details for one repository account: URL, user, password, optional proxy
 * settings and three optional labels. The shorter constructors fill the omitted values with null.
 * ReposHttpClientFactory reads these values to build an HTTP client, and NetworkUtils reads the
 * URL and user. All eleven fields take part in equals and hashCode.
 */
package com.ixlanex.sync.v3.repos;

import java.util.Objects;

public class ReposAccount
{
	private final String reposUrl;
	private final String reposUser;
	/**
	 * This is the only mutable field; setPassword replaces it after construction.
	 */
	private String reposPassword;
	private final String proxyType;
	private final String proxyHost;
	private final Integer proxyPort;
	private final String proxyUser;
	private final String proxyPassword;
	
	private final String labelCompanyHome;
	private final String labelDocumentLibrary;
	private final String labelSites;

	/**
	 * The values are stored as given, with no null checks or validation; ReposHttpClientFactory
	 * later rejects an unknown proxy type string.
	 */
	public ReposAccount(String reposUrl, String reposUser, String reposPassword,
			String proxyType, String proxyHost, Integer proxyPort, String proxyUser, String proxyPassword,
			String labelCompanyHome, String labelDocumentLibrary, String labelSites)
	{
		this.reposUrl = reposUrl;
		this.reposUser = reposUser;
		this.reposPassword = reposPassword;
		this.proxyType = proxyType;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.labelCompanyHome = labelCompanyHome;
		this.labelDocumentLibrary = labelDocumentLibrary;
		this.labelSites = labelSites;
	}

	public ReposAccount(String reposUrl, String reposUser, String reposPassword,
			String proxyType, String proxyHost, Integer proxyPort, String proxyUser, String proxyPassword)
	{
		this(reposUrl, reposUser, reposPassword, proxyType, proxyHost, proxyPort, proxyUser, proxyPassword, null, null, null);
	}

	/**
	 * Sets all proxy settings and labels to null, which ReposHttpClientFactory treats as no proxy.
	 */
	public ReposAccount(String reposUrl, String reposUser, String reposPassword)
	{
		this(reposUrl, reposUser, reposPassword, null, null, null, null, null, null, null, null);
	}

	public String getReposUrl()
	{
		return reposUrl;
	}
	public String getReposUser()
	{
		return reposUser;
	}
	public String getReposPassword()
	{
		return reposPassword;
	}
	public String getProxyType()
	{
		return proxyType;
	}
	public String getProxyHost()
	{
		return proxyHost;
	}
	public Integer getProxyPort()
	{
		return proxyPort;
	}
	public String getProxyUser()
	{
		return proxyUser;
	}
	public String getProxyPassword()
	{
		return proxyPassword;
	}
	
	public String getLabelCompanyHome()
	{
		return labelCompanyHome;
	}

	public String getLabelDocumentLibrary()
	{
		return labelDocumentLibrary;
	}

	public String getLabelSites()
	{
		return labelSites;
	}

	/**
	 * The password is part of equals and hashCode, so calling this on an account already held in a
	 * hash-based collection changes its hash while it sits there.
	 */
	public void setPassword(String password)
	{
		this.reposPassword = password;
	}

	@Override
	public String toString()
	{
		// Only the URL and user are printed, so logging an account does not write out either
		// password.
		return "ReposAccount[" + reposUrl + "," + reposUser + "]";
	}

	@Override
	public int hashCode()
	{
		// Each field folds into the running value as hash = 97 * hash + fieldHash, starting from
		// 5. A null field adds 0, so two accounts whose fields are all null share one hash.
		int hash = 5;
		hash = 97 * hash + Objects.hashCode(this.reposUrl);
		hash = 97 * hash + Objects.hashCode(this.reposUser);
		hash = 97 * hash + Objects.hashCode(this.reposPassword);
		hash = 97 * hash + Objects.hashCode(this.proxyType);
		hash = 97 * hash + Objects.hashCode(this.proxyHost);
		hash = 97 * hash + Objects.hashCode(this.proxyPort);
		hash = 97 * hash + Objects.hashCode(this.proxyUser);
		hash = 97 * hash + Objects.hashCode(this.proxyPassword);
		hash = 97 * hash + Objects.hashCode(this.labelCompanyHome);
		hash = 97 * hash + Objects.hashCode(this.labelDocumentLibrary);
		hash = 97 * hash + Objects.hashCode(this.labelSites);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		// The exact class is compared, so an instance of a subclass is never equal to a plain
		// ReposAccount.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final ReposAccount other = (ReposAccount) obj;
		if (!Objects.equals(this.reposUrl, other.reposUrl))
		{
			return false;
		}
		if (!Objects.equals(this.reposUser, other.reposUser))
		{
			return false;
		}
		if (!Objects.equals(this.reposPassword, other.reposPassword))
		{
			return false;
		}
		if (!Objects.equals(this.proxyType, other.proxyType))
		{
			return false;
		}
		if (!Objects.equals(this.proxyHost, other.proxyHost))
		{
			return false;
		}
		if (!Objects.equals(this.proxyPort, other.proxyPort))
		{
			return false;
		}
		if (!Objects.equals(this.proxyUser, other.proxyUser))
		{
			return false;
		}
		if (!Objects.equals(this.proxyPassword, other.proxyPassword))
		{
			return false;
		}
		if (!Objects.equals(this.labelCompanyHome, other.labelCompanyHome))
		{
			return false;
		}
		if (!Objects.equals(this.labelDocumentLibrary, other.labelDocumentLibrary))
		{
			return false;
		}
		if (!Objects.equals(this.labelSites, other.labelSites))
		{
			return false;
		}
		return true;
	}
}
