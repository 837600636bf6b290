package com.ixlanex.sync.syncservice.api;

import com.ixlanex.sync.exception.APIRequestException;

public interface AlfrescoSubscriber {

    boolean validateLoginCredentials() throws APIRequestException;

    /**
     * Registers this registration into the controller
     *
     * @return
     * @throws APIRequestException
     */
    Registration register() throws APIRequestException;

    /**
     * Gets details on a registration (response to /self api request to signing
     * Controller)
     *
     * @param registrationId Registration id
     * @return Registration
     * @throws APIRequestException
     */
    Registration getRegistration(String registrationId) throws APIRequestException;

    /**
     * UnRegisters the supplied registration from the Controller
     *
     * @param registrationId Registration id
     * @throws APIRequestException
     */
    void unRegister(String registrationId) throws APIRequestException;

    /**
     * Subscribing using a display path
     *
     * @param registrationId GUID
     * @param displayPath
     * @return Subscription id
     * @throws APIRequestException
     */
    String Subscribe(String registrationId, String displayPath) throws APIRequestException;
    
    /**
     * Removes the supplied subscription
     *
     * @param registrationId GUID
     * @param subscriptionId
     * @throws APIRequestException 
     */
    void unSubscribe(String registrationId, String subscriptionId) throws APIRequestException;
}
