package com.eg.apm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the central repository that would be having the reference
 * to all the componentIDs that are received from the APM agents for Node Js APM
 * Component.
 *
 */
public class APMNodeComponentIDRepository
{

    /**
     * All tables below are static and shared, and most are raw Hashtables keyed by component ID.
     */
    protected static String logPrefix = "APMNodeComponentIDRepository";
    protected static String loggerDispStr = "[" + logPrefix + "]";

    /**
     * Component IDs registered as non-offload components
     */
    private static Hashtable nonOffloadComponentIDTable = new Hashtable();

    private static Hashtable offloadThresholdTable = new Hashtable();
    private static Hashtable offloadPropsTable = new Hashtable();

    /**
     * Component IDs registered as offload components
     */
    private static Hashtable offloadComponentIDTable = new Hashtable();

    /**
     * The key is the componentID, and the value is an arraylist of test name.
     */
    private static Hashtable componentIDTable = new Hashtable();

    private static Hashtable tempComponentIDTable = new Hashtable();

    /**
     * The key is the componentID, and the value is the test offload config
     */
    private static Hashtable componentWithTestOffloadConfig = new Hashtable();

    /**
     * The key is the componentID, and the value is the full test config
     */
    private static HashMap componentWithFullTestConfig = new HashMap();

    /**
     * It is used to store the old component name list for retrieving new component name
     */
    private static Hashtable previousComponentNameListTable = new Hashtable();

    /**
     * New component ID mapped to its duplicate component ID
     */
    private static HashMap newComponetIDs = new HashMap();

    /**
     * This function puts an entry in the content Table for a particular
     * componentId. Since componentId can have more than one entry in the
     * content table, an array will be used to store all the entries.
     *
     * @param componentId
     */
    public static void registerComponentID(String componentId, String testName)
    {

        // The per-component list holds each test name at most once. A duplicate registration
        // changes nothing.
        if (componentIDTable.containsKey(componentId))
        {
            ArrayList arr = (ArrayList) componentIDTable.get(componentId);
            
            if (!arr.contains(testName))
            {
                arr.add(testName);
                // Re-putting the same list is redundant, since the list is changed in place.
                componentIDTable.put(componentId, arr);
                
                APMUtils.nodejsLogger.debug("{} new test[{}] added with ComponentID - {}. Current component id table is {}", loggerDispStr, testName, componentId, componentIDTable);
            }
        }
        else
        {
            ArrayList arr = new ArrayList();
            arr.add(testName);
            componentIDTable.put(componentId, arr);

            APMUtils.nodejsLogger.debug("{} New ComponentID - {} is registered in componentIDTable.", loggerDispStr, componentId);
            APMUtils.nodejsLogger.debug("{} New test[{}] added with ComponentID - {}. Current component id table is {}", loggerDispStr, testName, componentId, componentIDTable);

        }
    }

    /**
     * This function removes an entry in the content Table for a particular
     * componentId. Since componentId can have more than one entry in the
     * content table, an array will be used to store all the entries.
     *
     * @param componentId
     */
    public static void unRegisterComponentID(String componentId, String testName, boolean isBecuaseOfUnmanage)
    {
        // An unmanage clears every trace of the component: its tests, its offload and full
        // configs, its offload and non-offload membership, ini entries and zip file. In that case
        // testName is ignored.
        if (isBecuaseOfUnmanage)
        {
            componentIDTable.remove(componentId);

            //clearing from offloaded BTM Data Repository , making sure that no data is coming.
            APMNodeWorker.clearOffloadBTMDataRepository(componentId, " Component unmanaged. ");

            // The component ID is passed as both arguments.
            APMNodeWorker.addNewEntryTosRepositoryRemoved(componentId, componentId);

            APMUtils.nodejsLogger.debug("{} ComponentID:{}  is removed from Component ID table. Current Component ID Table is {}  ", loggerDispStr, componentId, componentIDTable);

            removeTestOffloadConfig(componentId);
            removeComponentWithFullTestConfig(componentId);
            unRegisterFromOffloadComponentIDTable(componentId);
            unRegisterFromNonOffloadComponentIDTable(componentId);

            String valueFromTempComponentIDTable = APMNodeWorker.getValueFromTempComponentIDTable(componentId);
            if (valueFromTempComponentIDTable != null && valueFromTempComponentIDTable.length() > 0)
            {
                APMNodeWorker.clearOffloadBTMDataRepository(componentId, " No need of temporary component id data. ");
            }

            // removing the entry from the apm discovery ini
            APMNodeWorker.removeEntriesFromApmDiscoveryIni(componentId, APMNodeWorker.getValueFromTempComponentIDTable("*" + componentId) + "", false, false);

            // Removing the zip file of the component
            APMUtils.removeComponentZipFile(componentId);

        }

        else if (componentIDTable.containsKey(componentId))
        {
            // Without unmanage, only the named test is removed. The component key stays even when
            // its list becomes empty, so isSiteIdAvailable still returns true.
            ArrayList arr = (ArrayList) componentIDTable.get(componentId);
            // Removing the data related to the test.
            if (arr.contains(testName))
            {
                arr.remove(testName);
                APMUtils.nodejsLogger.debug("{} Test[{}] is removed from ComponentID -{} . Current component id table is {} : ", loggerDispStr, testName, componentId, componentIDTable);
                componentIDTable.put(componentId, arr);

                // The comparison ignores case here, but contains and remove above are
                // case-sensitive.
                if (testName.equalsIgnoreCase("NodeTransTest"))
                {
                    if (APMNodeWorker.IsThisAvailableInUPDmanagerTable(componentId))
                    {
                    }
                }
                else if (testName.equalsIgnoreCase("KNodeTransTest"))
                {
                    if (APMNodeWorker.IsThisAvailableInUPDmanagerTable(componentId))
                    {
                    }

                }
            }

        }
    }

    /**
     * This is to get the reference of the content table for further processing
     *
     * @return
     */
    public static Hashtable getComponentIDTable()
    {
        // Returns the live table; callers share and can change it.
        return componentIDTable;
    }

    /**
     * This function checks whether a particular testName has entry for a
     * particular componentId.
     *
     * @param componentId
     */
    public static boolean isThisTestEnabled(String componentId, String testName)
    {
        if (componentIDTable.containsKey(componentId))
        {
            ArrayList arr = (ArrayList) componentIDTable.get(componentId);
            if (arr.contains(testName))
            {
                APMUtils.nodejsLogger.debug(" {} {} is enabled for {}.", loggerDispStr, testName, componentId);
                return true;
            }
        }
        return false;
    }

    /**
     * This method will give true if the component ID table has an entry
     * for the given componentId
     *
     * @param componentId
     * @return
     */
    public static boolean isSiteIdAvailable(String componentId)
    {
        if (componentIDTable.containsKey(componentId))
        {
            return true;
        }

        return false;
    }

    /**
     * This is to enter the componentID into the offload component ID table.
     *
     * @param componentId
     */
    public static void registerIntoOffloadComponentIDTable(String componentId)
    {
        // Key and value are both the component ID; the table is used as a set.
        if (!offloadComponentIDTable.containsKey(componentId))
        {
            offloadComponentIDTable.put(componentId, componentId);
            APMUtils.nodejsLogger.debug("{}  ComponentID:{} registered in Offload Table", loggerDispStr, componentId);
        }

    }

    /**
     * This is to removed the componentId from offloadComponentIDTable.
     *
     * @param componentId
     */
    public static void unRegisterFromOffloadComponentIDTable(String componentId)
    {
        if (offloadComponentIDTable.containsKey(componentId))
        {
            offloadComponentIDTable.remove(componentId);
            APMUtils.nodejsLogger.debug("{}  ComponentID:{} unregistered in Offload Table", loggerDispStr, componentId);
        }
    }

    /**
     * check whether the componentId is an offload component
     *
     * @param componentId
     * @return true when it is an offload component
     */
    public static boolean isOffloadComponentID(String componentId)
    {
        if (offloadComponentIDTable.containsKey(componentId))
        {
            return true;
        }

        return false;
    }

    public static Hashtable getOffloadComponentIDTable()
    {
        return offloadComponentIDTable;
    }

    /**
     * This is to enter the componentId into the non-offload component ID table.
     *
     * @param componentId
     */
    public static void registerIntoNonOffloadComponentIDTable(String componentId)
    {
        if (!nonOffloadComponentIDTable.containsKey(componentId))
        {
            nonOffloadComponentIDTable.put(componentId, componentId);
            APMUtils.nodejsLogger.debug("{} ComponentID:{} registered in Non-Offload Table", loggerDispStr, componentId);
        }

    }

    /**
     * check whether the componentId is a non-offload component
     *
     * @param componentId
     * @return true when it is a non-offload component
     */
    public static boolean isNonOffloadComponentID(String componentId)
    {
        if (nonOffloadComponentIDTable.containsKey(componentId))
        {
            return true;
        }

        return false;
    }

    public static Hashtable getNonOffloadComponentIDTable()
    {
        return nonOffloadComponentIDTable;
    }

    /**
     * This is to remove the componentId from the non-offload component ID table.
     *
     * @param componentId
     */
    public static void unRegisterFromNonOffloadComponentIDTable(String componentId)
    {
        if (nonOffloadComponentIDTable.containsKey(componentId))
        {
            nonOffloadComponentIDTable.remove(componentId);
            APMUtils.nodejsLogger.debug("{}  ComponentID:{} unregistered in Agent Non-Offload Table", loggerDispStr, componentId);
        }
    }

    /**
     * A later call replaces the earlier threshold map for the same component.
     */
    public static void registerNewThreshold(String componentID, HashMap newThreshold)
    {
        APMUtils.nodejsLogger.debug("{}  {}={} registered in Agent Threshold Table ", loggerDispStr, componentID, newThreshold);

        offloadThresholdTable.put(componentID, newThreshold);
    }

    public static void unregisterThreshold(String componentID)
    {
        APMUtils.nodejsLogger.debug("{}  {} Threshold Unregistered in Agent Threshold Table ", loggerDispStr, componentID);
        offloadThresholdTable.remove(componentID);
    }

    public static boolean isNewThresholdAvailable(String componentID)
    {
        if (offloadThresholdTable.containsKey(componentID))
        {
            return true;
        }

        return false;
    }

    public static HashMap getNewThreshold(String componentID)
    {
        return (HashMap) offloadThresholdTable.get(componentID);
    }

    public static Hashtable getOffloadThresholdTable()
    {
        return offloadThresholdTable;
    }

    public static Hashtable getOffloadPropsTable()
    {
        return offloadPropsTable;
    }

    /**
     * Same replace-on-put rule as for thresholds.
     */
    public static void registerNewProps(String componentID, HashMap newProps)
    {
        APMUtils.nodejsLogger.debug(" {} {}={} registered in Agent Props Table ", loggerDispStr, componentID, newProps);

        offloadPropsTable.put(componentID, newProps);
    }

    public static void unregisterProps(String componentID)
    {
        APMUtils.nodejsLogger.debug("{}  {} Props Unregistered in Agent Props Table ", loggerDispStr, componentID);
        offloadPropsTable.remove(componentID);
    }

    public static HashMap getNewProps(String componentID)
    {
        return (HashMap) offloadPropsTable.get(componentID);
    }

    public static boolean isNewPropsAvailable(String componentID)
    {
        if (offloadPropsTable.containsKey(componentID))
        {
            return true;
        }

        return false;
    }

    /**
     * getting componentWithTestOffloadConfig table
     */
    public static Object getComponentWithTestOffloadConfigTable()
    {
        return componentWithTestOffloadConfig;
    }

    /**
     * getting componentWithTestOffloadConfig for the componentId
     */
    public static HashMap getComponentWithTestOffloadConfig(String componentId)
    {
        return (HashMap) componentWithTestOffloadConfig.get(componentId);
    }

    /**
     * Stores the test offload config for the componentID
     */
    public static void setComponentWithTestOffloadConfig(String componentID, HashMap testConfigHM)
    {
        APMUtils.nodejsLogger.debug("{}  {} Offload config registered in componentWithTestOffloadConfig Table ", loggerDispStr, componentID);
        componentWithTestOffloadConfig.put(componentID, testConfigHM);
    }

    /**
     * Checks for the componentId offload test config
     */
    public static boolean isTestOffloadConfigAvailable(String componentID)
    {
        if (componentWithTestOffloadConfig.containsKey(componentID))
        {
            return true;
        }

        return false;
    }

    /**
     * Removes offload test config for this componentID from componentWithTestOffloadConfig Table
     */
    public static void removeTestOffloadConfig(String componentID)
    {
        APMUtils.nodejsLogger.debug("{}  {} Offload config Unregistered in componentWithTestOffloadConfig Table ", loggerDispStr, componentID);
        componentWithTestOffloadConfig.remove(componentID);
    }

    public static Hashtable getComponentWithTestOffloadConfig()
    {
        return componentWithTestOffloadConfig;
    }

    /**
     *
     * @return
     */
    public static HashMap getComponentWithFullTestConfigTable()
    {
        return componentWithFullTestConfig;
    }

    /**
     *
     * @param componentId
     * @return
     */
    public static HashMap getComponentWithFullTestConfig(String componentId)
    {
        return (HashMap) componentWithFullTestConfig.get(componentId);
    }

    /**
     *
     * @param componentID
     * @param testConfigHM
     */
    public static void setComponentWithFullTestConfig(String componentID, HashMap testConfigHM)
    {
        componentWithFullTestConfig.put(componentID, testConfigHM);
    }

    /**
     *
     * @param componentID
     */
    public static void removeComponentWithFullTestConfig(String componentID)
    {
        APMUtils.nodejsLogger.debug("{}  {} Offload Full test config Unregistered in componentWithFullTestConfig Table ", loggerDispStr, componentID);
        componentWithFullTestConfig.remove(componentID);
    }

    /**
     * Returns the old component name list stored for the component name
     *
     * @param componentName
     */
    public static List getPreviousComponentNameList(String componentName)
    {
        return ((List) previousComponentNameListTable.get(componentName));
    }

    /**
     * Stores the old component name list for the component name
     *
     * @param componentName
     * @param oldcomponentNameList
     */
    public static void setPreviousComponentNameList(String componentName, List oldcomponentNameList)
    {
        APMUtils.nodejsLogger.trace(" {} Old component Name list registered in previousComponentNameListTable-  {} : {}", loggerDispStr, componentName, oldcomponentNameList);
        previousComponentNameListTable.put(componentName, oldcomponentNameList);
    }

    /**
     * Finds the first key whose stored list contains the given name, skipping a key equal to that
     * name without regard to case. List matching is case-sensitive. When several keys match, the
     * result depends on the Hashtable's iteration order. Returns null when there is no match.
     */
    public static String getNewComponentName(String componentName)
    {
        /*to identify the new component name from old componentNameList which is being stored as value*/
        for (Map.Entry entry : (Set<Map.Entry>) previousComponentNameListTable.entrySet())
        {
            String newComponentName = (String) entry.getKey();
            List componentNameList = (List) entry.getValue();

            if (componentNameList.contains(componentName) && !(newComponentName.equalsIgnoreCase(componentName)))
            {
                APMUtils.nodejsLogger.trace("{}  New component name found for {} : {}", loggerDispStr, componentName, newComponentName);
                return newComponentName;
            }
        }
        return null;
    }

    /**
     * This shall be used to identify, whether the component name in the old componentNameList to avoid referencing new names for the old names
     *
     * @param componentName
     */
    public static boolean isThisComponentNameAvailableInPreviousList(String componentName)
    {
        if (previousComponentNameListTable.containsKey(componentName))
        {
            return true;
        }

        return false;
    }

    /**
     * This shall be used to remove the componentName from componentNameList.
     *
     * @param componentName
     */
    public static void removePreviousComponentNameList(String componentName)
    {
        APMUtils.nodejsLogger.debug("{}  {} Previous Component Name List Unregistered in PreviousComponentNameList Table ", loggerDispStr, componentName);
        previousComponentNameListTable.remove(componentName);
    }

    /**
     * This is to get the Reference of the previousComponentNameListTable
     *
     * @return previousComponentNameList
     */
    public static Hashtable getPreviousComponentNameListTable()
    {
        return previousComponentNameListTable;
    }

    public static HashMap getnewComponetIDs()
    {
        return newComponetIDs;
    }

    /**
     * Replaces the whole map by reference. A null argument makes the later lookups throw
     * NullPointerException.
     */
    public static void setNewComponetIDs(HashMap eg_newComponetIDs)
    {
        APMNodeComponentIDRepository.newComponetIDs = eg_newComponetIDs;
    }

    public static boolean IsThisAvailableInNewComponetIDs(String componentId)
    {
        return newComponetIDs.containsKey(componentId);
    }

    public static String getValueFromNewComponetIDs(String componentId)
    {
        return (String) newComponetIDs.get(componentId);
    }

    public static void removeThisFromNewComponetIDs(String componentId)
    {
        newComponetIDs.remove(componentId);
    }

    /**
     * The key is the new ID and the value is the duplicate ID it maps to. An existing key is
     * overwritten.
     */
    public static void addNewEntryToNewComponetIDs(String newComponentId, String duplicateComponentID)
    {
        newComponetIDs.put(newComponentId, duplicateComponentID);
    }
}
