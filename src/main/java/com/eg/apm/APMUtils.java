/*
 * Shared static helpers for the APM agent: loggers, lenient number parsing, sleeping, container IP
 * state, and reading and writing GUID mappings kept in INI files under the install directory.
 * Writers obtain the file through EgApmFilesSync.getInstance, set values, then save and release it
 * in a finally block. storeGuidData writes GUID-to-nick entries and then calls
 * readOffloadGuidDetails. That method parses the same section into two lookup maps held by
 * APMComponentIDRepository.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public final class APMUtils
{
	private APMUtils(){}
	
     /**
      * These loggers are public and non-final, so callers may replace them. initStartupLogger
      * recreates the startup logger if it has been set to null.
      */
     public static Logger btmLogger       = LoggerFactory.getLogger( "BTMLOGGER"  );
     public static Logger nodejsLogger    = LoggerFactory.getLogger( "NODELOGGER" );
     public static Logger startupLogger   = LoggerFactory.getLogger( "AGENT_STARTUP_LOGGER" ) ;
     static String loggerDispStr = "[APMUtils]" ;
     
     public static boolean isConstainerHostIpAvailable = false;
     public static String containerIp = "127.0.0.1";
     
     public static void removeComponentZipFile( String nick )
     {
    	 String host   = nick.substring( 1 , nick.lastIndexOf( ":" ) ) ;
	     String port   = nick.substring( nick.lastIndexOf( ":" )+1 , nick.lastIndexOf( "]" ) ) ;
	     String zipFileName = host + "_" + port + ".zip" ;
	     
	     APMFileOperations fileOperations = new APMFileOperations() ;
	     fileOperations.deleteFile( EgInstallInfo.getInstallDir() + BTMConstants.apmOffloadFolderPath + zipFileName ) ;
     }
     
     /**
      * Returns -1 when the text does not parse, so -1 is both a possible result and the failure
      * marker. The same holds for String2Long and String2Integer.
      */
     public static double String2Double( String value )
     {
	      double dValue = -1 ;
	      try
	      {
	    	   dValue = Double.parseDouble( value ) ;
	      }
	      catch( NumberFormatException e )
	      {
	       	APMUtils.btmLogger.warn( "{} Obtained invalid double value {} {} " , loggerDispStr , value , e ) ;  
	      }
	      
	      return dValue ;
     }
     
     
     public static long String2Long( String value )
     {
	      long dValue = -1 ;
	      try
	      {
	    	   dValue = Long.parseLong( value ) ;
	      }
	      catch( NumberFormatException e )
	      {
	        	APMUtils.btmLogger.warn( "{} Obtained invalid long value {} {} " , loggerDispStr , value , e ) ;
	      }
	      
	      return dValue ;
     }
     
     
     public static int String2Integer( String value )
     {
	      int dValue = -1 ;
	      try
	      {
	    	   dValue = Integer.parseInt( value ) ;
	      }
	      catch( NumberFormatException e )
	      {
	        	APMUtils.btmLogger.warn( "{} Obtained invalid int value {} {} " , loggerDispStr , value , e ) ;
	      }
	      
	      return dValue ;
     }
     
     public static long getTimeStamp()
     {
         return System.currentTimeMillis();
     }
     
     
     public static void initStartupLogger()
     {
         if( startupLogger == null )
         {
             startupLogger = LoggerFactory.getLogger( "AGENT_STARTUP_LOGGER" ) ;
         }
     }
     
     public static void readOffloadGuidDetails()
     {
    	 IniFile iniFile = new IniFile(EgInstallInfo.getInstallDir() + BTMConstants.AGENT_APM_GUID_FILEPATH) ;
         // Only runs when the section has lines. Otherwise the maps already held by
         // APMComponentIDRepository are left unchanged.
         String[] data = iniFile.getLinesUnderSubject( "APM_GUID_MAPPING_WITH_NICK" );
         if( data != null && data.length > 0 )
         {
        	 List<String> aList = Arrays.asList( data );
        	 
        	 HashMap<String , String> gnMap = new HashMap<String , String>() ;
        	 HashMap<String , String> ngMap = new HashMap<String , String>() ;
        	 for( int cnt = 0 ; cnt < aList.size() ; cnt++ )
        	 {
        		 String line = aList.get( cnt ) ;
        		 int index = line.indexOf( "=" ) ;
        		 // Lines without '=' are skipped. The GUID is everything after the first '=', so
        		 // it may itself contain '='.
        		 if( index >= 0 )
        		 {
        			 String guidWithNick = line.substring( 0 , index ) ;
     				 String guid = line.substring(  index+1 ) ;
     				 
     				 StringTokenizer stk = new StringTokenizer( guidWithNick , "^" ) ;
     				 if( stk.countTokens() == 4 )
     				 {
     					 // the first two tokens are not part of the nick
     					 stk.nextToken() ;
     					 stk.nextToken() ;
     					 String host = stk.nextToken() ;
     					 String port = stk.nextToken() ;
     					 String nick = "[" + host + ":" + port + "]" ;
     					 
     					 // A repeated nick or GUID keeps the value from the later line.
     					 ngMap.put( nick , guid ) ;
     					 gnMap.put( guid , nick ) ;
     				 }
        		 }
        	 }
        	 
        	 btmLogger.trace( "{} guidnick {}" , loggerDispStr , gnMap ) ;
        	 btmLogger.trace( "{} nickGuid {}" , loggerDispStr , ngMap ) ;
        	 
         	// Fresh maps replace the old ones, so entries no longer in the file disappear.
         	APMComponentIDRepository.setGuidNickMap( gnMap ) ;
         	APMComponentIDRepository.setNickguidMap( ngMap ) ;
         }
     }
     
     public static String readJvmGUID( String nick )
     {
         IniFile iniFile = new IniFile(EgInstallInfo.getInstallDir() + BTMConstants.AGENT_APM_GUID_FILEPATH);
         return iniFile.getValue("APM_GUID_MAPPING_WITH_NICK" , nick );
     }
     
     public static void storeGuidData(ArrayList< Object > dataContainer , boolean isCleanupNeeded, String componentKey )
     {
           IniFile iniFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.AGENT_APM_GUID_FILEPATH);
           try
           {
                   // Only the first element is examined. An empty list throws
                   // IndexOutOfBoundsException, which the catch below prints while the finally
                   // still saves and releases the file.
                   Object dataObject = dataContainer.get(0);
                   if( dataObject instanceof HashMap )
                   {
                         Set<String> keys = ((HashMap<String, String>) dataObject).keySet() ;
                         
                         for (String key : keys ) 
                         {
                        	 String value = ((HashMap<String, String>) dataObject).get(key) ;
                        	 // Null or empty keys and values are skipped, so no blank INI entry is
                        	 // written.
                        	 if( key != null && key.length() > 0 && value != null && value.length() >0 )
                        	 {
                        		 iniFile.setValue("APM_GUID_MAPPING_WITH_NICK" , key , value);
                        	 }
						}
                   }
                   else if (dataObject instanceof String && dataObject.toString().equalsIgnoreCase("Data_Not_Found")   )
                   {
                	   btmLogger.error( "{} APM Offload GUID Data_Not_Found for {}" , loggerDispStr , componentKey ) ;
                   }
           }
           catch( Exception e )
           {
        	   e.printStackTrace();
           }
           finally
           {
                 // Runs on success and on failure alike, so the file instance taken from
                 // EgApmFilesSync is saved and handed back.
                 iniFile.saveFile();
                 EgApmFilesSync.releaseInstance( iniFile );
           }
           // Reloads the maps so lookups see the entries just written.
           readOffloadGuidDetails();
     }
     
     public static void storeGuidWithNick( String guid , String nick )
     {
    	 // Nothing is written if either value is null, and the file is not opened then.
    	 if( guid == null || nick == null )
    	 {
    		 return ;
    	 }
    	 
         IniFile iniFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH);
         try
         {
        	 iniFile.setValue("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING" , guid , nick );
        	 btmLogger.trace( "{} Writtern {}:{} into {} " , loggerDispStr , guid , nick , BTMConstants.APM_DISCOVERY_FILEPATH  ) ;
         }
         catch( Exception e )
         {
        	 btmLogger.warn( "{}  Unable to write {} with {}:{} - {} " , loggerDispStr , BTMConstants.APM_DISCOVERY_FILEPATH , guid , nick , e  ) ;
         }
         finally
         {
        	 iniFile.saveFile();
        	 EgApmFilesSync.releaseInstance( iniFile );
         }     
     }
     
     /**
      * Form GUID with (IP&PORT as file)
      */
     public static void storeGuidWithIpPort( String javaGUID , String jvmUniqueDetails , String jvmGuid )
     {
    	 if( javaGUID == null )
    	 {
    		 return ;
    	 }
    	 
         IniFile iniFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.UNIQUE_JVM_FILEPATH);
         try
         {
        	 // Two entries link the identifiers: jvmGuid to javaGUID, and javaGUID to
        	 // jvmUniqueDetails, so a lookup can go from jvmGuid through javaGUID to the details.
        	 // Each entry is written only when its value is non-null.
        	 if( jvmGuid != null )
        	 {
        		 iniFile.setValue( "NEW_UNIQUE_JVM_DETAILS" , jvmGuid , javaGUID );
        	 }
        	 if( jvmUniqueDetails != null )
        	 {
        		 iniFile.setValue( "NEW_UNIQUE_JVM_DETAILS" , javaGUID , jvmUniqueDetails );
        	 }
        	 
        	 btmLogger.trace( "{}  Writtern {}:{} into {} " , loggerDispStr , javaGUID , jvmUniqueDetails , BTMConstants.UNIQUE_JVM_FILEPATH  ) ;
        	 btmLogger.trace( "{} Writtern {}:{} into {} " , loggerDispStr , jvmGuid , javaGUID , BTMConstants.UNIQUE_JVM_FILEPATH  ) ;
         }
         catch( Exception e )
         {
        	 btmLogger.warn( "{}  Unable to write {} with {}:{} - {} " , loggerDispStr , BTMConstants.UNIQUE_JVM_FILEPATH , javaGUID , jvmUniqueDetails , e  ) ;
         }
         finally
         {
        	 iniFile.saveFile();
        	 EgApmFilesSync.releaseInstance( iniFile );
         }     
     }

     
     public static void sleep( Long ms )
     {
    	 try
    	 {
    		 // ms is unboxed, so a null argument throws NullPointerException. An interrupt ends
    		 // the sleep early and is only logged, and the method then returns normally.
    		 Thread.sleep( ms ) ;
    	 }
    	 catch( InterruptedException e )
    	 {
    		 btmLogger.info( "{} unable to put thread to sleep " ,  loggerDispStr);
    	 }
     }
     
     public static boolean isConstainerHostIpAvailable() {
 		return isConstainerHostIpAvailable;
 	}

 	/**
 	 * Sets the flag directly without touching containerIp, so it can also be cleared back to
 	 * false.
 	 */
 	public static void setConstainerHost(boolean isConstainerHostIpAvailable) {
 		APMUtils.isConstainerHostIpAvailable = isConstainerHostIpAvailable;
 	}

 	public static String getContainerIp() {
 		return containerIp;
 	}

 	public static void setContainerIp(String containerIp) {
 		if (containerIp != null && containerIp.length() > 0 && !containerIp.equalsIgnoreCase("localhost") && !containerIp.equalsIgnoreCase("127.0.0.1")) {
 			APMUtils.containerIp = containerIp;
 			isConstainerHostIpAvailable = true;
 		}
 		
 	}

}
