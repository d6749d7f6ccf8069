package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Static registry of Java APM components keyed by site ID, plus the two lookup maps between GUIDs
 * and nick names. All state is static, so every caller in the process shares one view.
 */
public final class APMComponentIDRepository
{
	protected static String logPrefix = "APMComponentIDRepository";
	protected static String loggerDispStr = "[" + logPrefix + "]";

	// keyed by site ID
	private static final Hashtable<String, JavaAPMComponent> componentRepository = new Hashtable<String, JavaAPMComponent>();
	
	private static HashMap guidNickMap=new HashMap();
	private static HashMap nickGuidMap=new HashMap();

	/**
	 * Constructor
	 */
	private APMComponentIDRepository()
	{
		// make the default constructor override so that
		// no one can instantiate it
	}
	/**
	 * Adds the component type to the existing entry for the site ID, or to a new one. Unlike the
	 * overload below, this one does not reject a null or empty site ID, and it does not start the
	 * snapshot taker.
	 */
	public static void registerJavaComponent(String siteID, String componentType)
	{
		// prepare the content
		JavaAPMComponent component = componentRepository.get(siteID);

		// if there is a already entry in the repository
		// we need not to create it again
		if (component == null)
		{
			component = new JavaAPMComponent(siteID);
		}

		component.addEntity(componentType);
		// The put also happens for an existing entry. That only rewrites the same reference, so
		// the get, create and put sequence is not atomic when two threads register the same new
		// site ID at once.
		componentRepository.put(siteID, component);
	}

    /**
     *  Overloaded version for this method.
     *
     * @param siteID
     * @param componentType
     * @param strNetHost
     * @param strNetPort 
     */
    public static void registerJavaComponent(String siteID, String componentType, String strNetHost, String strNetPort, String baseOfReceivedData, String strNickName)
    {
        // do the necessary actions and verifications only if siteId is not null
        // or empty
        if (null == siteID || siteID.length() <= 0)
        {
            return;
        }
        
        // prepare the content
        JavaAPMComponent component = componentRepository.get(siteID);

        // if there is a already entry in the repository
        // we need not to create it again
        if (component == null)
        {
            // Host, port, base and nick name are used only when the entry is new. A later call
            // with different values keeps the values of the first registration.
            component = new JavaAPMComponent(siteID, strNetHost, strNetPort, baseOfReceivedData, strNickName);
        }

        component.addEntity(componentType);
        componentRepository.put(siteID, component);

        // start the snap shot taker if not started earlier.
        component.initiateSnapShotTaker();
    }

	/**
	 * The entry is removed from the map first, so a second call for the same site ID finds nothing
	 * and skips the ini and zip cleanup.
	 */
	public static void unRegisterJavaComponent(String siteID, boolean isRemoveBecauseOfFailure, boolean isUnassign)
	{
		// remove all the entities under this site id
		JavaAPMComponent component = componentRepository.remove(siteID);
		
		if (component != null)
		{
			component.removeAllEntities();
			component.setHandlerObject(null);
			String hostIP = component.getHostIP();
			String hostPort = component.getHostPort();
			String appName = component.getComponentType();
			
			// removing the entry from the apmDiscovery.ini
			APMWorker.removeEntriesFromApmDiscoveryIni(siteID, hostIP + ":" + hostPort + ":" + appName, isRemoveBecauseOfFailure, isUnassign);
			
			// Adding the entry to eg_agentAutoDelete.ini
			if (isRemoveBecauseOfFailure && isUnassign)
			{
				// The entry goes to the auto-delete file only when both flags are set. The diff
				// key repeats hostIP on purpose of the format used here: name, IP, IP, port.
				addEntryIntoAutoDeleteIni("Removed_Servers", appName + ":" + hostIP + ":" + hostPort,
						appName + "," + hostIP + "," + hostIP + "," + hostPort);
			}
			
			// To remove the zip file of the removed agent
			APMUtils.removeComponentZipFile(component.getNickWithPort());
			
			APMUtils.btmLogger.debug("{} Component ID : {} is completely removed from Component Repository.", loggerDispStr, siteID);
		}
	}
	
	/**
	 * Adds an entry of a removed component into the auto delete ini.
	 */
	private static void addEntryIntoAutoDeleteIni(String key, String value, String diffkey)
	{
		// The instance is always released in the finally block, including when setValue or
		// saveFile throws. The exception itself is only logged and is not passed on.
		IniFile iniFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()+ BTMConstants.AUTO_DELETE_FILEPATH, true);
		try
		{
			iniFile.setValue(key, value, diffkey);
			iniFile.saveFile();
			APMUtils.btmLogger.debug("{}  Add entry to eg_agentAutoDelete.ini :-  {} = {} ", loggerDispStr, value, diffkey);
		}
		catch(Exception e)
		{
			APMUtils.btmLogger.error("{} Unable to add entry to eg_agentAutoDelete.ini :-  {} = {}", loggerDispStr, value, diffkey);
		}
		finally
		{
			EgApmFilesSync.releaseInstance(iniFile);
		}
	}
	
	// Unregister based on the entity
	public static void unRegisterJavaComponent(String siteID, String entityName)
	{
		// Removes one entity but leaves the site entry in the repository even when no entities
		// remain.
		JavaAPMComponent component = componentRepository.get(siteID);
		if (component != null)
		{
			component.removeEntity(entityName);
		}
	}

	/**
	 * This method is useful to get the reference of the javaAPMComponent
	 * object.
	 * 
	 * @return
     */
	public static Hashtable getComponentRepository()
	{
		// Returns the live table, not a copy. Changes made by callers affect the registry
		// directly.
		return componentRepository;
	}

	/**
	 *  This method will give true if JavaAPMComponent object has an entry in
	 *  it for the given siteId 
	 * 
	 * @param siteID
	 * @return
     */
	public static boolean isSiteIdAvailable(String siteID)
	{
		if (componentRepository.containsKey(siteID))
		{
			return true;
		}

		return false;
	}

	public static JavaAPMComponent getJavaAPMComponent(String siteID)
	{
		return componentRepository.get(siteID);
	}
	
	public static void registerStatusAsManagedOffload(String siteID)
	{
		JavaAPMComponent javaAPMComponent = componentRepository.get(siteID);
		if(javaAPMComponent!=null)
		{
			javaAPMComponent.setStatus(Status.MANAGED_OFFLOAD);
			APMUtils.btmLogger.debug("{} ComponentID:{} is registered as {} ", loggerDispStr, siteID, Status.MANAGED_OFFLOAD);
		}
		
	}
	public static boolean isOffloadComponentID(String siteId)
	{
		JavaAPMComponent javaAPMComponent = componentRepository.get(siteId);
		if(javaAPMComponent!=null && javaAPMComponent.getStatus()==Status.MANAGED_OFFLOAD)
		{
			return true;
		}
		return false;
	}
	
	public static boolean isNonOffloadComponentID(String siteId)
	{
		JavaAPMComponent javaAPMComponent = componentRepository.get(siteId);
		if(javaAPMComponent!=null && javaAPMComponent.getStatus()==Status.MANAGED_NON_OFFLOAD)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * This method shall be called by the snap shot taker thread
	 * to take a snap shot of the received data.
     */
	static void snapShotTaker()
	{
		// just iterate through the list of components
		Set<String> siteIDs;
		synchronized (componentRepository)
		{
			siteIDs = new HashSet<String>(componentRepository.keySet());
		}
		// The loop runs over a copy of the key set taken under the Hashtable lock. A key removed
		// in between makes get return null, and that site is skipped.
		for (String siteID : siteIDs)
		{
			JavaAPMComponent component = componentRepository.get(siteID);
			if (component == null)
			{
				continue;
			}
			component.updateSnapShot();
			
			//for transaction flow transmit copy
			try
			{
				if(JavaTransactionFlowUtility.BTMDiscoveryTable.containsKey(siteID))
				{
					APMUtils.btmLogger.trace(" updating transaction flow test data for {}" ,siteID);
					JavaTransactionFlowUtility.BTMDiscoveryTable.get(siteID).updateTransmitCopy();
				}
			}
			catch (Exception e)
			{
				APMUtils.btmLogger.error("{} exception while updating transaction flow test data {}", loggerDispStr, e);
			} 	
		}
	}
	
	public static  String getGUID(String nickName)
	{
		return (String)nickGuidMap.get(nickName);
	}
	
	public static  String getNick(String guid)
	{
		return (String)guidNickMap.get(guid);
	}
	
	public HashMap getGuidNickMap()
	{
		return guidNickMap;
		
	}

	/**
	 * A null or empty map is ignored and the previous map is kept. A non-empty map replaces the
	 * field by reference.
	 */
	public static void setGuidNickMap(HashMap guidNickMap)
	{
		if(guidNickMap!=null && guidNickMap.size()>0)
			APMComponentIDRepository.guidNickMap = guidNickMap;
	}

	public HashMap getNickguidMap()
	{
		return nickGuidMap;
	}

	/**
	 * Same rule as setGuidNickMap: only a non-empty map replaces the current one.
	 */
	public static void setNickguidMap(HashMap nickGuidMap)
	{
		if(nickGuidMap!=null && nickGuidMap.size()>0)
			APMComponentIDRepository.nickGuidMap = nickGuidMap;
	}
}
