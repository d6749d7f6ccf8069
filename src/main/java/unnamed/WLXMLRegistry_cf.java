/*
 * Collects WebLogic measures as rows of eight values. By default it calls a JSP deployed in the
 * server; when the WAR option is off, it runs a command through WLCommandExecute against
 * weblogic.jar instead. The constructor reads the parameters once. Each computeMeasures call then
 * picks the mode, builds the server URL and protocol if none was given, fetches raw lines through
 * returnValues and groups the tagged lines into rows. A null result from returnValues, or any
 * exception, sets configError and adds no rows.
 */
package unnamed;

import com.eg.EgURLEncoder;
import com.eg.IPV6Helper;

import java.util.ArrayList;
import java.util.Hashtable;

public class WLXMLRegistry_cf extends GenericTest {
    private String jspPath = "egurkha/WeblogicConfig.jsp";
    private String host = "";
    private String port = "";
    private String user = "weblogic";
    private String password = "weblogic";
    private String url = "";
    private int version = 0;
    private boolean isSsl = false;
    private String s_useWarFile = "Yes";
    private boolean b_useWarFile = true;
    private String weblogicJarLoc = "";
    private String encryptPass = "";
    private String ssl = "";
    private String protocol = "t3";
    private String tempHost = "";

    private String reportAndTestName = null;
    private boolean isFirstTimeForDisplay = true;
    private String adminServerHost = null;
    private String adminServerPort = null;
    
    public WLXMLRegistry_cf(String args[]) {

        //this initialisation the super class is required
        super(args);

        // Prefix used on every log line and error entry so output from several instances can be
        // told apart.
        reportAndTestName = reportingName + ":" + entity;

        try {

            // Eight values make one row, and computeMeasures groups tagged lines in eights to
            // match this count.
            setMeasureCount(8);

            setConfigInfoTestFlag(false);

            user = getValueForParam("user");

            password = getValueForParam("password");

            s_useWarFile = getValueForParam("useWarFile");

            host = getValueForParam("trgtHost");

            port = getValueForParam("port");

            weblogicJarLoc = getValueForParam("weblogicJarLocation");

            encryptPass = getValueForParam("encryptPass");

            // Only the text true, in any case, triggers encryption. From here on password holds
            // the EgCrypt output, and both fetch paths send that value.
            if (encryptPass != null && encryptPass.equalsIgnoreCase("true")) {
                password = EgCrypt.encrypt(password, true);
            }


            ssl = getValueForParam("ssl");

            url = getValueForParam("url");
            
            // Get Admin Server Host and Port
            adminServerHost = getValueForParam("adminServerHost");
            adminServerPort = getValueForParam("adminServerPort");
            // A null, blank or none admin server falls back to the target host and port, so the
            // JSP is asked about the server it runs on.
            if (adminServerHost == null || adminServerHost.trim().length() == 0 || adminServerHost.equalsIgnoreCase("none")) {
            	adminServerHost = host;
            	System.out.println(reportAndTestName + " adminServerHost value is null,So host value " + host + "  is assigned as adminServerHost " + adminServerHost);
            } else {
            	System.out.println(reportAndTestName + " adminServerHost:" + adminServerHost);
            }
            
            if (adminServerPort == null || adminServerPort.trim().length() == 0 || adminServerPort.equalsIgnoreCase("none")) {
            	adminServerPort = port;
            	System.out.println(reportAndTestName + " adminServerPort value is null,So port value " + port + "  is assigned as adminServerPort " + adminServerPort);
            	
            } else {
            	System.out.println(reportAndTestName + "  adminServerPort :" + adminServerPort);
            }
            

            System.out.println(reportAndTestName + "  Inside constructor  =====>  s_useWarFile :" + s_useWarFile + "  trgtHost:" + host + " port :" + port + "  weblogicJarLoc :" + weblogicJarLoc + "   encryptPass :" + encryptPass + " ssl :" + ssl + "  url :" + url);
        } catch (Exception e) {
            // A failure while reading parameters is only logged. Fields keep whatever was assigned
            // before the failure, so later calls run with defaults or the values read so far.
            logToErrorFile("ERROR", (reportAndTestName), e.getMessage());
        }


    }

    /**
     * The hashtable argument is not read. A null useWarFile counts as Yes, so only an explicit
     * value other than Yes or true selects the jar path.
     */
    public void computeMeasures(Hashtable hashtable) {

        try {
            if (s_useWarFile == null || s_useWarFile.equalsIgnoreCase("Yes") || s_useWarFile.equalsIgnoreCase("true")) {
                b_useWarFile = true;
            } else {
                b_useWarFile = false;
                // The jar location is read again on each run. A null or blank value becomes empty
                // before /weblogic.jar is appended.
                weblogicJarLoc = getValueForParam("weblogicJarLocation");

                if (weblogicJarLoc == null || weblogicJarLoc.trim().length() == 0) {
                    weblogicJarLoc = "";
                }
                weblogicJarLoc = WLCommandExecute.findAndReplaceString(weblogicJarLoc, "\\", "/");
                weblogicJarLoc = weblogicJarLoc + "/weblogic.jar";

                System.out.println(reportAndTestName + " weblogicJarLoc  " + weblogicJarLoc);
            }


            if (ssl != null) {
                // Boolean parsing yields true only for true in any case; any other text, such as
                // yes, leaves SSL off.
                isSsl = (new Boolean(ssl)).booleanValue();
            }

            // IPV6: use/find a valid ip for the host
            if (url == null || url.equals("") || url.equalsIgnoreCase("none")) {
                tempHost = IPV6Helper.getValidIPAddress(host);
                if (isSsl) {
                    url = "https://" + tempHost + ":" + port;
                    protocol = "t3s";
                } else {
                    url = "http://" + tempHost + ":" + port;
                    protocol = "t3";
                }
            }

            // avoid duplicate messages
            if (isFirstTimeForDisplay) {
                System.out.println("URL :" + url);

                System.out.println(reportAndTestName + " : protocol " + protocol + "  isSsl" + isSsl);
                isFirstTimeForDisplay = false;
            }

            ArrayList measureList = returnValues();

            if (measureList != null) {
                int size = measureList.size();
                int count = 0;
                ArrayList arl = new ArrayList();
                String line = null;
                // k starts at -1 and is pre-incremented, so the loop visits indexes 0 through
                // size-1.
                for (int k = -1; ++k < size;) {
                    line = ((String) measureList.get(k)).trim();
                    int length = line.length();
                    // Only lines tagged [eG_Measure] count, and untagged lines are skipped. The
                    // tag is 12 characters long, so substring(12) keeps the value after it.
                    if (line.startsWith("[eG_Measure]")) {
                        arl.add(line.substring(12, length));
                        count++;
                        // Every eighth tagged value closes a row. Example: 17 tagged lines give
                        // two rows of eight, and the last value never reaches addNewMeasure.
                        if (count == 8) {
                            System.out.println(reportAndTestName + " =====> " + arl);
                            addNewMeasure(arl);
                            arl = new ArrayList();
                            count = 0;
                        }
                    }
                }
            } else {
                configError = true;
                System.out.println("ConfigError : " + reportAndTestName + " =====>  measureList = " + measureList);
            }

        } catch (Exception e) {
            System.out.println("Exception: " + entity + ".computeMeasures():" + e.toString());
            logToErrorFile("ERROR", (reportAndTestName + ": in computeMeasures() "), e.toString());
            e.printStackTrace();
            configError = true;
        }

    }

    private ArrayList returnValues() {
        ArrayList measureList = new ArrayList();

        try {

            // The jar path checks the connection parameters first. It returns null, which the
            // caller turns into configError, when host, port or user is blank or the password is
            // null.
            if (!b_useWarFile) {

                if (host == null || host.trim().length() == 0 || port == null || port.trim().length() == 0 || user == null || user.trim().length() == 0 || password == null) {
                    logToErrorFile("Error", (reportAndTestName), "Invalid arguments " + host + " " + port + " " + user);
                    return null;
                }

                WLCommandExecute wlCommandExecute = new WLCommandExecute();
                System.out.println(reportAndTestName + "  ===> calling WLCommandExecute  ");
                return wlCommandExecute.executeProgramWL(weblogicJarLoc, host, port, user, password, protocol, "getWLXMLRegistry_cf");

            }
            System.out.println(reportAndTestName + "  ===> calling jsp");

            HitJSP_cf hitJSP_cf = new HitJSP_cf();
            hitJSP_cf.setReportAndTestName(reportAndTestName);

            
            // The password is URL-encoded as UTF-8 so characters such as & or = cannot split the
            // query string. The admin host and port tell the JSP which server to query.
            String urlToCall = url + "/" + jspPath + "?host=" + adminServerHost + "&port=" + adminServerPort + "&userName=" + user + "&password=" + EgURLEncoder.encode(password,"UTF-8") + "&method=getWLXMLRegistry_cf";
            // Same URL with the password masked, printed for manual checks so the real value is
            // not logged.
            String urlToDisplay = url + "/" + jspPath + "?host=" + adminServerHost + "&port=" + adminServerPort + "&userName=" + user + "&password=*********&method=getWLXMLRegistry_cf";
            System.out.println(reportAndTestName + "  Measure URL to hit manually in browser (replace password chars) :" + urlToDisplay);
            
            measureList = hitJSP_cf.hitJSP(urlToCall, "WLXMLRegistry_cf", isSsl, timeout);

        } catch (Exception e) {
            System.out.println("Exception: WLXMLRegistry_cf.returnValues():" + e.toString());
            e.printStackTrace();
            // Returning null rather than an empty list lets computeMeasures tell a failed fetch
            // from an empty answer.
            return null;
        }
        return measureList;
    }

    /**
     * Runs one collection from the command line with the given parameters.
     */
    public static void main(String a[]) {
        WLXMLRegistry_cf test = new WLXMLRegistry_cf(a);
        test.computeMeasures(new Hashtable());
    }
}
