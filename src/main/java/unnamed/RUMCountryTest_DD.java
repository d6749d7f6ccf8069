package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * <b>File Name : RUMCountryTest_DD</b>
 * <p/>
 * Builds the data dictionary (DD) lines for the measures of RUMCountryTest and uploads them.
 * Every DD method first sends the Apdex score DD (user name / session mapping).
 */
public class RUMCountryTest_DD extends EgTest_DD {

   /**
    * All RUM classes log through the shared logger named "RUMLOGGER", not one named after this
    * class.
    */
   private static Logger logger = LoggerFactory.getLogger("RUMLOGGER");
   /**
    * Holds only the result of the latest uploadResults call from any DD method of this instance,
    * including the Apdex upload.
    */
   boolean uploadStatus = false;

   // Date formats used to rewrite the date column of the Percentage slow DD
   private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss";
   /**
    * The Locale is set to US so the patterns are parsed and formatted the same way whatever the
    * platform default locale is.
    */
   private static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
   private static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

   /**
    * Entry constructor
    *
    * @param s Test name passed to the base class
    */
   public RUMCountryTest_DD(String s) {
      super(s);
   }

   /**
    * Function : Page_Requests_dd
    * Sends the Apdex score DD, then a DUMMY DD line when DD is available for "All:" and the property name.
    * Call uploadResults to send the generated DD line
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like isDDAvailable etc...
    */
   public void Page_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info,
                                String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      // test must be a RUMCountryTest. Any other EgTest throws ClassCastException here, before any
      // DD is sent.
      RUMCountryTest rumCountryTest = (RUMCountryTest) test;
      // The Apdex score DD is sent first under the caller's methodName, with measure
      // "Apdex_Score". Its lines go out in their own upload, so the DUMMY line below starts a
      // separate batch.
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);

      String sPropName = "";
      // substring(1) drops only the first character. The property name is taken whole only when
      // '+' is the leading character, as in "+IN" giving "IN". If there is no '+', the key becomes
      // "All:" alone.
      if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
         sPropName = info.substring(1);
      }

      try {
         logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] isDDAvailable= " + rumCountryTest.isDDAvailable("All:" + sPropName));
         // isDDAvailable is called twice, once for the log line above and once for this check.
         // Both calls use the same "All:" key.
         if (rumCountryTest.isDDAvailable("All:" + sPropName)) {

            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD is available for measure=" + measureName + ", sending dummy");

            // "DUMMY" is the only line for this measure. It is sent so that the DD request gets an
            // answer when details exist for the key.
            addLine("DUMMY");

            // uploadResults runs only when DD is available, so no upload happens for this measure
            // when the check is false.
            uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);

            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD line sent successfully for measure=" + measureName);
         }
      } catch (Exception ex) {
         // Errors from the availability check or the upload are logged and not thrown, so the
         // caller carries on.
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Page request DD : " + ex.getMessage());
         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Page request DD : ", ex);
      }
   }

   /**
    * Function : Slow_Requests_dd
    * Sends the Apdex score DD, then a DUMMY DD line when DD is available for "Slow:" and the property name.
    * Call uploadResults to send the generated DD line
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like isDDAvailable etc...
    */
   public void Slow_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info,
                                String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      RUMCountryTest rumCountryTest = (RUMCountryTest) test;
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);

      String sPropName = "";
      // Same first-character rule as in Page_Requests_dd, with the key prefix "Slow:".
      if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
         sPropName = info.substring(1);
      }

      try {
         logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] isDDAvailable= " + rumCountryTest.isDDAvailable("Slow:" + sPropName));
         if (rumCountryTest.isDDAvailable("Slow:" + sPropName)) {

            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD is available for measure=" + measureName + ", sending dummy");

            addLine("DUMMY");

            uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD line sent successfully for measure=" + measureName);
         }
      } catch (Exception ex) {
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Slow request DD : " + ex.getMessage());
         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Slow request DD : ", ex);
      }
   }

   /**
    * Function : Error_Requests_dd
    * Sends the Apdex score DD, then a DUMMY DD line when DD is available for "Error:" and the property name.
    * Call uploadResults to send the generated DD line
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like isDDAvailable etc...
    */
   public void Error_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info,
                                 String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      RUMCountryTest rumCountryTest = (RUMCountryTest) test;
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);

      String sPropName = "";
      // Same first-character rule as in Page_Requests_dd, with the key prefix "Error:".
      if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
         sPropName = info.substring(1);
      }

      try {
         logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] isDDAvailable= " + rumCountryTest.isDDAvailable("Error:" + sPropName));
         if (rumCountryTest.isDDAvailable("Error:" + sPropName)) {

            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD is available for measure=" + measureName + ", sending dummy");

            addLine("DUMMY");

            uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD line sent successfully for measure=" + measureName);
         }
      } catch (Exception ex) {
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Error request DD : " + ex.getMessage());
         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Error request DD : ", ex);
      }
   }

   /**
    * Function : Satisfied_Requests_dd
    * Sends the Apdex score DD, then a DUMMY DD line when DD is available for "Satisfied:" and the property name.
    * Call uploadResults to send the generated DD line
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like isDDAvailable etc...
    */
   public void Satisfied_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info,
                                     String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      RUMCountryTest rumCountryTest = (RUMCountryTest) test;
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);

      String sPropName = "";
      // Same first-character rule as in Page_Requests_dd, with the key prefix "Satisfied:".
      if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
         sPropName = info.substring(1);
      }

      try {
         logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] isDDAvailable= " + rumCountryTest.isDDAvailable("Satisfied:" + sPropName));
         if (rumCountryTest.isDDAvailable("Satisfied:" + sPropName)) {

            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD is available for measure=" + measureName + ", sending dummy");

            addLine("DUMMY");

            uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD line sent successfully for measure=" + measureName);
         }
      } catch (Exception ex) {
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Satisfied request DD : " + ex.getMessage());
         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Satisfied request DD : ", ex);
      }
   }

   /**
    * Function : Tolerated_Requests_dd
    * Sends the Apdex score DD, then a DUMMY DD line when DD is available for "Tolerating:" and the property name.
    * Call uploadResults to send the generated DD line
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like isDDAvailable etc...
    */
   public void Tolerated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info,
                                     String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      RUMCountryTest rumCountryTest = (RUMCountryTest) test;
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);

      String sPropName = "";
      // Same first-character rule as in Page_Requests_dd. The key prefix is "Tolerating:", while
      // the method name uses "Tolerated".
      if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
         sPropName = info.substring(1);
      }

      try {
         logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] isDDAvailable= " + rumCountryTest.isDDAvailable("Tolerating:" + sPropName));
         if (rumCountryTest.isDDAvailable("Tolerating:" + sPropName)) {

            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD is available for measure=" + measureName + ", sending dummy");

            addLine("DUMMY");

            uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD line sent successfully for measure=" + measureName);
         }
      } catch (Exception ex) {
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Tolerated request DD : " + ex.getMessage());
         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Tolerated request DD : ", ex);
      }
   }

   /**
    * Function : Frustrated_Requests_dd
    * Sends the Apdex score DD, then a DUMMY DD line when DD is available for "Frustrated:" and the property name.
    * Call uploadResults to send the generated DD line
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like isDDAvailable etc...
    */
   public void Frustrated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info,
                                      String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      RUMCountryTest rumCountryTest = (RUMCountryTest) test;
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);

      String sPropName = "";
      // Same first-character rule as in Page_Requests_dd, with the key prefix "Frustrated:".
      if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
         sPropName = info.substring(1);
      }

      try {
         logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] isDDAvailable= " + rumCountryTest.isDDAvailable("Frustrated:" + sPropName));
         if (rumCountryTest.isDDAvailable("Frustrated:" + sPropName)) {

            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD is available for measure=" + measureName + ", sending dummy");

            addLine("DUMMY");

            uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
            logger.debug("[" + reportingName + "][ RUMCountryTest_DD ] DD line sent successfully for measure=" + measureName);
         }
      } catch (Exception ex) {
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Frustrated request DD : " + ex.getMessage());
         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Frustrated request DD : ", ex);
      }
   }

   /**
    * Function : Percentage_Slow_dd
    * Sends the Apdex score DD, then one DD line per row of getDDData for the property name.
    * Call uploadResults to send the generated DD lines
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like getDDData etc...
    */
   public void Percentage_Slow_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info,
                                  String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      RUMCountryTest rumCountryTest = (RUMCountryTest) test;

      /* Begin - Apdex Score DD */
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);
      /* End - Apdex Score DD */

      String sPropName = "";
      // This takes everything after the first '+', wherever it sits, so "x+IN" gives "IN". A null
      // info or one without '+' leaves the name empty.
      if (info != null && info.indexOf("+") > -1) {
         sPropName = info.substring(info.indexOf("+") + 1);
      }

      // getDDData is called outside the try block, so an exception from it, or from a row that is
      // not an ArrayList, ends this method before any upload.
      ArrayList resourceData = rumCountryTest.getDDData(sPropName);

      // A null or empty result returns without an upload, so no empty Percentage slow DD is sent.
      if (resourceData == null || resourceData.size() == 0) {
         return;
      }

      ArrayList resourceAL = null;

      for (int row = 0; row < resourceData.size(); row++) {
         StringBuffer sb = new StringBuffer();
         /* Parse each resourceAL ArrayList entries and build the DD line using StringBuffer
         				 */
         resourceAL = (ArrayList) resourceData.get(row);

         String dateStr = "";
         for (int i = 0; i < resourceAL.size(); i++) {
            // Column 9 of each row holds a date read as "yyyy-MM-dd HH:mm:ss" and rewritten as
            // "dd/MM/yyyy HH:mm:ss", so "2020-03-07 14:05:09" becomes "07/03/2020 14:05:09". If
            // the value is not a String or does not parse, "-" is written in its place and the row
            // is still sent.
            if (i == 9) { // DateColumn in DD
               String finalDate = "-";
               try {
                  dateStr = (String) resourceAL.get(i);
                  synchronized (mySDF) {
                    Date dt = mySDF.parse(dateStr);
                    finalDate = finalFormat.format(dt);
                  }
               }
               catch (Exception e) {
                  logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Exception while Parsing Date in Percentage slow DD : " + dateStr);
               }

               sb.append(finalDate).append(fieldSep);
            } else
               sb.append((String) resourceAL.get(i)).append(fieldSep);
         }

         if (sb != null && sb.length() > 0) {
            String sLine = sb.toString();
            // Only the one trailing separator left by the column loop is removed, so the line
            // holds exactly one separator between columns.
            if (sLine.endsWith(fieldSep)) {
               sLine = sLine.substring(0, sLine.lastIndexOf(fieldSep));
            }
            addLine(sLine);
         }
      }

      try {
         // One upload carries every line added by the loop above.
         uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
      } catch (Exception ex) {
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Percentage slow DD : " + ex.getMessage());

         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error occured in Percentage slow DD : ", ex);
      }

   }

   /**
    * Function : Percentage_Normal_dd
    * Sends the Apdex score DD, then one DD line (page name, response time) per row of getDDResourceData
    * whose response time is not "-".
    * Call uploadResults to send the generated DD lines
    *
    * @param methodName  Name of the DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like getDDResourceData etc...
    */
   public void Percentage_Normal_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
      logger.trace("[" + reportingName + "][ RUMCountryTest_DD ]" + " methodName=" + methodName + " \t measureName=" + measureName + " \t targetHost=" + targetHost + " \t reportingName=" + reportingName + " \t portNo=" + portNo + " \t siteName=" + testOrSlaveName + " \t info=" + info + " \t msmtHost=" + msmtHost + " \t msmtTime=" + msmtTime + " \t state=" + state + " \t ");

      RUMCountryTest rumCountryTest = (RUMCountryTest) test;

      /* Begin - Apdex Score DD */
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state, test);
      /* End - Apdex Score DD */

      String sPropName = "";
      // Same rule as Percentage_Slow_dd: the name is everything after the first '+'.
      if (info != null && info.indexOf("+") > -1) {
         sPropName = info.substring(info.indexOf("+") + 1);
      }

      // A null or empty result returns without an upload. The Apdex DD above has already been sent
      // either way.
      ArrayList resourceData = rumCountryTest.getDDResourceData(sPropName);
      if (resourceData == null || resourceData.size() == 0) {
         return;
      }

      ArrayList resourceAL = null;

      for (int row = 0; row < resourceData.size(); row++) {
         StringBuffer sb = new StringBuffer();
         resourceAL = (ArrayList) resourceData.get(row);
         // Each row must hold at least two String entries, page name then response time. A shorter
         // row throws, and no exception handler covers this loop.
         String pageName = (String) resourceAL.get(0);
         String resTime = (String) resourceAL.get(1);
         // Rows with a null response time, or with "-", add no line. If every row is skipped,
         // uploadResults is still called with no lines added here.
         if (resTime != null && !resTime.equals("-")) {
            // The line is the page name and the response time, each followed by fieldSep. No
            // trailing separator is removed here.
            sb.append(pageName).append(fieldSep);
            sb.append(resTime).append(fieldSep);

            if (sb != null && sb.length() > 0) {
               addLine(sb.toString());
            }
         }
      }

      try {
         uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
      } catch (Exception ex) {
         logger.error("[" + reportingName + "][ RUMCountryTest_DD ] Error in sending DD for measure " + measureName + " : " + ex.getMessage());
         logger.trace("[" + reportingName + "][ RUMCountryTest_DD ] Error in sending DD for measure " + measureName, ex);
      }
   }


   /**
    * Function : Apdex_Score_dd
    * Called at the start of every DD method of this class.
    * Adds one DD line per user name / session entry of getUNameSessionMap, clears the map
    * and calls uploadResults to send the generated DD lines
    *
    * @param methodName  Name of the calling DD method
    * @param measureName Name of the measure for which it is called
    * @param targetHost Target host
    * @param reportingName Reporting name, also used as log prefix
    * @param portNo Port number
    * @param testOrSlaveName Site name
    * @param info String containing the information about measure to be accessed
    * @param msmtHost Measurement host
    * @param msmtTime Time of the measure
    * @param state State passed on to uploadResults
    * @param test RUMCountryTest object to access the member function like getUNameSessionMap etc...
    */
   public void Apdex_Score_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String testOrSlaveName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
      RUMCountryTest rumCountryTest = (RUMCountryTest) test;

      HashMap sessionUserMapping = rumCountryTest.getUNameSessionMap();
      // A null or empty map returns before uploadResults. No empty Apdex DD is sent, and the
      // calling DD method goes on with its own lines.
      if (sessionUserMapping == null || sessionUserMapping.isEmpty()) {
         return;
      }
      logger.debug("[" + reportingName + "] [ RUMCountryTest_DD ] sessionUserMapping = " + sessionUserMapping);

      Set keys = sessionUserMapping.keySet();
      Iterator itr = keys.iterator();
      String uname = null;
      String sidvalue = null;
      while (itr.hasNext()) {
         // Each key is a user name and its value a session id, both cast to String. The line is
         // "uname" + fieldSep + "sid", and a null value is written as "null".
         uname = (String) itr.next();
         StringBuffer sb = new StringBuffer();
         sidvalue = (String) sessionUserMapping.get(uname);
         sb.append(uname).append(fieldSep).append(sidvalue);
         addLine(sb.toString());
      }

      // The map is cleared before the upload, and it is cleared whether or not the upload
      // succeeds. Every DD method calls this first, so only the first call after the map is filled
      // sends these lines. Later calls find an empty map and return at once.
      rumCountryTest.clearUNameSessionMap();

      try {
         // Upload failures are logged and not thrown, so the calling DD method still sends its own
         // lines.
         uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, testOrSlaveName, info, msmtHost, msmtTime, state);
         logger.debug("[" + reportingName + "] [ RUMCountryTest_DD ] uploadStatus returns: " + uploadStatus);
      } catch (Exception ex) {
         logger.error("[" + reportingName + "] [ RUMCountryTest_DD ] Error in method: " + methodName, ex);
      }
   }
}
