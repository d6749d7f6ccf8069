package com.eg.apm;

import com.eg.jtm.BTMDiscovery;
import com.eg.jtm.PropsManager;
import com.eg.jtm.UPDManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * One monitored JVM, registered in APMComponentIDRepository under its JVM GUID by the tests that
 * monitor it (its entities). It keeps what the JVM's tracing agent sent (URL pattern data in its
 * UPDManager, status codes, exceptions, global details and session users), the JVM's offload and
 * heartbeat state, and the configuration waiting to be sent back to the tracing agent (test
 * props and thresholds per test, JVM test settings, custom pattern settings).
 */
public class JavaAPMComponent
{
	protected static String loggerDispStr = "[JavaAPMComponent]";

	private String id;
	private String hostIP;
	private String hostPort;
	private String componentType;
	private String nickName;

	// the tests that monitor this JVM
	private Vector entities = new Vector();
	// set when the entities change, cleared by the component watcher once it has reread them
	private boolean componentOrEntityStatus = false;

	/**
	 * Until setStatus a component counts as managed without offload; heartBeatStatus stays
	 * NO_HEART_BEATING until setHeartBeatStatus is called.
	 */
	private Status status = Status.MANAGED_NON_OFFLOAD;
	private Status heartBeatStatus = Status.NO_HEART_BEATING;
	private long heartBeatTime = -1L;

	private ClientSocketHandler handlerObject = null;
	private SnapShotTaker snapShotTaker = null;
	private Timer snapShotTakerTimer = null;

	private PropsManager propsManager;
	private UPDManager updManager;
	private APMExceptionDataRepository apmRepositoryForException = new APMExceptionDataRepository();
	private APMStatusCodeDataRepository apmRepositoryForStatusCode = new APMStatusCodeDataRepository();
	// global details (TimeZone, CustomPC, ...) and the session -> user map of this JVM
	private BTMDiscovery globalDetails = new BTMDiscovery();

	// test name -> config waiting to be sent to the tracing agent
	private Hashtable thresholdDetails = new Hashtable();
	private Hashtable propsDetails = new Hashtable();
	private HashMap<String, String> jvmTestConfig = null;
	private HashMap<String, String> cpcPatternMap = null;

	public JavaAPMComponent(String id)
	{
		// Host, port, type and nick name stay null; getNickWithPort then gives "[null:null]".
		this(id, null, null, null, null);
	}

	public JavaAPMComponent(String id, String hostIP, String hostPort, String componentType, String nickName)
	{
		this.id = id;
		this.hostIP = hostIP;
		this.hostPort = hostPort;
		this.componentType = componentType;
		this.nickName = nickName;
		propsManager = new PropsManager();
		// The props are initialised and the BTM props applied before the UPDManager is built on
		// this PropsManager.
		propsManager.initProps();
		propsManager.applyBTMProps();
		updManager = new UPDManager(propsManager);
	}

	public String getID()
	{
		return id;
	}

	public String getHostIP()
	{
		return hostIP;
	}

	public String getHostPort()
	{
		return hostPort;
	}

	public String getComponentType()
	{
		return componentType;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getNickWithPort()
	{
		// Nick "app1" and port "8080" give "[app1:8080]".
		return "[" + nickName + ":" + hostPort + "]";
	}

	public void addEntity(String entity)
	{
		// Null and duplicate entities are ignored; the flag is raised only when the list really
		// changes.
		if (entity != null && !entities.contains(entity))
		{
			entities.add(entity);
			componentOrEntityStatus = true;
		}
	}

	public void removeEntity(String entity)
	{
		if (entities.remove(entity))
		{
			componentOrEntityStatus = true;
		}
	}

	public void removeAllEntities()
	{
		entities.clear();
	}

	public boolean isEntityExists(String entity)
	{
		return entities.contains(entity);
	}

	/**
	 * True when the entities changed since the component watcher last reread this component.
	 */
	public boolean isComponentOrEntityStatus()
	{
		return componentOrEntityStatus;
	}

	public void changeComponentOrEntityStatus()
	{
		componentOrEntityStatus = false;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Status getHeartbeatStatus()
	{
		return heartBeatStatus;
	}

	public void setHeartBeatStatus(Status heartBeatStatus)
	{
		this.heartBeatStatus = heartBeatStatus;
	}

	/**
	 * The time of the last heartbeat in ms; -1 before the first one.
	 */
	public long getHeartBeatTime()
	{
		return heartBeatTime;
	}

	public void setHeartBeatTime(long heartBeatTime)
	{
		this.heartBeatTime = heartBeatTime;
	}

	public ClientSocketHandler getHandlerObject()
	{
		return handlerObject;
	}

	public void setHandlerObject(ClientSocketHandler handlerObject)
	{
		this.handlerObject = handlerObject;
	}

	SnapShotTaker getSnapShotTaker()
	{
		return snapShotTaker;
	}

	void setSnapShotTaker(SnapShotTaker snapShotTaker)
	{
		this.snapShotTaker = snapShotTaker;
	}

	Timer getSnapShotTakerTimer()
	{
		return snapShotTakerTimer;
	}

	void setSnapShotTakerTimer(Timer snapShotTakerTimer)
	{
		this.snapShotTakerTimer = snapShotTakerTimer;
	}

	/**
	 * Starts the periodic snapshot of this component's data, once.
	 */
	public void initiateSnapShotTaker()
	{
		SnapShotTakerWatcher.isWatcherNull(true, id);
	}

	/**
	 * Moves the URL pattern data collected since the last snapshot into the measures the tests
	 * read, and drops the auto patterns that stayed idle too long.
	 */
	public void updateSnapShot()
	{
		updManager.updateTransmitCopy4Auto();
		updManager.updateTransmitCopy4Manual();
		updManager.cleanupDeadPatterns();
	}

	/**
	 * Drops the data received so far.
	 */
	public void reset()
	{
		APMUtils.btmLogger.warn("{} Resetting the collected BTM data of {}", loggerDispStr, id);
		updManager.clearStoredData();
		// The returned records are discarded.
		apmRepositoryForException.getExceptions();
		apmRepositoryForStatusCode.getStatusCodes();
		// A new object: callers still holding the one from getGlobalDetails keep the old details
		// and session users, while later setTimeZone and similar calls write into the new one.
		globalDetails = new BTMDiscovery();
	}

	public UPDManager getUPDManager()
	{
		return updManager;
	}

	public PropsManager getPropsManager()
	{
		return propsManager;
	}

	public APMExceptionDataRepository getApmRepositoryForException()
	{
		return apmRepositoryForException;
	}

	public APMStatusCodeDataRepository getApmRepositoryForStatusCode()
	{
		return apmRepositoryForStatusCode;
	}

	/**
	 * The status code records received since the last call; null when there are none.
	 */
	public ArrayList getJavaAPMStatusCode()
	{
		return apmRepositoryForStatusCode.getStatusCodes();
	}

	/**
	 * The global details (TimeZone, CustomPC, cpuTimeNotSupported, blockedWaitedTimeNotSupported)
	 * and the session -> user map of this JVM.
	 */
	public BTMDiscovery getGlobalDetails()
	{
		return globalDetails;
	}

	public void setTimeZone(String timeZone)
	{
		// Here and in the next setters, a null argument leaves the earlier value in place.
		if (timeZone != null)
			globalDetails.getDataBaseHT().put("TimeZone", timeZone);
	}

	public void setBlockedWaitNotSupported(String notSupported)
	{
		if (notSupported != null)
			globalDetails.getDataBaseHT().put("blockedWaitedTimeNotSupported", notSupported);
	}

	public void setCpuTimeNotSupported(String notSupported)
	{
		if (notSupported != null)
			globalDetails.getDataBaseHT().put("cpuTimeNotSupported", notSupported);
	}

	public void setCustomPointCuts(Hashtable customPointCuts)
	{
		if (customPointCuts != null)
			globalDetails.getDataBaseHT().put("CustomPC", customPointCuts);
	}

	public void updateSessionUserMapping(String sessionId, String userName)
	{
		// addUserSessionDetails takes the user first, then the session.
		globalDetails.addUserSessionDetails(userName, sessionId);
	}

	public HashMap<String, String> getThresholdDetails(String testName)
	{
		// null when no thresholds were set for the test or after clearThresholdDetails; only
		// setThresholdDetails puts into the table, so the cast holds.
		return (HashMap<String, String>) thresholdDetails.get(testName);
	}

	public void setThresholdDetails(String testName, HashMap<String, String> thresholds)
	{
		// Hashtable rejects null: a null test name or map throws NullPointerException;
		// clearThresholdDetails drops a test's thresholds.
		thresholdDetails.put(testName, thresholds);
	}

	public void clearThresholdDetails(String testName)
	{
		thresholdDetails.remove(testName);
	}

	public HashMap<String, String> getPropsDetails(String testName)
	{
		return (HashMap<String, String>) propsDetails.get(testName);
	}

	public void setPropsDetails(String testName, HashMap<String, String> props)
	{
		// As for thresholds, null throws NullPointerException; clearPropsDetails drops an entry.
		propsDetails.put(testName, props);
	}

	public void clearPropsDetails(String testName)
	{
		propsDetails.remove(testName);
	}

	public HashMap<String, String> getJVMTestConfig()
	{
		// null until set and after clearJVMTestConfig; the map is kept as passed, not copied.
		return jvmTestConfig;
	}

	public void setJVMTestConfig(HashMap<String, String> jvmTestConfig)
	{
		this.jvmTestConfig = jvmTestConfig;
	}

	public void clearJVMTestConfig()
	{
		jvmTestConfig = null;
	}

	public HashMap<String, String> getCPCPatternMap()
	{
		// null until set and after clearCPCDataMap.
		return cpcPatternMap;
	}

	public void setCPCPatternMap(HashMap<String, String> cpcPatternMap)
	{
		this.cpcPatternMap = cpcPatternMap;
	}

	public void clearCPCDataMap()
	{
		cpcPatternMap = null;
	}
}
