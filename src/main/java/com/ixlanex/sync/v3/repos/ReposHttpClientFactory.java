/*
 * Builds an Apache HttpClient for one ReposAccount. Fixed timeouts, the default SSL socket factory
 * and a preemptive Basic authorization header are applied to every client. Proxy routing is set up
 * from the account's proxy fields. Each call returns a new client that the caller must close.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.filestore.util.AutoProxySelector;
import com.ixlanex.sync.model.Proxy;

import java.util.Arrays;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

public class ReposHttpClientFactory
{
	/**
	 * Timeouts are given in milliseconds: 60 seconds of socket inactivity and 10 seconds to
	 * establish a connection.
	 */
	private static final int SOCKET_TIMEOUT_PERIOD = 60*1000;
	private static final int CONNECTION_TIMEOUT_PERIOD = 10*1000;
	
	public static CloseableHttpClient create(ReposAccount account)
	{
		HttpClientBuilder builder = HttpClientBuilder.create();
		builder.setDefaultRequestConfig(getDefaultRequestConfig());
		
		builder.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
		
		// Credentials go in as a default header, so every request carries them without waiting for
		// a 401 challenge.
		builder.setDefaultHeaders(getDefaultHeaders(account));
		
		configureProxy(builder, account);

		return builder.build();
	}
	
	private static RequestConfig getDefaultRequestConfig()
	{
		return RequestConfig.custom()
				.setSocketTimeout(SOCKET_TIMEOUT_PERIOD)
				.setConnectTimeout(CONNECTION_TIMEOUT_PERIOD)
				.build();
	}
	
	private static Collection<Header> getDefaultHeaders(ReposAccount account)
	{
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
				account.getReposUser(),
				account.getReposPassword());
		// The final false makes this a server Authorization header, not a proxy one, and UTF-8
		// encodes the user and password.
		return Arrays.asList(BasicScheme.authenticate(creds, "UTF-8", false));
	}

	private static void configureProxy(HttpClientBuilder builder, ReposAccount account)
	{
		String typeString = account.getProxyType();
		Proxy.ProxyType type;
		if (typeString == null)
		{
			type = Proxy.ProxyType.NO_PROXY;
		}
		else
		{
			// The string must match a Proxy.ProxyType constant name exactly; any other value makes
			// valueOf throw IllegalArgumentException.
			type = Proxy.ProxyType.valueOf(typeString);
		}
		switch (type)
		{
		case AUTO:
			builder.setRoutePlanner(new SystemDefaultRoutePlanner(new AutoProxySelector()));
			break;
		case MANUAL:
			String host = account.getProxyHost();
			// The port is unboxed before the host check, so the MANUAL type needs a non-null proxy
			// port even when the host is null.
			int port = account.getProxyPort();
			String user = account.getProxyUser();
			String pass = account.getProxyPassword();
			if (host != null)
			{
				builder.setProxy(new HttpHost(host, port));
				// Proxy credentials are scoped to the proxy host and port and are added only when
				// both user and password are set; otherwise the proxy is used without
				// authentication.
				if (user != null && pass != null)
				{
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(
			                new AuthScope(host, port),
		                    new UsernamePasswordCredentials(user, pass));
					builder.setDefaultCredentialsProvider(credsProvider);
					builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
				}
			}
			break;
		case NO_PROXY:
		default:
			break;
		}
	}

}
