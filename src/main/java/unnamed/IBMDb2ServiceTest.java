/*
 * Checks each configured DB2 database by opening a connection and running one query on it. For
 * each database it reports 100 when the query ran and 0 otherwise, plus the elapsed seconds, which
 * stay -5 when the query did not run. The constructor builds dbList, with the main database first
 * and the additional ones after it. It also builds a queryList holding one query per database by
 * position, padded with the default catalog query. computeMeasures walks dbList and pairs entry x
 * with query x.
 */
package unnamed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class IBMDb2ServiceTest extends GenericTest
{
    private static final int MEASURES_COUNT = 2;
    
    private String user = null;
    private String password = null;
    private String dbName = null;
    private String queryStmt = null;
    private String errorMsg="";
    private String additionalDb = "";
    ArrayList dbList = new ArrayList();
	ArrayList queryList = new ArrayList();
    public IBMDb2ServiceTest(String[] abc)
    {
        super(abc);
        setMeasureCount(2);

        this.user = getValueForParam("user");
        this.password = getValueForParam("password");
        this.dbName = getValueForParam("database");
        this.additionalDb = getValueForParam("additional_databases");
        String queryStrTmp = getValueForParam("query");
        this.queryStmt =  "SELECT TABSCHEMA, TABNAME, TYPE, COLCOUNT, KEYCOLUMNS, " + 
        		"KEYINDEXID, KEYUNIQUE " + 
        		"FROM SYSCAT.TABLES " + 
        		"WHERE TYPE = 'T'";
        // Any query other than "none" replaces the default catalog query.
        if(! queryStrTmp.equalsIgnoreCase("none"))
   		      this.queryStmt =  queryStrTmp;
        // null, "NULL" and "none" all mean no additional databases.
        if(this.additionalDb == null || this.additionalDb.equalsIgnoreCase("NULL") || this.additionalDb.equalsIgnoreCase("none"))
            this.additionalDb = "none";
    	// Every '|' in the query text becomes ','; this happens before the text is split into
    	// queries.
    	this.queryStmt = this.queryStmt.replace('|', ',');
    	
    	java.util.StringTokenizer st = null;
    	System.out.println("additionalDb::"+this.additionalDb);
    	// '|' is tried first as the list separator, then ','; with neither present, the whole
    	// value is one extra database.
    	if(this.additionalDb.indexOf("|") > -1)
    		st = new java.util.StringTokenizer(this.additionalDb,"|");
    	else if(this.additionalDb.indexOf(",") > -1)
    		st = new java.util.StringTokenizer(this.additionalDb,",");
    	String currentToken = "";
    	if( st != null )
    	{
    		   dbList.add( this.dbName );
    		   while(st.hasMoreTokens())
    		   {
    			   currentToken = st.nextToken();
    			   if(currentToken != null && (currentToken.trim().length() > 0) )
    				   dbList.add( currentToken.trim() );
    		   }
    	}
    	else
    	{
    		dbList.add( this.dbName );        
	        if(! this.additionalDb.equalsIgnoreCase("none") )
	      		   dbList.add( this.additionalDb );
    	}
    	
    	// '~#~' separates queries; it is turned into ';' and the text is split on ';', so
    	// semicolons already present also split, and empty pieces are dropped. Example: "Q1~#~Q2"
    	// gives two queries.
    	this.queryStmt = findAndReplaceString(this.queryStmt,"~#~",";" );
    	st = new java.util.StringTokenizer(this.queryStmt,";");                                                    
    	while(st.hasMoreTokens())
    		queryList.add(st.nextToken());
    	       
    	int querySetSize = queryList.size();           
    	int len = dbList.size();
    	String defaultQuery = "SELECT TABSCHEMA, TABNAME, TYPE, COLCOUNT, KEYCOLUMNS, " + 
        		"KEYINDEXID, KEYUNIQUE " + 
        		"FROM SYSCAT.TABLES " + 
        		"WHERE TYPE = 'T'";
    	// Queries beyond the number of databases are never run, because computeMeasures indexes by
    	// database.
    	while(querySetSize < len)
    	{		 
    	   queryList.add(defaultQuery);  // This is to handle the case when there is less number of queries in the command than define additionalDB's.
    	   querySetSize = queryList.size();
    	}			
    		
    }
    
    /**
     * Replaces every occurrence left to right, e.g. ("a~#~b~#~", "~#~", ";") gives "a;b;"; with no
     * occurrence the input comes back unchanged.
     */
    private String findAndReplaceString(String actualString,String frequentString, String replace) 
	{
	    StringBuffer returnString = new StringBuffer();
	    int startIndex = 0;
	    int frequentStringIndex = actualString.indexOf(frequentString);
	    while(frequentStringIndex > -1) 
	    {
	        returnString.append( actualString.substring(startIndex,actualString.indexOf(frequentString))+replace );
	        actualString = actualString.substring(actualString.indexOf(frequentString) + frequentString.length() , actualString.length() );
	        frequentStringIndex = actualString.indexOf(frequentString);
	    }
	    if(actualString.length() > 0)
	    	returnString.append(actualString);
	    return returnString.toString();
	}
     

    public void computeMeasures(Hashtable ht)
    {
        Connection dbConnection = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        DB2JdbcHelper db = null;
		try 
		{
			   System.out.println(this.entity + " :dbList:"+this.dbList+" targetHost:"+ targetHost +" reportingName :"+ reportingName +" Port :"+ portNo );
			   System.out.println(this.entity + " :queryList:"+this.queryList+" targetHost:"+ targetHost +" reportingName :"+ reportingName +" Port :"+ portNo );
			   for(int x = 0; x < this.dbList.size(); x++)
			   {
					   double value=0.0;
			           double duration=-5;

			           String db2DbName = (String)this.dbList.get(x);
			           String query     = (String)this.queryList.get(x);
			           
			           this.errorMsg="";
			           try 
			           {
		    	           // Timing starts before the connection is opened, so the duration covers
		    	           // connecting plus executing the query, without reading any rows; 1500
		    	           // ms gives 1.5.
		    	           long startTime = System.currentTimeMillis();
			        	   db = new DB2JdbcHelper(targetHost,portNo,user,password,db2DbName);
			        	   dbConnection = db.getConnection();
			        	   if(dbConnection == null)
			        	   {
			        		   System.out.println("Error in getting database connection");	
			        	   }			        	   
			        	   System.out.println(this.entity + " :db2DbName:"+db2DbName+" targetHost:"+ targetHost +" reportingName :"+ reportingName +" Port :"+ portNo );
			        	   System.out.println(this.entity + " :query:"+query+" targetHost:"+ targetHost +" reportingName :"+ reportingName +" Port :"+ portNo );
			        	   // With no connection, this database's row is still emitted, with value
			        	   // 0 and duration -5.
			        	   if(dbConnection != null)
			        	   {				        		   
						        try
						        {
						            stmt = dbConnection.createStatement();
						        }
				                catch(Exception e)
				                {				            	
				                    logToErrorFile("ERROR:",this.entity + " Failed to Create Statement targetHost :"+this.targetHost+" reportingName :"+ this.reportingName +" Port :"+ portNo,e.toString());
				                    db.closeStatement(stmt);
				                    db.closeConnection(dbConnection);
				                    e.printStackTrace();
				                }
						        
						        if(stmt != null)
						        {
				                resultSet = stmt.executeQuery(query);
				                long endTime = System.currentTimeMillis();
				                duration = ( (double)(endTime - startTime)/(double)1000 ) ;
				                value = 100;
						        }				                
			        	   }
			           }
			           catch (Exception se) 
			           {
			               // Any failure leaves value 0 and duration -5 for this database, and the
			               // loop continues with the next one.
			               this.errorMsg= se.toString();
			               logToErrorFile("ERROR", this.entity,"Error executing SQL query. "+this.errorMsg);
			               se.printStackTrace();
			           }
			           finally
			           {
			        	   // db is null here only if the helper constructor threw, and then
			        	   // there is nothing to close.
			        	   if(db != null)
			        	   {
			        		   db.closeResultSet(resultSet);
			        		   db.closeStatement(stmt);
			        		   db.closeConnection(dbConnection);
			        	   }
			           }
			           
			           ArrayList valueList = new ArrayList(MEASURES_COUNT);
			           valueList.add(new Double(value));
			           valueList.add(new Double(duration));
			   		   // Each database gets one row named after it, holding the value first and
			   		   // then the duration.
			   		   addNewMeasure(db2DbName,valueList);
			   }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Runs a single computeMeasures pass built from the command-line arguments.
     */
    public static void main(String args[])
    {
    	
    	IBMDb2ServiceTest obj = new IBMDb2ServiceTest(args);
    	obj.computeMeasures(new  Hashtable ());
    }
}
