/*
 * Base for testers that run WebAdapterTest instances. It stops tests that point at the same
 * shared-memory id, and it matches a host and port against a test's stored Listen entries, with *
 * as a wildcard.
 */
package unnamed;

import java.util.StringTokenizer;

public abstract class WebAdapterTester extends EgTester
{
	public WebAdapterTester(ThreadGroup tg,String strIn,String dir,EgMainAgent agent) 
	{
		super(tg,strIn,dir,agent);
	}

	/**
	 * Same four-part, 0 to 255 check as WebAdapterTest.isIpAddress.
	 */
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

	/**
	 * Keeps the first valid test for each shmId in array order, and stops and invalidates later
	 * ones. Each non-null element must be a WebAdapterTest because it is cast. Elements that are
	 * null, invalid or have shmId -1 are skipped. Example: shmIds 7, 7, 9 stop only the second.
	 */
	public void checkForUniqueTests(EgTest[] testObj)
	{
		if(testObj.length <= 1)
			return;

		for(int cnt = 0; cnt < testObj.length; cnt++)
		{
			if(testObj[cnt] == null 
				|| ((EgTest)testObj[cnt]).isValid == false
				|| ((WebAdapterTest)testObj[cnt]).shmId == -1) continue;

			for(int xCnt = cnt+1; xCnt < testObj.length; xCnt++)
			{
				if(testObj[xCnt] == null || 
					((EgTest)testObj[xCnt]).isValid == false || ((WebAdapterTest)testObj[xCnt]).shmId == -1) continue;

				if(((WebAdapterTest)testObj[cnt]).shmId == ((WebAdapterTest)testObj[xCnt]).shmId)
				{
					testObj[xCnt].stopTest();
					((EgTest)testObj[xCnt]).isValid = false;
				}
			}
		}
	}

	/**
	 * Matches when any Listen entry has this host and port, where * in either matches anything.
	 * Entries without ":" are null and match nothing.
	 */
	public boolean isMultiPortServer(String host, String port, WebAdapterTest apciTest)
	{
		if(apciTest.srvrAddress == null || apciTest.srvrAddress.length == 0)
		{
			return false;
		}

		for(int cnt = 0; cnt < apciTest.srvrAddress.length; cnt++)
		{
			if(apciTest.srvrAddress[cnt] != null && compareHost(host, apciTest.srvrAddress[cnt]) && comparePort(port, apciTest.srvrPorts[cnt]))
			{
				return true;
			}
		}
		return false;
	}
    
	/**
	 * Plain string equality, so a host name and its IP address do not match.
	 */
	private boolean compareHost(String host, String tempHost)
	{
		if(tempHost.equals("*"))
		{
			return true;
		}
		else
		{
			if(host.equals(tempHost))
			{
				return true;
			}
		}
		return false;
	}

	private boolean comparePort(String port, String tempPort)
	{
		if(tempPort.equals("*"))
		{
			return true;
		}
		else
		{
			if(port.equals(tempPort))
			{
				return true;
			}
		}
		return false;
	}
}
