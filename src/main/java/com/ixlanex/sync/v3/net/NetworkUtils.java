/*
 * Reports whether the machine has a usable network and whether a repository account can be reached
 * and logged into. The checks run in layers. getNetworkStatus looks at the local interfaces.
 * getURLStatus runs that first, then parses the URL and resolves its host. getReposAccountStatus
 * runs getURLStatus on the account URL and then makes one authenticated HTTP GET through a client
 * from ReposHttpClientFactory. Each layer returns the first non-ok NetworkStatus it meets, so
 * callers get the earliest failure. The class keeps no state between calls.
 */
package com.ixlanex.sync.v3.net;

import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkUtils.class);
	private static final boolean DEBUG = false;
	
	/**
	 * Returns ok as soon as one interface is up, is not loopback and carries at least one IPv4 or
	 * IPv6 address; otherwise it returns networkNotAvailable.
	 */
	public static NetworkStatus getNetworkStatus()
	{
		Enumeration<NetworkInterface> networks = null;
		try
		{
			networks = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e1)
		{
			LOGGER.trace("getNetworkInterfaces failed " + e1);
			return NetworkStatus.networkNotAvailable;
		}
		
		// A null enumeration is treated the same as an empty one, so the loop is skipped and the
		// result is networkNotAvailable.
		while (networks != null && networks.hasMoreElements())
		{
			NetworkInterface network = networks.nextElement();
			
			boolean up;
			boolean loopback;
			try
			{
				up = network.isUp();
				loopback = network.isLoopback();
				network.isPointToPoint();
			}
			catch (SocketException e)
			{
				LOGGER.trace("network.isXXX failed " + e);
				// An interface whose flags cannot be read is skipped rather than failing the whole
				// check, so one broken adapter does not hide a working one.
				continue;
			}

			if (up && !loopback)
			{
				for (InterfaceAddress ifa : network.getInterfaceAddresses())
				{
					LOGGER.trace("InterfaceAddress: " + ifa + " (" + ifa.getClass().getName() + ")");
					InetAddress netAddress = ifa.getAddress();
					LOGGER.trace("InetAddress: " + netAddress + " (" + netAddress.getClass().getName() + ")");
					// Any address of either family counts, so a link-local or IPv6-only interface
					// is enough to report ok.
					if (netAddress instanceof Inet4Address || netAddress instanceof Inet6Address)
					{
						LOGGER.trace("OK : Inet4Address or Inet6Address");
						return NetworkStatus.ok;
					}
				}
			}
		}
		return NetworkStatus.networkNotAvailable;
	}
	
	/**
	 * Check that the network is up, the url is well formed and its host resolves.
	 */
	public static NetworkStatus getURLStatus(String urlString)
	{
		// The network check comes first, so with no usable interface the caller gets
		// networkNotAvailable, not a misleading unknownHost.
		NetworkStatus networkStatus = getNetworkStatus();
		if (networkStatus != NetworkStatus.ok)
		{
			// network down
			return networkStatus;
		}
		
		URL url = null;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			LOGGER.debug("    " + urlString + " -> bad url (incorrect spelling?) [" + e + "]");
			return NetworkStatus.malformedURL;
		}
		String host = url.getHost();
		try
		{
			// Only name resolution is tried here; no connection is opened, so an ok result does
			// not prove the server is listening.
			InetAddress address = InetAddress.getByName(host);
			LOGGER.debug("    " + host + " -> " + address + " / " + address.getHostAddress());
		}
		catch (UnknownHostException e)
		{
			LOGGER.debug("    " + host + " -> unknown host (incorrect spelling? need VPN?) [" + e + "]");
			return NetworkStatus.unknownHost;
		}
		return NetworkStatus.ok;
	}

	/**
	 * Check that the service url is online and the account credentials are valid.
	 */
	public static NetworkStatus getReposAccountStatus(ReposAccount account)
	{
		NetworkStatus status = getURLStatus(account.getReposUrl());
		if (status != NetworkStatus.ok)
		{
			return status;
		}
		
		// The client is created inside the try-with-resources header, so it is closed on every
		// return path and its creation errors fall into the same catch blocks.
		try (CloseableHttpClient client = ReposHttpClientFactory.create(account))
		{
			// The path is plain string concatenation. A user name with characters that are illegal
			// in a URI makes HttpGet throw IllegalArgumentException, which is reported below as
			// malformedURL.
			String urlString = account.getReposUrl()
					+ "/api/-default-/public/alfresco/versions/1"
					+ "/people/" + account.getReposUser()
					+ "/favorites?where=(EXISTS(target/site))";
			
			HttpGet get = new HttpGet(urlString);
			LOGGER.trace("        request " + get.toString());
			
			HttpResponse response = client.execute(get);			
			int responseCode = response.getStatusLine().getStatusCode();
			// 401 maps to notAuthorized, any code below 300 falls through to ok, and every other
			// code maps to badResponseCode; for example 403 and 404 both give badResponseCode.
			if (responseCode == HttpStatus.SC_UNAUTHORIZED)
			{
				LOGGER.trace("        not authorized");
				return NetworkStatus.notAuthorized;
			}
			else if (responseCode < 300)
			{
				HttpEntity responseEntity = response.getEntity();
				InputStream responseStream = responseEntity.getContent();
				try
				{
					// The body is read in full and only its length is logged; the finally block
					// closes the stream even when reading fails.
					String responseString = IOUtils.toString(responseStream);
					LOGGER.trace("        ok response length " + responseString.length());
				}
				finally
				{
					IOUtils.closeQuietly(responseStream);
				}
			}
			else
			{
				LOGGER.trace("        bad response code: " + responseCode);
				return NetworkStatus.badResponseCode;
			}
		}
		catch (HttpHostConnectException e)
		{
			LOGGER.error("        connection error " + e);
			return NetworkStatus.couldNotConnect;
		}
		catch (ConnectTimeoutException e)
		{
			LOGGER.info("        connection timeout");
			return NetworkStatus.connectionTimeout;
		}
		catch (IOException e)
		{
			LOGGER.error("        io error " + e);
			return NetworkStatus.ioError;
		}
		catch (IllegalArgumentException e)
		{
			LOGGER.debug("        bad request url " + e);
			return NetworkStatus.malformedURL;
		}
		return NetworkStatus.ok;
	}

}
