/*
 * Attaches a recurring SnapShotTaker to a JavaAPMComponent at most once. isWatcherNull looks up
 * the component by its GUID and, when asked, schedules the task under a class-wide lock. The task
 * and its Timer are stored back on the component, which is how later calls detect that tracking
 * already exists.
 */
package com.eg.apm;

import java.util.Timer;

/**
 * SnapShotTakerWatcher starts the snapshot timer for a JavaAPMComponent
 */
public final class SnapShotTakerWatcher
{
    /**
     * 30 * 1000 = 30000 ms, used both as the delay before the first snapshot and as the period
     * between snapshots.
     */
    final static long  trackingPeriod  = 30 * 1000;
    protected static String loggerDispStr = "[SnapShotTakerTracker]";

    //Initialising SnapShotTakerWatcher
    private SnapShotTakerWatcher()
    {

    }
    
    // method to schedule thread tracking SnapShotTaker
    private final static void scheduleTracking(String jvmGUID, JavaAPMComponent javaAPMComponent, SnapShotTaker snapShotTaker)
    {
        /**create and Schedule a TrackingTask */
        snapShotTaker = new SnapShotTaker(jvmGUID);
        Timer snapShotTakerTimer = javaAPMComponent.getSnapShotTakerTimer();
        if (snapShotTakerTimer == null)
        {
            // A timer already on the component is reused; otherwise a new daemon timer is created,
            // so it does not keep the JVM alive.
            snapShotTakerTimer = new Timer("JavaAPMSnapShotTaker_" + jvmGUID, true);
        }
        snapShotTakerTimer.schedule(snapShotTaker, trackingPeriod, trackingPeriod);
        javaAPMComponent.setSnapShotTaker(snapShotTaker);
        javaAPMComponent.setSnapShotTakerTimer(snapShotTakerTimer);

        APMUtils.btmLogger.debug("{} eG APM Java - BTM Snapshot Taker Tracking started for {}",loggerDispStr,jvmGUID);
    }

    //Returns true when no snapshot taker exists for the component; schedules one when create is set.
    public static boolean isWatcherNull(boolean create, String jvmGUID)
    {
        JavaAPMComponent javaAPMComponent = APMComponentIDRepository.getJavaAPMComponent(jvmGUID);
        // With no component for the GUID this returns true even when create is set, and nothing is
        // scheduled.
        if (javaAPMComponent == null) return true;
        SnapShotTaker ret = javaAPMComponent.getSnapShotTaker();
        if (ret == null)
        {
            if (create)
            {
                synchronized (SnapShotTakerWatcher.class)
                {
                    // Re-read under the lock so that two threads that both saw null cannot each
                    // schedule a task for the same component.
                    ret = javaAPMComponent.getSnapShotTaker();
                    if (ret != null) return false;
                    scheduleTracking(jvmGUID, javaAPMComponent, ret);
                }
                // False here means a taker now exists, whether this thread scheduled it or another
                // thread had just done so.
                return false;
            }
            else
                return true;
        }
        else
            return false;

    }

}
