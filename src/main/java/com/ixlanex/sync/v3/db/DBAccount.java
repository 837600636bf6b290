/*
 * Maps one row of the ACCOUNT table: repository URL and credentials, proxy settings, subscriber,
 * sync service URL and three display labels, plus the trees linked to the account. Both passwords
 * pass through EncryptionUtils, encrypt in the setters and decrypt in the getters. The fields and
 * their columns therefore hold what encrypt returned, and callers get what decrypt gives back. The
 * tree list is the inverse side of the relation owned by DBTree's account field, and toString
 * leaves out both passwords.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.manager.util.EncryptionUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "ACCOUNT")

public class DBAccount implements Serializable
    {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ACCOUNT_ID")
    private long id;

    /**
     * Inverse side of the relation: DBTree's account field owns the foreign key, so adding a tree
     * to this list alone does not link it in the database.
     */
    @OneToMany(mappedBy = "account")
    private List<DBTree> trees = new LinkedList<DBTree>();

    @Column(name = "ACCOUNT_REPOS_URL")
    private String reposUrl;

    @Column(name = "ACCOUNT_REPOS_USERNAME")
    private String reposUser;

    /**
     * Holds the encrypted form, and with field access this form is exactly what the column stores.
     */
    @Column(name = "ACCOUNT_REPOS_PASSWORD")
    private String reposPassword;

    @Column(name = "ACCOUNT_PROXY_TYPE")
    private String proxyType;

    @Column(name = "ACCOUNT_PROXY_HOST")
    private String proxyHost;

    /**
     * Integer rather than int, so an unset port stays null.
     */
    @Column(name = "ACCOUNT_PROXY_PORT")
    private Integer proxyPort;

    @Column(name = "ACCOUNT_PROXY_USER")
    private String proxyUser;

    /**
     * Holds the encrypted form, like reposPassword.
     */
    @Column(name = "ACCOUNT_PROXY_PASSWORD")
    private String proxyPassword;

    @Column(name = "ACCOUNT_SUBSCRIBER")
    private String subscriber;

    @Column(name = "ACCOUNT_SYNC_SERVICE_URL")
    private String syncServiceUrl;

    @Column(name = "ACCOUNT_LABEL_COMPANY_HOME")
    private String labelCompanyHome;

    @Column(name = "ACCOUNT_LABEL_DOCUMENT_LIBRARY")
    private String labelDocumentLibrary;

    @Column(name = "ACCOUNT_LABEL_SITES")
    private String labelSites;

    public long getId()
        {
        return id;
        }

    public List<DBTree> getTrees()
        {
        return trees;
        }

    public String getReposUrl()
        {
        return reposUrl;
        }

    public String getReposUser()
        {
        return reposUser;
        }

    /**
     * Decrypts the stored value on every call.
     */
    public String getReposPassword()
        {
        return EncryptionUtils.decrypt(reposPassword);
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
        return EncryptionUtils.decrypt(proxyPassword);
        }

    public String getSubscriber()
        {
        return subscriber;
        }

    public String getSyncServiceURL()
        {
        return syncServiceUrl;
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

    public void setId(final long id)
        {
        this.id = id;
        }

    public void setReposUrl(final String url)
        {
        this.reposUrl = url;
        }

    public void setReposUser(final String username)
        {
        this.reposUser = username;
        }

    /**
     * Encrypts on every set, so a value set and then read back passes through both EncryptionUtils
     * calls.
     */
    public void setReposPassword(final String reposPassword)
        {
        this.reposPassword = EncryptionUtils.encrypt(reposPassword);
        }

    public void setProxyType(final String proxyType)
        {
        this.proxyType = proxyType;
        }

    public void setProxyHost(final String proxyHost)
        {
        this.proxyHost = proxyHost;
        }

    public void setProxyPort(final Integer proxyPort)
        {
        this.proxyPort = proxyPort;
        }

    public void setProxyUser(final String proxyUser)
        {
        this.proxyUser = proxyUser;
        }

    public void setProxyPassword(final String proxyPassword)
        {
        // Encrypts on every set, matching getProxyPassword's decrypt.
        this.proxyPassword = EncryptionUtils.encrypt(proxyPassword);
        }

    public void setSubscriber(final String subscriber)
        {
        this.subscriber = subscriber;
        }

    public void setSyncServiceURL(final String url)
        {
        this.syncServiceUrl = url;
        }

    public void setLabelCompanyHome(final String label)
        {
        this.labelCompanyHome = label;
        }

    public void setLabelDocumentLibrary(final String label)
        {
        this.labelDocumentLibrary = label;
        }

    public void setLabelSites(final String label)
        {
        this.labelSites = label;
        }

    /**
     * Passwords are left out, so an account returned from DB.transaction appears in the trace log
     * without them.
     */
    @Override
    public String toString()
        {
        return "DBAccount[id=" + id + ", url=" + reposUrl +
                ", username=" + reposUser + ", subscriber=" + subscriber +
                ", syncServiceUrl=" + syncServiceUrl +
                ", labelCompanyHome=" + labelCompanyHome +
                ", labelDocumentLibrary=" + labelDocumentLibrary +
                ", labelSites=" + labelSites +
                ", proxyType=" + proxyType +
                ", proxyHost=" + proxyHost +
                ", proxyPort=" + proxyPort +
                ", proxyUser=" + proxyUser +
                "]";
        }

    }
