package com.ixlanex.sync.v3.repos;

/** Defines the different kinds of paths within a repository. */
public enum ReposPathType
{
    site, siteFolder, outsideSites;
}
