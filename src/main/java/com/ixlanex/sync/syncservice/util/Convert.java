/*
 * Static entry points for turning a Resource in a subscribed folder, together with a cache, into
 * an Alfresco synchronization Change. The three-argument overload passes a null fromResource to
 * the four-argument one, so every call ends in that overload.
 */
package com.ixlanex.sync.syncservice.util;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Subscription;

import org.alfresco.service.synchronization.api.Change;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// Utility class
//
public class Convert
{
  private static final Logger LOGGER = LoggerFactory.getLogger( Convert.class );

  public static Change toChange( final Resource resource, final Subscription folder, final Cache cache )
  {
    return toChange( resource, null, folder, cache );
  }

  public static Change toChange( final Resource toResource, final Resource fromResource, final Subscription folder, final Cache cache )
  {
    throw new IllegalStateException( "NYI" );
  }
}
