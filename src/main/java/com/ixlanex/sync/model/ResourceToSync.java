/*
 * Pairs a resource with the three file stores a sync involves: the source, a cache, and the
 * destination. The account is read from the source store rather than kept here. Equality and
 * hashing use all four fields. Ordering uses only the resource.
 */
package com.ixlanex.sync.model;

import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.filestore.SyncedFileStore;

public class ResourceToSync implements Comparable<ResourceToSync> {
	private Resource resource;
	private FileStore sourceFileStore;
	private SyncedFileStore cacheFileStore;
	private FileStore destinationFileStore;

	public ResourceToSync(final Resource resource,
			final FileStore sourceFileStore,
			final FileStore cacheFileStore,
			final FileStore destinationFileStore) {
		this.resource = resource;
		this.sourceFileStore = sourceFileStore;
		// The cast fails with ClassCastException at construction if the cache store is not a
		// SyncedFileStore, but a null passes through.
		this.cacheFileStore = (SyncedFileStore) cacheFileStore;
		this.destinationFileStore = destinationFileStore;
	}

	/**
	 * Throws NullPointerException when no source store is set.
	 */
	public Account getAccount() {
		return this.sourceFileStore.getAccount();
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(final Resource resource) {
		this.resource = resource;
	}

	public FileStore getSourceFileStore() {
		return sourceFileStore;
	}

	public void setSourceFileStore(final FileStore sourceFileStore) {
		this.sourceFileStore = sourceFileStore;
	}

	public FileStore getDestinationFileStore() {
		return destinationFileStore;
	}

	public void setDestinationFileStore(final FileStore destinationFileStore) {
		this.destinationFileStore = destinationFileStore;
	}

	public SyncedFileStore getCacheFileStore() {
		return cacheFileStore;
	}

	public void setCacheFileStore(final SyncedFileStore cacheFileStore) {
		this.cacheFileStore = cacheFileStore;
	}

	@Override
	public int hashCode() {
		// Fields are folded in the order cache, destination, resource, source, with each null
		// counting as 0; with all four null the result goes 1, 31, 961, 29791, 923521.
		final int prime = 31;
		int result = 1;
		result = prime
					* result
					+ ((cacheFileStore == null) ? 0 : cacheFileStore.hashCode());
		result = prime
					* result
					+ ((destinationFileStore == null) ? 0 : destinationFileStore
							.hashCode());
		result = prime * result
				+ ((resource == null) ? 0 : resource.hashCode());
		result = prime
					* result
					+ ((sourceFileStore == null) ? 0 : sourceFileStore
							.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means a subclass instance never equals a ResourceToSync, even
		// with identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ResourceToSync other = (ResourceToSync) obj;
		if (cacheFileStore == null) {
			if (other.cacheFileStore != null) {
				return false;
			}
		} else if (!cacheFileStore.equals(other.cacheFileStore)) {
			return false;
		}
		if (destinationFileStore == null) {
			if (other.destinationFileStore != null) {
				return false;
			}
		} else if (!destinationFileStore.equals(other.destinationFileStore)) {
			return false;
		}
		if (resource == null) {
			if (other.resource != null) {
				return false;
			}
		} else if (!resource.equals(other.resource)) {
			return false;
		}
		if (sourceFileStore == null) {
			if (other.sourceFileStore != null) {
				return false;
			}
		} else if (!sourceFileStore.equals(other.sourceFileStore)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ResourceToSync [resource=" + resource
				+ ", sourceFileStore=" + sourceFileStore
				+ ", cacheFileStore=" + cacheFileStore
				+ ", destinationFileStore=" + destinationFileStore + "]";
	}

	@Override
	public int compareTo(final ResourceToSync o) {
		// Only the resource is compared, so two instances with equal resources but different
		// stores compare as 0, and a sorted set keeps only one of them; a null resource here
		// throws NullPointerException.
		return this.resource.compareTo(o.getResource());
	}

}
