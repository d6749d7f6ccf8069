/*
 * Validates SAP WAS monitoring parameters by trying to reach the server and recording one
 * "label$#$status" line per checked item. The constructor parses "-name:value" arguments into
 * fields and a flat name/value array, then calls validate(). With an instance name, validate()
 * tries a JMX connection and then checks the dispatcher and server IDs against the cluster;
 * without one, it sends a SOAP request to the WSDL or central WSDL port. The check methods leave
 * error text in a shared map under "SAPWas_Connectivity" or "SAPWas_Instance", and validate()
 * reads it to pick each status line. Callers read the result through getValidationMsgs().
 */
package unnamed;

import com.sap.jmx.remote.JmxConnectionFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.MBeanServerConnection;

/**
 * This is class for validating SAP WAS test parameters.
 */
public class SapWasValidator extends EgServerValidator{

    /**
     * Created anew from params on every SOAP attempt.
     */
    private SapControlBase sapControlBase = null;
    private SapWasGenericTest sapWasGenericTest = null;
    /**
     * Holds whichever of -wsdl_port, -connectorport or -central_wsdl_port came last in the
     * arguments; it is the port probed for SSL and the port used in the JMX provider URL.
     */
    private String connectorport = "";
    private String username = "";
    private String password = "";
    private String wsdl_port = "";
    private String central_wsdl_port = "";
    private String instanceName = "";
    private String dispatcherID = "";
    private String serverIDs = "";
    private boolean isInstanceBased = true;
    private boolean sslFlag = false;
    private boolean isFromManager = false;
    private String wsdlUrl = "";
    /**
     * Error text from the check methods, keyed "SAPWas_Connectivity" or "SAPWas_Instance";
     * validate() searches it for fixed phrases to pick status lines.
     */
    private Hashtable validationErrorMap = new Hashtable();
    /**
     * Output lines of the form "label$#$status"; stays null when no arguments are given.
     */
    private ArrayList validationMsgs = null;
    /**
     * Flat name/value pairs, each name at an even index with its value right after, handed to
     * SapControlBase and SapWasGenericTest.
     */
    private String[] params = null;
    /**
     * Set when a SOAP fault reports invalid credentials; validate() then marks the WSDL port line
     * NA instead of OK.
     */
    private boolean isAuthenticatedUser = false;
    /**
     * Becomes true once the connector port answered while SSL was requested; after that the WSDL
     * check skips the port probe and goes straight to https.
     */
    private boolean isSSLPort = false;
    /**
     * Set when neither the configured nor the discovered dispatcher ID is "none", which makes
     * validate() add a "Dispatcher ID" line.
     */
    private boolean isFoundDispatcherID = false;
    private MBeanServerConnection mbsc = null;

    /**Constructor: parses the test specific arguments and validates them
     * @param args test specific arguments in the form "-name:value"
     * @param fromManager whether the validation is requested from the Test Manager
     */
    public SapWasValidator(String[] args, Boolean fromManager) {
        super(args);
        if (args != null) {
            if (args.length > 0) {
                // Two slots per argument: ["-host:h1", "-ssl:true"] gives ["-host", "h1", "-ssl",
                // "true"].
                params = new String[args.length * 2];
                int k = 0;
                for (int i = 0; i < args.length; i++) {
                    String curArg = args[i];

                    // Each argument needs a colon. The name is the text before the first colon and
                    // the value is everything after it, so "-password:a:b" yields the value "a:b".
                    int index = curArg.indexOf(":");
                    String argName = curArg.substring(0, index);
                    String value = curArg.substring(index + 1);
                    argName = argName.trim();
                    // Downstream tests always get "default" for an explicit server ID list, so
                    // cluster discovery returns every server ID; the requested list stays in
                    // serverIDs and is compared later in isSapWasInstanceReachable().
                    if ((argName != null) && (argName.equalsIgnoreCase("-ServerIDs")) && (!value.equalsIgnoreCase("default"))) {
                        params[k] = argName;
                        k += 1;
                        params[k] = "default";
                    } else {
                        params[k] = argName;
                        k += 1;
                        params[k] = value;
                    }

                    // Names match ignoring case. -os_username and -os_password fill the same
                    // fields as -username and -password, so whichever comes later wins.
                    if ((argName != null) && (argName.equalsIgnoreCase("-host")))
                        host = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-wsdl_port"))) {
                        // Both WSDL port arguments also overwrite connectorport, so the last port
                        // argument given decides it.
                        wsdl_port = value;
                        connectorport = value;
                    } else if ((argName != null) && (argName.equalsIgnoreCase("-port")))
                        port = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-connectorport")))
                        connectorport = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-central_wsdl_port"))) {
                        central_wsdl_port = value;
                        connectorport = value;
                    } else if ((argName != null) && (argName.equalsIgnoreCase("-username")))
                        username = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-password")))
                        password = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-os_username")))
                        username = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-os_password")))
                        password = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-instancename")))
                        instanceName = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-ssl"))) {
                        // Any value other than "true" (case ignored) leaves SSL off.
                        if (value.equalsIgnoreCase("true"))
                            sslFlag = true;
                    } else if ((argName != null) && (argName.equalsIgnoreCase("-DispatcherID")))
                        dispatcherID = value;
                    else if ((argName != null) && (argName.equalsIgnoreCase("-ServerIDs"))) {
                        serverIDs = value;
                    }

                    validationMsgs = new ArrayList();

                    k += 1;
                }

                // An instance name that is empty, "NULL" or "none" switches validation from the
                // JMX path to the SOAP/WSDL path.
                if ((instanceName == null) || (instanceName.equalsIgnoreCase("NULL")) || (instanceName.equalsIgnoreCase("none"))
                        || (instanceName.length() == 0)) {

                    isInstanceBased = false;
                }
            }

        }

        // validate() runs before isFromManager is assigned, so during this call the flag still
        // holds false.
        validate();
        isFromManager = fromManager.booleanValue();

    }

    /**
     * This function validates the parameters.
     */
    public void validate() {
        try {
            // Lines are added in a fixed order: connectivity, host, port, then instance-level
            // items. Only the first failing stage carries its own text, and later stages read
            // "NA".
            if (isInstanceBased) {
                if (!checkSapWasJMXConnectivity()) {
                    // A failed connection is blamed on the host only when the inherited
                    // reachability test also fails; otherwise the stored error text decides which
                    // line carries the failure.
                    if (!isIPReachable()) {
                        validationMsgs.add("SAP WAS Connectivity$#$" + "Failed");
                        validationMsgs.add("Host IP/Name$#$" + "Host IP/Name  '" + host + "' is invalid or unreachable");
                        validationMsgs.add("Connector Port$#$" + "NA");
                        validationMsgs.add("Instance Name$#$" + "NA");
                    } else {
                        String errorText = (String) validationErrorMap.get("SAPWas_Connectivity");

                        // These phrases are the ones checkSapWasJMXConnectivity() stores for a
                        // down connector port or a missing client jar.
                        if ((errorText != null) && (errorText.indexOf("Connector Port is down") > -1)) {
                            validationMsgs.add("SAP WAS Connectivity$#$" + "Failed");
                            validationMsgs.add("Host IP/Name$#$" + "OK");
                            validationMsgs.add("Connector Port$#$" + errorText);
                        } else if ((errorText != null) && (errorText.indexOf("missing for JMX Connection") > -1)) {
                            validationMsgs.add("SAP WAS Connectivity$#$" + errorText);
                            validationMsgs.add("Host IP/Name$#$" + "OK");
                            validationMsgs.add("Connector Port$#$" + "NA");
                        } else {
                            // Any other failure, such as a rejected login or an empty message,
                            // goes on the connectivity line while host and port read OK.
                            validationMsgs.add("SAP WAS Connectivity$#$" + errorText);
                            validationMsgs.add("Host IP/Name$#$" + "OK");
                            validationMsgs.add("Connector Port$#$" + "OK");
                        }
                        validationMsgs.add("Instance Name$#$" + "NA");

                    }

                } else if (!isSapWasInstanceReachable()) {
                    // This branch runs only after the JMX connection succeeded, so the first three
                    // lines are OK and the instance error text decides the rest.
                    String errorText = (String) validationErrorMap.get("SAPWas_Instance");
                    validationMsgs.add("SAP WAS Connectivity$#$" + "OK");
                    validationMsgs.add("Host IP/Name$#$" + "OK");
                    validationMsgs.add("Connector Port$#$" + "OK");
                    // "SAP WAS Instance" comes from the catch path of isSapWasInstanceReachable()
                    // and "Dispatcher ID" from a dispatcher mismatch; anything else is the invalid
                    // server ID message.
                    if ((errorText != null) && (errorText.indexOf("SAP WAS Instance") > -1)) {
                        validationMsgs.add("Instance Name$#$" + errorText);

                    } else if ((errorText != null) && (errorText.indexOf("Dispatcher ID") > -1)) {
                        validationMsgs.add("Instance Name$#$" + "OK");
                        validationMsgs.add("Dispatcher ID$#$" + errorText);
                        validationMsgs.add("Server IDS$#$" + "NA");
                    } else {
                        validationMsgs.add("Instance Name$#$" + "OK");
                        if (isFoundDispatcherID) {
                            validationMsgs.add("Dispatcher ID$#$" + "OK");
                        }
                        validationMsgs.add("Server IDS$#$" + errorText);
                    }

                } else {
                    validationMsgs.add("SAP WAS Connectivity$#$" + "OK");
                    validationMsgs.add("Host IP/Name$#$" + "OK");
                    validationMsgs.add("Connector Port$#$" + "OK");
                    validationMsgs.add("Instance Name$#$" + "OK");
                    if (isFoundDispatcherID) {
                        validationMsgs.add("Dispatcher ID$#$" + "OK");
                    }
                    // A "Server IDS" line appears only when a specific list was requested.
                    if (!serverIDs.equalsIgnoreCase("default")) {
                        validationMsgs.add("Server IDS$#$" + "OK");
                    }

                }
            } else if (!checkSAPWasWSDLConnectivity()) {
                // On the WSDL path, the port line is labelled "WSDL Port" when -wsdl_port was
                // given and "Central WSDL Port" otherwise.
                if (!isIPReachable()) {
                    validationMsgs.add("SAP WAS Connectivity$#$" + "Failed");
                    validationMsgs.add("Host IP/Name$#$" + "Host IP/Name  '" + host + "' is invalid or unreachable");
                    if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                        validationMsgs.add("WSDL Port$#$" + "NA");
                    } else {
                        validationMsgs.add("Central WSDL Port$#$" + "NA");
                    }
                } else {
                    String errorText = (String) validationErrorMap.get("SAPWas_Connectivity");
                    // This matches both "WSDL Port is down or unavailable" and "Central WSDL Port
                    // is down or unavailable". The phrase never starts at index 0 in either
                    // message, so the greater-than-zero test still finds it.
                    if ((errorText != null) && (errorText.indexOf("Port is down or unavailable") > 0)) {
                        validationMsgs.add("SAP WAS Connectivity$#$" + "Failed");
                        validationMsgs.add("Host IP/Name$#$" + "OK");
                        if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                            validationMsgs.add("WSDL Port$#$" + errorText);
                        } else {
                            validationMsgs.add("Central WSDL Port$#$" + errorText);
                        }

                    } else if (isAuthenticatedUser) {
                        // On invalid credentials, the credential message goes on the connectivity
                        // line and the port line reads NA.
                        validationMsgs.add("SAP WAS Connectivity$#$" + errorText);
                        validationMsgs.add("Host IP/Name$#$" + "OK");
                        if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                            validationMsgs.add("WSDL Port$#$NA");
                        } else {
                            validationMsgs.add("Central WSDL Port$#$NA");
                        }

                    } else {
                        validationMsgs.add("SAP WAS Connectivity$#$" + errorText);
                        validationMsgs.add("Host IP/Name$#$" + "OK");
                        if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                            validationMsgs.add("WSDL Port$#$" + "OK");
                        } else {
                            validationMsgs.add("Central WSDL Port$#$" + "OK");
                        }

                    }
                }
            } else {
                validationMsgs.add("SAP WAS Connectivity$#$" + "OK");
                validationMsgs.add("Host IP/Name$#$" + "OK");
                if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                    validationMsgs.add("WSDL Port$#$OK");
                } else {
                    validationMsgs.add("Central WSDL Port$#$" + "OK");
                }

            }

            if (isFromManager) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when a SOAP call to the WSDL address gets a reply that has neither a fault
     * nor an invoke error.
     */
    public boolean checkSAPWasWSDLConnectivity() {
        String protocol = "http://";
        if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
            wsdlUrl = protocol + host + ":" + wsdl_port + "/?wsdl";
        } else {
            wsdlUrl = protocol + host + ":" + central_wsdl_port + "/?wsdl";
        }
        // Under SSL the plain http request is never sent, and the result stays false until the
        // https attempt below succeeds.
        boolean wsdlConnection = sslFlag ? false : getWSDLConnection(wsdlUrl);
        if (sslFlag) {
            // The port probe runs only until isSSLPort is set; later calls skip it.
            if ((!isSSLPort) && (isSpecificPortReachable(connectorport)))
                isSSLPort = true;
            if (!isSSLPort) {
                String errorMessage = "";
                if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                    errorMessage = "WSDL Port is down or unavailable";
                } else {
                    errorMessage = "Central WSDL Port is down or unavailable";
                }

                validationErrorMap.put("SAPWas_Connectivity", errorMessage);
                return false;
            } else {
                protocol = "https://";
                if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                    wsdlUrl = protocol + host + ":" + wsdl_port + "/?wsdl";
                } else {
                    wsdlUrl = protocol + host + ":" + central_wsdl_port + "/?wsdl";
                }
                wsdlConnection = getWSDLConnection(wsdlUrl);
            }
        }

        return wsdlConnection;
    }

    /**
     * Sends one SOAP operation to url and sorts the answer. An empty reply returns false with no
     * error stored, a fault or invoke error returns false with a message in validationErrorMap,
     * and any other reply returns true.
     */
    public boolean getWSDLConnection(String url) {
        try {
            sapControlBase = new SapControlBase(params);
            String operationName = "";
            // The operation depends on the port type: J2EEGetApplicationAliasList for an instance
            // WSDL port, EnqGetLockTable for the central one.
            if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                operationName = "J2EEGetApplicationAliasList";
            } else {
                operationName = "EnqGetLockTable";
            }
            String reqBody = sapControlBase.getSoapRequest(operationName);
            String response = SapControlBase.invokeOperation(reqBody, operationName, url, username, password);
            if ((response == null) || (response.trim().length() == 0)) {
                System.out.println("Cannot get soap response from invokeOperation()");
                return false;
            } else if (response == null) {
                return false;
            } else {
                String errorMessage = "";
                if ((response.indexOf("faultcode") >= 0) || (response.indexOf("faultstring") >= 0)) {

                    // "Invalid Credentials" is tested before "Unauthorized", so a fault containing
                    // both is reported as a logon failure.
                    if (response.indexOf("Invalid Credentials") > -1) {
                        errorMessage = "Invalid username/password; logon denied";
                        isAuthenticatedUser = true;
                    } else if (response.indexOf("Unauthorized") >= 0) {
                        errorMessage = "User is unauthorized to do this operation";
                    } else if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                        errorMessage = "WSDL Port is down or unavailable";
                    } else {
                        errorMessage = "Central WSDL Port is down or unavailable";
                    }
                    validationErrorMap.put("SAPWas_Connectivity", errorMessage);
                    return false;
                } else if (response.indexOf("ERROR in Invoke Operation >") > -1) {

                    // Under SSL, a failed call with a reachable connector port only marks the port
                    // as SSL and stores no error; otherwise the port-down message is stored.
                    if ((!isSSLPort) && (sslFlag) && (isSpecificPortReachable(connectorport))) {
                        isSSLPort = true;
                    } else {
                        if ((wsdl_port != null) && (wsdl_port.length() > 0)) {
                            errorMessage = "WSDL Port is down or unavailable";
                        } else {
                            errorMessage = "Central WSDL Port is down or unavailable";
                        }
                        validationErrorMap.put("SAPWas_Connectivity", errorMessage);
                    }

                    return false;
                }
                return true;
            }

        } catch (Exception e) {
            // The exception message is appended as is, so a null message shows as "null".
            String msg = "";
            msg = e.getMessage();
            String errorMessage = "SAP Connectivity failue due to " + msg;
            validationErrorMap.put("SAPWas_Connectivity", errorMessage);
            return false;

        }
    }

    /**
     * Connects over the SAP P4 JMX connector through JNDI, using host:connectorport as the
     * provider URL and the username and password as principal and credentials. It returns true for
     * a non-null connection, which is kept in mbsc. Every failure returns false and stores a
     * message under "SAPWas_Connectivity".
     */
    public boolean checkSapWasJMXConnectivity() {
        try {
            Properties p = new Properties();
            p.setProperty("java.naming.factory.initial", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
            p.setProperty("java.naming.security.principal", username);
            p.setProperty("java.naming.security.credentials", password);
            String ip = host + ":" + connectorport;
            p.setProperty("java.naming.provider.url", ip);
            mbsc = JmxConnectionFactory.getMBeanServerConnection("service:jmx:com.sap.engine.services.jmx.connector.p4:", p);
            if (mbsc == null)
                return false;
            else
                return true;

        } catch (NoClassDefFoundError ex) {
            // The missing class is mapped to the jar that supplies it by searching the error
            // message for the class name; a name that matches none of the three keeps the generic
            // message.
            String msg = ex.getMessage();
            String errorMessage = "SAP WAS supported jars are missing for JMX Connection";
            if (msg.indexOf("JmxConnectionFactory") > -1)
                errorMessage = "SAP WAS supported jar file 'com_sap_pj_jmx.jar' is missing for JMX Connection";
            else if (msg.indexOf("SAPIOException") > -1)
                errorMessage = "SAP WAS supported jar file 'exception.jar' is missing for JMX Connection";
            else if (msg.indexOf("InitialContextFactoryImpl") > -1)
                errorMessage = "SAP WAS supported jar file 'logging.jar' is missing for JMX Connection";
            validationErrorMap.put("SAPWas_Connectivity", errorMessage);

            return false;
        } catch (Exception ie) {
            String errorMessage = "";
            // The checks run in order, and later matches override earlier ones: a trace mentioning
            // both ConnectorFactory and DestinationException reports the port as down. If none of
            // the three match, the stored message is empty, and validate() puts it on the
            // connectivity line.
            String exceptionTrace = getStackTraceAsString(ie);
            if (exceptionTrace.indexOf("ConnectorFactory") > -1)
                errorMessage = "SAP WAS supported jar file 'sapj2eeclient.jar' is missing for JMX Connection";
            if (exceptionTrace.indexOf("DestinationException") > 0) {
                errorMessage = "Connector Port is down or unavailable";
            } else if (exceptionTrace.indexOf("NoPermissionException") > 0)
                errorMessage = "Invalid username/password; logon denied";
            validationErrorMap.put("SAPWas_Connectivity", errorMessage);
        }

        return false;
    }

    /**
     * Looks up the cluster for dispatcherID through SapWasGenericTest and checks the configured
     * dispatcher and server IDs against it. A null or empty lookup result counts as reachable.
     * Every false return stores its reason under "SAPWas_Instance".
     */
    public boolean isSapWasInstanceReachable() {
        try {
            ArrayList argList = new ArrayList();

            boolean result = false;

            String msg = "";

            sapWasGenericTest = new SapWasGenericTest(params);

            String serverIds = sapWasGenericTest.populateClusterIDs(dispatcherID, "default");
            if ((serverIds != null) && (serverIds.length() > 0)) {
                String iID = "";

                // The result is read as "dispatcher|id,id,...", where each id may carry a prefix
                // before a colon. For example, "100|a:200,b:201" gives iID "100" and server IDs
                // [200, 201].
                iID = serverIds.substring(0, serverIds.indexOf("|"));
                String sIDs = serverIds.substring(serverIds.indexOf("|") + 1);

                StringTokenizer clusterId = new StringTokenizer(sIDs, ",");

                // The dispatcher is compared, ignoring case, only when neither side is "none".
                if ((!dispatcherID.equalsIgnoreCase("none")) && (!iID.equalsIgnoreCase("none"))) {
                    isFoundDispatcherID = true;
                    if (!iID.equalsIgnoreCase(dispatcherID)) {
                        String errorMessage = "Invalid Dispatcher ID: " + dispatcherID;
                        validationErrorMap.put("SAPWas_Instance", errorMessage);
                        return false;
                    }

                }

                while (clusterId.hasMoreTokens()) {
                    String id = clusterId.nextToken();
                    String sID = id.substring(id.indexOf(":") + 1);
                    argList.add(sID);

                }

                if (serverIDs.equalsIgnoreCase("default")) {
                    result = true;
                } else {
                    ArrayList subArgList = new ArrayList();
                    // A "$"-separated list is checked item by item, comparing the part after any
                    // colon with the discovered IDs. Unmatched items are joined with commas,
                    // skipping repeats and "default". For example, "x:200$y:300$y:300" against
                    // [200, 201] gives msg "y:300".
                    if (serverIDs.indexOf("$") > -1) {
                        StringTokenizer subTokens = new StringTokenizer(serverIDs, "$");
                        while (subTokens.hasMoreTokens()) {
                            String token = subTokens.nextToken();
                            String subToken = token;
                            if (token.indexOf(":") > -1) {
                                subToken = token.substring(token.indexOf(":") + 1);
                            }
                            if ((!argList.contains(subToken)) && (!subArgList.contains(token))
                                    && (!token.equalsIgnoreCase("default"))) {
                                if (msg.length() > 0)
                                    msg = msg + ",";
                                msg = msg + token;
                                subArgList.add(token);
                            }
                        }
                        if (msg.length() == 0)
                            result = true;
                    } else {
                        // A single requested ID is matched on the part after its colon, so "x:201"
                        // and "201" both pass against [200, 201].
                        String sID = serverIDs;
                        if (serverIDs.indexOf(":") > -1) {
                            sID = serverIDs.substring(serverIDs.indexOf(":") + 1);
                        }
                        if (argList.contains(sID)) {
                            result = true;
                        } else {
                            result = false;
                            msg = msg + serverIDs;
                        }
                    }
                }

                if (result) {
                    return true;
                } else {
                    String errorMessage = "Invalid Server IDS: " + msg;
                    validationErrorMap.put("SAPWas_Instance", errorMessage);
                    return false;
                }

            }

        } catch (Exception e) {
            String excMsg = e.getMessage();
            // The failure is ignored, and the instance counts as reachable, when the generic test
            // was built and "InstanceNotFoundException" does not appear past the first character
            // of the message. Otherwise the instance is reported as not running.
            if ((sapWasGenericTest != null) && (excMsg.indexOf("InstanceNotFoundException") <= 0)) {
                return true;
            } else {
                String errorMessage = "SAP WAS Instance '" + instanceName + "' is not running or unavailable";
                validationErrorMap.put("SAPWas_Instance", errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the shared list itself; it is null when the validator got no arguments.
     */
    public ArrayList getValidationMsgs() {
        return validationMsgs;
    }

    /**
     * Runs a full validation from the command line; the resulting messages are not printed.
     */
    public static void main(String args[]) {
        try {
            
            SapWasValidator validator = new SapWasValidator(args, new Boolean(false));
           

        } catch (Exception ee) {
        }

    }
}
