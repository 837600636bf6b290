/*
 * Static helpers that translate between a subscription's repository paths and the resource paths
 * used locally. A subscription's base path comes from alfrescoPathFromSites(Subscription,
 * AccountLabels). The other builders append a normalized resource path to that base or put the
 * company-home label in front of it, and resourcePathFromAlfrescoPath strips the base back off a
 * full repository path. toNormalPath is the shared step that gives each piece a leading slash and
 * no trailing one, so pieces can be joined by plain concatenation.
 */
package com.ixlanex.sync.syncservice.util;

import com.ixlanex.sync.model.AccountLabels;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Subscription;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// Utility class
//
public class PathConvert
{
  private static final Logger LOGGER = LoggerFactory.getLogger( PathConvert.class );

  public static String resourceNameFromAnyPath( final String path )
  {
    return FilenameUtils.getName( path );
  }

  public static String resourcePathFromAlfrescoPath( final Subscription folder, final String path, final AccountLabels labels )
  {
    // A null path maps to the root resource path "/"; otherwise everything after the first
    // occurrence of the folder's base path is kept. Example: base /Sites/m/documentLibrary/d and
    // path /Company Home/Sites/m/documentLibrary/d/a.txt give /a.txt, while the folder path itself
    // gives an empty string.
    if( path == null ) return "/";
    String folderPathRelativeToSites = alfrescoPathFromSites(folder, labels );
    int index = path.indexOf(folderPathRelativeToSites);
    int prefixLength = folderPathRelativeToSites.length();
    String relativePath = path.substring(index + prefixLength, path.length());
    relativePath = toNormalPath(relativePath);
    return relativePath;
  }

  /**
   * The base path may occur anywhere in path, not only at its start.
   */
  public static boolean isPathPartOfFolder(final Subscription folder, String path, AccountLabels labels ) {
    String expectedPath = alfrescoPathFromSites(folder, labels);
    int index = path.indexOf(expectedPath);
    return index != -1;
  }

  public static String alfrescoPathFromCompanyHome( final Subscription folder, final Resource resource, final AccountLabels labels )
  {
    return "/" + labels.getCompanyHome() + alfrescoPathFromSites( folder, resource, labels );
  }

  public static String alfrescoPathFromSites( final Subscription folder, final Resource resource, AccountLabels labels )
  {
    String baseFromSites = alfrescoPathFromSites(folder, labels);
    String normalizedResourcePath = toNormalPath( resource.getPath() );
    String path = baseFromSites + normalizedResourcePath;

    if( LOGGER.isTraceEnabled() )
    {
      LOGGER.trace(folder + " " + resource + " --> " + path);
    }
    return path;
  }

  public static String alfrescoPathFromSites( final Subscription folder, final String resPath, AccountLabels labels )
  {
    String baseFromSites = alfrescoPathFromSites(folder, labels);
    String normalizedResourcePath = toNormalPath( resPath );
    String path = baseFromSites + normalizedResourcePath;

    if( LOGGER.isTraceEnabled() )
    {
      LOGGER.trace(folder + " " + resPath);
    }
    return path;
  }

  public static String alfrescoPathFromCompanyHome(final Subscription folder, AccountLabels labels )
  {
    return "/" + labels.getCompanyHome() + alfrescoPathFromSites(folder, labels);
  }

  public static String alfrescoPathFromSites(final Subscription site, AccountLabels labels )
  {
    LOGGER.trace( "alfrescoPathFromSites site=" + site + " labels=" + labels );
    String siteNamePath = toNormalPath( site.getName() );

    final String path;

    if( !site.isSitesDescendant() )
    {
      path = siteNamePath;
    }
    else
    {
      String siteSubFolderPath = toNormalPath( site.getSubFolder() );
      // Example with labels Sites and documentLibrary, site name m and sub-folder d/:
      // /Sites/m/documentLibrary/d. Sites that are not under the sites area use only the
      // normalized name.
      path = "/" + labels.getSites() + siteNamePath + "/" + labels.getDocumentLibrary() + siteSubFolderPath;
    }

    if( LOGGER.isTraceEnabled() )
    {
      LOGGER.trace(site + " --> " + path);
    }
    return path;
  }

  public static String toNormalPath( final String path )
  {
    if( path == null )
    {
      throw new IllegalArgumentException( "Path cannot be null: " + path );
    }
    // This is one non-overlapping pass: a//b/ ends as /a/b after the steps below, but /// only
    // drops to //, which then ends as /. The empty string gains a slash and loses it again, so it
    // also returns empty.
    String normalized = path.replaceAll( "//", "/" );
    if( normalized.equals( "/" ) )
    {
      return "";
    }
    else
    {
      if( !normalized.startsWith( "/" ) )
      {
        normalized = "/" + normalized;
      }
      if( normalized.endsWith( "/" ) )
      {
        normalized = normalized.substring( 0, normalized.length() - 1 );
      }
      return normalized;
    }
  }

  public static Resource alfPathToResource(String alfPath, Subscription folder, AccountLabels labels) {
    // A trailing slash on the repository path marks a directory; the name is the last segment of
    // the stripped path, and both long fields are set to 0.
    final boolean isDir = alfPath.endsWith( "/" );
    final String resPath = resourcePathFromAlfrescoPath( folder, alfPath, labels );
    final String resName = resourceNameFromAnyPath(resPath );
    return new Resource(resName, resPath, 0L, isDir, 0L);
  }

  public static String windowsPathCleanup( String windowsPath) {
    return windowsPath.replace("\\", "/");
  }
}
