/*
 * SyncException subtype with no members of its own, raised as a distinct type.
 */
package com.ixlanex.sync.v3;

public class SyncHttpNotAuthorizedException extends SyncException {

}
