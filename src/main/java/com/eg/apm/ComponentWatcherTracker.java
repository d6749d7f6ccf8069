package com.eg.apm;

import java.util.Date;
import java.util.Timer;

/*
 * This tracker periodically checks the eg_agents.ini and eg_apm.ini files for
 * new config updates and removal of existing components and configs.
 * The changes will be handled by this tracker.
 */
public final class ComponentWatcherTracker {

	/**
	 * The first run is 30 seconds after scheduling, and runs repeat every 30 seconds.
	 */
	final static long trackingPeriod = 30L * 1000L;

	// Daemon timer running the component watcher
	final static Timer componentWatcher = new Timer("JavaAPMComponentWatcher", true);

	private static ComponentWatcher watcher = null;

	protected static String loggerDispStr = "[ComponentWatcherTracker]";

	private ComponentWatcherTracker() {

	}

	/*
	 * Do the creation of tracker and schedule of task.
	 * The time is defined from where the tracker should start.
	 * The tracking tracking time set the cycle at which to be re-occurred.         
	 */
	private final static void scheduleTracking() {
		watcher = new ComponentWatcher();
		componentWatcher.schedule(watcher, trackingPeriod, trackingPeriod);
		APMUtils.btmLogger.debug("{} BTM Component Watcher Tracking started..{} ", loggerDispStr, new Date());
	}

	/* 
	 * Create the ComponentWatcher Tracker, if it is not created earlier.
	 */
	public static boolean isWatcherNull(boolean create) {
		if (watcher == null) {
			if (create) {
				synchronized (ComponentWatcherTracker.class) {
					if (watcher != null) {
						return true;
					}
					scheduleTracking();
				}
			} else {
				return true;
			}

		}
		return false;
	}

}
