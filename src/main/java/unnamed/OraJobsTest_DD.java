/*
 * Turns job data already gathered by an OraJobsTest into detail lines and uploads them, with one
 * public method per measure. Each method casts the passed test to OraJobsTest, reads one list
 * field from it, feeds lines to addLine and then calls uploadResults with the caller's
 * identifiers, so lines must be added before that call. The failed and broken job lists hold
 * '#'-joined records that are rebuilt with fieldSep. The running, CPU-time and run-time lists are
 * added as they stand. A null or empty list returns before any upload.
 */
package unnamed;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class OraJobsTest_DD extends EgTest_DD
{ 
  boolean uploadStatus = false;
  /**
   * Overwritten by each method with the test it was given, and only read within that same call.
   */
  private OraJobsTest obj = null;

  public OraJobsTest_DD (String arg)
  {
    super(arg);
  }

  /**
   * Failed-job records must split into exactly six '#'-separated tokens, which are rejoined with
   * fieldSep. For example "a#b#c#d#e#f" gives a, b, c, d, e and f joined by fieldSep. "a##b#c#d#e"
   * yields only five tokens, since StringTokenizer skips the empty field, so it is added as an
   * empty line.
   */
  public void Num_failed_jobs_dd
  (
    String siteName,
    String appName,
    String appType,
    String inputName,
    String args,
    String defs,
    String instanceNum,
    String ddName,
    String ddType,
    String userName,
    EgTest test
  )
  {
    String ddLine = null;

    obj = (OraJobsTest) test;
    // copy the arraylist structure that contains values
    // on one per line basis

    ArrayList tm = obj.failedJobsList_dd;
    int size = 0;
    // A null list counts as size zero, so the method returns below without uploading.
    if (tm != null) 
    size = tm.size();

    // Exceptions from reading the list or from uploadResults are caught below and only logged. The
    // cast of test above sits outside this block and is not caught.
    try 
    {
    // if data is garbage, return
    if (size <= 0) return;

    for(int i=0; i<size; i++)
      {
        String cr = (String)tm.get(i);
        StringTokenizer st1 = new StringTokenizer(cr, "#");
        // Reset for each record so that a record with the wrong token count adds an empty line
        // rather than the previous record's text.
        ddLine = "";
        // replace each # by fieldSep
        if (st1.countTokens() == 6)
        {
          String str1 =  st1.nextToken();
          String str2 =  st1.nextToken();
          String str3 =  st1.nextToken();
          String str4 =  st1.nextToken();
          String str5 =  st1.nextToken();
          String str6 =  st1.nextToken();
          
          ddLine =
            str1 + fieldSep +
            str2 + fieldSep + 
            str3 + fieldSep + 
            str4 + fieldSep +
            str5 + fieldSep + 
            str6;
        }
        // Called for every record, including rejected ones, so the number of added lines equals
        // the list size.
        addLine(ddLine);   
      }

      // done arraylist loop
      uploadStatus =
 uploadResults
      (
        siteName,
        appName,
        inputName,
        args,
        defs,
        instanceNum,
        ddName,
        ddType,
        userName
      );

      if (uploadStatus) return;
    } 
    catch (Exception e) 
    {
      logToErrorFile("Error","Exception while uploading");
    }
  }

  /**
   * Broken-job records must have exactly five '#' tokens. The fourth is a flag, trimmed and
   * compared without case: Y shows as Yes, N shows as No, and anything else shows as "-". For
   * example "1#a#b# y #c" becomes 1, a, b, Yes and c joined by fieldSep.
   */
  public void Num_broken_jobs_dd
  (
    String siteName,
    String appName,
    String appType,
    String inputName,
    String args,
    String defs,
    String instanceNum,
    String ddName,
    String ddType,
    String userName,
    EgTest test
  )
  {
    String ddLine = null;
    // chr is set again for every accepted record, so a flag from one record never carries into the
    // next line.
    String chr = "";
    obj = (OraJobsTest) test;
    // copy the arraylist structure that contains values
    // on one per line basis

    ArrayList tm = obj.brokenJobsList_dd;
    int size = 0;
    if (tm != null) 
    size = tm.size();

    try 
    {
    // if data is garbage, return
    if (size <= 0) return;

    for(int i=0; i<size; i++)
      {
        String cr = (String)tm.get(i);
        StringTokenizer st1 = new StringTokenizer(cr, "#");
        ddLine = "";
        // replace each # by fieldSep
        if (st1.countTokens() == 5)
        {
          String str1 =  st1.nextToken();
          String str2 =  st1.nextToken();
          String str3 =  st1.nextToken();
          String str4 =  st1.nextToken();
          if(str4.trim().equalsIgnoreCase("Y"))
            chr = "Yes";
          else if(str4.trim().equalsIgnoreCase("N"))
            chr = "No";
          else
            chr = "-";
          String str5 =  st1.nextToken();
          ddLine =
            str1 + fieldSep +
            str2 + fieldSep + 
            str3 + fieldSep + 
            chr  + fieldSep +
            str5;
        }
        addLine(ddLine);   
      }

      // done arraylist loop
      uploadStatus =
 uploadResults
      (
        siteName,
        appName,
        inputName,
        args,
        defs,
        instanceNum,
        ddName,
        ddType,
        userName
      );
      if (uploadStatus) return;
    } 
    catch (Exception e) 
    {
      logToErrorFile("Error","Exception while uploading");
    }
  }

  /**
   * Running-job lines arrive already formatted, so each non-null, non-empty entry is added
   * unchanged. Collecting and uploading sit in separate try blocks: an exception while reading the
   * list is logged, and the upload still runs with whatever lines were added before it.
   */
  public void Num_running_jobs_dd
  (
    String siteName, 
    String appName,
    String appType,
    String inputName,
    String args,
    String defs,
    String instanceNum,
    String ddName,  
    String ddType,
    String userName,
    EgTest test
  )
  {
    try
    {
      obj = (OraJobsTest) test;
      ArrayList ddList = obj.runningJobsDDList;
	// Only a null or empty list skips the upload entirely.
	if((ddList == null) || (ddList.size() < 1)) return;
      
      String ddLine = null;
      int size = ddList.size();
      for(int i=0; i<size; i++)
      {
		ddLine = (String)ddList.get(i);
		if(ddLine != null && ddLine.length() > 0 )
			addLine(ddLine);
      }
    }
    catch(Exception ex)
    {
		logToErrorFile("Error"," OraJobsTest_DD  Num_running_jobs_dd()"+ex.toString());
		ex.printStackTrace();
    }
    try 
    {
      uploadStatus =
 uploadResults
      (
        siteName,
        appName,
        inputName,
        args,
        defs,
        instanceNum,
        ddName,
        ddType,
        userName
      );
      if (uploadStatus) return;
    } 
    catch (Exception e) 
    {
	e.printStackTrace();
      logToErrorFile("Error","Exception while uploading");
    }    
    
  }

  /**
   * Same flow as Num_running_jobs_dd, but reading maxJobCpuTimeDDList.
   */
  public void Max_cpu_time_dd
  (
    String siteName,
    String appName,
    String appType,
    String inputName,
    String args,
    String defs,
    String instanceNum,
    String ddName,
    String ddType,
    String userName,
    EgTest test
  )
  {
    try
    {
      obj = (OraJobsTest) test;
      ArrayList ddList = obj.maxJobCpuTimeDDList;
      if((ddList == null) || (ddList.size() < 1)) return;
      
      String ddLine = null;
      int size = ddList.size();
      for(int i=0; i<size; i++)
      {
		ddLine = (String)ddList.get(i);
		if(ddLine != null && ddLine.length() > 0 )
			addLine(ddLine);
      }
    }
    catch(Exception ex)
    {
		logToErrorFile("Error"," OraJobsTest_DD  Max_cpu_time_dd()"+ex.toString());
		ex.printStackTrace();
    }
    try 
    {
      uploadStatus =
 uploadResults
      (
        siteName,
        appName,
        inputName,
        args,
        defs,
        instanceNum,
        ddName,
        ddType,
        userName
      );
      if (uploadStatus) return;
    } 
    catch (Exception e) 
    {
	e.printStackTrace();
      logToErrorFile("Error","Exception while uploading");
    }    

  }

  /**
   * Same flow as Num_running_jobs_dd, but reading maxJobRunTimeDDList.
   */
  public void Max_run_time_dd
  (
    String siteName,
    String appName,
    String appType,
    String inputName,
    String args,
    String defs,
    String instanceNum,
    String ddName,
    String ddType,
    String userName,
    EgTest test
  )
  {
    try
    {
      obj = (OraJobsTest) test;
      ArrayList ddList = obj.maxJobRunTimeDDList;
      if((ddList == null) || (ddList.size() < 1)) return;
      
      String ddLine = null;
      int size = ddList.size();
      for(int i=0; i<size; i++)
      {
		ddLine = (String)ddList.get(i);
		if(ddLine != null && ddLine.length() > 0 )
			addLine(ddLine);
      }
    }
    catch(Exception ex)
    {
		logToErrorFile("Error"," OraJobsTest_DD  Max_run_time_dd()"+ex.toString());
		ex.printStackTrace();
    }
    try 
    {
      uploadStatus =
 uploadResults
      (
        siteName,
        appName,
        inputName,
        args,
        defs,
        instanceNum,
        ddName,
        ddType,
        userName
      );
      if (uploadStatus) return;
    } 
    catch (Exception e) 
    {
	e.printStackTrace();
      logToErrorFile("Error","Exception while uploading");
    }    

  }

}
