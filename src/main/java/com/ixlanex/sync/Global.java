package com.ixlanex.sync;

import com.ixlanex.sync.v3.backend.BackEndWrapper;

/**
 * Holds the application-wide front end and back end instances.
 */
public class Global
{
    private static FrontEnd frontEnd = new FrontEndImpl();
    /**
     * Public and non-final, so it can be replaced directly, unlike frontEnd.
     */
    public static BackEnd backEnd = BackEndWrapper.wrapNewImplV3();

    public static FrontEnd getFrontEnd()
    {
        return frontEnd;
    }

    public static BackEnd getBackEnd()
    {
        return backEnd;
    }
}
