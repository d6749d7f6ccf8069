/*
 * Ties a test to a web adapter config file by port and host IP. searchFiles scans egConfigDir
 * newest first, and openWebAdapterFile reads each webadapter file. The Listen line must hold an
 * entry matching thisPort and hostIpAddress; its host:port entries go into srvrAddress and
 * srvrPorts, and Shmid, Structures and Server_Type lines fill the shared-memory fields.
 * isFileExist later checks that the chosen file can still be opened and clears that state when it
 * cannot. getExclusiveAccess and deleteLockFile bracket work with a lock file created atomically
 * on disk.
 */
package unnamed;
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class WebAdapterTest extends EgTest 
{

	public String host;
	public String port;
	public int thisPort;
	public String serverType;
	public int shmId = -1;
	public int numStructures = 0;
	public String hostIpAddress ;
	public String fileName = null;
	public String lockFileName ;
	private File lock;

	public String[] srvrAddress;
	public String[] srvrPorts;

	/**
	 * Static, so one table, one hashtable and one Boolean are shared by every instance in the JVM.
	 */
	public static Properties serverSharedId = new Properties();
	public static Hashtable shmIdTestObjects = new Hashtable();
	public static Boolean lockForConfigChanges = new Boolean(true);

	public static void main(String args[]) 
	{
		// Needs at least eight arguments, that is four options each followed by a value.
		if(args.length < 8)
		{
			System.out.println("Usage:-  java WebAdapterTest  -host <host> -port <portNo> -period <period>-hostIp <hostIpAddress>");
			return;
		}

		WebAdapterTest wT = new WebAdapterTest(args);
		if(wT.searchFiles())
			System.out.println(wT.fileName);
		// Polls up to five times, five seconds apart, and stops early once isFileExist reports the
		// file gone.
		int cnt = 0;
		for(cnt = 0; cnt < 5; cnt++) {
		   if(!wT.isFileExist()) {
			  System.out.println("File is gone ..");
			  break;
		   }

		   System.out.println(" file exist.." + wT.fileName);

		   try{
		      Thread.sleep(5000);
		   }catch(InterruptedException exc){}
		}
	}

   
   public WebAdapterTest()
   {
	lockFileName = EgConfigInfo.webAdapterLockFile;
	lock = null;
   }

	public WebAdapterTest(String args[]) 
	{
		super(args);

		lockFileName = EgConfigInfo.webAdapterLockFile;
		lock = null;

		if(args.length<8) {
			System.out.println("Please pass 8 parametes in same order and datatype");
			System.out.println("Usage:- -host <host> -port <portNo>-period <period> -hostIp <hostIp>");
			return;
		}
		
		// Each recognized option takes the next argument as its value. -period and its value match
		// no branch and are passed over.
		for(int i=0;i<args.length;i++) {

			if( args[i].equalsIgnoreCase("-host") ) {
				i++;
				targetHost = args[i];
			}
			
			else if ( args[i].equalsIgnoreCase("-port") ) {
				i++;
				portNo = args[i];
		
				try {
					thisPort = Integer.parseInt(portNo);
				}
				catch(NumberFormatException e) {
					// A non-numeric port stops parsing here, so later options such as -hostIp stay
					// unset.
					System.out.println("Argument port is not a Number");
					e.printStackTrace();
					return;
				}
			}			

			else if(args[i].equalsIgnoreCase("-hostIp") ) {
				i++;
				hostIpAddress = args[i];
			}
		}
	}

	/**
	 * Sorts paths newest first because it compares the second file's modification time to the
	 * first's. The two Date fields are overwritten on every call and shared by every sort that
	 * uses this comparator.
	 */
	public static final Comparator DATE_COMPARE = new Comparator() 
	{
        private Date d1 = new Date();
        private Date d2 = new Date();

        public int compare(Object obj1, Object obj2) 
		{
                File file1 = new File( (String) obj1 );
                File file2 = new File( (String) obj2 );

                d1.setTime(file1.lastModified());
                d2.setTime(file2.lastModified());

                return d2.compareTo(d1);
        }
    };

	public boolean searchFiles() 
	{
		String fileList[] = null;

		boolean fileFound = false;

		// The directory path is joined to each name directly, so egConfigDir must end with a
		// separator. A null list throws.
		fileList = new File(egConfigDir).list();
		for(int i = 0; i < fileList.length; i++)
			fileList[i] = egConfigDir + fileList[i];
		// Because of the newest-first order, the most recently modified matching file wins when
		// several match.
		Arrays.sort(fileList,DATE_COMPARE);
		int cnt = 0;

		for(cnt = 0; cnt < fileList.length; cnt++) 
		{
			// Only names starting with webadapter are opened, and the loop stops at the first file
			// whose Listen line matches.
			if((new File(fileList[cnt]).getName().startsWith("webadapter")) && openWebAdapterFile(fileList[cnt]))
			{
				fileFound = true;
				break;
			}
		}
		return fileFound;
	}

	public boolean openWebAdapterFile(String file)
	{
		boolean entryFound = false;
		// The arrays are reset to empty first so a file without a Listen line keeps no addresses
		// from an earlier file.
		srvrAddress = new String[0];
		srvrPorts = new String[0];

		try
		{
			DataInputStream dtin = null;
			dtin = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

			String line = null;

			while( (line = dtin.readLine()) != null)
			{
				if(line.startsWith("Listen"))
				{
					String hostPort = line.substring(line.indexOf("=")+1);
					hostPort = hostPort.trim();

					StringTokenizer st = new StringTokenizer(hostPort, ",");
					String token = null;

					while(st.hasMoreTokens())
					{
						token = st.nextToken();

						if(parseToken(token))
						{
							entryFound = true;
							fileName = file;
							break;
						}
					}
					// No matching entry ends the read at once, so config lines after this Listen
					// line are not processed.
					if(!entryFound)
					{
						return false;			
					}
					st = null;
					st = new StringTokenizer(hostPort,",");

					int tokenCnt = st.countTokens();

					srvrAddress = new String[tokenCnt];
					srvrPorts = new String[tokenCnt];

					// A fresh tokenizer is used because the first one was partly consumed. Each
					// entry is split at its first colon, and one without a colon stores null in
					// both arrays.
					for(int cnt = 0; cnt < tokenCnt; cnt++)
					{
						token = st.nextToken();
						token = token.trim();

						int index = token.indexOf(":");

						if(index >= 0)
						{
							srvrAddress[cnt] = new String(token.substring(0,index));
							srvrPorts[cnt] = new String(token.substring(index+1));
						}
						else
						{
							srvrAddress[cnt] = null;
							srvrPorts[cnt] = null;
						}
					}
				} else {
					// Lines other than Listen, before or after it, go to getConfigDatas. Only
					// IOException is caught, so a non-numeric port or Shmid escapes to the caller.
					getConfigDatas(line);
				}
			}
			dtin.close();
		}
		catch(IOException e)
		{
			return entryFound;
		}
		return entryFound;
	}

	private void getConfigDatas (String line) {
		if(line.startsWith("Shmid="))
		{
			String shmidStr = line.substring(line.indexOf("=")+1);
		    // The text after = must be a whole integer with no spaces, otherwise
		    // NumberFormatException is thrown.
		    shmId = new Integer(shmidStr).intValue();
		} else if(line.startsWith("Structures=")) {
			String str = line.substring(line.indexOf("=")+1);
		 	numStructures = new Integer(str).intValue();
		} else if(line.startsWith("Server_Type=")) {
			serverType = line.substring(line.indexOf("=")+1);
		}
	}

	boolean parseToken(String token)
	{
		token = token.trim();
		int index = token.indexOf(":");

		// A token without ":" does not match; a non-numeric port throws NumberFormatException.
		if(index < 0)
			return false;
		String prt = token.substring(index+1);
		String hst = token.substring(0,index);
		int portNo = ((new Integer(prt))).intValue();

		hst = hst.trim();
		if(hst.equals("*") && portNo == thisPort)
		{
			return true;
		}
		else if(hst.equals("_default_") && portNo == thisPort)
		{
			return true;
		}
		else if(hst.equals("0.0.0.0") && portNo == thisPort)
		{
			return true;
		}
		else if(portNo == thisPort)
		{
			// Otherwise the host must equal hostIpAddress. A dotted IPv4 text is compared as text,
			// and anything else is resolved by DNS and its address compared. A failed lookup gives
			// false.
			if(isIpAddress(hst))
			{
				if(hst.equals(hostIpAddress))					
				{
					return true;
				}
				else
				{
					System.out.println("IPS dont match! "+hst+ " "+ hostIpAddress);
				}
			}
			else
			{
			  InetAddress addr = null;
			  String ipAddress = null;

			  try
			  {
			     addr = InetAddress.getByName(hst);
			  }
			  catch (UnknownHostException e)
			  {
				  System.out.println("getbyName error "+ hst +" "+e.toString());
				  return false;
			  }
			  ipAddress = addr.getHostAddress();

			  if(ipAddress != null && ipAddress.equals(hostIpAddress))
			  {
				return true;
			  }
			  else
			  {
			     System.out.println("NOT MATCHED FOR WEB ADAPTER!!!! "+ipAddress + " "+ hostIpAddress);
			  }
			}
		}
		else
		{
			System.out.println("Ports dont match "+portNo + " "+ thisPort);
		}

		return false;
	}

	public boolean isFileExist()
	{
		// With no parsed Shmid or no chosen file there is nothing to check. Existence is tested by
		// opening the file; on failure fileName, shmId, numStructures and serverType are reset, so
		// later checks return false at once.
		if(shmId  == -1 || fileName == null || fileName.length() == 0)
		   return false;
		else
		{
			boolean retValue = false;
			DataInputStream dtin = null;

			try
			{
				dtin = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
				retValue = true;
				dtin.close();
			}
			catch(Exception e)
			{
				fileName = null;
				retValue = false;
				shmId = -1;
				numStructures = -1;
				serverType = null;
			}
			return retValue;
		}
	}

	public boolean getExclusiveAccess()
	{	
		lock = new File(lockFileName);

		int cnt = 0;

	    	boolean f = false;

		EgDateInfo didate = new EgDateInfo();

		// createNewFile is atomic, so only one process can create the lock file. It makes up to
		// five tries two seconds apart, about ten seconds in all. deleteOnExit removes a held lock
		// if the JVM ends first.
		while((cnt < 5))
		{
			try
			{	
				f = lock.createNewFile();
				if(f)
					lock.deleteOnExit();
			}
			catch(Exception ex)
			{}

			if (f)
			{
				break;
			}
			sleepCurrentThread(2000L);
			cnt++;
		}

		// cnt reaches 5 only when every try failed; success breaks out with cnt at most 4.
		if(cnt == 5)
		{
			return false;
		}

		return true;
	}

	/**
	 * Sleeps the full time even when interrupted, by recomputing the time left against a fixed
	 * end.
	 */
	private void sleepCurrentThread(long timeOut)
	{
		long endTime = System.currentTimeMillis() + timeOut;
		while(timeOut > 0)
		{
			try
			{
				Thread.sleep(timeOut);
			}
			catch(InterruptedException ie)
			{}
			timeOut = endTime-System.currentTimeMillis();
		}
	}

	/**
	 * Requires an earlier getExclusiveAccess call, since lock is null otherwise.
	 */
	public void deleteLockFile()
	{
    		lock.delete();
		lock = null;
	}

	public void stopTest() {}


	public boolean isIpAddress(String ipAddressParam)
    {
    	StringTokenizer tokenizer=new StringTokenizer(ipAddressParam,".");
    	if(tokenizer.countTokens()!=4)
    		 return false;
		else
    	{
    		int arraySize=tokenizer.countTokens();
    		for(int i=0;i<arraySize;i++)
    		{	try
    			{	int ip=Integer.parseInt(tokenizer.nextToken());
    				if(ip>255 || ip<0)
    					return false;
    			}
    			catch(Exception e)
    			{
    				return false;
    			}
    		}
    	}
    	return true;
    }
}
