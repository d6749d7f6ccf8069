/*
 * Measures a WAP gateway by running the fakewap program against a URL and reading its output. The
 * constructor parses -host, -port, -url, -strict and -errorPattern into fields and builds the
 * result-set key. executeTest resets the three measures to -1 and calls testGateway. It then turns
 * the availability flags that testGateway sets into 0 or 100 and stores WML availability,
 * connection availability and response time under that key.
 */
package unnamed;

import java.io.BufferedReader;
import java.util.StringTokenizer;

public class WapTest  extends EgTest  {

    //measure index
    private int availabilityOfWMLIndex = 0;
    private int availabilityOfConnectionIndex = 1;
    private int responseTimeIndex = 2;
  
    //measure value
    double totalResponseTime = -1;
    int availabilityOfWML =100;
    int availabilityOfConnection =100;
    private String index;
   

    //Parameters
    private boolean WMLAvail =true;
    private boolean strict=false;
    private boolean connectionAvail=true;
	private String url=null;
	private String errorString=null;

	public static void main(String [] args) {
		WapTest test = new WapTest(args);
		test.executeTest();
    }

	public WapTest(String[] args) {
		super(args);
		numOutputFields = 3;
		
		// Fewer than six arguments ends the whole process. An option that lacks its value prints
		// usage and returns before index is built.
		if(args.length< 6) {
		     System.err.println("Usage:WapTest -host <host>-port <port> -url <url>-strict -errorPattern <error>");	
                System.exit(-1);
		}
		 

		 else {
            for (int i=0; i<args.length; i++) {
                if (args[i].equalsIgnoreCase("-host")) {
                    i++;
                    if(i>=args.length) {
                        System.err.println("Usage:WapTest -host <host>-port <port> -url <url>-strict -errorPattern <error>");
				        return;
                    }
                    targetHost = new String(args[i]);
                }else if (args[i].equalsIgnoreCase("-port")) {
				    i++;
                    if(i>=args.length) {
                        System.err.println("Usage:WapTest -host <host>-port <port> -url <url>-strict -errorPattern <error>");
				        return;
			        }
	                portNo = args[i];
                } else if (args[i].equalsIgnoreCase("-url")) {
				    i++;
				    if(i>=args.length) {
                        System.err.println("Usage:WapTest -host <host>-port <port> -url <url>-strict -errorPattern <error>");
                        return;
				    }
	                url = new String(args[i]); 
				}
				else if (args[i].equalsIgnoreCase("-strict")){
					strict = true;
				}
				else if (args[i].equalsIgnoreCase("-errorPattern")) {
				    i++;
				    if(i>=args.length) {
                        System.err.println("Usage:WapTest -host <host>-port <port> -url <url>-strict -errorPattern <error>");
                        return;
				    }
	                errorString = new String(args[i]); 
				}
		
			}	
		}
		 // Result-set key for this URL: siteName, both separators, then the URL.
		 index = new String(siteName+siteAndInfoSeparator+infoFieldSeparator+url);

			
 	}
    
   
    
    public boolean executeTest () {
		initTest();
		// Starting from -1 means a run where testGateway returns false reports -1 for all three
		// measures instead of the previous values.
		availabilityOfWML=-1;
		availabilityOfConnection =-1;
	    totalResponseTime = -1;
		boolean retVal =testGateway(targetHost, portNo, url);
		if(retVal) {
				if(!WMLAvail)
					availabilityOfWML=0;
				else 
					availabilityOfWML=100;
				if(!connectionAvail)
					availabilityOfConnection=0;
				else
					availabilityOfConnection=100;
				
				}	
			//This function sets the relevant values in the result set.
			addValueToResultSet(index,availabilityOfWMLIndex,availabilityOfWML);
			addValueToResultSet(index,availabilityOfConnectionIndex,availabilityOfConnection);
			// Response time stays -1 unless testGateway parsed it from the output.
			addValueToResultSet(index,responseTimeIndex,totalResponseTime);
			updateAllResultSets();
			return retVal;	
	}

	public boolean testGateway(String targetHost, String portNo,String url) {
		String lastLine=null;
		// Example: strict on, host g1, port 9201, pattern err and URL u give the command fakewap
		// -S -g g1 -p 9201 -e err u.
		String cmd = "fakewap ";
		if(strict)
			cmd=cmd+"-S ";
		String args3 = cmd+"-g "+targetHost+" -p "+portNo;
		if(errorString!=null)
		args3 = args3+" -e "+errorString;
		String args = args3 + " "+url;
		WMLAvail=true;
		connectionAvail = true;
		BufferedReader[] brs = executeProgram(args);
		
		// A null result means the program could not be run, and this is the only case that returns
		// false.
		if (brs==null) {
			errorMsg = "WapTest exception during execution";
			return false;
		}
		try {
			String line;
			// Reads stream index 2 to its end. A timeout or error message clears WMLAvail, a
			// failed connect reply clears connectionAvail, and the last line is kept for timing.
			while ((line=brs[2].readLine()) != null) {
    			if ((line.indexOf("Timeout while receiving from socket.")!=-1)||(line.indexOf("Received Error Message")!=-1))
					WMLAvail=false;
				if(line.indexOf("Receive WSP_ConnectReply failed") != -1)
					connectionAvail=false;
				lastLine=new String(line);
			}

			// The time comes from the last line only when both flags stayed true. The text after
			// its final comma, up to the first space, is parsed as a number. Example: a last line
			// ending in ", 1.25 more" gives 1.25.
			if(lastLine!=null&&WMLAvail&&connectionAvail) {
	  			StringTokenizer str3 = new StringTokenizer(lastLine,",");
				String str1=null;
				while(str3.hasMoreElements()) {
					str1=new String(str3.nextToken());
					}
					
				str1.trim();
				StringTokenizer str4 = new StringTokenizer(str1," ");
				totalResponseTime =(double)Double.parseDouble((new String(str4.nextToken())));
			}
			closeReader(brs[1]);
            closeReader(brs[2]);
            if (process != null)
                    destroy(process);
		}
		catch (Exception e) {
			// A parse or read failure still closes the streams and ends the process, and the
			// method then returns true. Availability is reported from the flags while the time
			// stays -1.
			closeReader(brs[1]);
            closeReader(brs[2]);
            if (process != null)
                    destroy(process);
		}	
		return true;
	
	
		
}
}
