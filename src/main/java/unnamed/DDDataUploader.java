/*
 * Runs as a background thread that moves diagnosis records from the agent's "_DD" data files to
 * the manager. Each pass groups the files by the test name found before "#" or "_DD", reads a
 * burst of lines from the oldest file of each test, posts them through a ConnectionThread and, on
 * success, strips the sent lines from the head of that file. Counts of non-blank lines are cached
 * per file in ddcount.ini, keyed by full path, and files over maxLineCount lines or maxSize bytes
 * are trimmed or renamed with a "#" time stamp. In uploadToMgr and upload, data files are read and
 * rewritten while holding the Boolean monitor kept for their bare name in the static map
 * EgTest_DD.usedToSyncFileAccess. Manager address, SSL, proxy and encryption settings sit in
 * static fields that uploadData refreshes before each send, and the run loop sleeps a randomized
 * period unless non-empty data files remain after a successful pass.
 */
package unnamed;

import com.eg.EgManagerInfo;
import com.eg.IniFile;
import com.eg.EgInstallInfo;
import com.eg.EgConfigInfo;
import com.eg.EgTesterInfo;
import com.eg.EgDateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Most state is static and shared by all instances, so constructing a second instance overwrites
 * the connection settings of the first; burst mode, the line-count cache and the old-data and
 * user-test filters are per instance.
 */
public class DDDataUploader extends Thread{
	
	/**
	 * Its doWork() is called by the run loop once per stampPeriod, and stampPeriod also caps every
	 * sleep of that loop.
	 */
	private MainAgentHelper mah = null;
	
	/**
	 * Byte length above which a data file without "#" in its name is renamed with a time stamp;
	 * run replaces it with EgMainAgent.ddMaxSizePerFile at the start of every pass, before any
	 * upload.
	 */
	private static long maxSize = 5*1024*1024;
	private static boolean isDDEnabled = false;
	/**
	 * Settings read by getConnection; filled in the constructor and rewritten from the cluster
	 * helper or EgMainAgent at the start of each uploadData call.
	 */
	private static String mc_managerIP = null;
	private static String mc_managerPort = null;
	private static String mc_urlString = null;
	private static String mc_proxyHost = null;
	private static String mc_proxyPort = null;
	private static String mc_proxyUser = null;
	private static String mc_proxyPassword = null;
	private static boolean mc_useSSL = false;
	private static boolean mc_useProxy = false;
	private static boolean mc_authentication = false;
	private static boolean mc_isEncryptionRequired = false;
	private static Vector syncVector = new Vector();
	/**
	 * Lines per request; each run pass sets it to half of EgMainAgent.agentMaxBurst (50 gives 25),
	 * and checkForTimeout scales its timeout with it.
	 */
	private static int maxBurst=25;
	/**
	 * Lines per file read after a failed upload, until an upload succeeds again.
	 */
	private static int minBurst = 2;
	/**
	 * Limit on the characters of lines gathered in one uploadToMgr call; reaching it stops
	 * getLines early and marks the request with isMaxData.
	 */
	private static long maxBurstSize = 1000000;
	/**
	 * Most non-blank lines kept when removeLinesFromFile trims a file; copied from
	 * EgMainAgent.maxLineCount each pass.
	 */
	private static long maxLineCount = 3000;
	/**
	 * Floor for every sleep of the run loop; the constructor sets it from the data upload period
	 * and raises anything under 3000 ms to 3000.
	 */
	private static long minSleep = 10000L;
	/**
	 * Base period before jitter; it keeps the last computed value so findSleepPeriod can reuse it,
	 * and equals managerDownCheckTime after a failed pass.
	 */
	private static long sleepPeriod = 100000L;
	/**
	 * Ten-minute cap on the shortest measure period before findSleepPeriod divides it by six.
	 */
	public static long maxSleep = EgConfigInfo.msecPerMin*10;
	/**
	 * Copy of the last seen parent.measurePeriodForTest; an equal table lets findSleepPeriod reuse
	 * sleepPeriod without recomputing.
	 */
	private static Hashtable measureTimes = new Hashtable();
	private static long timeWhenManagerChangeOccured = 0;
	private static boolean managerChangeOccured = false;
	private static AgentClusterHelper agentClusterHelper = null;
	/**
	 * Manager chosen by the cluster helper; uploadData resolves it again while null and asks the
	 * helper again after a connect or socket failure.
	 */
	private static EgManagerInfo managerToReport = null;
	private static EgMainAgent parent = null;
	/**
	 * Base sleep after a failed upload, so an unreachable manager is retried about once a minute,
	 * give or take the jitter.
	 */
	public static long managerDownCheckTime = 60000L;
	/**
	 * With onePlus and oneMinus, getNextPeriod spreads a base period p over 0.9p to 1.1p.
	 */
	private static double randomizeFactor = 0.1;
	private static double onePlus = 1.0+randomizeFactor;
	private static double oneMinus = 1.0-randomizeFactor;
	public static long lastUpdated = 0;
	private static final int maxLinesAtOnce = 10;
	private static boolean canFileBeRemoved = true;
	
	/**
	 * Outcome of the last upload; when false, the next uploadToMgr call starts with minBurst lines
	 * per file.
	 */
	public boolean lastSuccess = true;
	public ArrayList slowTests = new ArrayList();
	public long slowRespTime = (long)(EgConfigInfo.msecPerMin * 0.4);
	/**
	 * Set after a failed upload so every test's lines go out in a request of their own; cleared
	 * only by a call of uploadToMgr in which no upload failed.
	 */
	boolean oneTestAtATime = false;
	/**
	 * Cache of non-blank line counts in section LINE_COUNT, keyed by the full path of each data
	 * file.
	 */
	public IniFile lineCount = new IniFile(EgInstallInfo.getInstallDir()+"/agent/config/ddcount.ini",true);
	/**
	 * Prefix of the cache keys; dataFolderLength lets updateLineCount cut a key back to a bare
	 * file name.
	 */
	public String dataFolder = EgInstallInfo.getInstallDir()+"/agent/data/";
	public int dataFolderLength = dataFolder.length();

	private com.eg.EgConfigInfo myconfigInfo;

	// user tests are not uploaded when the user test upload licence is missing
	private ArrayList userTests = new ArrayList();
	/**
	 * Recomputed at every run pass from eg_autoupgrade.ini, so changing the setting takes effect
	 * at the next pass.
	 */
	private boolean blockUserTests = false;
	
	/**
	 * Chosen once in the constructor by comparing the manager version with the version that
	 * supports GZIP.
	 */
	private boolean useGZIP = false;

	/**
	 * Read once at the start of run from the OLD_DATA section of eg_tests.ini; "yes" or "true" in
	 * any case sets blockOldData or logData.
	 */
	String skipOldData = "";
	String logOldData = "";
	boolean blockOldData =  false;
	boolean logData = false;
	/**
	 * Look-back in whole days; with blockOldData set, older records are dropped. An empty or
	 * unparsable setting gives 0.
	 */
	String lookBackDate = "0";
	int lookBackDateVal = 0;
	/**
	 * Parses the time stamp held in the eighth field of a record in checkForOldData.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
	EgDateInfo dateInfo = new EgDateInfo();
	/**
	 * Milliseconds per day, turning an age in milliseconds into whole days.
	 */
	long perDay = (24*60*60*1000L);

	/**
	 * Size of oldData.log above which the next entry overwrites the file instead of being
	 * appended.
	 */
	int fileMaxSize = 30*1024*1024;			// max size of file is 30 MB

	/**
	 * Sums the cached counts of every file of one test; unparsable values count as 0. The name
	 * must carry the same path prefix as the keys, as removeLinesFromFile passes it.
	 */
	public long getAllLineCountForTest(String name)
	{
		String[] allFiles = lineCount.getVariables("LINE_COUNT");
		long lineCountTotal = 0;

		long n;
		String str;
		for(int i=0;i<allFiles.length;i++)
		{
			// For "/d/Foo" both "/d/Foo_DD" and "/d/Foo#123_DD" match, while "/d/FooBar_DD" does
			// not.
			if(allFiles[i].startsWith(name+"_DD") || allFiles[i].startsWith(name+"#"))
			{
				str = lineCount.getValue("LINE_COUNT",allFiles[i]);
				n = 0L;
				try
				{
					n = Long.parseLong(str);
				}
				catch(Exception ex) { n = 0L;}
				lineCountTotal += n;
			}
		}
		return lineCountTotal;
	}

	/**
	 * Brings the cache in line with the bare file names in allNames: it removes entries whose file
	 * has gone, counts files that have no entry, and saves only when something changed.
	 */
	public void updateLineCount(ArrayList allNames)
	{
		String[] str = lineCount.getVariables("LINE_COUNT");

		boolean doSave = false;
		long val=0;
		int tmpI = 0;
		String tmpStr = "";
		for(int i=0;i<str.length;i++)
		{
			tmpStr = str[i];
			// Keys are full paths; cutting dataFolderLength characters leaves the bare name that
			// allNames holds.
			tmpI = tmpStr.indexOf(dataFolder);
			if(tmpI >= 0)
				tmpStr = tmpStr.substring(dataFolderLength);
			if(!allNames.contains(tmpStr))
			{
				lineCount.deleteValue("LINE_COUNT",dataFolder+tmpStr);
				doSave = true;
			}
		}

		// Read again after the deletions; only files with no entry are counted, and existing
		// entries keep their cached value.
		List allFiles = Arrays.asList(lineCount.getVariables("LINE_COUNT"));
		String val2;
		for(int i=0;i<allNames.size();i++)
		{
			val2 = (String)allNames.get(i);
			if(!val2.startsWith(dataFolder))
				val2 = dataFolder+val2;
			if(!allFiles.contains(val2))
			{
				// getLineCount returns -1 when the file cannot be read, and that -1 is stored as
				// the count.
				val = getLineCount(val2);
				lineCount.setValue("LINE_COUNT",val2,val+"");
				doSave = true;
			}
		}

		if(doSave)
			lineCount.saveFile();
	}

    /**
     * Sets the gzip mode and the sleep floor, then fills the static connection fields either from
     * the cluster helper's chosen manager or from EgMainAgent's manager address, SSL, proxy and
     * encryption settings.
     */
    public DDDataUploader(EgMainAgent parent,MainAgentHelper mah)
    {
    	lastUpdated = System.currentTimeMillis();

		myconfigInfo = parent.configInfo;

		this.mah = mah;
		EgTesterInfo testerInfo = new EgTesterInfo("agent");

		// GZIP bodies are used only if the manager version is at least the version the tester
		// reports as supporting it.
		if(testerInfo.getManagerVersion()>=testerInfo.getGZIPSupportedVersion())
		{
			System.out.println("Using Gzip Compression while uploading DD data to eG Manager");
			useGZIP = true;
		}

		minSleep = testerInfo.getDataUploadPeriod();
		if(minSleep<3000L) // can never be less
			minSleep = 3000L;
		if (EgInstallInfo.isClusterSupported){

			agentClusterHelper = AgentClusterHelper.getInstance();
			DDDataUploader.parent = agentClusterHelper.getParent();
			managerToReport = agentClusterHelper.getManagerToUpload();
			// Returning here leaves the connection fields as they were; uploadData tries to
			// resolve a manager again before each send.
			if(managerToReport==null)
				return;			//no managers provided
			mc_managerIP = managerToReport.getManagerIP();
			mc_managerPort = managerToReport.getManagerPort();

			// Desktop agents add "type=da" to the upload URL, and uploadData builds its URLs the
			// same way.
			if(EgMainAgent.isDesktopAgent())
				mc_urlString = managerToReport.getURL()+"com.eg.UploadDiagnosis?type=da";
			else
				mc_urlString = managerToReport.getURL()+"com.eg.UploadDiagnosis";
			mc_useSSL = managerToReport.isSSL();
			mc_isEncryptionRequired = managerToReport.isEncryptionRequired();

			mc_useProxy = EgMainAgent.isProxySet;
			if(mc_useProxy)
			{
				mc_proxyHost = EgMainAgent.proxyHost;
				mc_proxyPort = EgMainAgent.proxyPort;
				mc_proxyUser = EgMainAgent.proxyUsername;
				mc_proxyPassword = EgMainAgent.proxyPassword;
				mc_authentication = EgMainAgent.isAuthenticationRequired;
			}

		}else{
			// With no parent, the connection fields stay unset; uploadData then returns false for
			// every send.
			if(parent==null)
				return;
			DDDataUploader.parent = parent;
			mc_managerIP = EgMainAgent.mgrIp;
			mc_managerPort = EgMainAgent.port;

			if(EgMainAgent.isDesktopAgent())
				mc_urlString = new String(EgInstallInfo.urlPrefix+"//"+EgMainAgent.mgrIp+":"+EgMainAgent.port+com.eg.EgConfigInfo.egMgrUrl+"com.eg.UploadDiagnosis?type=da");
			else
				mc_urlString = new String(EgInstallInfo.urlPrefix+"//"+EgMainAgent.mgrIp+":"+EgMainAgent.port+com.eg.EgConfigInfo.egMgrUrl+"com.eg.UploadDiagnosis");

			// sslFlag is parsed as a Boolean, so only "true" in any case enables SSL.
			mc_useSSL = new Boolean(EgMainAgent.sslFlag).booleanValue();
			mc_useProxy = EgMainAgent.isProxySet;
			mc_isEncryptionRequired = EgMainAgent.isEncryptionRequired;
			if(mc_useProxy)
			{
				mc_proxyHost = EgMainAgent.proxyHost;
				mc_proxyPort = EgMainAgent.proxyPort;
				mc_proxyUser = EgMainAgent.proxyUsername;
				mc_proxyPassword = EgMainAgent.proxyPassword;
				mc_authentication = EgMainAgent.isAuthenticationRequired;
			}
		}

    }

    /**
     * Returns false, and records it in isDDEnabled, only when both the normal and the bad
     * frequency are zero.
     */
    private boolean isDdWorking()
	{
		if(EgMainAgent.normalFreq == 0 && EgMainAgent.badFreq == 0)
		{																				// both are zero, not allowed
			isDDEnabled = false;
			return false;
		}
		isDDEnabled = true;
		return true;
	}

	/**
	 * Returns false, telling run to start the next pass at once, as soon as one non-empty "_DD"
	 * file exists in the agent data folder.
	 */
	private boolean needToSleep()
	{
		String subFolder = com.eg.EgConfigInfo.egAgentDataDir;
		String[] allDataId = new File(subFolder).list();
		if(allDataId!=null && allDataId.length > 0)
		{
			File fileCheckFordD; String name; boolean flag=false; long datasize=0L;
			for(int j=0;j<allDataId.length;j++)
			{
				name = allDataId[j];
				// Same selection as uploadToMgr: the temporary copies made by performActualRemove
				// end in "_tmp" and are skipped.
				if(name.endsWith("_tmp") || !name.endsWith("_DD")) continue;
				fileCheckFordD = new File(subFolder+"/"+name);
				flag = fileCheckFordD.exists();
				datasize = fileCheckFordD.length();
				if(flag && datasize>0)
				{
					return false;		// need to burst
				}
			}
		}
		return true;
	}

	/**
	 * Picks the base sleep: a sixth of the shortest test measure period, capped at maxSleep.
	 * Returns two minutes while no periods are known, reuses sleepPeriod when the periods have not
	 * changed, and returns -1 when every value is null.
	 */
	private long findSleepPeriod()
	{
		if(EgMgrUpload.isRun)
		{
			// While EgMgrUpload runs, polls at one sixth of its period; a result of 0 becomes 1 ms
			// so the value stays positive.
			long valx = EgMgrUpload.sleepPeriod/6;									// much faster than normal
			if(valx <= 0)
				valx = 1;
			return valx;
		}


		Hashtable hash = parent.measurePeriodForTest;
		if(hash==null || hash.size()==0)
			return (EgConfigInfo.msecPerMin*2);							// wait for 2 minutes to get a tentative period for each component

		// The stored period is reused only if the last pass did not fail; after a failure
		// sleepPeriod holds managerDownCheckTime and must be recomputed.
		if(hash.equals(measureTimes))		// same tests
			if(sleepPeriod != managerDownCheckTime)
				return sleepPeriod;										// earlier one can still be used

		// The copy is taken before the scan, so the next call sees an equal table unless parent
		// changes it.
		measureTimes = (Hashtable)hash.clone();							// make a clone

		long minm = -1;
		Enumeration enu = hash.keys();
		while(enu.hasMoreElements())
		{
			String name = (String)enu.nextElement();
			Object objVal = hash.get(name);
			if(objVal == null)
				continue;
			Integer num = (Integer)objVal;
			long val2 = num.intValue();
			if(minm < 0)
				minm = val2;
			else
			{
				if(minm > val2)
				{
					minm = val2;
				}
			}
		}
		if(minm < 0)
			return -1;						// no legit time yet
		if(minm > maxSleep)
			minm = maxSleep;
		// Periods of 300000 and 60000 give 60000/6 = 10000; a lone 900000 is first capped to
		// 600000 and gives 100000.
		return minm/6;			// divided by 6
	}

	/**
	 * Sleeps until a fixed deadline in chunks of at most EgAgentCommon.maxSleep, recomputing the
	 * time left from the clock, so interrupts and early wake-ups do not shorten the total; a zero
	 * or negative time returns at once.
	 */
	private void sleepFor(long time)
	{
		long checkTime = System.currentTimeMillis()+time;
		long curTime = time;
		while(curTime>0L)
		{
				if(curTime > EgAgentCommon.maxSleep)			// sleep in chunks of at most EgAgentCommon.maxSleep
					curTime = EgAgentCommon.maxSleep;
				try{
					Thread.sleep(curTime);
				}catch(InterruptedException ex) {}
				long curTime2 = System.currentTimeMillis();
				curTime = checkTime - curTime2;
		}
	}

    /**
     * Loops forever: it reads the old-data settings once, then each pass refreshes the limits and
     * the user-test block, runs the helper's periodic work, uploads, and sleeps unless more data
     * is waiting.
     */
    public void run()
    {
		long lastCoreStampTime = 0;

		// load from eg_tests for skipping old data
		IniFile egTestsFile = new IniFile(EgConfigInfo.egAgentConfigDir+"eg_tests.ini");
		// Missing values become empty strings, so the flag checks below see neither "yes" nor
		// "true" and leave both filters off.
		skipOldData = egTestsFile.getValue("OLD_DATA", "SkipOldData");
		skipOldData = (skipOldData==null?"":skipOldData);
		logOldData = egTestsFile.getValue("OLD_DATA", "LogOldData");
		logOldData = (logOldData==null?"":logOldData);
		lookBackDate = egTestsFile.getValue("OLD_DATA","LookBack_Period_DiscardData");
		lookBackDate = ((lookBackDate==null || lookBackDate.trim().length()==0)?"0":lookBackDate);
		egTestsFile = null;
		try{
			lookBackDateVal = Integer.parseInt(lookBackDate);
		}catch(Exception e){
			lookBackDateVal = 0;
		}
		if(skipOldData!=null && ( skipOldData.equalsIgnoreCase("yes") || skipOldData.equalsIgnoreCase("true")) ){
			blockOldData =  true;
		}
		if(logOldData!=null && ( logOldData.equalsIgnoreCase("yes") || logOldData.equalsIgnoreCase("true")) ){
			logData =  true;
		}

		// One iteration is one pass; exceptions in either try block are logged and the loop goes
		// on.
		while(true)
		{
			maxSize = EgMainAgent.ddMaxSizePerFile;				// have to read each time because this parameter is not available initially, but comes later !!

			// following code will be read again and again because in some case the user may reset the ini file or may change access
			IniFile userTestsFile = new IniFile(EgConfigInfo.egAgentConfigDir+"eg_autoupgrade.ini");
			String allow = userTestsFile.getValue("MANAGER_COMMUNICATION","user_tests_upload");
			// Reset every pass, so removing or changing the setting unblocks user tests at the
			// next pass.
			blockUserTests = false;
			// The stored value is decoded with EgCrypt.olddecrypt; only a value decoding to "no"
			// in any case blocks, and the User_Tests variable names, decoded the same way, become
			// the test names whose lines upload() drops.
			if(allow!=null && EgCrypt.olddecrypt(allow).equalsIgnoreCase("no"))		// block !!
			{
				blockUserTests = true;
				userTests = new ArrayList();
				// load
				String[] strArr = userTestsFile.getVariables("User_Tests");
				if(strArr!=null)
				{
					for(int i=0;i<strArr.length;i++)
					{
						if(!userTests.contains(EgCrypt.olddecrypt(strArr[i])))
							userTests.add(EgCrypt.olddecrypt(strArr[i]));
					}
				}
			}
			
			try
			{
				long curTime = System.currentTimeMillis();
				// mah.doWork runs at most once per stampPeriod; the first pass always runs it
				// because lastCoreStampTime starts at 0.
				if(curTime - lastCoreStampTime >= mah.stampPeriod)
				{
					mah.doWork();
					lastCoreStampTime = curTime;
				}
			}
			catch(Exception pex) 
			{ 
				// A failing doWork is only logged; the upload below still runs in this pass.
				pex.printStackTrace();
				System.out.println("################################################## DDDataUploader exception "+pex.toString());
				parent.logToErrorFile("Warn","DDDataUploader","failed with "+pex.toString());
			}
			// Stays at minSleep if the block below throws before computing a period.
			long nextSleep = minSleep;

			try
			{
				long val = findSleepPeriod();
				// Copied from EgMainAgent every pass, so changes there apply from the next pass
				// on.
				maxLineCount = EgMainAgent.maxLineCount;
				maxBurstSize = EgMainAgent.ddMaxLineSize;
				maxBurst = (int)(EgMainAgent.agentMaxBurst*0.5);			// now for a file, we upload lines in 1/2 x "maxburst"

				boolean wassuccess = true;

				// A negative value skips uploading in this pass, and wassuccess stays true.
				if(val >= 0)
				{
					// The base period is never below minSleep: with minSleep 10000, a computed
					// 4000 becomes 10000.
					if(val > minSleep)
						sleepPeriod = val;
					else
						sleepPeriod = minSleep;

					wassuccess = uploadToMgr();
				}
				// After a failure the manager is presumed down, and the next sleep is based on
				// managerDownCheckTime.
				if(!wassuccess)										// failed, so a presumed manager down mode
					sleepPeriod = managerDownCheckTime;
				else
				{
					if(sleepPeriod < 0)
						sleepPeriod = minSleep;

				}

				// Skips the sleep only after a successful pass that left non-empty data files, so
				// backlogs drain without waiting.
				if(wassuccess && !needToSleep())
					continue;														// data still pending, so here we can burst

				// The jittered period is clamped to minSleep from below and to stampPeriod from
				// above, so doWork is not delayed past its own period.
				nextSleep = getNextPeriod(sleepPeriod);
				if(nextSleep < minSleep)
					nextSleep = minSleep;
				else if(nextSleep > mah.stampPeriod)
					nextSleep = mah.stampPeriod;
			}
			catch(Exception pex) 
			{
				// After an exception here the pass sleeps minSleep.
				pex.printStackTrace();
				System.out.println("################################## DDDataUploader 2exception "+pex.toString());
				parent.logToErrorFile("Warn","DDDataUploader","2failed with "+pex.toString());
			}

			// now sleep
			sleepFor(nextSleep);
		}
    }

    /**
     * With a random factor r, a base of 60000 gives 54000 + r*12000; the local maxSleep and
     * minSleep shadow the static fields of the same names.
     */
    public long getNextPeriod(long curval)
	{
		double maxSleep = curval*onePlus;
		double minSleep = curval*oneMinus;
		double periodSleep = minSleep + (EgMainAgent.getRandom()*(maxSleep-minSleep));
		return (long)periodSleep;
	}

    /**
     * Makes one upload pass over all data files and returns false when files existed but no upload
     * succeeded, including the case where every file was empty and nothing was sent.
     */
    private boolean uploadToMgr()
    {
		boolean isUploadSuccessful = true;

		String subFolder = com.eg.EgConfigInfo.egAgentDataDir;
		String name; File tmpFile;

		// DDDataFileFilter accepts only names ending in "_DD"; an empty or unreadable folder
		// counts as success.
		String[] allDataId = new File(subFolder).list(new DDDataFileFilter());
		if(allDataId==null || allDataId.length==0)
			return true;

		// Parallel lists for one request: the lines, and per file its full path, how many of its
		// lines were taken and whether the whole file should be deleted.
		ArrayList allLines = new ArrayList();
		ArrayList fileNames = new ArrayList();
		ArrayList lineNumbers = new ArrayList();
		ArrayList allFlags = new ArrayList();
		// totalBytesRead counts characters of every line read in this call and is not reset
		// between requests.
		int tmpI2, tmpI=0, totalBytesRead=0;
		String name2 = "";
		boolean isAnySuccess = false;
		int counterFailures = 0;
		// After a failed upload, the next call starts cautiously with minBurst lines per file.
		int burstUsed = maxBurst;
		// used to reduce the number of burst if the last upload failed
		if(!lastSuccess)
			burstUsed = minBurst;
		boolean hasAny = false;
		ArrayList upDateDataFiles = new ArrayList();
		
		for(int j=0;j<allDataId.length;j++)
		{
			name = allDataId[j];
			if(name.endsWith("_tmp") || !name.endsWith("_DD")) continue;			// only files ending with _DD are data files
			hasAny = true;
			upDateDataFiles.add(name);
		}		
		
		// Groups file names by test and records a time for each, from the number after "#" or else
		// from the file's last-modified time.
		ArrayList allTests = new ArrayList();
		Hashtable allDataFiles = new Hashtable();
		for(int m=0;m<upDateDataFiles.size();m++)
		{
			name = (String)upDateDataFiles.get(m);
			// "Foo#123_DD" gives test "Foo" and time 123, while "Foo_DD" gives "Foo" and its
			// modification time; an unparsable stamp gives time 0.
			tmpI2 = name.indexOf("#");
			name2 = name; 
			if(tmpI2 >= 0)
				name2 = name.substring(0,tmpI2);
			tmpI = name2.indexOf("_DD");								// so can be with #, or without #
			if(tmpI>=0)
				name2 = name2.substring(0,tmpI);
			if(!allTests.contains(name2))
				allTests.add(name2);
			Hashtable data = (Hashtable)allDataFiles.get(name2);
			tmpFile = new File(subFolder+"/"+name);
			long timeRead = 0L;
			tmpI2 = name.indexOf("#");			// get the new time stamp
			if(tmpI2 >= 0)
			{
				String str3 = name.substring(tmpI2+1);
				try{
					timeRead = Long.parseLong(str3);
				}catch(Exception ex) {}
			}
			else
				timeRead = tmpFile.lastModified();
			if(data==null)
			{
				data = new Hashtable();
				data.put(name,new Long(timeRead));
				allDataFiles.put(name2,data);
			}
			else
				data.put(name,new Long(timeRead));
		}
		totalBytesRead = 0;
		// drop the lock objects of files that are no longer present
		Enumeration enu = EgTest_DD.usedToSyncFileAccess.keys();
		while(enu.hasMoreElements())
		{
			String key = (String)enu.nextElement();
			if(key.indexOf("_DD") >= 0 && upDateDataFiles.contains(key))
				continue;
			EgTest_DD.usedToSyncFileAccess.remove(key);
		}
		// Refreshes the line-count cache before any file is read or trimmed.
		updateLineCount(upDateDataFiles);
		for(int m=0;m<allTests.size();m++)
		{
			Hashtable data = (Hashtable)allDataFiles.get((String)allTests.get(m));
			long[] times = new long[data.size()];
			Enumeration enuFiles = data.keys();
			int tmpjj=0;
			// Maps each time to its file names joined with "~", so files with equal times all
			// survive the sort below.
			Hashtable tmpHash = new Hashtable();
			while(enuFiles.hasMoreElements())
			{
				name = (String)enuFiles.nextElement();
				Long timeRead = (Long)data.get(name);
				times[tmpjj] = timeRead.longValue();
				if(tmpHash.containsKey(timeRead))
				{
					String str2 = (String)tmpHash.get(timeRead);
					tmpHash.put(timeRead,str2+"~"+name);
				}
				else
					tmpHash.put(timeRead,name);
				tmpjj++;
			}
			if(times.length > 1)
				Arrays.sort(times);
			ArrayList allsortedFiles = new ArrayList();
			// Rebuilds the file list in ascending time order; names sharing one time come out
			// together.
			for(int jjj=0;jjj<times.length;jjj++)
			{
				name = (String)tmpHash.get(new Long(times[jjj]));
				if(name != null)
				{
					StringTokenizer str2 = new StringTokenizer(name,"~");
					while(str2.hasMoreTokens())
						allsortedFiles.add(str2.nextToken());
				}
			}

			int sortedCount = allsortedFiles.size();
			if(sortedCount==0) continue;		// no data available
			// With two or more files, the newest is only recounted and trimmed to maxLineCount
			// under its lock, and deleted if empty; lines are read only from the oldest.
			if(sortedCount > 1)			// the newest file is only recounted and trimmed, not uploaded
			{
				String str = (String)allsortedFiles.get(sortedCount-1);
				String str2 = "";
				int tmpII = str.lastIndexOf("/");
				if(tmpII >= 0)
					str2 = str.substring(tmpII+1);
				else
				{
					tmpII = str.lastIndexOf("\\");
					if(tmpII >= 0)
						str2 = str.substring(tmpII+1);
					else
						str2 = str;
				}
				
				Boolean isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(str2);
				if(isInUse == null)
				{
					synchronized(EgTest_DD.usedToSyncFileAccess)
					{
						isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(str2);
						if(isInUse == null)
						{
							// A new Boolean gives each file its own monitor; Boolean.TRUE would be
							// one object shared by every file.
							isInUse = new Boolean(true);
							EgTest_DD.usedToSyncFileAccess.put(str2,isInUse);
						}
					}
				}
				synchronized(isInUse)
				{
					try{
						// The cache is keyed by full path, so the bare name is prefixed before
						// counting.
						if(!str.startsWith(dataFolder))
							str = dataFolder+str;
						removeLinesFromFile(str,0);
						tmpFile = new File(str);
						if(tmpFile.exists() && tmpFile.length() == 0)
							removeFile(tmpFile);
					}
					catch(Exception dfex) { }
				}
			}
			// upload from the oldest file of the test
			name = (String)allsortedFiles.get(0);
			// Same double-checked lookup as above: the map lock is taken only when no monitor
			// exists yet, and the lookup is repeated inside.
			Boolean isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(name);
			if(isInUse == null)
			{
				synchronized(EgTest_DD.usedToSyncFileAccess)
				{
					isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(name);
					if(isInUse == null)
					{
						isInUse = new Boolean(true);
						EgTest_DD.usedToSyncFileAccess.put(name,isInUse);
					}
				}
			}
			String fullName = subFolder.endsWith("/")?subFolder+name:subFolder+"/"+name;
			tmpFile = new File(fullName);
			// An empty oldest file is deleted and the test is skipped in this pass.
			synchronized(isInUse) 
			{
				if(tmpFile.exists() && tmpFile.length() == 0)
				{
					removeFile(tmpFile);
					continue;
				}
			}
			int[] returnLines = new int[1];
			ArrayList someLines = null;
			synchronized(isInUse)
			{
				// getLines returns at most burstUsed non-blank lines and stops early once the
				// call's character total reaches maxBurstSize; a missing or empty result deletes
				// the file.
				someLines = getLines(fullName,burstUsed,totalBytesRead,returnLines);
				if(someLines==null || someLines.size() == 0)
				{
					removeFile(tmpFile);
					continue;
				}
			}
			totalBytesRead += returnLines[0];
			int tmpint = someLines.size();
			int totalLineCount = 0;
			int currentBurstCount = allLines.size();
			// Takes lines until the request holds burstUsed lines; with burstUsed 12 and 10 lines
			// already queued, a file giving 5 contributes 2, and 2 is recorded as the number to
			// remove from its head.
			for(int kk=0;kk<tmpint;kk++)
			{
				allLines.add(someLines.get(kk));
				currentBurstCount++; totalLineCount++;
				if(currentBurstCount >= burstUsed) break;
			}
			// false means the file is trimmed by its count of sent lines, not deleted.
			allFlags.add(new Boolean(false));
			fileNames.add(fullName);
			lineNumbers.add(new Integer(totalLineCount));
			boolean isMaxData = false;
			if(totalBytesRead >= maxBurstSize)
				isMaxData = true;
			// A request is sent per test in one-test mode, when the queue reaches maxBurst lines,
			// or once the character limit is reached.
			if((oneTestAtATime) || (currentBurstCount >= maxBurst) || isMaxData)
			{
				boolean tmpflag = false;
				// With flag false, upload sends nothing and returns false, and only recounts and
				// trims the queued files.
				if(counterFailures >=3)			// do not store anything, purge data
					tmpflag = upload(allLines,fileNames,lineNumbers,allFlags,false,isMaxData);
				else
					tmpflag = upload(allLines,fileNames,lineNumbers,allFlags,true,isMaxData);
				lastSuccess = tmpflag;
				if(tmpflag)
				{
					isAnySuccess = true;
					// Success restores the full burst; failure drops to minBurst, switches to
					// one-test mode and ends the pass, leaving the remaining tests for later.
					burstUsed = maxBurst;
				}
				else
				{
					isUploadSuccessful = false;
					burstUsed = minBurst;
					oneTestAtATime = true;
					if(!isAnySuccess)
						counterFailures++;
				}
				allLines = new ArrayList(); fileNames = new ArrayList(); lineNumbers=new ArrayList();
				allFlags = new ArrayList();
				if(!tmpflag)
					break;
			}
		}

		// Sends whatever was queued but did not reach a send condition in the loop.
		if(allLines.size() > 0)
		{
			boolean isMaxData = false;
			if(totalBytesRead >= maxBurstSize)
				isMaxData = true;	
			boolean tmpflag = false;
			if(counterFailures >=3)			// do not store anything, purge data
				tmpflag = upload(allLines,fileNames,lineNumbers,allFlags,false,isMaxData);
			else
				tmpflag = upload(allLines,fileNames,lineNumbers,allFlags,true,isMaxData);	
			lastSuccess = tmpflag;
			if(tmpflag)
			{
				isAnySuccess = true;
			}
			else
			{
				isUploadSuccessful = false;
			}
		}
		// One-test mode ends only when no upload failed in this call.
		if(isUploadSuccessful)
			oneTestAtATime = false;
		if(!hasAny)
			return true;
		return isAnySuccess;
	}

	/**
	 * Sends the queued lines when flag is true, then on success removes the sent lines from each
	 * listed file, or on failure or when flag is false recounts each file and trims it to
	 * maxLineCount; returns whether the send succeeded.
	 */
	private boolean upload(ArrayList data,ArrayList fileNames,ArrayList lineNumbers,ArrayList flags,boolean flag,boolean isMaxData)
	{
		if(data==null || data.size()==0)
			return true;
		boolean sentSuccessfully = false;
		if(flag)
		{
			// The test name is the text before the first "$&$" of a line.
			if(blockUserTests)				// remove lines that pertain to user tests !!
			{
				List removeLines = new ArrayList();
				List removeTests = new ArrayList();
				for(int i=0;i<data.size();i++)
				{
					String line = data.get(i).toString();
					String testName = line.substring(0,line.indexOf("$&$"));
					if(userTests.contains(testName))
					{
						removeLines.add(line);
						removeTests.add(testName);
					}
				}
				// Blocked lines are removed only from the request; lineNumbers still counts them,
				// so after a successful send they are also removed from the files.
				data.removeAll(removeLines);
				if(removeTests.size() > 0)
					System.err.println("INFO : Following tests have been blocked to upload due to User License violation: "+removeTests);
			}
			// first send
			if(fileNames.size()==1)
			{
				sentSuccessfully = uploadData(data,isMaxData);
			}
			else
				sentSuccessfully = uploadData(data,isMaxData);
		}

		// now the lines need to be removed
		if(sentSuccessfully)
		{
			// Each file is changed under the monitor kept for its bare name, the same key
			// uploadToMgr uses.
			int tmpI = fileNames.size();
			for(int h=0;h<tmpI;h++)
			{
				String name = (String)fileNames.get(h);
				
				String name2 = "";
				int tmpII = name.lastIndexOf("/");
				if(tmpII >= 0)
					name2 = name.substring(tmpII+1);
				else
				{
					tmpII = name.lastIndexOf("\\");
					if(tmpII >= 0)
						name2 = name.substring(tmpII+1);
					else
						name2 = name;
				}

				Boolean isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(name2);
				if(isInUse == null)
				{
					synchronized(EgTest_DD.usedToSyncFileAccess)
					{
						isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(name2);
						if(isInUse == null)
						{
							isInUse = new Boolean(true);
							EgTest_DD.usedToSyncFileAccess.put(name2,isInUse);
						}
					}
				}

				Integer lineCount = (Integer)lineNumbers.get(h);
				int cntLn = lineCount.intValue();
				// A set flag deletes the whole file; otherwise the first cntLn non-blank lines,
				// the ones just sent, are removed.
				boolean isFlagSet = ((Boolean)flags.get(h)).booleanValue();
				if(isFlagSet)
				{
					synchronized(isInUse){
						try{
							removeFile(name);
						}
						catch(Exception dfex) { }
					}
				}
				else
				{
					synchronized(isInUse){
						try{
							removeLinesFromFile(name,cntLn);
							File file = new File(name);
							if(file.exists() && file.length() == 0)
							{
								removeFile(file);
							}
						}
						catch(Exception dfex) { }
					}
				}
			}
		}
		else
		{
			// not sent: recount the files and trim them to the allowed line count
			int tmpI = fileNames.size();
			// Nothing is removed here; each file is recounted and trimmed to maxLineCount so
			// unsent data cannot grow without bound.
			for(int h=0;h<tmpI;h++)
			{
				String name = (String)fileNames.get(h);
				
				String name2 = "";
				int tmpII = name.lastIndexOf("/");
				if(tmpII >= 0)
					name2 = name.substring(tmpII+1);
				else
				{
					tmpII = name.lastIndexOf("\\");
					if(tmpII >= 0)
						name2 = name.substring(tmpII+1);
					else
						name2 = name;
				}

				Boolean isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(name2);
				if(isInUse == null)
				{
					synchronized(EgTest_DD.usedToSyncFileAccess)
					{
						isInUse = (Boolean)EgTest_DD.usedToSyncFileAccess.get(name2);
						if(isInUse == null)
						{
							isInUse = new Boolean(true);
							EgTest_DD.usedToSyncFileAccess.put(name2,isInUse);
						}
					}
				}
				synchronized(isInUse)
				{
					try{
						removeLinesFromFile(name,0);
						File file = new File(name);
						if(file.exists() && file.length() == 0)
						{
							removeFile(file);
						}
					}
					catch(Exception dfex) { }
				}
			}
		}
		return sentSuccessfully;
	}

	/**
	 * Deletes the file if it exists; errors and the result of delete are ignored.
	 */
	public void removeFile(File tmpFile)
	{
		try{
			if(tmpFile.exists())
			{
				tmpFile.delete();
			}
		}
		catch(Exception ex) {}
	}

	public void removeFile(String pathName)
	{
		try{
			File tmpFile = new File(pathName);
			if(tmpFile.exists())
			{
				removeFile(tmpFile);
			}
		}
		catch(Exception ex) {}
	}

	/**
	 * With lineCnt1 0 it only recounts the file and takes the test's total from the cache;
	 * otherwise it drops that many lines from the head. Either way it then trims the file if the
	 * count exceeds maxLineCount and, if the file is still larger than maxSize, renames it with a
	 * time stamp.
	 */
	private void removeLinesFromFile(String name,long lineCnt1)
	{
		long lineCnt = -1L;

		// first quickly remove from cache
		if(lineCnt1 == 0)
		{
			// A count of 0 or -1 (unreadable) removes the cache entry instead of storing it.
			long count2 = getLineCount(name);
			if(count2 > 0)
				lineCount.setValue("LINE_COUNT",name,count2+"");
			else
				lineCount.deleteValue("LINE_COUNT",name);
			lineCount.saveFile();
			String name2 = name;
			// The test name is what precedes "_DD" and then "#", keeping the path prefix, so
			// getAllLineCountForTest sums every file of the test.
			int tmpI  = name2.indexOf("_DD");
			if(tmpI >= 0)
			{
				name2 = name.substring(0,tmpI);
				tmpI = name2.indexOf("#");		// can have date or not !!
				if(tmpI >= 0)
					name2 = name2.substring(0,tmpI);
			}
			lineCnt = getAllLineCountForTest(name2);
		}
		else
		{
			// Returns the lines left, or -1 if the rewrite failed; both 0 and -1 remove the cache
			// entry and end the method below.
			lineCnt = performActualRemove(name,lineCnt1);
			if(lineCnt > 0)
				lineCount.setValue("LINE_COUNT",name,lineCnt+"");
			else
				lineCount.deleteValue("LINE_COUNT",name);
			lineCount.saveFile();
		}

		if(lineCnt <= 0)
			return;
		else
		{
			// The excess is cut from the head of this file: with a total of 3500 and a limit of
			// 3000, its oldest 500 lines go, and a file with fewer lines is emptied and deleted.
			if(lineCnt > maxLineCount)
			{
				performActualRemove(name,lineCnt-maxLineCount);
				long count2 = getLineCount(name);
				if(count2 > 0)
					lineCount.setValue("LINE_COUNT",name,count2+"");
				else
					lineCount.deleteValue("LINE_COUNT",name);
				lineCount.saveFile();
				File allFile3 = new File(name);
				if(count2==0) 
				{
					removeFile(allFile3);
					return;
				}
				else if(allFile3.exists() && allFile3.length()==0)
				{
					removeFile(allFile3);
					return;
				}
			}
			File allFile2 = new File(name);
			long fileLength = 0;
			if(allFile2.exists())
				fileLength = allFile2.length();
			// Only a file without "#" is renamed, so a file that already has a time stamp keeps
			// growing under its name.
			if(fileLength > maxSize)
			{
				if(name.indexOf("#") < 0)
				{
					// file too large: rename it with a time stamp
					int tmpi = name.indexOf("_DD");
					String name3 = name;
					if(tmpi >= 0)
						name3 = name.substring(0,tmpi);
					// "/d/Foo_DD" becomes "/d/Foo#<current millis>_DD", and its cache entry moves
					// to the new key.
					name3 = name3+"#"+System.currentTimeMillis()+"_DD";
					EgInstallInfo.fileRename(name,name3);
					String val2 = lineCount.getValue("LINE_COUNT",name);
					lineCount.deleteValue("LINE_COUNT",name);
					lineCount.setValue("LINE_COUNT",name3,val2);
				}
			}
		}
	}

	/**
	 * Rewrites the file without its first lineCnt non-blank lines: the rest goes to name+"_tmp",
	 * which is copied back over the original and deleted. Returns the lines kept, or -1 on
	 * failure; a negative lineCnt keeps every line.
	 */
	private long performActualRemove(String name,long lineCnt)
	{
		String subName = name+"_tmp";
		File tmpFile = new File(subName);
		PrintWriter out = null;String line = "";
		BufferedReader in = null;
		int lineNumber=0;
		long actualLines = 0;
		boolean copying = false;
		try{
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFile),"UTF-8"),true);
			lineNumber = 0;
			in = new BufferedReader(new InputStreamReader(new FileInputStream(name),"UTF-8"));
			while((line = in.readLine()) != null)
			{
				// Blank lines are dropped and not counted, matching the counting in getLines and
				// getLineCount, so the lines removed are the lines that were sent.
				if(line.trim().length() == 0)
					continue;
				if(lineCnt >= 0 && lineNumber < lineCnt)
				{
					// do not add to new file
				}
				else
				{
					actualLines++;
					out.println(line);
				}
				lineNumber++;
			}
			out.close();
			in.close();
			// A PrintWriter reports write errors only through checkError, so a failed write
			// becomes an exception here.
			if(out.checkError())
				throw new IOException("could not write "+subName);
			// copy the remaining lines back over the original file
			copying = true;
			// fileCopy throws a RuntimeException on failure, which the catch below handles with
			// copying set.
			fileCopy(subName,name);
			removeFile(subName);
			return actualLines;
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			try{
				if(out!=null)
					out.close();
			}catch(Exception ex2) {}
			try{
				if(in!=null)
					in.close();
			}catch(Exception ex2) {}
			// If the copy back failed, the original may be half written, so the temporary file
			// with the complete remaining lines replaces it.
			if(copying)
			{
				// the original may be partly written, so put the complete remaining lines in its place
				File orig = new File(name);
				orig.delete();
				tmpFile.renameTo(orig);
			}
			else
				removeFile(subName);			// remove tmpFile, else can keep on increasing the size
			return -1;
		}
	}

	/**
	 * Overwrites destName with the lines of srcName in UTF-8 and throws a RuntimeException if
	 * reading or writing fails.
	 */
	private void fileCopy(String srcName,String destName)
	{
		BufferedReader in = null; PrintWriter out = null;
		try{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(srcName),"UTF-8"));
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(destName),"UTF-8"));
			String line = null;
			while((line = in.readLine())!=null)
				out.println(line);
			in.close(); out.close();
			if(out.checkError())
				throw new IOException("could not write "+destName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			try{
				if(in!=null)
					in.close();
			}catch(Exception ex2) {}
			if(out!=null)
				out.close();
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Reads up to `contiguous` non-blank lines from the head of the file and puts their character
	 * count in returnLines[0]; returns null if the file is missing or cannot be read.
	 */
	private ArrayList getLines(String name,int contiguous,int totBytesAlreadyRead,int[] returnLines)
	{
		File file = new File(name);
		if(!file.exists())
			return null;
		BufferedReader in = null; String line = null;
		ArrayList allLines = new ArrayList();
		int lineCount = 0; int totalChars = 0;
		try{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
			while((line = in.readLine())!=null)
			{
				if(lineCount > contiguous)
				{
					//skip
				}
				else
				{
					if(line.trim().length() == 0)
						continue;
					allLines.add(line);
					totalChars += line.length();
					lineCount++;
				}
				// Stops once `contiguous` lines are collected.
				if(lineCount == contiguous)
					break;
				// The check comes after a line is added, so the limit can be passed by one line:
				// with 999,900 already read, a 150-character line is taken and reading stops at
				// 1,000,050.
				if((totBytesAlreadyRead + totalChars) >= maxBurstSize)
					break;			// will be handled in later passes
			}
			returnLines[0] = totalChars;
			in.close();
			in = null;
			return allLines;
		}
		catch(Exception ex)
		{
			returnLines[0] = 0;
			try{
				if(in != null)
					in.close();
			}catch(Exception ex2) {}
			return null;
		}
	}

	/**
	 * Counts non-blank lines in UTF-8; returns -1 if the file is missing or unreadable.
	 */
	private int getLineCount(String name)
	{
		BufferedReader in = null;String line = null; int count = 0;
		try{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(name),"UTF-8"));
			count = 0;
			while((line = in.readLine())!= null)
			{
				if(line.trim().length() == 0)
					continue;
				count++;
			}
			in.close();
			in = null;
			return count;
		}
		catch(Exception ex) 
		{
			try{
				if(in!=null)
					in.close();
			}catch(Exception ex2) {}
			return -1;
		}
	}

	/**
	 * Appends one time-stamped line to oldData.log; when the existing file has more than
	 * fileMaxSize bytes available to read, it is overwritten instead. Errors are only printed.
	 */
	public void logOldData(String dataStr){
		boolean append = true;
		try{
			String fileName = EgInstallInfo.getInstallDir()+"/agent/logs/oldData.log";
			File logFile = new File(fileName);
			if(logFile.exists()){
				FileInputStream fis = new FileInputStream(logFile);
				try{
					if(fileMaxSize < fis.available())
						append = false;
				}finally{
					fis.close();
				}
			}
			PrintWriter pw = new PrintWriter(new FileWriter(fileName, append));
			String strDate = new Date().toString();
        	pw.write("DDD Data :: "+strDate+" : "+dataStr);
	    	pw.write("\n");
        	pw.flush();
        	pw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns false, and logs the record if logData is set, when the record's time stamp is more
	 * than lookBackDateVal whole days before the current UTC time; records with 8 or fewer fields
	 * are kept.
	 */
	private boolean checkForOldData(ArrayList data){
		if(data != null && data.size() > 8 ){
			// The eighth field holds the time stamp parsed with sdf.
			String dddDataDate = (String)data.get(7);
			long currentUtcTime = dateInfo.egetUTCDate(true);
			long ddDataTime = -1;
			try{
				Date date = sdf.parse(dddDataDate);
				ddDataTime = date.getTime();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Integer division floors the age: 36 hours gives 1 day, kept when the look-back is 1
			// and dropped when it is 0. An unparsable stamp leaves ddDataTime at -1, so the age is
			// huge and the record is dropped.
			long actualDiffDay = (currentUtcTime - ddDataTime)/perDay;
			try{
				int actualIDiffDay = (int)actualDiffDay;
				if( (int)actualIDiffDay <= lookBackDateVal )
					return true;
				if(logData){
					logOldData(""+data);
				}
				return false;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Records of 8 or fewer fields are kept without any check.
		return true;
	}

	/**
	 * Builds the records, resolves the target manager and URL, posts the records and waits on
	 * checkForTimeout; returns true for an HTTP 200, for an empty record list, or for any
	 * isMaxData request, and false otherwise.
	 */
	private boolean uploadData(ArrayList sendData,boolean isMaxData)
    {
		// Old records may already be dropped here, before the manager is resolved.
		ArrayList uriAndData = constructObjectsToBeUploaded(sendData);

		// get the correct upload server
		if(EgInstallInfo.isClusterSupported){

			try{
				// In cluster mode a missing manager is resolved first from the helper's default,
				// then with parent; if neither gives one, the send fails.
				if(managerToReport==null){
					if (agentClusterHelper == null){
						agentClusterHelper = AgentClusterHelper.getInstance();
						DDDataUploader.parent = agentClusterHelper.getParent();
					}
					managerToReport = agentClusterHelper.getManagerToUpload();
					if(managerToReport==null){
						managerToReport = agentClusterHelper.getManagerToUpload(parent);
					}
					if(managerToReport==null)
						return false;
				}

			}catch(Exception e){
				System.out.println("Exception in DDdatauploader...uploaddata "+e);
				e.printStackTrace();
			}
			// After three or more tries following a manager change, the try count is reset once an
			// hour (3600000 ms) has passed since the change.
			if (agentClusterHelper.managerChangeOccured){
				if (agentClusterHelper.numberOfTimesTried >= 3){
					if (System.currentTimeMillis() > agentClusterHelper.timeWhenManagerChangeOccured + 3600000){
						agentClusterHelper.setTimesTried(0);
					}
				}

			}

			mc_managerIP = managerToReport.getManagerIP();
			mc_managerPort = managerToReport.getManagerPort();

			// The URL is rebuilt on each send because isMaxData adds "isMaxData=true" to the
			// query.
			String urlString = null;
			if(EgMainAgent.isDesktopAgent())
			{
				if(isMaxData)
					urlString = managerToReport.getURL()+"com.eg.UploadDiagnosis?type=da&isMaxData=true";
				else
					urlString = managerToReport.getURL()+"com.eg.UploadDiagnosis?type=da";
			}
			else
			{
				if(isMaxData)
					urlString = managerToReport.getURL()+"com.eg.UploadDiagnosis?isMaxData=true";
				else
					urlString = managerToReport.getURL()+"com.eg.UploadDiagnosis";
			}

			mc_urlString = urlString;
			mc_useSSL = managerToReport.isSSL();
			mc_useProxy = EgMainAgent.isProxySet;
			mc_isEncryptionRequired = managerToReport.isEncryptionRequired();

			if(mc_useProxy)
			{
				mc_proxyHost = EgMainAgent.proxyHost;
				mc_proxyPort = EgMainAgent.proxyPort;
				mc_proxyUser = EgMainAgent.proxyUsername;
				mc_proxyPassword = EgMainAgent.proxyPassword;
				mc_authentication = EgMainAgent.isAuthenticationRequired;
			}

		}else{
			// Without a parent there is no upload target, so nothing is sent.
			if(parent==null)
				return false;
			mc_managerIP = EgMainAgent.mgrIp;
			mc_managerPort = EgMainAgent.port;

			String urlString = null;
			if(EgMainAgent.isDesktopAgent())
			{
				if(isMaxData)
					urlString = new String(EgInstallInfo.urlPrefix+"//"+EgMainAgent.mgrIp+":"+EgMainAgent.port+com.eg.EgConfigInfo.egMgrUrl+"com.eg.UploadDiagnosis?type=da&isMaxData=true");
				else
					urlString = new String(EgInstallInfo.urlPrefix+"//"+EgMainAgent.mgrIp+":"+EgMainAgent.port+com.eg.EgConfigInfo.egMgrUrl+"com.eg.UploadDiagnosis?type=da");
			}
			else
			{
				if(isMaxData)
					urlString = new String(EgInstallInfo.urlPrefix+"//"+EgMainAgent.mgrIp+":"+EgMainAgent.port+com.eg.EgConfigInfo.egMgrUrl+"com.eg.UploadDiagnosis?isMaxData=true");
				else
					urlString = new String(EgInstallInfo.urlPrefix+"//"+EgMainAgent.mgrIp+":"+EgMainAgent.port+com.eg.EgConfigInfo.egMgrUrl+"com.eg.UploadDiagnosis");
			}
			mc_urlString = urlString;
			mc_useSSL = new Boolean(EgMainAgent.sslFlag).booleanValue();
			mc_useProxy = EgMainAgent.isProxySet;
			mc_isEncryptionRequired = EgMainAgent.isEncryptionRequired;

			if(mc_useProxy)
			{
				mc_proxyHost = EgMainAgent.proxyHost;
				mc_proxyPort = EgMainAgent.proxyPort;
				mc_proxyUser = EgMainAgent.proxyUsername;
				mc_proxyPassword = EgMainAgent.proxyPassword;
				mc_authentication = EgMainAgent.isAuthenticationRequired;
			}
		}

		// Nothing left to send counts as success, so the caller still removes the queued lines.
		if(uriAndData==null || uriAndData.size()==0)
			return true;
		ObjectOutputStream objOutputStream = null;
		GZIPOutputStream zipStream = null;
		ObjectOutputStream objOutputStream2 = null;
		try
		{
			// A malformed URL or a failed open gives null, counted as a failed upload.
			HttpURLConnection con =	getConnection();
			if(con==null)
			{	
				// no connection could be created, treat as a failed upload
				return false;
			}

			ConnectionThread conT = null;
			// The GZIP path overrides the Content-Type set by getConnection and passes the list
			// itself, while the other path passes the records as an Object array.
			if(useGZIP)
			{
				con.setRequestProperty("Content-Type", "application/x-gzip");
				con.setRequestProperty("Content-Encoding", "gzip");
				conT = new ConnectionThread(con,true,"ag",true,uriAndData,false);
			}
			else
			{
				Object[] arr = new Object[uriAndData.size()];
				for(int i=0;i<arr.length;i++)
					arr[i] = uriAndData.get(i);
				conT = new ConnectionThread(con,true,"ag",false,arr,false);
			}
			int code = 0;
			// code stays 0 when the thread times out, which fails the check below unless isMaxData
			// is set.
			if(checkForTimeout(conT,isMaxData))
			{	
					code = conT.code;				// so that code is not overwritten by failure connection
			}
			conT = null;
			con = null;

			objOutputStream = null; objOutputStream2 = null;
			// Requests marked isMaxData return true without looking at the response code, so the
			// caller removes their lines even after a timeout.
			if(isMaxData)
				return true;
			if(code != HttpURLConnection.HTTP_OK)
				throw new ConnectException();
		}
		catch(ConnectException qx) 
		{
			// In cluster mode the helper is asked again for the manager before the next attempt.
			if(EgInstallInfo.isClusterSupported){

				managerToReport = agentClusterHelper.getManagerToUpload();
			}

			return false;
		}
		catch(SocketException sx)
		{
			if(EgInstallInfo.isClusterSupported){
				managerToReport = agentClusterHelper.getManagerToUpload();
			}
			return false;
		}
		catch(Exception qx) 
		{
			try{
				if(objOutputStream!=null)
					objOutputStream.close();
			}catch(Exception ex2) {}
			try{
				if(objOutputStream2!=null)
					objOutputStream2.close(); objOutputStream2 = null;
			}catch(Exception ex2) {}
			try{
				if(zipStream!=null)
					zipStream.close(); zipStream = null;
			}catch(Exception ex2) {}
			return false;
		}
		// Reaching this point means the manager answered with HTTP_OK, so the send counts as
		// success. The sent lines are then removed.
		return true;
    }

	/**
	 * Splits each non-blank line on "$&$" into one record per line: exactly 10 fields are kept as
	 * they are, more than 10 are folded into 10, and fewer add a null entry. With blockOldData
	 * set, old records are skipped; an exception returns the records built so far.
	 */
	public ArrayList constructObjectsToBeUploaded(ArrayList data){
		ArrayList objectList = new ArrayList();
		try{
			ArrayList uriAndData = null;
			for(int lineCount = 0; lineCount < data.size(); lineCount++){
				String line = (String)data.get(lineCount);
				if(line==null || line.trim().length() == 0){
					System.out.println("[DDDataUploader] constructObjectsToBeUploaded line is empty so continue "+line);
					continue;
				}
				uriAndData = convertRawDataToDDDataFormat(line);

				if(blockOldData && !checkForOldData(uriAndData)) continue;
				// With 12 fields a to l, the record keeps a to i and a tenth StringBuffer
				// "j$&$k$&$l".
				if(uriAndData.size() == 10){
					objectList.add(uriAndData);
				}else if(uriAndData.size() > 10){
					// keep the first 9 fields and join the rest back into the 10th
					ArrayList tempUriData = new ArrayList();
					int size = uriAndData.size();
					StringBuffer msg = new StringBuffer();
					for(int i = 0;i < size;i++){
						if(i<9){
							tempUriData.add(uriAndData.get(i));
						}else if(i==9){
							msg.append(uriAndData.get(i));
						}else{
							msg.append("$&$");
							msg.append(uriAndData.get(i));
						}
					}
					// The tenth field is a StringBuffer here, while it is a String in 10-field
					// records.
					tempUriData.add(msg);
					objectList.add(tempUriData);
				}else{
					objectList.add(null);
				}
			}
		}catch(Exception ex){}
		return objectList;
	}

	/**
	 * Splits on the literal "$&$" with no regular expression and keeps empty fields: "a$&$$&$b"
	 * gives [a, "", b], "a$&$" gives [a, ""], and a line without a separator gives one element.
	 */
	public ArrayList convertRawDataToDDDataFormat(String line){

		String seperator = "$&$";
		if(line == null ||line.length() == 0)
 			return null;
		ArrayList ar = new ArrayList();
		String temp = null;
		int lengthOfSeperator = seperator.length();
		int index , lastIndex;
		index = line.indexOf(seperator);
		lastIndex = 0;
		while(index >= 0){
			temp = line.substring(lastIndex,index);
			ar.add(temp);
			lastIndex = index + lengthOfSeperator;
			index = line.indexOf(seperator,lastIndex);
		}
		temp = line.substring(lastIndex);
		ar.add(temp);
		return ar;

	}

	/**
	 * Opens a POST connection to mc_urlString, through an HTTP proxy when one is configured;
	 * returns null on a malformed URL or if opening fails.
	 */
	private HttpURLConnection getConnection()
	{
		URL url = null;
		try{
			url = new URL(mc_urlString);
		}catch(MalformedURLException ex){
			return null;
		}

		HttpURLConnection createdModifiedConnection = null;
		InetSocketAddress addr = null;
		Proxy prox = null;
		try
		{
			if(mc_useProxy)
			{
				// An unparsable proxy port leaves 0 in the proxy address.
				int intProxyPort = 0;
				try{
					if(mc_proxyPort != null)
						intProxyPort = Integer.parseInt(mc_proxyPort.trim());
				}
				catch(Exception t3) { }
				addr = new InetSocketAddress(mc_proxyHost,intProxyPort);
				prox = new Proxy(Proxy.Type.HTTP,addr);
				createdModifiedConnection =	(HttpURLConnection)url.openConnection(prox);
			}
			else
				createdModifiedConnection =	(HttpURLConnection)url.openConnection();

			createdModifiedConnection.setRequestMethod("POST");
			createdModifiedConnection.setDoOutput(true);
			createdModifiedConnection.setDoInput(true);
			createdModifiedConnection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
		}
		catch(Exception ex) { return null;}
		return createdModifiedConnection;

	}

	/**
	 * Builds a Basic authorization value: "Basic " followed by the Base64 of "user:pwd".
	 */
	public String encode(String user, String pwd)
    {
		String token = user + ":" + pwd;
		String retString ="";

		retString = com.eg.Base64Coder.encodeString(token);
		return "Basic " + retString;
    }

	/**
	 * Accepts only names ending in "_DD", so the "_tmp" copies made by performActualRemove are
	 * left out.
	 */
	class DDDataFileFilter implements FilenameFilter
	{
		public boolean accept(File dir,String fileName)
		{
			return(fileName.endsWith("_DD"));
		}
	}

	private boolean checkForTimeout(ConnectionThread conThread)
	{
		return checkForTimeout(conThread,false);
	}
	/**
	 * Waits for the connection thread to finish, polling about every 250 ms; returns true once it
	 * is done, or interrupts and stops it and returns false when the timeout passes or the clock
	 * goes backwards.
	 */
	private boolean checkForTimeout(ConnectionThread conThread,boolean isMaxData)
	{
		new EgConfigInfo("agent");
		// A response timeout of 30000 with maxBurst 25 gives 30000*2*25/15 = 100000; results are
		// kept between one and five minutes, and isMaxData requests get five minutes.
		long timeoutPeriod = (EgConfigInfo.getResponseCodeTimeout*2*maxBurst)/15;
		long maxTimeout = EgConfigInfo.msecPerMin*5L;
		if(isMaxData)
		{
			timeoutPeriod = maxTimeout;
		}
		else if(timeoutPeriod > maxTimeout)
			timeoutPeriod = maxTimeout;
		else if(timeoutPeriod < EgConfigInfo.msecPerMin)
			timeoutPeriod = EgConfigInfo.msecPerMin;
		long totalSleepTime = 0L;
		long sleepPeriod = 250;
		while(true)
		{
			long curTime2 = System.currentTimeMillis();
			long curTime3 = sleepPeriod;
			if(curTime3 < EgAgentCommon.minimumSleep)
					curTime3 = EgAgentCommon.minimumSleep;
			else if(curTime3 > EgAgentCommon.maxSleep)
					curTime3 = EgAgentCommon.maxSleep;
			try{
				Thread.sleep(curTime3);
			}catch(Exception ex) {}
			// done is checked only after each sleep, so a finished send is noticed up to one poll
			// interval late.
			if(conThread.done)
				return true;
			long diffTime = (System.currentTimeMillis() - curTime2);
			totalSleepTime += diffTime;
			// A negative difference means the clock went backwards, and the wait is ended as a
			// timeout.
			if(totalSleepTime >= timeoutPeriod || (diffTime < 0))
			{
				conThread.interrupt();
				try{
					Thread.sleep(50);
				}catch(InterruptedException ex) {}
				
				
				conThread.stop();
				return false;
			}
			else
			{
				// The last sleep is shortened to the time left; when no time is left, the thread
				// is stopped as a timeout.
				sleepPeriod = curTime3;
				if((timeoutPeriod - totalSleepTime) < sleepPeriod)
					sleepPeriod = timeoutPeriod - totalSleepTime;
				if(sleepPeriod <= 0L)			// timedout
				{
					conThread.interrupt();
					try{
						Thread.sleep(50);
					}catch(InterruptedException ex) {}
					conThread.stop();
					return false;
				}
			}
		}
	}
}
