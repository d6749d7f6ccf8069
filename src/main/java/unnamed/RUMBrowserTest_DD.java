/*
 * Builds detail rows for browser-monitoring measures and sends them through the inherited addLine
 * and uploadResults calls. Each *_dd method gets the same measurement context and casts baseClass
 * to RUMBrowserTest to read its data. Six methods (Page_Requests_dd, Slow_Requests_dd,
 * Error_Requests_dd, Satisfied_Requests_dd, Tolerated_Requests_dd and Frustrated_Requests_dd) send
 * one literal DUMMY row when isDDAvailable accepts a category-prefixed page key.
 * Percentage_Slow_dd and Percentage_Normal_dd turn row lists, fetched by the id after "+" in info,
 * into separator-joined lines. Every method first, or on data in Percentage_Normal_dd's case,
 * calls Apdex_Score_dd, which drains the base test's user-session map, and every upload overwrites
 * the shared uploadStatus field.
 */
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
 * Each measure method follows the same signature so callers can invoke any of them with one
 * argument list; all of them rely on baseClass being a RUMBrowserTest.
 */
public class RUMBrowserTest_DD extends EgTest_DD
{

  /**
   * One static logger named RUMLOGGER is shared by every instance, and each message is prefixed
   * with the reportingName so lines from different tests can be told apart.
   */
  private static Logger logger = LoggerFactory.getLogger("RUMLOGGER");
  /**
   * Overwritten by every uploadResults call in any method, so it reflects only the latest upload;
   * Apdex_Score_dd is the one place that logs it.
   */
  boolean uploadStatus = false;
  
  private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss"; 
  /**
   * Parses the column-9 timestamps in Percentage_Slow_dd; SimpleDateFormat is not thread-safe and
   * this instance is static, so its use is wrapped in synchronized(mySDF).
   */
  private static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern, Locale.US); 
  /**
   * Output pattern puts day before month; it is only used inside the block synchronized on mySDF,
   * so that lock also guards this shared formatter.
   */
  private static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US); 
  
  public RUMBrowserTest_DD( String name ) {
    super( name );
  }

  /**
   * Uploads the session map through Apdex_Score_dd, then sends a DUMMY row if isDDAvailable
   * accepts "All:" plus the page name. The page name is info minus its first character when info
   * contains "+": info "+home" gives key "All:home", while "a+b" gives "All:+b".
   */
  public void Page_Requests_dd(String methodName, String measureName,
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost,
  String msmtTime, String state, EgTest baseClass)
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] " 
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

    // The cast sits outside the try, so a baseClass that is not a RUMBrowserTest throws
    // ClassCastException to the caller before anything is uploaded.
    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    // The measure name is fixed to "Apdex_Score" here, so the session rows are uploaded under that
    // measure whatever measureName this method received.
    Apdex_Score_dd(methodName, "Apdex_Score",
      targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);

    String pageName = "";

    // A null or empty info, or one without "+", leaves pageName empty, so the lookup key becomes
    // just "All:".
    if (info != null && info.length() > 0)
    {
      if(info.indexOf("+") > -1)
      {
        pageName = info.substring(1);
      }
    }


  try 
  {

    // isDDAvailable is called twice, once for this log line and once for the decision, so any side
    // effect or cost it has happens twice per call.
    logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] " + "isDDAvailable= " + RUMBrowserTest_inst.isDDAvailable("All:"+pageName));
    if(RUMBrowserTest_inst.isDDAvailable("All:"+pageName)) 
    {
      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
      // The only row these category methods send is the literal DUMMY; isDDAvailable decides just
      // whether it is queued and uploaded.
      addLine("DUMMY");
      // Failures in isDDAvailable or uploadResults land in the catch below, which logs the message
      // at error level and the full stack only at trace level, then returns normally.
      uploadStatus = uploadResults(methodName, measureName, reportingName,
          portNo, siteName, info, msmtHost, msmtTime, state);

      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD line sent successfully for measure=" + measureName);
    }
	
  }

  catch (Exception e) 
  {
	logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Page request DD : "+e.getMessage());
    logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Page request DD : ",e);
  }

  }
  
  
  
  
  /**
   * Same flow as Page_Requests_dd with the key prefix "Slow:"; info "+cart" gives key "Slow:cart".
   */
  public void Slow_Requests_dd(String methodName, String measureName,
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost,
  String msmtTime, String state, EgTest baseClass)
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] " 
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

    // Cast outside the try: a wrong baseClass type propagates as ClassCastException.
    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    Apdex_Score_dd(methodName, "Apdex_Score",
      targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);

    String slowPageName = "";

    if (info != null && info.length() > 0)
    {
      if(info.indexOf("+") > -1)
      {
        slowPageName = info.substring(1);
      }
    }


  try 
  {

    logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] " + "isDDAvailable= " + RUMBrowserTest_inst.isDDAvailable("Slow:"+slowPageName));
    if(RUMBrowserTest_inst.isDDAvailable("Slow:"+slowPageName)) 
    {
      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
      addLine("DUMMY");
      uploadStatus = uploadResults(methodName, measureName, reportingName,
          portNo, siteName, info, msmtHost, msmtTime, state);

      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD line sent successfully for measure=" + measureName);
    }
	
  }

  catch (Exception e) 
  {
	logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Slow request DD : "+e.getMessage());
    logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Slow request DD : ",e);
  }

  }
  
  
  
  /**
   * Same flow as Page_Requests_dd with the key prefix "Error:"; here Apdex_Score_dd runs after
   * errorPage is declared but still before the page name is derived and checked.
   */
  public void Error_Requests_dd(String methodName, String measureName,
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost,
  String msmtTime, String state, EgTest baseClass)
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] " 
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    String errorPage = "";
    
    Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);

  if (info != null && info.length() > 0)
  {
    if(info.indexOf("+") > -1)
    {
      errorPage = info.substring(1);
    }
  }


  try 
  {

    logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] " + "isDDAvailable= " + RUMBrowserTest_inst.isDDAvailable("Error:"+errorPage));
    if(RUMBrowserTest_inst.isDDAvailable("Error:"+errorPage)) 
    {
      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
      addLine("DUMMY");
      uploadStatus = uploadResults(methodName, measureName, reportingName,
          portNo, siteName, info, msmtHost, msmtTime, state);

      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD line sent successfully for measure=" + measureName);
    }

  }

  catch (Exception e) 
  {
    logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Error request DD : "+e.getMessage());
    logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Error request DD : ",e);
  }

  }
  
  
  
  /**
   * Same flow as Page_Requests_dd with the key prefix "Satisfied:".
   */
  public void Satisfied_Requests_dd(String methodName, String measureName,
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost,
  String msmtTime, String state, EgTest baseClass)
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] " 
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    Apdex_Score_dd(methodName, "Apdex_Score",
      targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);

    String satisfiedPageName = "";

    if (info != null && info.length() > 0)
    {
      if(info.indexOf("+") > -1)
      {
        satisfiedPageName = info.substring(1);
      }
    }


  try 
  {

    logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] " + "isDDAvailable= " + RUMBrowserTest_inst.isDDAvailable("Satisfied:"+satisfiedPageName));
    if(RUMBrowserTest_inst.isDDAvailable("Satisfied:"+satisfiedPageName)) 
    {
      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
      addLine("DUMMY");
      uploadStatus = uploadResults(methodName, measureName, reportingName,
          portNo, siteName, info, msmtHost, msmtTime, state);

      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD line sent successfully for measure=" + measureName);
    }

  }

  catch (Exception e) 
  {
    logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Satisfied request DD : "+e.getMessage());
	logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Satisfied request DD : ",e);
  }

  }
  
  
  
  /**
   * Same flow as Page_Requests_dd, but the key prefix is "Tolerating:", not the "Tolerated" of the
   * method name and log text.
   */
  public void Tolerated_Requests_dd(String methodName, String measureName,
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost,
  String msmtTime, String state, EgTest baseClass)
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] " 
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    Apdex_Score_dd(methodName, "Apdex_Score",
      targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);

    String toleratedPageName = "";

    if (info != null && info.length() > 0)
    {
      if(info.indexOf("+") > -1)
      {
        toleratedPageName = info.substring(1);
      }
    }


  try 
  {

    logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] " + "isDDAvailable= " + RUMBrowserTest_inst.isDDAvailable("Tolerating:"+toleratedPageName));
    // The key must match how the base test stores the entry, so changing this prefix changes which
    // pages are reported.
    if(RUMBrowserTest_inst.isDDAvailable("Tolerating:"+toleratedPageName)) 
    {
      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
      addLine("DUMMY");
      uploadStatus = uploadResults(methodName, measureName, reportingName,
          portNo, siteName, info, msmtHost, msmtTime, state);

      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD line sent successfully for measure=" + measureName);
    }

  }

  catch (Exception e) 
  {
    logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Tolerated request DD : "+e.getMessage());
    logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Tolerated request DD : ",e);
  }

  }
  
  
  
  /**
   * Same flow as Page_Requests_dd with the key prefix "Frustrated:".
   */
  public void Frustrated_Requests_dd(String methodName, String measureName,
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost,
  String msmtTime, String state, EgTest baseClass)
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] " 
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    Apdex_Score_dd(methodName, "Apdex_Score",
      targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);

    String frustratedPageName = "";

    if (info != null && info.length() > 0)
    {
      if(info.indexOf("+") > -1)
      {
        frustratedPageName = info.substring(1);
      }
    }


  try 
  {

    logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] " + "isDDAvailable= " + RUMBrowserTest_inst.isDDAvailable("Frustrated:"+frustratedPageName));
    if(RUMBrowserTest_inst.isDDAvailable("Frustrated:"+frustratedPageName)) 
    {
      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
      addLine("DUMMY");
      uploadStatus = uploadResults(methodName, measureName, reportingName,
          portNo, siteName, info, msmtHost, msmtTime, state);
      
      logger.debug("[" + reportingName + "][ RUMBrowserTest_DD ] DD line sent successfully for measure=" + measureName);
    }

  }

  catch (Exception e) 
  {
	logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Frustrated request DD : "+e.getMessage());
    logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Frustrated request DD : ",e);
  }

  }
  
  
  
  /**
   * Uploads the session map, then fetches row lists for the id after "+" in info and sends one
   * line per row. Column 9 is reformatted from mySDF's pattern to finalFormat's. All rows go out
   * in one upload after the loop.
   */
  public void Percentage_Slow_dd (String methodName, String measureName,
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost,
  String msmtTime, String state, EgTest baseClass) 
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] "
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);

  String slowRequestCustomerId = "";

  // Unlike the category methods, the id is everything after the first "+": info "ab+42" gives
  // "42". Null info or no "+" passes an empty id to getDDData.
  if(info!=null && info.indexOf("+") > -1)
  {
    slowRequestCustomerId =info.substring(info.indexOf("+")+1);
  }

    ArrayList slowUserSessionList = RUMBrowserTest_inst.getDDData(slowRequestCustomerId);

    Object line = null;
    
    // A null or empty list means nothing is queued or uploaded here, though Apdex_Score_dd has
    // already run its own upload.
    if (slowUserSessionList!=null && slowUserSessionList.size()!=0)
    {
      for (int i = 0; i < slowUserSessionList.size(); i++)
      {
        StringBuffer row = new StringBuffer();
        ArrayList obj = (ArrayList)slowUserSessionList.get(i);
        String slowUserSession = "";
        // Reset per row, so a failed parse writes "-" rather than the previous row's date, keeping
        // the column count stable.
        String slowUserSessionBuffer = "-";
        for(int j=0; j<obj.size();j++)
        {
          // column 9 holds a timestamp that is reformatted for display
          if(j==9){
            try
            {
              // A non-String in column 9 throws ClassCastException inside this try, so it is
              // logged and the cell becomes "-".
              slowUserSession = (String)obj.get(j);
              synchronized (mySDF) {
                Date parsedDate = mySDF.parse(slowUserSession);
                slowUserSessionBuffer = finalFormat.format(parsedDate);
              }
            }
            catch(Exception e){
              logger.error("["  + reportingName + "][ RUMBrowserTest_DD ] " + "Exception while Parsing Date in Percentage slow DD : "+slowUserSession);
            }
            // The cell is appended whether or not parsing succeeded, so every row keeps one field
            // per element of obj.
            row.append(slowUserSessionBuffer).append(fieldSep);
          }
          else{
          // Outside any try: a non-String column throws ClassCastException out of the method,
          // after earlier rows were queued but before the upload.
          row.append( (String)obj.get(j) ).append(fieldSep);
          }
        }

        // row is never null; it is empty only when obj has no columns, in which case no line is
        // added.
        if (row != null && row.length()>0)
        {
          String tmpline = row.toString();
          // Strips the trailing separator left by the loop: with fieldSep "|", "a|b|" becomes
          // "a|b". lastIndexOf is safe here because endsWith already matched.
          if(tmpline.endsWith(fieldSep))
          {
            tmpline = tmpline.substring(0,tmpline.lastIndexOf(fieldSep));
          }
          addLine(tmpline);
        }
      }
      try
      {
         // Only upload failures are caught here; errors while building rows escape the method.
         uploadStatus = uploadResults(methodName, measureName, reportingName,
             portNo, siteName, info, msmtHost, msmtTime, state);
      }  catch (Exception e) {
		logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Percentage slow DD : "+e.getMessage());
		logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error occured in Percentage slow DD : ",e);
      }
    }

  }
  

  
  
  /**
   * Fetches key/value pairs for the id after "+" in info and sends one line per pair whose value
   * is set. Unlike the other methods, Apdex_Score_dd runs only when the fetched list is non-empty.
   */
  public void Percentage_Normal_dd (String methodName, String measureName, 
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost, 
  String msmtTime, String state, EgTest baseClass) 
  {
    logger.trace("["  + reportingName + "][ RUMBrowserTest_DD ] "
      + "methodName=" + methodName
      + " \t " + "measureName=" + measureName
      + " \t " + "targetHost=" + targetHost
      + " \t " + "reportingName=" + reportingName
      + " \t " + "portNo=" + portNo
      + " \t " + "siteName=" + siteName
      + " \t " + "info=" + info
      + " \t " + "msmtHost=" + msmtHost
      + " \t " + "msmtTime=" + msmtTime
      + " \t " + "state=" + state
      + " \t "
      );

  RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    String resouceCustomerIndex = "";

    // Same id rule as Percentage_Slow_dd: "x+7" gives "7"; null or no "+" gives an empty id.
    if(info!=null && info.indexOf("+") > -1)
    {
      resouceCustomerIndex =info.substring(info.indexOf("+")+1);
    }
    
    ArrayList resourceDataList = RUMBrowserTest_inst.getDDResourceData(resouceCustomerIndex);

    Object line = null;

    if (resourceDataList!=null && resourceDataList.size()!=0)
    {
      // Placed inside the non-empty check, so with no resource data the session map stays queued
      // in the base test for a later call.
      Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, baseClass);
      for (int i = 0; i < resourceDataList.size(); i++)
      {
        StringBuffer row = new StringBuffer();
        ArrayList obj = (ArrayList)resourceDataList.get(i);
        // Each element needs at least two String entries; a shorter list throws
        // IndexOutOfBoundsException out of the method.
        String key = (String)obj.get(0);
        String value = (String)obj.get(1);
        // Pairs whose value is null or "-" are skipped entirely.
        if(value!= null && !value.equals("-"))
        {
          // Unlike Percentage_Slow_dd, the trailing separator is kept: key "k", value "v" and
          // fieldSep "|" give the line "k|v|".
          row.append(key).append(fieldSep);
          row.append(value).append(fieldSep);

          if (row != null && row.length()>0)
          {
            addLine(row.toString());
          }
        }
      }
      try
      {
          // Runs whenever the list was non-empty, even if every pair was skipped and no line was
          // added.
          uploadStatus = uploadResults(methodName, measureName, reportingName,
              portNo, siteName, info, msmtHost, msmtTime, state);
      }  catch (Exception e) {
        logger.error("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error in sending DD for measure " + measureName + " : "+e.getMessage());
        logger.trace("[" + reportingName + "][ RUMBrowserTest_DD ] " + "Error in sending DD for measure " + measureName,e);
      }
    }
  }
  
  
  
  /**
   * Sends each entry of the base test's user-session map as a key-separator-value line and then
   * uploads them under the measure name given, "Apdex_Score" at every call shown. A null or empty
   * map means no lines and no upload.
   */
  public void Apdex_Score_dd (String methodName, String measureName, 
  String targetHost, String reportingName, String portNo,
  String siteName, String info, String msmtHost, 
  String msmtTime, String state, EgTest baseClass) 
  {

    RUMBrowserTest RUMBrowserTest_inst = (RUMBrowserTest) baseClass;

    HashMap frustratedSessionUserMap = RUMBrowserTest_inst.getUNameSessionMap();

    if(frustratedSessionUserMap != null && !frustratedSessionUserMap.isEmpty()) 
    {
      logger.debug("[" + reportingName + "] [ RUMBrowserTest_DD ] " + "sessionUserMapping = " + frustratedSessionUserMap);

      // HashMap iteration order is unspecified, so the order of the uploaded lines can differ
      // between runs.
      Set keys = frustratedSessionUserMap.keySet();

      for (Iterator i = keys.iterator(); i.hasNext();)
      {
        String key = (String)i.next();
        String value = (String)frustratedSessionUserMap.get(key);

        StringBuffer row = new StringBuffer();
        row.append(key).append(fieldSep);
        row.append(value);

        addLine(row.toString());
      }
      // The map is cleared before the upload, so its entries are dropped even if uploadResults
      // throws. A later *_dd call in the same pass finds it empty unless something refills it.
      RUMBrowserTest_inst.clearUNameSessionMap();

      try 
      {
        uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);  	  
        logger.debug("[" + reportingName + "] [ RUMBrowserTest_DD ] " + "uploadStatus returns: " + uploadStatus);
      }

      catch(Exception e) 
      {
		// Unlike the other catches, this logs the full stack at error level, with the method name
		// instead of the measure.
		logger.error("[" + reportingName + "] [ RUMBrowserTest_DD ] " + "Error in method: " + methodName,e);
      }
    }

  }

}
