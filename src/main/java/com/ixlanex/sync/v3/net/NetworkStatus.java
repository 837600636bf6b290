/*
 * Outcomes a network, URL or repository account check can report.
 */
package com.ixlanex.sync.v3.net;

public enum NetworkStatus {
	networkNotAvailable,
	malformedURL,
	unknownHost,
	couldNotConnect,
	ioError,
	connectionTimeout,
	badResponseCode,
	notAuthorized,
	ok;
}
