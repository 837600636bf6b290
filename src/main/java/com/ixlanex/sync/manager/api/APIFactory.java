package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.PrivateAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating instances of classes implementing the AlfrescoAPI interface.  This class abstracts the instantiation of an API away from the point of usage.  It allows the API to be selected based on the Account data.
 */
public class APIFactory {
    private final Logger logger = LoggerFactory.getLogger(APIFactory.class);
    
    /**
     * Creates an instance of a class implementing AlfrescoAPI.  The actual class to use is determined from the type of the Account.
     * @param acc the account to create the API for
     * @return the API for the account, or null if the account is null or of an unknown type
     */
    public AlfrescoAPI create(Account acc) {
        // A null account gives a null API rather than an exception, so callers must check the
        // result.
        if (acc == null) {
            return null;
        } else if (acc instanceof CloudAccount) {
            // Logged as well as thrown, so the failure reaches the log whatever the caller does
            // with the exception.
            logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
            throw new UnsupportedOperationException("This client does not support Cloud Accounts");
        } else if (acc instanceof PrivateAccount) {
            // PrivateAccount is the only type this factory turns into an API instance.
            return new PrivateAPI2((PrivateAccount) acc);
        } else
            return null;
    }

}
