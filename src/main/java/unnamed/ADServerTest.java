/*
 * Checks whether a directory server answers over LDAP and records two measures, availability (100
 * or 0) and response time in seconds. The constructor reads the credentials, timeout and SSL
 * parameters, fixes the port, and builds one ADSvrTestHelper with the timeout applied. Each
 * computeMeasures call runs a discovery through that helper and hands the pair of values to
 * addNewMeasure.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class ADServerTest extends GenericTest {
    ADSvrTestHelper AdHelper = null;
    int availability;
    double responseTime;
    int adportNo;
    String userName;
    String password;
    String domainName;
    boolean noneFound = false;
    String os;
    /**
     * Passive tests report -5 instead of a zero availability or a non-positive response time.
     */
    int defValue = -5;
    /**
     * Held in milliseconds; 5000 is the fallback when ConnectTimeout is blank or not a number.
     */
    int connectTimeOut = 5000;
    String connectTimeOutStr;
    String ssl;
    boolean sslEnabled = false;

    public ADServerTest(String[] args) {
        super(args);
        userName = getValueForParam("user");
        password = getValueForParam("password");
        domainName = getValueForParam("domain");
        connectTimeOutStr = getValueForParam("ConnectTimeout");
        ssl = getValueForParam("ssl");
        try {
            if (connectTimeOutStr != null && connectTimeOutStr.length() > 0) {
                connectTimeOut = Integer.parseInt(connectTimeOutStr);
                // The parameter is given in seconds, so "10" becomes 10000 ms.
                connectTimeOut = connectTimeOut * 1000;
            } else
                connectTimeOut = 5000;
        } catch (Exception e) {
            connectTimeOut = 5000;
        }
        try {
            // An unparsable port falls back to the plain LDAP port 389.
            adportNo = Integer.parseInt(portNo);
        } catch (Exception e) {
            adportNo = 389;
        }

        if (ssl != null && (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("yes"))) {
            // SSL replaces any configured port with 636, so port 3268 with ssl=yes still connects
            // to 636.
            adportNo = 636;
            sslEnabled = true;
        }

        // If any credential is "none" in any case, the helper is built without a principal or
        // password.
        if (domainName.equalsIgnoreCase("none") || userName.equalsIgnoreCase("none")
                || password.equalsIgnoreCase("none"))
            noneFound = true;
        else
            noneFound = false;
        if (!noneFound)
            AdHelper = new ADSvrTestHelper(targetHost, adportNo, domainName, userName, password, sslEnabled);
        else
            AdHelper = new ADSvrTestHelper(targetHost, adportNo, sslEnabled);
        AdHelper.setConnectionTimeOut(connectTimeOut);
        // Two measures, always in the order availability, then response time.
        setMeasureCount(2);
    }

    @Override
    public void computeMeasures(Hashtable dataStore) {

        ArrayList aList = new ArrayList();

        boolean isAvail = AdHelper.executeDiscovery();
        if (isAvail) {

            availability = 100;
            responseTime = AdHelper.getResponseTime();

        } else {
            availability = 0;
            responseTime = -1;
        }
        // With isPassive, a failed check gives 0 and -1, and both become -5.
        if (isPassive) {
            if (availability <= 0)
                availability = defValue;
            if (responseTime <= 0)
                responseTime = defValue;

        }

        Double avail = new Double(availability);
        aList.add(avail);

        Double resp = new Double(responseTime);
        aList.add(resp);
        addNewMeasure(aList);

        aList = null;

    }

    public static void main(String a[]) {

        ADServerTest AdSvrTest = new ADServerTest(a);
        Hashtable hash = new Hashtable();
        AdSvrTest.computeMeasures(hash);

    }

}
