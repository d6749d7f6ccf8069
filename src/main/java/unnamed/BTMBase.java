package unnamed;

import com.eg.apm.APMComponentIDRepository;
import com.eg.apm.APMUtils;

/**
 * Base of the Java transaction monitoring tests. The monitored JVM is the component
 * "[reportingName:portNo]"; its JVM GUID, the id its tracing agent sends with its data, is read
 * from the APM_GUID_MAPPING_WITH_NICK section of agent/config/eg_apmGuid.ini (lines
 * "type^name^reportingName^port=GUID"). While the GUID is known the JVM is registered in
 * APMComponentIDRepository with this test as one of its entities, so that the agent's socket
 * server accepts the tracing agent's data.
 */
public abstract class BTMBase extends GenericTest {

	protected String loggerDispStr;

	// the monitored JVM, as "[reportingName:portNo]"
	protected String nodeId;
	// the JVM GUID of the monitored JVM; null while it is not known
	protected String jvmGUID = null;
	// the server type of the monitored JVM (-serverType)
	protected String componentType;

	public BTMBase(String[] args) {
		super(args);
		needAgentlessDD = true;
		isNewDynamicInfoTest = true;
		// The key the GUID is looked up by in APMComponentIDRepository, so it must keep this
		// "[reportingName:portNo]" form.
		nodeId = "[" + reportingName + ":" + portNo + "]";
		loggerDispStr = "[" + reportingName + ":" + portNo + "] [" + entity + "]";
		componentType = getValueForParam("serverType");
		// Looked up at construction so the JVM is registered before the first period when its GUID
		// is already known.
		getJvmGUID();
	}

	/**
	 * Looks the JVM GUID up again (the manager may have given it since) and registers the JVM
	 * with this test when it is known; returns it, null when it is not known.
	 */
	public String getJvmGUID() {
		APMUtils.readOffloadGuidDetails();
		String guid = APMComponentIDRepository.getGUID(nodeId);
		// When no GUID is found, jvmGUID keeps any value found earlier and the JVM is not
		// registered again.
		if (guid != null && guid.length() > 0) {
			jvmGUID = guid;
			APMComponentIDRepository.registerJavaComponent(jvmGUID, entity, targetHost, portNo, componentType, reportingName);
		} else {
			APMUtils.btmLogger.warn("{} No JVM GUID known for {} in eg_apmGuid.ini", loggerDispStr, nodeId);
		}
		return jvmGUID;
	}

	/**
	 * Same as getJvmGUID, including the re-read and the registration.
	 */
	public String getJvmGuid() {
		return getJvmGUID();
	}
}
