package com.ixlanex.sync.model;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Subscription implements Comparable<Subscription> {

    private static final Logger logger = LoggerFactory.getLogger(Subscription.class);
    
    /**
     * Denotes where a Subscribed folder resides: the first tier within an site,
     * a sub-folder within an site, or outside of any sites (within a repository)
     */
    public enum SubscriptionLocation { SITE, FOLDER, OUTSIDE_SITES }
    /**
     * name of site
     */
    private String name;
    /**
     * display title of the site
     */
    private String title;
    /**
     * boolean if the subscription (site) is selected, aka, subscribed
     */
    private boolean selected;
    /**
     * relative path, not including site name, @see subFolderAbsolutePath
     */
    private String subFolderRelativePath = "";
    /**
     * absolute path, including site name, @see subFolder.
     * Used as the base path for subscriptions outside of sites.
     */
    private String subFolderAbsolutePath = "";
    /**
     * Denotes whether this is a site, sub-folder of a site, or outside of a site.
     * Defaults to site.
     */
    private SubscriptionLocation location;
    /**
     * Denotes whether the remote site/sub-folder has user-specific permissions on the root level
     * folder in the Account root folder (*id* user name) location.
     * Defaults to false.
     */
    private boolean hasPermissions;
    /**
     * A site is always created by someone, whereas a folder can also be created outside of a site.
     * It may have a null value.
     */
    private String creator;
    /**
     * The site id.
     */
    private String subscriptionId;
    /**
     * Unique id for this subscription.
     */
    private String guid;
    
    /**
     * boolean indicating whether deselecting the subscription puts it into reset mode.
     */
    private boolean allowReset = false;
    /**
     * boolean indicating whether the subscription is in reset mode.
     */
    private boolean reset;
    
    /**
     * Default constructor
     */
    public Subscription() {
        name = null;
        selected = false;
        location = SubscriptionLocation.SITE;
        reset = false;
        logger.trace("<init> " + this);
    }
    
    public Subscription(String name) {
        this();
        this.name = name;
        reset = false;
        logger.trace("<init> " + this);
    }
    
    /**
     * Forces subscription location to be a folder.
     * @param name folder name
     * @param selected
     * @param subFolder
     */
    public Subscription(String name, boolean selected, String subFolder) {
        if (subFolder == null) {
            this.subFolderRelativePath = "";
        } else {
            this.subFolderRelativePath = subFolder;
        }
        this.name = name;
        this.selected = selected;
        this.location = SubscriptionLocation.FOLDER;
        reset = false;
        logger.trace("<init> " + this);
    }
    
    public Subscription(String name, boolean selected, String subFolder, SubscriptionLocation location) {
        if (subFolder == null) {
            this.subFolderRelativePath = "";
        } else {
            this.subFolderRelativePath = subFolder;
        }
        this.name = name;
        this.selected = selected;
        this.location = location;
        reset = false;
        logger.trace("<init> " + this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected) {
            if (!selected) {
                this.selected = false;
                logger.trace("setSelected deselect");
                if (allowReset) {
                    reset = true;
                    logger.trace("setSelected reset");
                }
            }
        } else {
            // orig is not selected
            if (selected) {
                this.selected = true;
                reset = false;
                logger.trace("setSelected select");
            }
        }
    }
    
    public void setAllowReset(boolean allow) {
        allowReset = allow;
        logger.trace("setAllowReset " + allow + " : " + this);
    }
    
    public void setReset(boolean reset) {
        this.reset = reset;
        logger.trace("setReset " + reset + " : " + this);
    }
    
    public boolean getReset() {
        return reset;
    }

    public String getSubFolder() {
        return subFolderRelativePath;
    }

    public void setSubFolder(String subFolder) {
        this.subFolderRelativePath = subFolder;
    }

    public String getSubFolderAbsolutePath() {
        return subFolderAbsolutePath;
    }

    public void setSubFolderAbsolutePath(String subFolderAbsolutePath) {
        this.subFolderAbsolutePath = subFolderAbsolutePath;
    }

    public SubscriptionLocation getSubscriptionLocation() {
        return location;
    }

    public void setSubscriptionLocation(SubscriptionLocation location) {
        this.location = location;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }
    
    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
    
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 11 * hash + Objects.hashCode(this.guid);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Subscription other = (Subscription) obj;
        if (!Objects.equals(this.guid, other.guid)) {
            return false;
        }
        return true;
    }

    public String toStringUI() {
        String folder = (title != null ? title : "") + (subFolderRelativePath != null ? subFolderRelativePath : "");
        if (!folder.isEmpty()) {
            if (folder.lastIndexOf("/") == (folder.length()-1)) {
                // strip off trailing "/"
                folder = folder.substring(0, folder.length()-1);
            }
        }
        return folder.replaceAll("/", " | ");
    }

    @Override
    public int compareTo(Subscription o) {
        if (this == o) {
            return 0;
        } 
        
        if (title == null && o.getTitle() != null) {
            return 1;
        }
        if (o.getTitle() == null && title != null) {
            return -1;
        }
        
        if (title != null && o.getTitle()!= null) {
            int comparison = title.toLowerCase().compareTo(o.getTitle().toLowerCase());
            if (comparison != 0) {
                return comparison;
            }
        }
        
        if (name == null && o.getName() != null) {
            return 1;
        }
        if (o.getName() == null && name != null) {
            return -1;
        }
        
        if (name != null && o.getName()!= null) {
            int comparison = name.toLowerCase().compareTo(o.getName().toLowerCase());
            if (comparison != 0) {
                return comparison;
            }
        }
        
        if (subFolderRelativePath == null && o.getSubFolder() != null) {
            return -1;
        }
        if (o.getSubFolder() == null && getSubFolder() != null) {
            return 1;
        }
        if (subFolderRelativePath == null) {
            return 0;
        }
        
        return subFolderRelativePath.toLowerCase().compareTo(o.getSubFolder().toLowerCase());
    }

    /**
     * The user who created the subscription.
     * 
     * @return creator
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Setter.
     * 
     * @param creator
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Returns the global unique id for this subscription.
     * 
     * @return guid 
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Set the guid for the subscription.
     * 
     * @param guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return true if this Subscription is a site or a sub folder of a site, 
     * false if the Subscription is a root folder or a sub folder of that.
     */
    public boolean isSitesDescendant() {
        SubscriptionLocation[] locations = new SubscriptionLocation[] {
            SubscriptionLocation.SITE,
            SubscriptionLocation.FOLDER
        };
        return Arrays.asList(locations).contains(location);
    }
    
    @Override
    public String toString() {
        return Subscription.class.getSimpleName() + " [name=" + name
                + ", selected=" + selected + ", subFolder=" + subFolderRelativePath
                + ", subFolderAbsolutePath=" + subFolderAbsolutePath
                + ", subscriptionLocation=" + location
                + ", reset=" + reset
                + ", allowReset=" + allowReset
                + ", hasPermissions=" + hasPermissions
                + ", creator=" + creator
                + ", guid=" + guid + "]";
    }

    public boolean getHasPermissions() {
        return hasPermissions;
    }
    public void setHasPermissions(boolean hasPermissions) {
        this.hasPermissions = hasPermissions;
    }
    
    /**
     * Expects relative to Sites folder:
     *
     * <table>
     * <tr><td><em>site root folder</em>
     * <td>path = "/" (a slash only)
     * <td>result = "/Sites/site-name/documentLibrary/"
     * <tr><td><em>a site folder</em>
     * <td>path="/folder-name/" 
     * <td>"/Sites/site-name-/documentLibrary/folder-name/"
     * </table>
     * <p />
     * Expects relative to the account root folder(i.e., user name): <br />
     * For example: <br />
     * path: "/folder_name/" -> "user-name/folder-name/" <br />
     * path: "/folder_name/subfolder/" -> "user-name/folder-name/subfolder/"
     * 
     * @param input The relative path.
     * @return
     */
    public String toAbsolute(final String input) {
        if (input == null) {
            return null;
        }
        String result;
        if (getSubscriptionLocation() == SubscriptionLocation.OUTSIDE_SITES) {
            result = (getSubFolderAbsolutePath() + input).replace("//", "/");
        } else {
            String prefixedPath = prefix();
            if (prefixedPath.endsWith("/") && input.startsWith("/")) {
                prefixedPath = prefixedPath.substring(0, prefixedPath.length()-1);
            }
            result = prefixedPath + input;
            /**
             * A blank input path for a site root subscription leaves an extra slash
             * at the end, e.g., "/Sites/qa-site-1/documentLibrary//".
             * Remove the last slash.
             */
            if (result.endsWith("//")) { // double-/
                result = result.substring(0, result.length()-1);
            }
        }
        return result;
    }

    /**
     * Expects an absolute path relative to Sites folder, e.g., 
     * "/Sites" just needs to be stripped off beginning of the path : /Sites/qa-site-1/documentLibrary -> /qa-site-1/documentLibrary -> /documentLibrary -> 
     * "/" or / <br />
     * /Sites/qa-site-1/documentLibrary/ -> /qa-site-1/documentLibrary/ -> /documentLibrary/ -> <br />
     * "/" or / <br />
     * "qa-site-1/documentLibrary/Insert_1_29.doc" -> "/qa-site-1/documentLibrary/Insert_1_29.doc"  -> /documentLibrary/Insert_1_29.doc -> 
     * "/" + "/documentLibrary/"  .... <br />
     * Common usage:
     * @param input
     * @return
     */
    public String toRelative(final String input) {
        if (input == null) {
            return null;
        }
        try {
            String path = input;
            if (path.endsWith("/")) {
                path = path.substring(0, path.length()-1);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            int n = prefix().length() - 1;
            // todo: consider using company data dictionary to get Company Home
            if (path.startsWith("/Company Home/")) {
                n = n + "/Company Home".length();
            }
            return path.substring(n);
        } catch (RuntimeException e) {
            logger.error("toRelative caught exception processing\n    " + this + "\n    " + input, e);
            throw e;
        }
    }

    private String prefix() {
        String result;
        if (getSubscriptionLocation() == SubscriptionLocation.OUTSIDE_SITES) {
            // root folder (e.g., User Home)
            String folderName = getName();
            if (folderName == null) {
                throw new IllegalStateException("folder.name null");
            }
            if (!folderName.startsWith("/")) {
                folderName = "/"+folderName;
            }
            if (!folderName.endsWith("/")) {
                folderName = folderName+"/";
            }
            result = folderName;
        } else {
            // folder within site
            String folderName = getName();
            if (folderName == null) {
                throw new IllegalStateException("folder.name null");
            }
            if (!folderName.startsWith("/")) {
                folderName = "/"+folderName;
            }
            if (!folderName.endsWith("/")) {
                folderName = folderName+"/";
            }
            String subFolder = getSubFolder();
            if (subFolder == null) {
                subFolder = "/";
            }
            if (!subFolder.startsWith("/")) {
                subFolder = "/"+subFolder;
            }
            if (!subFolder.endsWith("/")) {
                subFolder = subFolder+"/";
            }
            result = "/Sites"+folderName+"documentLibrary"+subFolder;
        }
        return result;
    }
}
