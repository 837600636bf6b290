/*
 * Merges the HttpClient and Closeable contracts into one type.
 */
package com.ixlanex.sync.v3.repos;

import java.io.Closeable;

import org.apache.http.client.HttpClient;

public interface ReposHttpClient extends HttpClient, Closeable
{
}
