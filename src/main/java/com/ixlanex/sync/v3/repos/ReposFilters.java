/*
 * Holds two QNameFilter instances, one built from a list of type names and one from a list of
 * aspect names, for callers such as ReposWalker to read.
 */
package com.ixlanex.sync.v3.repos;

import java.util.Collections;
import java.util.List;

import org.alfresco.service.common.QNameFilter;

/**
 * Filters on repository node types and aspects.
 */
public class ReposFilters
{
	private final QNameFilter types;
	private final QNameFilter aspects;

	public ReposFilters()
	{
		// Both filters are built from empty lists; the raw EMPTY_LIST constant is passed to the
		// List<String> constructor unchecked.
		this(Collections.EMPTY_LIST, Collections.EMPTY_LIST);
	}

	public ReposFilters(List<String> types, List<String> aspects)
	{
		this.types = new QNameFilter(types);
		this.aspects = new QNameFilter(aspects);
	}

	public QNameFilter getTypesFilter()
	{
		return types;
	}

	public QNameFilter getAspectsFilter()
	{
		return aspects;
	}

	@Override
	public String toString()
	{
		return "ReposFilters[types=" + types + ",aspects=" + aspects + "]";
	}
}
