/*
 * Gives read access to the eg_apm.ini settings through one IniFile shared by all instances. The
 * first constructor call picks the agent or manager copy and loads it, and every later lookup
 * reads sections while locked on the apmTestsSection constant. checkForUpdate reloads the file
 * when its modification time or size changes, then rebuilds the APM test list and clears the
 * isAPMTest answer cache. The remaining methods look up single keys, split comma lists and turn
 * minute settings into milliseconds, each with its own defaults.
 */
package com.eg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class EgAPMInfo {

    public final static String apmTestsSection = "APM_TESTS";
    public final static String apmTypesSection = "APM_TEST_TYPE";
    public final static String apmTestTablesSection = "ALL_TEST_TABLES";
    public final static String relatedExternalTables = "RELATED_EXTERNAL_TABLES";
    public final static String apmTestColumnMappingSection="TABLE_COLUMN_MAPPING";
    public final static String apmPointCutSection="POINTCUT_NAMES";
    public final static String apmPointCutImageSection="POINTCUT_IMAGENAMES";
    public final static String apmChildPointcutTimeChangeSection="CHILDPOINTCUT_TIME_MAPPING";
    public final static String apmChildPointcutCountChangeSection="CHILDPOINTCUT_COUNT_MAPPING";
    public final static String USERNAME_TRACKING = "USERNAME_TRACKING";
    public final static String USERNAME_TRACKING_CONFIG = "USERNAME_TRACKING_CONFIG";
    private final static String ICON_MAPPING = "ICON_MAPPING";
    private final static String MISC_OPTIONS = "MISC_OPTIONS";

    /**
     * Static, so it is shared by every instance; a reload replaces it as a whole.
     */
    private static IniFile apmFilePtr;
    private static File apmFile = null;
    private static String apmFileName = null;
    /**
     * Together with lastSize, this is the snapshot that checkForUpdate compares against to detect
     * a changed file.
     */
    private static long lastModifiedTime;
    private static long lastSize;

    private static Vector apmTests = new Vector(); // the set of apm tests
    /**
     * Holds isAPMTest answers keyed by test name; it is cleared on every load so that no answer
     * outlives the file it came from.
     */
    private static HashMap apmTestHash = new HashMap();   // cached results of isAPMTest
    private static boolean apmType=false;

    public static void main (String[] args) {
       new EgAPMInfo("manager");
    }

    /**
     * Only the first construction sets the file. A type of "agent" selects the agent config
     * directory, any other value the manager one, and later instances reuse the loaded file
     * whatever type they pass.
     */
    public EgAPMInfo(String type) {        // constructor
        if (apmFileName == null) {
            // The string constant serves as the lock for loading and for every lookup, so readers
            // never see a half-replaced IniFile.
            synchronized(apmTestsSection) {
                if (apmFileName == null) {
                    if (type.equals ("agent")) {
                        apmFileName = EgConfigInfo.egAgentConfigDir + "eg_apm.ini";
                    } else {
                        apmFileName = EgConfigInfo.egMgrConfigDir + "eg_apm.ini";
                    }
                    // The snapshot is taken before reading, so a file change made during the load
                    // still differs at the next check.
                    lastModifiedTime = lastModified();
                    lastSize         = lastSize();
                    apmFilePtr  = new IniFile(apmFileName, false);
                    apmTests(); // fill in apm test info.
                    apmTestHash.clear ();
                }
            }
        }
    }

    /**
     * Checks again inside the lock, so when several threads see a change only one reloads. Returns
     * true only when a reload happened.
     */
    public boolean checkForUpdate() {
        long diff = lastModified();
        long sizeDiff = lastSize();
        if (diff != lastModifiedTime || sizeDiff != lastSize) {
            synchronized(apmTestsSection) {
                diff = lastModified();
                sizeDiff = lastSize();
                if (diff != lastModifiedTime || sizeDiff != lastSize) {
                    lastModifiedTime = diff;
                    lastSize = sizeDiff;
                    apmFilePtr = new IniFile(apmFileName, false);
                    apmTests();  // fill in apm test info.
                    apmTestHash.clear ();
                    return true;
                }
            }
        }
        return false;
    }

    // get all related apm test info
    private Vector apmTests () {
        // Refills the shared vector with the variable names of the APM_TESTS section; a missing
        // section leaves it empty.
        apmTests.clear ();
        String [] apmTestsInIni = apmFilePtr.getVariables(apmTestsSection);
        if (apmTestsInIni==null)
            return apmTests ;
        for (int i=0; i < apmTestsInIni.length ; i++) {
            apmTests.add (apmTestsInIni[i]);
        }
        return apmTests;
    }

    public boolean isAPMTest (String test) {

        // Reloads first if needed; the reload clears the cache, so the lookup below never returns
        // an answer from the old file.
        checkForUpdate();
        // Check if already computed.
        Boolean returnValue = (Boolean)apmTestHash.get(test);
        if (returnValue != null) return returnValue.booleanValue();
        if (apmTests == null ) return false;

        synchronized(apmTestsSection) {
            if (apmTests.contains(test)) {
                apmTestHash.put (test, new Boolean(true));
                return true;
            } else {
                 apmTestHash.put (test, new Boolean (false));
                return false;
            }
        }
    }

    public String getAPMType(String apmTest){
        String apmType = "";
        synchronized( apmTestsSection) {
            apmType = apmFilePtr.getValue(apmTypesSection, apmTest);
        }
        return apmType;

    }
    /**
     * The key's value is a comma-separated list, matched ignoring case; for example "Servlet,JDBC"
     * with "jdbc" gives true, and a missing key gives false.
     */
    public boolean isPointCutInIni(String key,String pointCutName){
        boolean flag = false;
        String pointCutNameslist = "";
        synchronized( apmTestsSection) {
            pointCutNameslist = apmFilePtr.getValue(apmPointCutSection, key);
        }
        if (pointCutNameslist == null) return false;
        StringTokenizer st = new StringTokenizer(pointCutNameslist,",");
        StringBuffer buffer = new StringBuffer();
        while(st.hasMoreTokens()){
            if((st.nextToken()).equalsIgnoreCase(pointCutName)){
                flag=true;
            }
        }
        return flag;
    }

   /**
    * The key is uppercased before the lookup, so the keys in the ini must be uppercase; a null key
    * returns an empty string.
    */
   public String changeChildPointcutCount(String key ){
      String changedPointCut="";
      if(key !=null){
          key=key.toUpperCase();
          synchronized( apmTestsSection) {
               changedPointCut = apmFilePtr.getValue(apmChildPointcutCountChangeSection, key);
          }
      }
      return changedPointCut;
   }

   public String changeChildPointcutTime(String key ){
      String changedPointCut="";
      if(key !=null){
         key = key.toUpperCase();
         synchronized( apmTestsSection) {
              changedPointCut = apmFilePtr.getValue(apmChildPointcutTimeChangeSection, key);
         }
      }
      return changedPointCut;
   }

   /**
    * Same uppercase-key rule as changeChildPointcutCount, reading the POINTCUT_IMAGENAMES section.
    */
   public String getPointCutImageName(String key ){
     String pointecutImage="";
     if(key !=null){
        key = key.toUpperCase();
        synchronized( apmTestsSection) {
             pointecutImage = apmFilePtr.getValue(apmPointCutImageSection, key);
        }
     }
     return pointecutImage;
   }

   /**
    * Unlike the pointcut lookups, the key is used as given, without uppercasing.
    */
   public String getIcon( String key ) {
     String value = "";
     if (key != null) {
       synchronized( apmTestsSection) {
             value = apmFilePtr.getValue(ICON_MAPPING, key);
       }
     }
     return value;
   }


   /**
    * Returns 32 when MAX_LENGTH is missing, empty, non-numeric, zero or negative; for example "0"
    * gives 32 and "64" gives 64.
    */
   public int getMaxLength () {
     Object maxLenObj = null;
     int maxLength = 32;
     String maxLenStr = "";
     synchronized( apmTestsSection) {
           maxLenStr = apmFilePtr.getValue(MISC_OPTIONS, "MAX_LENGTH");
     }
     if (maxLenStr == null || maxLenStr.length() <= 0) {
         return maxLength;
     }
     try {
         int temp = Integer.parseInt(maxLenStr);
         if (temp > 0) maxLength = temp;
     } catch (Exception e) {
         maxLength = 32;
     }
     return maxLength;

   }

    public String getAPMTestTables() {
        String tables = "";
        synchronized( apmTestsSection) {
            tables = apmFilePtr.getValue(apmTestTablesSection, "TABLES");
        }
        return tables;
    }


    /**
     * True when the test's type in APM_TEST_TYPE equals "Java", ignoring case.
     */
    public boolean isAPMTypeJava( String apmTest){
        boolean flag = false;
        String apmType = getAPMType(apmTest);
        if("Java".equalsIgnoreCase(apmType)){
            flag=true;
        }
        return flag;
    }
    /**
     * Delegates to IniFile for the file chosen in the constructor; used together with lastSize for
     * change detection.
     */
    public long lastModified() {
        return IniFile.getLastModified(apmFileName);
    }

    public long lastSize() {
        return IniFile.getLastSize(apmFileName);
    }

    /**
     * Splits on a single character and keeps empty fields, unlike StringTokenizer; "A,,B" gives
     * ["A", "", "B"] and "A," gives ["A", ""]. A null or empty string gives null.
     */
    private ArrayList myTokenizer(String s, char token){

        if(s == null || s.length() ==0) return null;

        ArrayList vec = new ArrayList();
        String s2 = null;

        int start = 0;
        int end = s.indexOf(token);

        while(end >= 0){
            s2 = s.substring(start,end);
            vec.add(s2);
            start = end + 1;
            end = s.indexOf(token,start);
        }

        end = s.length();
        s2 = s.substring(start,end);
        vec.add(s2);
        return vec;
    }

    /**
     * 
     * Returns the list of related external test tables for the specified APM Test
     *
     */
    public ArrayList getRelatedExternalTables(String apmTest){
	    ArrayList vec = null;
        String tablesStr = "";
        
        synchronized( apmTestsSection) {
            // Get a list of related tables to this APM test 
        	tablesStr = apmFilePtr.getValue(relatedExternalTables, apmTest);
        }
        
	    // Returns null, not an empty list, when the test has no related tables.
	    if (tablesStr != null && tablesStr.length() > 0)
	    	vec = myTokenizer(tablesStr,',');

	    return vec;
    }   
    
    /**
     * Reads the section directly from the ini rather than from the cached apmTests vector; a
     * missing section gives an empty list.
     */
    public ArrayList getAllApmTests(){
        ArrayList alist = new ArrayList(); 
        String []elements = null;
        synchronized( apmTestsSection) {
            elements = apmFilePtr.getVariables(apmTestsSection);
        }     
        
        if(elements!= null && elements.length > 0 ){
            for(int i = 0 ; i < elements.length ; i++){
                alist.add( elements[i]);
            }
        }
        return alist;
        
        
    }
    
    /**
     * Uppercases the test name before looking it up in TABLE_COLUMN_MAPPING; a null name returns
     * an empty string.
     */
    public String getColumnNameForTest(String apmTestName){
        String columnName = "";
        if(apmTestName !=null ){
            apmTestName = apmTestName.toUpperCase();
            synchronized( apmTestsSection) {
                columnName = apmFilePtr.getValue(apmTestColumnMappingSection, apmTestName);
            }
        }
        return columnName; 
    }
    
    /**
     * True only when the whole value equals application exactly, case included; it is not a search
     * within a list.
     */
    public boolean isExistsUnderUserNameTracking(String test, String application){
        boolean isAvailable = false;
        if(test != null && application != null ){
            String possibleApps = "";
	        synchronized (apmTestsSection) {
	            possibleApps = apmFilePtr.getValue(USERNAME_TRACKING, test);
	        }
	        
	        if(application.equals(possibleApps))
	            isAvailable = true;
        }
        return isAvailable;
    }
    
    /**
     * Reads CleanupInterval in minutes, defaulting to 30, which is 1,800,000 ms.
     */
    public long getSessionDetailsCleanupPeriod(){
        String periodStr = null;
        synchronized (apmTestsSection) {
            periodStr = apmFilePtr.getValue(USERNAME_TRACKING_CONFIG, "CleanupInterval");
        }
        return getTimeInMillis( periodStr, 30);
    }
    
    /**
     * Reads WriteInterval in minutes, defaulting to 6, which is 360,000 ms.
     */
    public long getSessionDetailsWriteFrequency(){
        String periodStr = null;
        synchronized (apmTestsSection) {
            periodStr = apmFilePtr.getValue(USERNAME_TRACKING_CONFIG, "WriteInterval");
        }
        return getTimeInMillis( periodStr, 6);
    }

    /**
     * Reads CheckInterval in minutes, defaulting to 3, which is 180,000 ms.
     */
    public long getThreadSleepPeriod(){
        String periodStr = null;
        synchronized (apmTestsSection) {
            periodStr = apmFilePtr.getValue(USERNAME_TRACKING_CONFIG, "CheckInterval");
        }
        return getTimeInMillis( periodStr, 3);
    }

    /**
     * A value that is missing, blank, unparsable or not positive falls back to the default; for
     * example "5" gives 300,000 ms and "abc" with a default of 30 gives 1,800,000 ms.
     */
    private long getTimeInMillis( String timeStr, long defaultMinutes ){
        long periodInMinute = 0l;
        if(null != timeStr && timeStr.trim().length() > 0 ) {
            try{
                periodInMinute = Long.parseLong(timeStr);
            }catch(Exception ex){
            }
        }
        if( periodInMinute <= 0){
            periodInMinute = defaultMinutes;
        }
        return periodInMinute * 60 * 1000;
    }
    
    /**
     * A general lookup of any section and key, made under the same lock as the other readers.
     */
    public String getValue(String sectionName, String key){
        String val = "";
        synchronized( apmTestsSection) {
            val = apmFilePtr.getValue(sectionName, key);
        }
        return val;
    }
    
}
