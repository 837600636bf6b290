package com.ixlanex.sync.model;

import java.util.Objects;

/**
 * Getters fall back to the defaults, but equals and hashCode compare the raw fields. An unset
 * label and one set to the default text read the same, yet the objects are unequal.
 */
public class AccountLabels
{
    public static final String DEFAULT_COMPANYHOME = "Company Home";
    public static final String DEFAULT_SITES = "Sites";
    public static final String DEFAULT_DOCLIBRARY = "documentLibrary";

    private String sites;
    private String companyHome;
    private String documentLibrary;

    public AccountLabels()
    {

    }

    /**
     * Get the value of the label associated with sites
     * 
     * @return A string with the value
     */
    public String getSites()
    {
        // Only null triggers the default. An empty string is returned as it is.
        if (this.sites == null)
        {
            return DEFAULT_SITES;
        }
        return this.sites;
    }

    /**
     * Get the value of the label associated with company home
     * 
     * @return A string with the value
     */
    public String getCompanyHome()
    {
        if (this.companyHome == null)
        {
            return DEFAULT_COMPANYHOME;
        }
        return this.companyHome;
    }

    /**
     * Get the value of the label used for document libraries
     * 
     * @return A string with the value
     */
    public String getDocumentLibrary()
    {
        if (this.documentLibrary == null)
        {
            return DEFAULT_DOCLIBRARY;
        }
        return this.documentLibrary;
    }

    public void setDocumentLibrary(String documentLibrary)
    {
        this.documentLibrary = documentLibrary;
    }

    public void setCompanyHome(String companyHome)
    {
        this.companyHome = companyHome;
    }

    public void setSites(String sites)
    {
        this.sites = sites;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(sites);
        hash = 67 * hash + Objects.hashCode(companyHome);
        hash = 67 * hash + Objects.hashCode(documentLibrary);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two instances with all labels unset are equal. A null argument gives false.
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        final AccountLabels other = (AccountLabels) obj;
        if (!Objects.equals(this.sites, other.sites))
        {
            return false;
        }
        if (!Objects.equals(this.companyHome, other.companyHome))
        {
            return false;
        }
        if (!Objects.equals(this.documentLibrary, other.documentLibrary))
        {
            return false;
        }
        return true;
    }
}
