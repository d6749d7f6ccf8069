package com.eg.apm;

import java.util.TimerTask;

/**
 * Timer task scheduled at fixed periods by SnapShotTakerWatcher. It updates the
 * snapshot of the JavaAPMComponent for the given jvmGUID and the transaction flow
 * test data for that JVM.
 */
final class SnapShotTaker extends TimerTask
{
    //Initialising loggerDispStr for logging.
    protected static String loggerDispStr = "[SnapShotTaker]";
    private String          jvmGUID;

    //Constructor with jvmGUID as the parameter.
    public SnapShotTaker(String jvmGUID)
    {
        this.jvmGUID = jvmGUID;
    }

    //Method to run the snapshot at set intervals.
    @Override
    public void run()
    {
        try
        {
            // The catch keeps an exception from escaping, because an uncaught exception would
            // cancel the Timer and stop all later runs.
            doSnapShot();
        }
        catch (Exception e)
        {
            APMUtils.btmLogger.warn("{} Unable to do SnapShotTaker for - {}: {}",new Object[]{loggerDispStr,jvmGUID,e});
        }
    }

    //Updates the snapshot of the component when it is in MANAGED_OFFLOAD status.
    private void doSnapShot()
    {
        if(jvmGUID != null)
        {
            JavaAPMComponent javaAPMComponent = APMComponentIDRepository.getJavaAPMComponent(jvmGUID);
            // Snapshots are taken only while the component is in MANAGED_OFFLOAD status; otherwise
            // this run does nothing.
            if(javaAPMComponent == null || javaAPMComponent.getStatus() != Status.MANAGED_OFFLOAD) return;
            APMUtils.btmLogger.trace("{} Doing snapshot for - {} , JavaAPMComponent Obj - {} ",new Object[]{loggerDispStr,jvmGUID,javaAPMComponent});
            if (javaAPMComponent != null)
                javaAPMComponent.updateSnapShot();
            /** Update transaction flow test data */
            try
            {
            	// Errors in the flow-data update are caught apart, so a failure there does not
            	// undo the snapshot already taken.
            	if (JavaTransactionFlowUtility.BTMDiscoveryTable.containsKey(jvmGUID))
				{
            		APMUtils.btmLogger.trace(" updating transaction flow test data for {}",jvmGUID);
					JavaTransactionFlowUtility.BTMDiscoveryTable.get(jvmGUID).updateTransmitCopy();
				}
            }
			catch (Exception e)
			{
				APMUtils.btmLogger.error("{} exception while updating transaction flow test data {}",loggerDispStr,e);
			}
            
        }
    }
}
