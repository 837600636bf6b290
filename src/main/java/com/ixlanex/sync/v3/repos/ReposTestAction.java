/*
 * Eight plain constants naming connection and response failure cases, with no fields or methods.
 */
package com.ixlanex.sync.v3.repos;

public enum ReposTestAction {
	malformedURL,
	unknownHost,
	couldNotConnect,
	ioError,
	badResponseCode,
	notAuthorized,
	badResponseContent,
	badInputStream

}
