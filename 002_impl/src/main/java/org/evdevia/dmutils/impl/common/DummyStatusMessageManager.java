/*
 * Logs each status message at debug level through this class's logger instead of showing it
 * anywhere.
 */
package org.evdevia.dmutils.impl.common;

import org.evdevia.dmutils.api.common.StatusMessageManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyStatusMessageManager implements StatusMessageManager {

	private static final Logger log = LoggerFactory.getLogger(DummyStatusMessageManager.class);

	@Override
	public void generateStatusMessage(String inMessage) {
		log.debug(inMessage);
	}

}
