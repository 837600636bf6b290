/*
 * Holds registered check tasks and, each time loopInternal is called, sleeps 6000 ms and then runs
 * every check in registration order. The copy-on-write list lets checks be added or removed from
 * other threads while a round iterates its snapshot.
 */
package com.ixlanex.sync.v3.net;

import com.ixlanex.sync.v3.BaseRunnable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRunnable extends BaseRunnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRunnable.class);
	private static final long CHECK_PERIOD = 6000;
	
	private final List<Runnable> checks = new CopyOnWriteArrayList<>();
	
	public NetworkRunnable() {
		super(LOGGER);
	}

	public void addCheck(Runnable check) {
		checks.add(check);
	}
	
	public void removeCheck(Runnable check) {
		checks.remove(check);
	}
	
	// BaseRunnable Implementation
	
	@Override
	protected void runInternal() {
		loop();
	}

	@Override
	protected void loopInternal() throws Exception {
		sleep(CHECK_PERIOD);
		check();
	}
	
	private void check() {
		LOGGER.debug("check");
		for (Runnable check : checks) {
			try {
				check.run();
			} catch (Exception e) {
				// A failing check is logged and skipped so the remaining checks in the round still
				// run.
				logger.error("caught " + e);
			}
		}
	}
	
}
