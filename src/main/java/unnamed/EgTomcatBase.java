/*
 * Collects Tomcat and JVM metrics for a monitoring test in one of two modes chosen in the
 * constructor: JMX queries over the inherited beanServerConnection, or an HTTP GET of a JSP page
 * picked by the entity name. In JMX mode the first query for a node finds which server MBean
 * domain is among the configured domains and caches it in a static node-to-domain table, so later
 * instances for the same node skip the lookup. Each JMX method calls connect() and then
 * disconnect() in its finally block, so these methods can be called in any order. HTTP mode needs
 * the constructor to have built urlString, and reads the response on a ConnectionThread with a
 * two-minute limit. Readings that cannot be obtained are reported as -5.
 */
package unnamed;

import com.eg.EgSSL;
import com.eg.EgConfigInfo;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public abstract class EgTomcatBase extends EgJMXBase {

	/**
	 * Set true only when measurement_mode is "no" or "false" in any case; when it is missing or
	 * has any other value, the HTTP fields are set up instead.
	 */
	protected boolean viaJmx;
	private String ssl;
	private boolean isSsl;
	private String encryptPass;
	private String tomcatUser;
	/**
	 * Holds the encrypted form when encryptPass is true; getDataFromUrlConnection passes it
	 * through EgCrypt.decrypt before building the Basic header.
	 */
	private String tomcatPassword;
	private String url;
	private HttpURLConnection connection;
	private URL connectionUrl;
	/**
	 * Full request URL in HTTP mode, base address plus "/" plus the JSP path; stays null in JMX
	 * mode.
	 */
	private String urlString;
	private ConnectionThread connectionThread;
	protected int version;

	/**
	 * JMX domain for this instance; null until taken from nodeNameDomainMapping or found by
	 * findDomainName.
	 */
	String domain = null;
	/**
	 * Key into nodeNameDomainMapping, built as reportingName:portNo.
	 */
	String nodeName = null;
	/**
	 * Used as a set: each configured domain name is both key and value. Filled once by the static
	 * block.
	 */
	private static final HashMap configuredDomains = new HashMap();
	/**
	 * Shared by every instance; a node's entry is added on discovery and removed when connect()
	 * fails, which forces rediscovery on the next query.
	 */
	private static final Hashtable nodeNameDomainMapping = new Hashtable();

	// Lazily loaded class objects for the platform MXBean proxies
	static Class classLoadingMXBeanClass,threadMXBeanClass,runtimeMXBeanClass,memoryPoolMXBeanClass,
						 memoryMXBeanClass,garbageCollectorMXBeanClass;

	static {
		// Runs once when the class loads. A list such as "Catalina,Other" yields two keys, and
		// StringTokenizer skips empty tokens between commas. A null or empty list falls back to
		// the single domain Catalina.
		com.eg.EgTesterInfo egTesterInfo = new com.eg.EgTesterInfo("agent");
		String domainName = egTesterInfo.getJmxDomainName();
		if (domainName != null && domainName.length() >0){
			StringTokenizer st = new StringTokenizer(domainName,",");
			while (st.hasMoreTokens()) {
				String domain =st.nextToken();
				configuredDomains.put(domain,domain);
			}
		}else{
			System.out.println("[EgTomcatBase] - Not able to find the list of configured domain names, assigning default value");
			configuredDomains.put("Catalina","Catalina");
		}
	}

	/**
	 * nodeName is built after super(configParams) from the inherited reportingName and portNo.
	 */
	public EgTomcatBase(String configParams[]) {
		super(configParams);
		
		nodeName = reportingName + ":" + portNo;
		
		String measure_mode = getValueForParam( "measurement_mode" );
		if( measure_mode != null && (measure_mode.equalsIgnoreCase( "no" ) || measure_mode.equalsIgnoreCase( "false" )) ){
			viaJmx = true;
		}

		if( viaJmx ){
			// Only takes an already cached domain; if none is cached, domain stays null and
			// getResults or getTomcatVersion finds it on first use.
			if (domain == null && nodeNameDomainMapping.containsKey(nodeName)) {
				domain = (String) nodeNameDomainMapping.get(nodeName);
			}
		}else{

			ssl = getValueForParam("ssl");
			tomcatUser = getValueForParam("username");
			tomcatPassword = getValueForParam("password");
			url = getValueForParam("url");

			encryptPass = getValueForParam("encryptPass");

			// A missing user or "none" becomes an empty string, and an empty user later means no
			// Authorization header is sent.
			if ((tomcatUser == null) || (tomcatUser.equalsIgnoreCase("none")))
				tomcatUser = "";

			if ((tomcatPassword == null) || (tomcatPassword.equalsIgnoreCase("none")))
				tomcatPassword = "";

			if ((ssl != null) && ((ssl.equalsIgnoreCase("true")) || (ssl.equalsIgnoreCase("yes")))) {
				isSsl = true;
			}
			if ((encryptPass != null) && (encryptPass.equalsIgnoreCase("true"))) {
				tomcatPassword = EgCrypt.encrypt(tomcatPassword, true);
			}
			// The user name is URL-encoded before it is joined with the password in the header, so
			// "a b" becomes "a+b".
			tomcatUser = URLEncoder.encode(tomcatUser);
			if((url == null) || (url.length() <= 0) || (url.equalsIgnoreCase("none")) || (url.indexOf("://") <= -1)) {

				if (isSsl) {
					urlString = "https://" + targetHost;
				} else {
					urlString = "http://" + targetHost;
				}
				if ((portNo != null) && (!portNo.equalsIgnoreCase("null"))) {
					urlString = urlString + ":" + portNo;
				}
			} else {
				urlString = url;
				// For container apps, the container id is replaced by targetHost, but only when it
				// is found, ignoring case, after the first character of the URL.
				if(isContainerApp && (strContainerId != null) && (strContainerId.length() > 0)) {
					String temp = strContainerId.toLowerCase();
					if((urlString != null) && (urlString.toLowerCase().indexOf(temp) > 0)) {
						urlString = findAndReplaceInfoString(urlString, strContainerId, targetHost);
					}
				}
			}
			if (isSsl) {
				// enableSsl sets process-wide HttpsURLConnection defaults, so every later HTTPS
				// connection in the JVM uses them, not only this instance's.
				enableSsl();
			}
			
			String reqUrl = "";
			if(entity.equalsIgnoreCase("TomcatCacheTest"))
				reqUrl = "egtomcat/CacheCatalina.jsp";
			else if(entity.equalsIgnoreCase("TomcatThreadTest"))
				reqUrl = "egtomcat/ThreadpoolCatalina.jsp";
			else if(entity.equalsIgnoreCase("TomcatAppTest"))
				reqUrl = "egtomcat/CatalinaManager.jsp?extraMeasures=true";
			else if(entity.equalsIgnoreCase("TomcatConnectorTest"))
				reqUrl = "egtomcat/CatalinaGlobalReqProcessor.jsp";
			else if(entity.equalsIgnoreCase("TomcatJspTest"))
				reqUrl = "egtomcat/CatalinaJspMonitor.jsp";
			else if(entity.equalsIgnoreCase("TomcatServletTest"))
				reqUrl = "egtomcat/J2eeType.jsp";
			else if(entity.equalsIgnoreCase("JVMDetailsTest"))
				reqUrl = "egtomcat/JVMDetails.jsp";	
			else if(entity.equalsIgnoreCase("JVMGarbageTest"))
				reqUrl = "egtomcat/GarbageCollector.jsp";	
			else if(entity.equalsIgnoreCase("JVMMemoryTest"))
				reqUrl = "egtomcat/MemoryPool.jsp";		

			// The JSP path is appended even when a configured url already has a path.
			urlString = urlString + "/" + reqUrl;
				
		}
	}

	/**
	 * Connects and walks the server's domains in the order getDomains returns them, taking the
	 * first one found in configuredDomains. It stores that name in domain and in the shared map.
	 * If nothing matches, domain stays null. It never disconnects: getResults and getTomcatVersion
	 * call it before their own connect() and release the connection in their finally blocks.
	 * Exceptions are printed and swallowed.
	 */
	private void findDomainName() {

		String[] allMBeans = null;
		try {
			boolean isConnected = connect();
			if (isConnected) {
				allMBeans = beanServerConnection.getDomains();
				if (allMBeans == null || allMBeans.length < 0) {
					return;
				}
				boolean flag = false;
				for (int index = 0; index < allMBeans.length; index++) {
					String str = allMBeans[index];
					if(configuredDomains.containsKey(str)){
						flag = true;
						domain = str;
						nodeNameDomainMapping.put(nodeName,str);
						return;						
					}
				}
				return;		
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
  /**
   * Returns the ArrayList the ConnectionThread gathered, or an empty list on timeout or exception.
   * A non-200 status is only logged, and the thread's data is still returned.
   */
  protected ArrayList getDataFromUrlConnection()
  {
    ArrayList result = new ArrayList();
    try
    {
      this.connectionUrl = new URL(this.urlString);
      this.connection = ((HttpURLConnection)this.connectionUrl.openConnection());

      if (this.tomcatUser.length() > 0) {
        // With user admin and a password that decrypts to pw, the header value is Basic followed
        // by the Base64 of admin:pw.
        String encoded = com.eg.Base64Coder.encodeString(this.tomcatUser + ":" + EgCrypt.decrypt(this.tomcatPassword));

        this.connection.setRequestProperty("Authorization", "Basic " + encoded);
      }
      this.connection.connect();
      // The body is read by ConnectionThread; this method only reads its done, code and data
      // fields.
      this.connectionThread = new ConnectionThread(this.connection, false);
      int response_code = 0;
      boolean isTimedOut = false;

      // checkForTimeout returns true when the thread finished, so the branch below runs on
      // completion, not on timeout.
      isTimedOut = checkForTimeout(this.connectionThread);
      if (isTimedOut) {
        response_code = this.connectionThread.code;
        if (response_code != HttpURLConnection.HTTP_OK) {
          System.err.println("Error in Tomcat server ..." + response_code);
        }
        result = (ArrayList)this.connectionThread.data;
      }
    }
    catch (Exception e)
    {
      System.err.println("Exception in EgTomcatBase of getDataFromUrlConnection ..." + e.getMessage());
      e.printStackTrace();
    }finally{
    	// The connection is dropped in every case, including timeout and failure.
    	connectionThread = null;
    	if (connection != null) {
    		connection.disconnect();
    	}
    }
    return result;
  }
  
	/**
	 * Returns null when no domain can be found. Otherwise it returns a table mapping each matching
	 * MBean's component name to its own table of attribute name to value. The ObjectName is domain
	 * plus query: domain Catalina and query :type=ThreadPool,* give Catalina:type=ThreadPool,*.
	 */
	protected Hashtable getResults( String query ) {
		if (domain == null) {
			if (nodeNameDomainMapping.containsKey(nodeName)) {
				domain = (String) nodeNameDomainMapping.get(nodeName);
			} else {
				findDomainName();
			}
		}
		// A null return, unlike an empty table, tells the caller that domain discovery failed.
		if (domain == null) {
			System.out.println("[EgTomcatBase] - Unable to find the MBean domain for the Node :" + nodeName + "  & Entity :" + entity);
			return null;
		}

		Hashtable resultTable = new Hashtable();
		try {
			boolean isConnected = connect();
			if (isConnected) {
				ObjectName name = new ObjectName(domain + query);
				Set set = beanServerConnection.queryMBeans(name, null);
				Iterator setIter = set.iterator();
				while (setIter.hasNext()) {
					ObjectInstance oi = (ObjectInstance) setIter.next();
					ObjectName on = oi.getObjectName();
					String componentName = on.toString();

					// The key depends on the entity. Connector and thread tests keep the text
					// after the last '=', so a name ending name=http-8080 gives http-8080. The
					// other tests prefer a key property and fall back to the full name when it is
					// absent.
					if(entity.equalsIgnoreCase("TomcatConnectorTest") || entity.equalsIgnoreCase("TomcatThreadTest")){
						componentName = componentName.substring(componentName.lastIndexOf("=")+1);
					}else if(entity.equalsIgnoreCase("TomcatAppTest")){
						if(componentName.contains("path=")){
							componentName = on.getKeyProperty("path");
						}else if(componentName.contains("context=")){
							componentName = on.getKeyProperty("context");
						}
					}else if(entity.equalsIgnoreCase("TomcatJspTest")){
						if(componentName.contains("WebModule="))
							componentName = on.getKeyProperty("WebModule");
					}else if(entity.equalsIgnoreCase("TomcatServletTest")){
						if(componentName.contains("name="))
							componentName = on.getKeyProperty("name");
					}else if(entity.equalsIgnoreCase("TomcatCacheTest")){
						if(componentName.contains("type=WebResourceRoot")){
							// For a name laid out as
							// Catalina:type=WebResourceRoot,host=localhost,context=/app,name=Cache,
							// this takes the text from the first '/' up to the last ',', giving
							// /app.
							componentName = componentName.substring(componentName.indexOf("/"),componentName.lastIndexOf(","));
						}else{
							componentName = componentName.substring(componentName.lastIndexOf("=")+1);
						}
					}

					Hashtable dataTable = new Hashtable();
					MBeanInfo beanInfo = beanServerConnection.getMBeanInfo(on);
					MBeanAttributeInfo[] attrs = beanInfo.getAttributes();
					String attrName = "";
					String attrType = "";
					// Each attribute is read on its own, so an unreadable one is skipped rather
					// than ending the scan. A null value makes out.equals throw, which is caught,
					// so null values are skipped along with the text "null".
					for (int i = 0; i < attrs.length; i++) {
						try {
							attrName = attrs[i].getName();
							Object out = beanServerConnection.getAttribute(on, attrName);
							if (attrName.equals("null") || out.equals("null")) {
								continue;
							}
							dataTable.put(attrName, out);
						} catch (Exception e) {
							continue;
						}
					}
					// Two MBeans that reduce to the same component name leave only the later one
					// in the table.
					resultTable.put(componentName, dataTable);
				}
			} else {
				// On connect failure, both the instance and shared domain are cleared, so the next
				// call runs discovery again.
				domain = null;
				nodeNameDomainMapping.remove(nodeName);
			}
		} catch (Exception e) {
			System.out.println("Exception in TomacatBase server connection ..." + e.getMessage());
			e.printStackTrace();
		} finally {
			// This also releases a connection that findDomainName opened during discovery.
			disconnect();
		}
		return resultTable;
	}
	
	/**
	 * Reads class-loading, thread and runtime figures through platform MXBean proxies. Each
	 * reading has its own try, so a failed proxy or getter leaves only that value at its default.
	 * Returns a table with seven fixed keys holding Doubles, or an empty table when connect()
	 * fails.
	 */
	protected Hashtable getJvmTestDetails(){
		
		Hashtable jvmDeatilsTable = new Hashtable();
		
		try {
			
			boolean isConnected = connect();
			if(isConnected){
				double loadedClassCount = -5 , totalLoadedClassCount = -5 , 
						unloadedClassCount = -5 , totalStartedThreadCount = -5 , daemonThreadCount = -5 , threadCount = -5 ,
						deadlockedThreadCount = 0 , uptime = -5;	
				
				ClassLoadingMXBean classLoadingMXBean = null;
				try {	
					// The proxy interface class is loaded on first use and cached in the static
					// field; the assignment inside the ternary both stores it and passes it on.
					classLoadingMXBean = (ClassLoadingMXBean) ManagementFactory.newPlatformMXBeanProxy(beanServerConnection, ManagementFactory.CLASS_LOADING_MXBEAN_NAME,
								classLoadingMXBeanClass==null ? (classLoadingMXBeanClass = loadClassByName("java.lang.management.ClassLoadingMXBean")) : classLoadingMXBeanClass);
					
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
					e.printStackTrace();
				}
				
				ThreadMXBean threadMXBean = null;
				try {
					threadMXBean = (ThreadMXBean) ManagementFactory.newPlatformMXBeanProxy(beanServerConnection, ManagementFactory.THREAD_MXBEAN_NAME,
							threadMXBeanClass==null ? (threadMXBeanClass = loadClassByName("java.lang.management.ThreadMXBean")) : threadMXBeanClass);
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
					e.printStackTrace();
				}
				
				RuntimeMXBean runtimeMXBean = null;
				try {
					runtimeMXBean = (RuntimeMXBean) ManagementFactory.newPlatformMXBeanProxy(beanServerConnection, ManagementFactory.RUNTIME_MXBEAN_NAME,
							runtimeMXBeanClass==null ? (runtimeMXBeanClass = loadClassByName("java.lang.management.RuntimeMXBean")) : runtimeMXBeanClass);
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
					e.printStackTrace();
				}
				
				try {
					// If the proxy could not be created it is null, so this throws, is caught, and
					// the value stays -5.
					loadedClassCount = classLoadingMXBean.getLoadedClassCount();
				} catch (Exception e1) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e1.getMessage());
				}
				
				try {
					totalLoadedClassCount = classLoadingMXBean.getTotalLoadedClassCount();
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
				}
				
				try {
					unloadedClassCount = classLoadingMXBean.getUnloadedClassCount();
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
				}
				
				try {
					daemonThreadCount = threadMXBean.getDaemonThreadCount();
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
				}
				
				try {
					threadCount = threadMXBean.getThreadCount();
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
				}
					
				try {
					deadlockedThreadCount = threadMXBean.findMonitorDeadlockedThreads().length;
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
				}
				
				try {
					uptime = runtimeMXBean.getUptime();
				} catch (Exception e) {
					System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
				}

				jvmDeatilsTable.put("LoadedClassCount", new Double(loadedClassCount));
				jvmDeatilsTable.put("TotalLoadedClassCount", new Double(totalLoadedClassCount));
				jvmDeatilsTable.put("UnloadedClassCount", new Double(unloadedClassCount));
				jvmDeatilsTable.put("DaemonThreadCount", new Double(daemonThreadCount));
				jvmDeatilsTable.put("ThreadCount", new Double(threadCount));
				jvmDeatilsTable.put("DedlockThreads", new Double(deadlockedThreadCount));
				jvmDeatilsTable.put("Uptime", new Double(uptime));
			}
		} catch (Exception e) {
			System.out.println("Exception in EgTomcatBase of getJvmTestDetails" + e.getMessage());
			e.printStackTrace();
		}finally{
			disconnect();
		}
		return jvmDeatilsTable;
	}
	
	/**
	 * Builds one list per memory pool, keyed by pool name, plus entries for Heap Memory and
	 * Nonheap Memory. Each list holds used, free, init and pending-finalization count, in that
	 * order. An exception in the pool loop skips the heap and non-heap entries, and what was
	 * gathered so far is returned.
	 */
	protected Hashtable getJvmMemoryPoolDetails(){
		
		Hashtable memoryPoolTable = new Hashtable();
		ArrayList memoryPooldetailsList = new ArrayList();
		
		try {
			
			boolean isConnected = connect();
			if(isConnected){
				Set poolBeanSet = null;
				// The wildcard pattern matches every MemoryPool MBean the server registers.
				poolBeanSet = beanServerConnection.queryNames(new ObjectName("java.lang:type=MemoryPool,*"), null);
				
				long committed = -5, init = -5, max = -5, used = -5, free = -5;
				int objectsPendingForFinalization = -5;
				long heapUsed = -5, heapFree = -5, heapInit =-5, nonHeapUsed = -5, nonHeapFree = -5, nonHeapInit =-5;
				
				for(Iterator I = poolBeanSet.iterator(); I.hasNext();){
					ObjectName name = (ObjectName) I.next();
					MemoryPoolMXBean memoryPoolMXBean = (MemoryPoolMXBean) ManagementFactory.newPlatformMXBeanProxy(beanServerConnection, 
							name.toString(),memoryPoolMXBeanClass==null ? (memoryPoolMXBeanClass = loadClassByName("java.lang.management.MemoryPoolMXBean")) : memoryPoolMXBeanClass);
				
					ArrayList dataList = new ArrayList();
					if(memoryPoolMXBean != null){
						String poolName = memoryPoolMXBean.getName();			
						MemoryUsage usage = memoryPoolMXBean.getUsage();
						
						try {
							max = usage.getMax();
						} catch (Exception e) {
							max = -5;
						}
						
						try {
							used = usage.getUsed();
						} catch (Exception e) {
							used = -5;
						}
						
						try {
							committed = usage.getCommitted();
						} catch (Exception e) {
							committed = -5;
						}
						
						try {
							init = usage.getInit();
						} catch (Exception e) {
							init = -5;
						}
						
						// Free is committed minus used: 512 committed and 200 used give 312.
						free = committed - used;
						dataList.add(new Long(used));
						dataList.add(new Long(free));
						dataList.add(new Long(init));
						dataList.add(new Long(objectsPendingForFinalization));
						
						memoryPoolTable.put(poolName,dataList);	
					}
				}
				
				// The heap and non-heap figures come from the single MemoryMXBean after all pools
				// are read, reusing the committed variable.
				MemoryMXBean memoryMXBean= (MemoryMXBean) ManagementFactory.newPlatformMXBeanProxy(beanServerConnection, 
						ManagementFactory.MEMORY_MXBEAN_NAME,
						memoryMXBeanClass==null ? (memoryMXBeanClass = loadClassByName("java.lang.management.MemoryMXBean")) : memoryMXBeanClass);
						
				MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
				MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
				
				try {
					objectsPendingForFinalization = memoryMXBean.getObjectPendingFinalizationCount();
				} catch (Exception e) {
					objectsPendingForFinalization = -5;
				}
								
				try {
					heapInit = heapMemoryUsage.getInit();
				} catch (Exception e) {
					heapInit = -5;
				}
				
				try {
					heapUsed = heapMemoryUsage.getUsed();
				} catch (Exception e) {
					heapUsed = -5;
				}
				
				try {
					committed = heapMemoryUsage.getCommitted();
				} catch (Exception e) {
					committed = -5;
				}
				
				// Heap free follows the same rule as for pools: committed minus used.
				heapFree = committed - heapUsed;
				
				ArrayList list = new ArrayList();
				list.add(new Long(heapUsed));
				list.add(new Long(heapFree));
				list.add(new Long(heapInit));
				list.add(new Long(objectsPendingForFinalization));
				memoryPoolTable.put("Heap Memory",list);
				
				try {
					nonHeapInit = nonHeapMemoryUsage.getInit();
				} catch (Exception e) {
					nonHeapInit = -5;
				}
				
				try {
					nonHeapUsed = nonHeapMemoryUsage.getUsed();
				} catch (Exception e) {
					nonHeapUsed = -5;
				}
				
				try {
					committed = nonHeapMemoryUsage.getCommitted();
				} catch (Exception e) {
					committed = -5;
				}
				
				// Non-heap free is computed the same way, from the committed value read just
				// above.
				nonHeapFree = committed - nonHeapUsed;
				
				ArrayList list1 = new ArrayList();
				list1.add(new Long(nonHeapUsed));
				list1.add(new Long(nonHeapFree));
				list1.add(new Long(nonHeapInit));
				list1.add(new Long(objectsPendingForFinalization));
				memoryPoolTable.put("Nonheap Memory",list1);
				
			}
		} catch (Exception e) {
			System.out.println("Exception in EgTomcatBase of getJvmMemoryPoolDetails..." + e.getMessage());
			e.printStackTrace();
		}finally{
			disconnect();
		}
		return memoryPoolTable;
	}
	
	/**
	 * Maps each collector's name to a two-element list: cumulative collection count, then
	 * cumulative collection time. Either value is -5 when it cannot be read. Returns an empty
	 * table when connect() fails.
	 */
	protected Hashtable getJvmGarbageDetails(){
	
		Hashtable gcTable = new Hashtable();
		
		try {
			
			boolean isConnected = connect();
			if(isConnected){
				
				Set gcBeanSet = null;
				
				// The wildcard pattern returns one name per collector, and each gets its own
				// proxy.
				gcBeanSet = beanServerConnection.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null);
				for(Iterator I = gcBeanSet.iterator(); I.hasNext();){
					ObjectName ob = (ObjectName) I.next(); 
					
					GarbageCollectorMXBean gcMXBean = (GarbageCollectorMXBean) ManagementFactory.newPlatformMXBeanProxy(beanServerConnection, ob.toString(),
							garbageCollectorMXBeanClass==null ? (garbageCollectorMXBeanClass = loadClassByName("java.lang.management.GarbageCollectorMXBean")) : garbageCollectorMXBeanClass);
					
					if(gcMXBean != null){
						String lastgcStartTime = "";
						long lastgcDuration = -5, lastgcId = -5;
						
						ArrayList aList = new ArrayList();
						String name = gcMXBean.getName();
						long collectCnt = -5;
						try {
							collectCnt = gcMXBean.getCollectionCount();
						} catch (Exception e) {
							collectCnt = -5;
						}
						
						long collectTime = -5;
						try {
							collectTime = gcMXBean.getCollectionTime();
						} catch (Exception e) {
							collectTime = -5;
						}	
						aList.add(new Long(collectCnt));
						aList.add(new Long(collectTime));
						gcTable.put(name,aList);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in EgTomcatBase of getJvmGarbageDetails..." + e.getMessage());
			e.printStackTrace();
		}finally{
			disconnect();
		}
		return gcTable;
	}

  /**
   * Returns -5.0 instead of throwing: "12.5" gives 12.5, and "abc" or null, which makes
   * parseDouble throw, gives -5.0.
   */
  protected double parsingOfDouble(String value)
  {
    double result = -5.0D;
    try
    {
      result = Double.parseDouble(value);
    }
    catch (Exception e) {
      System.out.println("Exception occur in parseDouble");
      e.printStackTrace();
      result = -5.0D;
    }
    return result;
  }

  /**
   * Builds an SSL context with MyX509TrustManager as its only trust manager and no key managers.
   * It installs that context's socket factory and MyHostnameVerifier as the JVM-wide
   * HttpsURLConnection defaults. A failure is printed, and any default not yet replaced is left as
   * it was.
   */
  private void enableSsl()
  {
    EgSSL ssl = EgSSL.getInstance();
    ssl.enableSSL();
    SSLSocketFactory default_ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
    MyX509TrustManager xtm = null;
    try {
      xtm = new MyX509TrustManager();
      TrustManager[] mytm = { xtm };

      SSLContext ctx = SSLContext.getInstance("SSL");
      ctx.init((KeyManager[])null, mytm, new SecureRandom());
      SSLSocketFactory factory = ctx.getSocketFactory();
      HttpsURLConnection.setDefaultSSLSocketFactory(factory);
      HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
    }
    catch (Exception e)
    {
      System.out.println("Exception in EgTomcatBase of enableSsl ... " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Formats val with the given number of decimals, rounding half away from zero. At precision 0 it
   * adds or subtracts 0.5 and truncates, so 2.5 gives 3 and -2.5 gives -3. At precision 2, 3.14159
   * becomes 3.14659, which gives "3" and then the fraction .14.
   */
  public String round(double val, int precision)
  {
    if (precision <= 0) {
      return "" + (int)(val + (val > 0.0D ? 0.5D : -0.5D));
    }

    String result = "";
    if (val < 0.0D) {
      result = result + "-";
      val = -val;
    }

    double pow10 = Math.pow(10.0D, -precision);
    val += 0.5D * pow10;

    if (val > 1.0D) {
      result = result + (long)val;
      val -= (long)val;
    } else {
      result = result + "0";
    }

    if (val > 0.0D) {
      // Adding 1.0 before scaling keeps leading zeros in the fraction: 2.05 at precision 2 leaves
      // about 0.055, which scales to 105, and dropping the first digit gives "05".
      String decPart = "" + (long)((val + 1.0D) * Math.pow(10.0D, precision));
      result = result + "." + decPart.substring(1);
    }
    return result;
  }

  /**
   * Polls the thread's done flag and returns true as soon as it is set. Once the elapsed wait
   * reaches two minutes of EgConfigInfo.msecPerMin, it interrupts and stops the thread and returns
   * false. It also overwrites the inherited timeout field with that limit.
   */
  private boolean checkForTimeout(ConnectionThread t)
  {
    long timeElapsed = 0L;
    long timeToWait = 250L;
    this.timeout = (2L * EgConfigInfo.msecPerMin);

    while (true)
    {
      // Each wait is at least EgAgentCommon.minimumSleep, even when the remaining time is shorter.
      if (timeToWait < EgAgentCommon.minimumSleep)
        timeToWait = EgAgentCommon.minimumSleep;
      suspendForPeriod(timeToWait);

      if (t.done) {
        return true;
      }

      timeElapsed += timeToWait;
      if (timeElapsed >= this.timeout) {
        t.interrupt();
        Thread.currentThread(); Thread.yield();
        t.stop();
        return false;
      }
      // The next wait is cut to the remaining time, so with 100 ms left the next sleep is 100 ms,
      // unless minimumSleep raises it at the top of the loop.
      timeToWait = ((this.timeout - timeElapsed < timeToWait) ? this.timeout - timeElapsed : timeToWait);

      if (timeToWait <= 0L) {
        t.interrupt();
        Thread.currentThread(); Thread.yield();
        t.stop();
        return false;
      }
    }
  }

  /**
   * Sleeps until the computed end time even if interrupted: the interruption is printed and
   * sleeping resumes for whatever time is left.
   */
  private void suspendForPeriod(long sleepPeriod)
  {
    long startTime = System.currentTimeMillis();
    long endTime = startTime + sleepPeriod;
    while (sleepPeriod > 0L) {
      try {
        Thread.sleep(sleepPeriod);
      }
      catch (Exception ex) {
        System.out.println(ex);
      }
      sleepPeriod = endTime - System.currentTimeMillis();
    }
  }
  
  /**
   * Finds the domain the same way getResults does. It then reads a String attribute and parses the
   * text between the first '/' and the first '.', so "Apache Tomcat/9.0.41" gives 9. It returns -1
   * when no domain is found, connect() fails or the attribute is empty, and 6 when any exception
   * occurs, including a parse failure. The local version hides the protected field, which this
   * method never sets.
   */
  public int getTomcatVersion(String query,String jmxAttribute){
	  
	  int version = -1;
	  String versionStr = "";

		if (domain == null) {
			if (nodeNameDomainMapping.containsKey(nodeName)) {
				domain = (String) nodeNameDomainMapping.get(nodeName);
			} else {
				findDomainName();
			}
		}
		if (domain == null) {
			System.out.println("[EgTomcatBase] - Unable to find the MBean domain for the Node :" + nodeName + "  & Entity :" + entity);
			return version;
		}
		try {
			boolean isConnected = connect();
			if (isConnected) {
				ObjectName name = new ObjectName(domain + query);
				
				if(beanServerConnection != null)
					versionStr = (String) beanServerConnection.getAttribute(name, jmxAttribute);
				if(versionStr != null && versionStr.length() > 0){
					String testStr = versionStr.substring(versionStr.indexOf("/")+1,versionStr.indexOf("."));
					version = Integer.parseInt(testStr);
				}
			}else {
				domain = null;
				nodeNameDomainMapping.remove(nodeName);
			}
		} catch (Exception e) {
			version = 6;
		} finally {
			disconnect();
		}
		return version;
  }
  
  /**
   * ClassNotFoundException is turned into NoClassDefFoundError, an Error, so it passes through the
   * catch (Exception) blocks of the JVM methods that call this.
   */
  static Class loadClassByName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
