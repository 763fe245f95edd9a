/*
 * Receiver for status text: each call hands one message to the implementation.
 */
package org.evdevia.dmutils.api.common;

public interface StatusMessageManager {
	void generateStatusMessage(String message);
}
