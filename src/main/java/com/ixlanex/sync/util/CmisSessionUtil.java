/*
 * Builds and caches OpenCMIS browser-binding sessions for accounts through one shared instance.
 * Each account ID maps to at most one plain session and one subscription session, kept in separate
 * maps. getSession and getSubscriptionSession create a session on the first request and return the
 * cached one afterwards, until removeSession drops both. Sessions target the default repository
 * under the server's public CMIS 1.1 browser endpoint, and only non-cloud accounts are accepted.
 * isAuthorized builds a throwaway session from raw credentials to test a login without touching
 * the caches.
 */
package com.ixlanex.sync.util;

import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmisSessionUtil {
    private final Logger logger = LoggerFactory.getLogger(CmisSessionUtil.class);

    /**
     * Repository ID placed both in the URL path and in the REPOSITORY_ID parameter.
     */
    private final static String DEFAULT_REPO_ID = "-default-";
    private final static boolean PARAM_COMPRESSION = true;
    /**
     * Object cache size and connect timeout in milliseconds, passed to OpenCMIS as strings.
     */
    private final static int PARAM_CACHE_SIZE_OBJECTS = 5000;
    private final static int PARAM_CONNECT_TIMEOUT_MS = 7000;


    /**
     * Created eagerly when the class loads; all callers share its two session maps.
     */
    private static CmisSessionUtil instance = new CmisSessionUtil();

    /**
     * Private constructor
     */
    private CmisSessionUtil() {
    }

    /**
     * Singleton instance getter
     * @return - instance of the CmisSessionUtil
     */
    public static CmisSessionUtil getInstance()
    {
        return instance;
    }

    /**
     * Map of the Account IDs to CMIS Session objects.
     * This is used to prevent having to reconnect CMIS Sessions.
     */
    private Map<String, Session> cmisSessionsByAccountId = new HashMap<String, Session>();

    /**
     * Map of the Account IDs to CMIS Session objects that have an Alfresco Client Id header set.
     * This is used to prevent having to reconnect CMIS Sessions.
     */
    private Map<String, Session> subscriptionCmisSessionsByAccountId = new HashMap<String, Session>();

    /**
     * Create a session for the given server details (rather than Account object)
     * For use when authenticating.
     */
    private Session createSession( String server, String repositoryId, String username, String password ) {
        // For server S the endpoint is S/api/-default-/public/cmis/versions/1.1/browser when
        // called with the default repository ID.
        String cmisUrl = server + "/api/" + repositoryId + "/public/cmis/versions/1.1/browser";
        SessionFactoryImpl sessionFactory = SessionFactoryImpl.newInstance();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put( SessionParameter.BROWSER_URL, cmisUrl );
        parameters.put( SessionParameter.BINDING_TYPE, BindingType.BROWSER.value() );
        parameters.put( SessionParameter.REPOSITORY_ID, repositoryId );
        parameters.put( SessionParameter.USER, username );
        parameters.put( SessionParameter.PASSWORD, password );
        parameters.put( SessionParameter.COMPRESSION, String.valueOf( PARAM_COMPRESSION ) );
        parameters.put( SessionParameter.CACHE_SIZE_OBJECTS, String.valueOf( PARAM_CACHE_SIZE_OBJECTS ) );
        parameters.put( SessionParameter.CONNECT_TIMEOUT, String.valueOf( PARAM_CONNECT_TIMEOUT_MS ) );
        return sessionFactory.createSession( parameters );
    }

    /**
     * Create a new CMIS session for the given account
     * @return a cmis session
     */
    private Session createSession( Account account, String alfrescoClientId ) {
        String repositoryId;
        // Cloud accounts are refused with an exception before any connection is attempted, so they
        // never reach either cache.
        if (account instanceof CloudAccount) {
            logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
            throw new UnsupportedOperationException("This client does not support Cloud Accounts");
        } else {
             repositoryId = DEFAULT_REPO_ID;
        }
        String cmisUrl = account.getServer() + "/api/" +  repositoryId + "/public/cmis/versions/1.1/browser";
        SessionFactoryImpl sessionFactory = SessionFactoryImpl.newInstance();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put( SessionParameter.BROWSER_URL, cmisUrl );
        parameters.put( SessionParameter.BINDING_TYPE, BindingType.BROWSER.value() );
        parameters.put( SessionParameter.REPOSITORY_ID, repositoryId );
        parameters.put( SessionParameter.USER, account.getUser() );
        parameters.put( SessionParameter.PASSWORD, account.getPassword() );
        parameters.put( SessionParameter.COMPRESSION, String.valueOf( PARAM_COMPRESSION ) );
        parameters.put( SessionParameter.CACHE_SIZE_OBJECTS, String.valueOf( PARAM_CACHE_SIZE_OBJECTS ) );
        parameters.put( SessionParameter.CONNECT_TIMEOUT, String.valueOf( PARAM_CONNECT_TIMEOUT_MS ) );
        if( alfrescoClientId != null )
        {
            // OpenCMIS sends numbered binding header parameters as HTTP request headers of the
            // form name:value, so every request of this session carries the client ID.
            parameters.put("org.apache.chemistry.opencmis.binding.header.0", "alfrescoClientId:" + alfrescoClientId );
        }
        return sessionFactory.createSession( parameters );
    }

    /**
     * Only an authorization failure yields false; other connection errors propagate to the caller,
     * and the session built here is not cached.
     */
    public boolean isAuthorized( String server, String username, String password) {

        boolean valid = true;
        try {
            String repositoryId = DEFAULT_REPO_ID;
            Session session = createSession(server, repositoryId, username, password);
            valid = (session != null);
        } catch (CmisUnauthorizedException e) {
            valid = false;
        }
        return valid;
    }

    public void removeSession(Account account) {
        String accountId = account.getId().toString();
        // Both the plain and the subscription session for the account are dropped.
        cmisSessionsByAccountId.remove(accountId);
        subscriptionCmisSessionsByAccountId.remove(accountId);
    }

    public Session getSession(Account account) {
        logger.debug("getSession "+account.getId()+" "+account);
        String accountId = account.getId().toString();

        // The account's ID string is the cache key, so a second Account object with the same ID
        // reuses the session created for the first.
        Session session = cmisSessionsByAccountId.get( accountId );
        if( session == null ) {
            session = createSession( account, null );
            cmisSessionsByAccountId.put( accountId, session );
        }
        return session;
    }

    public Session getSubscriptionSession( Account account, String alfrescoClientId ) {
        String accountId = account.getId().toString();
        // The cache is keyed by account ID alone. Once a subscription session exists, later calls
        // return it whatever alfrescoClientId they pass, and a null client ID on the first call
        // leaves the header off.
        Session session = subscriptionCmisSessionsByAccountId.get(accountId);
        if( session == null ) {
            session = createSession( account, alfrescoClientId );
            subscriptionCmisSessionsByAccountId.put( accountId, session );
        }
        return session;
    }

}
