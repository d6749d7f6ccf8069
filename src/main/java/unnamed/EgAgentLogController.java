/*
 * Switches the JVM's standard output and error between their original streams and two log files in
 * the agent/logs folder of the install directory. realOut and realErr are captured when the class
 * loads. setDebugOn opens both files and redirects System.out and System.err to them, and
 * setDebugOff closes the files, deletes them and restores the captured streams. Both methods are
 * synchronized on the class, so switching on and off cannot overlap.
 */
package unnamed;
import com.eg.EgInstallInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class EgAgentLogController {
 
    /**
     * These hold whatever System.out and System.err are when the class loads; setDebugOff restores
     * them.
     */
    private static PrintStream realOut = System.out;
    private static PrintStream realErr = System.err;
    
    private static PrintStream debugOut = null;
    private static PrintStream debugErr = null;
    
    // DEBUG output goes to this file Name when turned on
    private static String debugFile = 
    		EgMainAgent.replace(EgInstallInfo.getInstallDir() + "/agent/logs/agentout.log", "\\","/");
    
    // DEBUG error goes to this file Name when turned on
    private static String errorFile = 
    		EgMainAgent.replace(EgInstallInfo.getInstallDir() + "/agent/logs/agenterr.log", "\\","/");
	
	public static synchronized boolean setDebugOff(){
        
		boolean outDelStatus = true;
		boolean errDelStatus = true;
		
        // Closing comes before deleting, because a file still held open may not be deletable on
        // some platforms; close errors are ignored so deletion is still tried.
        try {
            // close existing logs if any 
            if(debugOut != null) {
                try {
                    debugOut.close();
                } catch(Exception ignoreErr){}
                debugOut = null;
            }
			
            if(debugErr != null) {
                try {
                    debugErr.close();
                } catch(Exception ignoreErr){}
                
                debugErr = null;
            }
            
            // delete any previously existing debug  files
			File output = new File(debugFile);
			
			if (output != null && output.exists())
				outDelStatus = output.delete();
			
            File err = new File(errorFile);
            if (err != null && err.exists())
				errDelStatus = err.delete();
			
			// revert back to old files.
			System.setOut(realOut);
            System.setErr(realErr);
            
            
        } catch (Exception ex){
			ex.printStackTrace();
        }
		// True only when each file was either absent or deleted.
		return outDelStatus && errDelStatus;
    }
    
    
    /**
     * Both files are truncated and opened with autoflush and UTF-8 before either System stream is
     * swapped, so a failure opening either one leaves System.out and System.err as they were and
     * returns false.
     */
    public static synchronized boolean setDebugOn(){
        
    	boolean status = false;
		try {
            debugOut = new PrintStream(new BufferedOutputStream(
                    new FileOutputStream(debugFile.trim(),false)), true,"UTF-8");
            debugErr = new PrintStream(new BufferedOutputStream(
                    new FileOutputStream(errorFile.trim(),false)), true,"UTF-8");
            System.setOut(debugOut);
            System.setErr(debugErr);
            System.out.println("Starting agent outputs @ " + new Date());
            status = true;
        } catch (Exception ex){
			debugOut = null;
			System.out.println("Error in Setting new out  ...");
        }
        return status;
    }
	
}
