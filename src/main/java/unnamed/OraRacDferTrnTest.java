/*
 * Collects Oracle deferred-transaction data and deferred-call errors from one database and reports
 * them as two counts plus two lists of rows joined with a separator. The constructor reads the
 * connection parameters and loads a shared field separator. computeMeasures opens a connection via
 * ConnectionManager and checks the server version once. It then reads sys.deftran into ddMeasures
 * and the sys.deferror/sys.defcall join into err_ddMeasures, and passes the transaction and error
 * counts to addNewMeasure. The instance fields isFirstTime, isOracle18cAndAbove and msgLogCounter
 * carry state between calls, so once a server is found to be version 18 or later, every later run
 * skips it without connecting.
 */
package unnamed;
import com.eg.EgTesterInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class OraRacDferTrnTest extends GenericTest
{

	 /**
	  * Connection credentials and SID. The constructor turns a missing value, or the word NULL or
	  * none in any case, into an empty string.
	  */
	 private String username         ="";
	 private String password         ="";
	 private String oraSid           ="";
	
	/**
	 * Holds the rows of the deferred-transaction query, each with four fields joined by fieldSep.
	 * It is replaced by a new list near the start of every computeMeasures call.
	 */
	public ArrayList ddMeasures=new ArrayList();
	/**
	 * Holds the rows of the error query, each with ten fields joined by fieldSep. It is replaced
	 * only when the error section starts, so after an earlier return or exception it keeps the
	 * previous run's rows.
	 */
	public ArrayList err_ddMeasures=new ArrayList();
	/**
	 * Shared by all instances. It starts empty and is filled once from EgTesterInfo in the
	 * constructor, with syncLock guarding the load.
	 */
	private static String fieldSep = new String("");
	private static String syncLock = new String("sync");
	
	/**
	 * Cleared when servicename is missing, empty, NULL or none. It is passed together with
	 * serviceName to ConnectionManager.
	 */
	private boolean service = true;
	private String serviceName = "";
	/**
	 * Stays true until the version query returns a row, so the version check repeats on every run
	 * until one does.
	 */
	private boolean isFirstTime = true;
	/**
	 * Once set, every later computeMeasures call returns at its start, before any connection is
	 * made.
	 */
	private boolean isOracle18cAndAbove = false;
        /**
         * Throttles the version-18 notice. It is logged when the counter is 0 or above 5, then the
         * counter is reset to 0 and incremented, so repeated calls log on calls 1, 7, 13 and so
         * on.
         */
        private int msgLogCounter=0;


public OraRacDferTrnTest(String[] autopingArgs)
{
super(autopingArgs);

setMeasureCount(2);
   // The user key is read only when username is absent.
   username	= getValueForParam("username");
 if(username ==null )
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
  // An empty service name also turns service mode off, while the other parameters only become
  // empty strings.
  if( serviceName == null || serviceName.equalsIgnoreCase("NULL") || serviceName.equalsIgnoreCase("none") || serviceName.length() == 0)
     service = false;
 
    // Only true or yes, in any case, turns debug on. A missing value turns it off, and any other
    // value leaves the inherited flag unchanged.
    String _sdb_debug = getValueForParam("debug");
    if(_sdb_debug == null)
      debug = false;
    if(_sdb_debug != null && (_sdb_debug.equalsIgnoreCase("true") || _sdb_debug.equalsIgnoreCase("yes") ))
      debug = true;

         // Double-checked load: the outer test skips locking once the separator is set. The inner
         // test stops a thread that waited on the lock from loading the separator a second time.
         if(fieldSep.length()==0){
          synchronized(syncLock){
            if(fieldSep.length()==0){
              EgTesterInfo egTi = new EgTesterInfo("agent");
              fieldSep = egTi.getDDSeparator1();
            }
          }
        }
         needAgentlessDD = true;

}



public void computeMeasures(Hashtable hashtable) 	
{
	Connection 		   con 	  = null;
	Statement  	     	   stmt   = null;
	ResultSet 		   rset   = null;
	double				tCnt   = 0;

	String  		matchCountC 	="";
	String  		matchCountNC 	="";
	String  		tmp_Cmatch 	="";
	String  		tmp_NCmatch 	="";
		
	String  		ID 			="";
	String  		Id 	        ="";
	ddMeasures=new ArrayList();
	String        qry= "select deferred_tran_id, delivery_order, destination_list, to_char(start_time,'mm/dd/yyyy HH24:MI:SS') as Stime from sys.deftran order by start_time desc";
        String    errqry = "select a.deferred_tran_id as deferred_tran_id, a.origin_tran_db as origin_tran_db,  a.origin_tran_id as origin_tran_id, a.callno as callno, a.destination as destination,to_char(a.start_time,'mm/dd/yyyy HH24:MI:SS') as Stime, a.error_number as error_number, a.error_msg as error_msg,a.receiver as receiver,b.schemaname as schemaname, b.packagename as packagename, b.procname  as procname from sys.deferror a, sys.defcall b where a.deferred_tran_id = b.deferred_tran_id and a.callno = b.callno order by a.start_time";

try
{
		   System.out.println("OraRacDferTrnTest before getting connection targetHost:"+targetHost+" CurrentTime:"+new Date());
                   // Skips the database entirely once an earlier call has found version 18 or
                   // later.
                   if(isOracle18cAndAbove)
                   {
                       if(msgLogCounter > 5 || msgLogCounter == 0) {
                           logToErrorFile("INFO", entity+ " doesnot run from oracle version 18c onwards : ", "targetHost:" + targetHost+ " reportingName :" + reportingName+ " Port :" + portNo + " SID :"+oraSid);
                           msgLogCounter = 0;
                       }
                       msgLogCounter++;
                       return;
                   }
                   // A null connection ends the run with no measures added. The finally block then
                   // sees only nulls.
                   con = ConnectionManager.getOraClstrConn(entity,targetHost,portNo,oraSid,service,serviceName,username,password,debug);
                   if(con == null)
                   {
                      System.out.println("OraRacDferTrnTest connection is null targetHost:"+targetHost+" CurrentTime:"+new Date());
                        return;
                    }
                   System.out.println("OraRacDferTrnTest connection is established targetHost:"+targetHost+" CurrentTime:"+new Date());
 		  // If the statement cannot be created, the connection is closed and the run ends without
 		  // measures.
 		  try {
			  stmt = con.createStatement();
			}catch(Exception smq)	 {
				logToErrorFile("Error :","OraRacDferTrnTest Failed to Create Statement"+ " targetHost:" + targetHost+ " reportingName :" + reportingName+ " Port :" + portNo + " SID :"+oraSid,smq.toString());
				smq.printStackTrace();
                                closeConn(con);
                                return;
			}

                // Takes the major version as the text before the first dot. For example,
                // 19.0.0.0.0 gives 19 and sets the flag, while 12.2.0.1.0 gives 12. A non-numeric
                // prefix falls back to 8, which counts as below 18.
                if(isFirstTime) 
                {
                    String qry1 = "select version from v$instance";
                    int v_major = 8;
                    rset = stmt.executeQuery(qry1);    
                    if(rset != null && rset.next())
                    {
                       String version = rset.getString("version");
                       String v_tmp = (version.substring(0,version.indexOf(".")));
                       if(v_tmp != null)
                       {
                          try
                          {
                             v_major = Integer.parseInt(v_tmp);
                          }
                          catch(Exception exc)
                          {
                             v_major = 8;
                          }
                       }
                       if(v_major >= 18) isOracle18cAndAbove = true;
                       isFirstTime = false;
                    }
                }
                // Same throttled notice as at the start, but on the run that first detects version
                // 18 or later, the objects just opened must be closed before returning.
                if(isOracle18cAndAbove)
                {
                    if(msgLogCounter > 5 || msgLogCounter == 0) {
                        logToErrorFile("INFO", entity+ " doesnot run from oracle version 18c onwards : ", "targetHost:" + targetHost+ " reportingName :" + reportingName+ " Port :" + portNo + " SID :"+oraSid);
                        msgLogCounter = 0;
                    }
                    msgLogCounter++;
                   closeRset(rset);
                   closeStmt(stmt);
                   closeConn(con);
                   return;
                }
               // The version result set is closed before stmt is reused for the main query.
               closeRset(rset);
               rset = null;
		System.out.println("OraRacDferTrnTest statement is created targetHost:"+targetHost+" CurrentTime:"+new Date());
               System.out.println("OraRacDferTrnTest before executing query targetHost:"+targetHost+" CurrentTime:"+new Date());
		// The rows come newest first because the query orders by start_time descending.
		rset = stmt.executeQuery(qry);
                 System.out.println("OraRacDferTrnTest after executing query targetHost:"+targetHost+" CurrentTime:"+new Date());
                      while(rset.next())
			{
				// Counts every row returned, including rows whose fields are all blank.
				tCnt   = tCnt + 1;
				Id     = rset.getString("deferred_tran_id");
				String Dorder = rset.getString("delivery_order");
				String Dlist  = rset.getString("destination_list");
				String Stime  = rset.getString("Stime");

				// Null or blank columns become "-", so every row has four non-empty fields. For
				// example, Id 7.21, order 3 and a null destination list give 7.21, 3, - and the
				// start time, joined by fieldSep.
				if( Id 	  == null || Id.trim().length() 	  == 0 )     {Id = "-"; }
				if( Dorder == null || Dorder.trim().length() 	  == 0 )     {Dorder = "-"; }
				if( Dlist == null || Dlist.trim().length() 	  == 0 )     {Dlist = "-"; }
				if( Stime == null ||  Stime.trim().length() 	  == 0 )     {Stime = "-"; }
			
			      String dmVal = Id + fieldSep + Dorder + fieldSep + Dlist+ fieldSep +Stime;
			      ddMeasures.add(dmVal);
			}
		if( debug )
                        System.out.println("OraRacDferTrnTest: Number of transactions "+tCnt);

               closeRset(rset);
               rset = null;		
		// Exceptions from the error query are caught here and not passed to the outer handlers. A
		// failure leaves ddMeasures filled but adds no count measure, and the finally block still
		// closes resources.
		try{
                ArrayList ErrArr=new ArrayList();
                double eCnt = 0;
		String	ocnt    ="";
		String  dbname  =""; 
		String  origTr  =""; 
		String  callno	=""; 
		String  dest    ="";
		String  startime="";
		String  errnum	=""; 
		String  errmsg	=""; 
		String  recvr   =""; 
		String  schema  =""; 
                String  pckageName=""; 
		String  prcname	=""; 
		err_ddMeasures=new ArrayList();
		String  value="";
	        
               if( con == null)
                   {
                    System.out.println("OraRacDferTrnErTest connection is null");
                   }
               else
                   {

		if( stmt == null )
					stmt = con.createStatement();

                System.out.println("OraRacDferTrnTest before executing error query targetHost:"+targetHost+" CurrentTime:"+new Date());
		// Each error row is matched to its call in sys.defcall by transaction id and call number,
		// oldest first.
		rset = stmt.executeQuery(errqry);
                System.out.println("OraRacDferTrnTest after executing error query targetHost:"+targetHost+" CurrentTime:"+new Date());
                       while(rset.next())
				{
					eCnt  = eCnt + 1;
					Id	  = rset.getString("deferred_tran_id");
					callno   = rset.getString("callno");
					dest     = rset.getString("destination");
					startime = rset.getString("Stime");
					errnum	 = rset.getString("error_number");
					errmsg	 = rset.getString("error_msg");
					recvr    = rset.getString("receiver");
                                        schema   = rset.getString("schemaname");
					pckageName = rset.getString("packagename");
					prcname	 = rset.getString("procname");

					// Null or blank columns become "-", as in the transaction rows.
					if( Id 		== null ||  Id.trim().length() 		== 0 )   {Id = "-"; }
					if( callno	== null ||  callno.trim().length()	== 0 )  {callno = "-"; }
					if( dest	== null ||  dest.trim().length()	== 0 )  {dest = "-"; }
					if( startime	== null ||  startime.trim().length()	== 0 )  {startime = "-"; }
					if( errnum	== null ||  errnum.trim().length()	== 0 )  {errnum = "-"; }
					if( errmsg	== null ||  errmsg.trim().length()	== 0 )  {errmsg = "-"; }
					if( recvr	== null ||  recvr.trim().length()	== 0 )  {recvr = "-"; }
					if( pckageName	== null ||  pckageName.trim().length()	== 0 )  {pckageName = "-"; }
					if( schema	== null ||  schema.trim().length()	== 0 )  {schema = "-"; }
					if( prcname	== null ||  prcname.trim().length()	== 0 )  {prcname = "-"; }
 
			                // The field order is id, call number, destination, start time, error
			                // number, message, receiver, schema, package and procedure.
			                String dmErrVal = Id + fieldSep + callno + fieldSep + dest+ fieldSep +startime + fieldSep + errnum + fieldSep + errmsg+ fieldSep +recvr + fieldSep + schema+ fieldSep +pckageName + fieldSep + prcname ;
			                err_ddMeasures.add(dmErrVal);
				}
			 // These are closed before the measure is added. The finally block closes them again,
			 // and under JDBC closing an already closed object has no effect.
			 closeRset(rset);
                         closeStmt(stmt);
			 closeConn(con);                     

		// Both counts go into one measure list, transactions first and then errors, matching
		// setMeasureCount(2) in the constructor.
		ErrArr.add(new Double((double) tCnt));
		ErrArr.add(new Double((double) eCnt));
		addNewMeasure(ErrArr);
                   }
                       }catch (SQLException e) {
                        System.out.println("OraRacDferTrnErTest==>   Could not connect to the database: " + e.getMessage());
                       }catch (Exception e){ 
                       logToErrorFile("[OraRacDferTrnErTest] compute Measure()","Exception while uploading ",e.toString());
                       }  

	 }catch (SQLException e) {
		System.out.println("[OraRacDferTrnTest] Could not connect to the database: " + e.getMessage());
		e.printStackTrace(); 
  }catch (Exception e) {

		logToErrorFile("[OraRacDferTrnTest] compute Measure()","Exception while uploading ",e.toString());
		e.printStackTrace();

  } finally{
		// Runs on every exit from the outer try, including the early returns. The helpers accept
		// null and ignore failures.
		try { 
		        closeRset(rset);
                         closeStmt(stmt);
			 closeConn(con);
			}catch (Exception e) {  e.printStackTrace(); }
           }

  }


 	/**
 	 * Closes rset when it is not null and discards any exception, so cleanup paths need no try
 	 * block of their own.
 	 */
 	void closeRset(ResultSet rset )
	{
		try {
			if( rset != null ) {
				rset.close();
				}
				rset = null;
		} catch(Exception ex ) { rset = null; }

	}
 	/**
 	 * Closes stmt the same way, ignoring null and any exception from close.
 	 */
 	void closeStmt(Statement stmt )
	{
		try {
			if( stmt != null ) {
				stmt.close();
				}
				stmt = null;
		} catch(Exception ex ) { stmt = null; }

	}
 	/**
 	 * Closes con the same way, ignoring null and any exception from close.
 	 */
 	void closeConn(Connection con )
	{
		try {
			if( con != null ) {
				con.close();
				}
				con = null;
		} catch(Exception ex ) { con = null; }

	}

	
	/**
	 * Runs one collection, using the command-line arguments as test parameters and an empty
	 * hashtable.
	 */
	public static void main(String args[])
	{
    	OraRacDferTrnTest t = new OraRacDferTrnTest(args);
    	t.computeMeasures(new Hashtable());
  }

}
