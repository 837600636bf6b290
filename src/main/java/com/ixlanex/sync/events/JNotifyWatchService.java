/*
 * Contract for adding, looking up and removing directory watches, each represented by a WatchSet.
 */
package com.ixlanex.sync.events;

import java.nio.file.Path;
import java.util.Set;

public interface JNotifyWatchService
{

	public WatchSet watch(Path path);

	public boolean unwatch(WatchSet watchSet);
	
	public void destroy();

	public Set<WatchSet> getWatchSets();
	
	public WatchSet getWatchSet(Path p);

}
