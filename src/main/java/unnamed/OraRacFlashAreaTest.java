/*
 * Reports usage of each Oracle recovery file destination as four values per destination name. The
 * constructor normalises the connection parameters and declares four measures. computeMeasures
 * connects through ConnectionManager, reads v$recovery_file_dest with sizes converted from bytes
 * to megabytes, and passes each row's name and values to addNewMeasure. Resources are closed after
 * the loop and again in the finally block, which also covers the paths that fail or return early.
 */
package unnamed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

public class OraRacFlashAreaTest extends GenericTest{

//--------------------------	
// User or database name
//--------------------------
private String	 	username 	= "";

//------------------------------
// Password for user
//------------------------------
private String	        password 	= "";

/**
 * Empty when the orasid parameter is missing, NULL or none. It is passed as the SID to
 * ConnectionManager.
 */
private String	        oraSid 		= "";

//--------------------------------------------------------------
// No. of measurements collected
//--------------------------------------------------------------
private static final int i_measureCount = 4;
/**
 * Turned off when servicename is missing, empty, NULL or none.
 */
private boolean service = true;
	private String serviceName = "";
//-------------------------------------------------
// Constructor
// autopingArgs array for storing command lines
//-------------------------------------------------
public OraRacFlashAreaTest(String[] autopingArgs)
{
    super(autopingArgs);

    // Declares four values per destination: used MB, limit MB, percent used and percent free.
    setMeasureCount(i_measureCount);
    username	= getValueForParam("username");
    // The user key is read only when username is absent.
    if(username == null)
        username	= getValueForParam("user");

    password	= getValueForParam("password");
    oraSid		= getValueForParam("orasid");
    serviceName = getValueForParam("servicename");

    if( username == null || username.equalsIgnoreCase("NULL") || username.equalsIgnoreCase("none") )
        username	=	"";
    if( password == null || password.equalsIgnoreCase("NULL") || password.equalsIgnoreCase("none") )
        password	=	"";
    if( oraSid	== null || oraSid.equalsIgnoreCase("NULL") || oraSid.equalsIgnoreCase("none") )
        oraSid	=	"";
    // An empty service name also turns service mode off.
    if( serviceName == null || serviceName.equalsIgnoreCase("NULL") || serviceName.equalsIgnoreCase("none") || serviceName.length() == 0)
        service = false;

    isDynamicInfoTest = true;	
	
}

//---------------------------------------
// compute measurements to calling test
//---------------------------------------
public void computeMeasures(java.util.Hashtable params )	{

    Connection 		con 	  = null;
    Statement  	     	stmt   = null;
    ResultSet 		rset   = null;
    ArrayList		tmp    = new ArrayList();

    try	{
       
        // Dividing by 1024 twice turns bytes into megabytes, so 4294967296 bytes becomes 4096 MB.
        String query="select name, space_limit/1024/1024 space_limit_mb, space_used/1024/1024 space_used_mb from v$recovery_file_dest" ;
                    
           System.out.println("OraRacFlashAreaTest before getting connection targetHost:"+targetHost+" CurrentTime:"+new Date());
            con = ConnectionManager.getOraClstrConn(entity,targetHost,portNo,oraSid,service,serviceName,username,password,debug);
           // A null connection returns before any statement is created, so no measures are added.
           if(con == null)
           {
               System.out.println("OraRacFlashAreaTest connection is null targetHost:"+targetHost+" CurrentTime:"+new Date());
                return;
            }
           System.out.println("OraRacFlashAreaTest connection is established targetHost:"+targetHost+" CurrentTime:"+new Date());
        stmt = con.createStatement();
         System.out.println("OraRacFlashAreaTest statement is created targetHost:"+targetHost+" CurrentTime:"+new Date());
      System.out.println("OraRacFlashAreaTest before executing query targetHost:"+targetHost+" CurrentTime:"+new Date());
        rset = stmt.executeQuery(query);
        System.out.println("OraRacFlashAreaTest after executing query targetHost:"+targetHost+" CurrentTime:"+new Date());
        while(rset.next())
        {               
           String name = rset.getString(1);
           // Under JDBC, getDouble returns 0 for SQL NULL, so a missing size counts as 0 MB.
           double max_size = rset.getDouble(2);
           double cur_size = rset.getDouble(3);

           // The percentages are computed from the MB values. For example, 1024 MB used of a 4096
           // MB limit gives 25 used and 75 free. A zero limit gives Infinity or NaN from double
           // division, not an exception.
           double percent_used = (cur_size/(max_size))*100;
           double percent_free = 100 - (percent_used);
       
            ArrayList sub_msrs   = new ArrayList();

            sub_msrs.add(new Double(cur_size));
            sub_msrs.add(new Double(max_size));
            sub_msrs.add(new Double(percent_used));
            sub_msrs.add(new Double(percent_free));
            // Each destination name becomes its own descriptor, with its values in the order
            // declared by setMeasureCount.
            addNewMeasure(name, sub_msrs);
           }
                  // These are closed here and again in the finally block. Under JDBC, closing an
                  // already closed object has no effect.
                  rset.close();
                 stmt.close();
                 con.close();
      } catch( Exception e ) {

                  // Exceptions are only printed, so any destinations already passed to
                  // addNewMeasure are kept.
                  System.out.println("Exception Occured in OraRacFlashAreaTest.computeMeasures():"+e.toString());
                  e.printStackTrace();
      } 
	finally {
		try {   
                        if(rset != null  ) rset.close(); 
    			if(stmt != null  ) stmt.close(); 
    			if(con  != null  ) con.close(); 
		}catch(Exception e) { 
                         e.printStackTrace();
		}
	}
   }

	  public static void main(String args[]){

          // Runs one collection, using the command-line arguments as test parameters and an empty
          // hashtable.
          OraRacFlashAreaTest t= new  OraRacFlashAreaTest(args);
	  java.util.Hashtable h = new java.util.Hashtable();
	  t.computeMeasures(h);
	 }

}
