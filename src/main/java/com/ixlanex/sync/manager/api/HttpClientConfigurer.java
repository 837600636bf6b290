/*
 * Contract for creating an HttpClient configured for one account.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.model.Account;

import org.apache.http.client.HttpClient;

public interface HttpClientConfigurer {

    HttpClient createHttpClientInstance(Account account);
}
