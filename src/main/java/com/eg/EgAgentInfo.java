package com.eg;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The tests this agent runs, read from agent/config/eg_agents.ini under the install directory
 * (or from another file of the same layout). One subject per monitored component; one line per
 * test of that component:
 *
 *   [component]
 *   Test:component:port=-host h -port p [-name value ...],type
 *
 * The test's class is unnamed.Test; the arguments are the "-name value" pairs (one word per
 * value). The text after the last ',' is the line's type: "offload" for the tests whose data the
 * agent's offload socket servers collect, "agent" for the others.
 */
public class EgAgentInfo 
{
	IniFile agentFilePtr;
	private String agentFileName;
	public String[] targetNames;
	private File agentFile;
	private String entity;
	private long lastModifiedTime;
	private long lastSize;
	/**
	 * The lock object is made with new String so that it is not the interned literal "test", which
	 * other code could also lock.
	 */
	private String syncVector = new String("test");
	private boolean loadAll = false;
	
	public static String egAgentConfigDir = EgInstallInfo.getInstallDir()+"/agent/config/";
	public static String egAgentConfigFile = new String("eg_agents.ini");

	
	public EgAgentInfo(String entity)
	{
		this.entity = entity;
		agentFileName = getAgentsFile(entity);
		agentFile = new File(agentFileName);
		lastModifiedTime = lastModified();
		lastSize = lastSize();
		agentFilePtr = new IniFile(agentFileName);
		targetNames = agentFilePtr.getSubjects();
	}
	
	public EgAgentInfo(String entity, int all)
	{
		this.entity = entity;
		agentFileName = getAgentsFile(entity);
		agentFile = new File(agentFileName);
		lastModifiedTime = lastModified();
		lastSize = lastSize();
		agentFilePtr = new IniFile(agentFileName);
		targetNames = agentFilePtr.getSubjects();
		loadAll = true;
		// The "all" form parses the whole file at once instead of on demand.
		if(!agentFilePtr.isFileLoaded()){
			agentFilePtr.loadAndParse();
		}
	}

	/**
	 * Only the entity "agent" maps to a config path; any other entity gives null, and the
	 * constructors that use it then fail when creating the File.
	 */
	public String getAgentsFile(String entity){
		// This test is case sensitive, while lastModified and lastSize ignore case, so "Agent"
		// gives a null path here.
		if( entity.equals("agent")){
			return egAgentConfigDir+egAgentConfigFile;
		}
		else
			return null;
	}
	
	/**
	 * Takes an already built IniFile instead of reading the agent file again.
	 */
	public EgAgentInfo(String entity, IniFile IP)
	{
		this.entity = entity;
		// The given IniFile is used as it is, while change tracking still uses the file path
		// derived from entity.
		agentFilePtr = IP;
		agentFileName = getAgentsFile(entity);
		targetNames = agentFilePtr.getSubjects();
		agentFile = new File(agentFileName);
		lastModifiedTime = lastModified();
		lastSize = lastSize();
	}
	
	public EgAgentInfo(String entity, String fName)
	{
		this.entity = entity;
		agentFileName = fName;
		agentFile = new File(agentFileName);
		lastModifiedTime = lastModified();
		lastSize = lastSize();
		agentFilePtr = new IniFile(agentFileName, true);
		targetNames = agentFilePtr.getSubjects();
	}
	
	public EgAgentInfo(String entity, boolean dummy){
		this.entity = entity;
		agentFileName = getAgentsFile(entity);
		agentFile = new File(agentFileName);
		lastModifiedTime = lastModified();
		lastSize = lastSize();
		agentFilePtr = new IniFile(agentFileName, dummy);
		targetNames = agentFilePtr.getSubjects();
	}
	
	public String[] getTests(String[] targets)
	{
		if(targets == null || targets.length == 0) {
			return null;
		}
		
		String[] tests = new String[targets.length];
		
		for(int ii=0; ii<targets.length; ii++) {
			// The test name is the part before the first ':', with "_" and the port appended when
			// the target carries "-port", so "Jvm:host -port 8080" gives "Jvm_8080". A target with
			// no ':' leaves its slot null.
			int firstDot = targets[ii].indexOf(':');
			if(firstDot >= 0) { 
				String hostPortNum = getPortNoForTest(targets[ii]);
				if(hostPortNum == null)
					tests[ii] = targets[ii].substring(0,firstDot);
				else
					tests[ii] = targets[ii].substring(0,firstDot)+"_"+hostPortNum;
			}
		}
		return tests;
	}
	
	public String getPortNoForTest( String command ){
		int index = command.indexOf("-port ");
		if(index < 0)
			return null;
		else{
			// Skips the six characters of "-port " and keeps the first token after it, ending at a
			// space or ',', so "x:y -port 8080 -z" and "x:y -port 8080,agent" give "8080".
			String port = command.substring(index+6).trim(); 
			int comma = port.indexOf(',');
			if( comma >= 0 )
				port = port.substring(0, comma).trim();
			int index2 = port.indexOf(' ');
			if( index2 < 0 )
				return port.trim();
			else
				return port.substring(0, index2).trim();
		}
	}
	
	public long lastModified()
	{
		// Only "agent" reads the File directly; entities with a path given by the caller ask
		// IniFile for the time.
		if(entity.equalsIgnoreCase("agent"))
			return agentFile.lastModified();
		else{
			return IniFile.getLastModified(agentFileName);
		}
	}
	
	public long lastSize()
	{
		if(entity.equalsIgnoreCase("agent"))
			return agentFile.length();
		else{
			return IniFile.getLastSize(agentFileName);
		}
	}
	
	
	public boolean checkForUpdate()
	{
		// Size and time are both compared, so a rewrite that keeps the modified time still
		// triggers a reload.
		long lastSizeCurrent = lastSize();
		// Cheap unsynchronized check first; a reload happens only when the modified time or the
		// size differs from the last recorded values.
		if((lastModified() == lastModifiedTime) && (lastSizeCurrent == lastSize))
			return false;
		
		synchronized(syncVector) {
			
			// With no subjects loaded, any non-empty file triggers a reload, even before the time
			// and size are checked again.
			if((targetNames == null || targetNames.length == 0)) {
				File f = new File(agentFileName);
				if(f.length() > 0) {
					lastModifiedTime = lastModified();
					lastSize = lastSize();
					agentFilePtr = new IniFile(agentFileName);
					targetNames = agentFilePtr.getSubjects();
					return true;
				}
			}
			
			// Re-read under the lock so that a thread which waited here does not reload again
			// after another thread has already recorded the change.
			lastSizeCurrent = lastSize();
			long unsyncLastModifiedTime = lastModified();
			
			if(unsyncLastModifiedTime == lastModifiedTime && lastSizeCurrent == lastSize)
				return false;
			
			lastModifiedTime = unsyncLastModifiedTime;
			lastSize = lastSizeCurrent;
			
			agentFilePtr = new IniFile(agentFileName);
			targetNames = agentFilePtr.getSubjects();
			// Instances built with the "all" constructor keep the fully parsed file after every
			// reload as well.
			if(loadAll){
				if(!agentFilePtr.isFileLoaded()){
					agentFilePtr.loadAndParse();
				}
			}
			
		}
		
		return true;
	}
	
	public boolean checkForUpdate(boolean dummy){
		// Random wait of 0 to 999 ms before an unconditional reload, so several callers do not hit
		// the file at the same moment.
		long jj = (long) (Math.random()*1000);		
		// if there are multiple observables waiting to call this
		// functions, which should add some amount of randomisation 
		// into it.
		try{
			Thread.sleep(jj);
		}
		catch(Exception e){}
		
		synchronized(syncVector) {
			lastModifiedTime = lastModified();
			lastSize = lastSize();
			agentFilePtr = new IniFile(agentFileName);
			targetNames = agentFilePtr.getSubjects();
			if(loadAll){
				if(!agentFilePtr.isFileLoaded()){
					agentFilePtr.loadAndParse();
				}
			}
			
		}
		
		return true;
		
	}
	
	public static void main( String[] args ){	
	}
	
	public String[] getTestsForRemoteTarget(){
		String[] vars = null;
		String key = null;
		Vector temp = null;
		synchronized(syncVector) {
			String[] targets = agentFilePtr.getSubjects();
			if(targets == null || targets.length == 0) 
				return null;
			
			// Only the last subject is kept, so the result holds that subject's variables as
			// "name=value" strings.
			for(int ii=0; ii<targets.length; ii++)
			{
				key = targets[ii];
			}
			
			if(key != null) {
				vars = agentFilePtr.getVariables(key);
				temp = agentFilePtr.getAllValues(key);
			}
		}
		
		if(key == null)
			return null;
		
		
		// Assumes getAllValues returns values in the same order and count as getVariables.
		String[] attribs=new String[vars.length];
		for(int ii=0; ii<attribs.length; ii++) {
			String valuestr = (String)temp.get(ii);
			StringBuffer cmdBufInternal = new StringBuffer(512);
			synchronized(cmdBufInternal) {
				cmdBufInternal.append(vars[ii]);
				cmdBufInternal.append("=");
				cmdBufInternal.append(valuestr);
			}
			attribs[ii]=cmdBufInternal.toString();
		}
		return attribs;
	}
	
	public String[] getTestsForTarget(String name)
	{
		checkForUpdate();
		return getQuickTestsForTarget(name);
	}
	
	public String[] getQuickTestsForTarget(String name)
	{
		String[] vars = null;
		Vector temp = null;
		// No subjects (null or empty) means no tests.
		String[] subjects = agentFilePtr.getSubjects();
		if(subjects == null || subjects.length <=0) 
			return null;
		
		synchronized(syncVector) {
			vars = agentFilePtr.getVariables(name);
			temp = agentFilePtr.getAllValues(name);
		}
		
		// An exact lookup failed, so fall back to a case-insensitive match on the subject name; no
		// match returns null.
		if(vars == null || vars.length == 0 || (temp == null)) {
			String[] targets = null;
			synchronized(syncVector) {
				targets = agentFilePtr.getSubjects();
				if(targets == null || targets.length == 0) 
					return null;
				
				String key = null;
				boolean foundKey = false;
				for(int ii=0; ii<targets.length; ii++)
				{
					if(targets[ii].equalsIgnoreCase(name)) {
						key = targets[ii];
						foundKey = true;
						break;
					}
				}
				
				if(!foundKey)
					return null;
				
				if(key != null) {
					vars = agentFilePtr.getVariables(key);
					temp = agentFilePtr.getAllValues(key);
				}
			}
		}

		// Each entry is "variable=value", pairing variables and values by position.
		String[] attribs=new String[vars.length];
		for(int ii=0; ii<attribs.length; ii++) {
			String valuestr = (String)temp.get(ii);
			StringBuffer cmdBufInternal = new StringBuffer(512);
			synchronized(cmdBufInternal) {
				cmdBufInternal.append(vars[ii]);
				cmdBufInternal.append("=");
				cmdBufInternal.append(valuestr);
			}
			attribs[ii]=cmdBufInternal.toString();
		}
		return attribs;
	}
	
	// Returns the subject holding a variable that starts with one of the given attributes
	// and ends with the component name (optionally followed by ":" and the port).
	public String getSubjectForThisCompoent(String componentName, String portNo, String[] attribs){
		String[] vars = null;
		Vector temp = null;
		String key = null;
		synchronized(syncVector) {
			vars = agentFilePtr.getVariables(componentName);
			temp = agentFilePtr.getAllValues(componentName);
		}
		
		// This search runs only when componentName is not itself a subject; if it is a subject,
		// null is returned.
		if(vars == null || vars.length == 0 || (temp == null)) {
			String[] targets = null;
			synchronized(syncVector) {
				targets = agentFilePtr.getSubjects();
				if(targets == null || targets.length == 0) 
					return null;
				
				
				boolean foundValue = false;
				for(int ii=0; ii<targets.length; ii++)
				{
					key = targets[ii];
					vars = agentFilePtr.getVariables(key);
					boolean stopSearching = false;
					for( int jj=0; jj< vars.length; jj++ ){
						for(int kk=0; kk < attribs.length; kk++){
							if(vars[jj].startsWith(attribs[kk])){
								// A match needs the variable to start with one of the attributes
								// and to end with either the component name or "component:port".
								if((vars[jj].endsWith(componentName)) || (vars[jj].endsWith(componentName+":"+portNo))) {
									stopSearching = true;
									foundValue = true;
									System.out.println(attribs[kk]);
									System.out.println(vars[jj]);
									break;
								}
							}
						}
						if((stopSearching)){
							break;
						}
					}
					if(foundValue){
						break;
					}
				}
				
				if(foundValue)
					return key;
				
				if (key == null)
					return null;
			}
			return null;
		}
		return null;
	}
	
	public String[] getVariables( String subjectName ){
		// Unlike getValue, this lookup does not take syncVector.
		return agentFilePtr.getVariables(subjectName);
	}

	public String getValue(String subjectName, String key){
		synchronized(syncVector) {
			return agentFilePtr.getValue(subjectName, key);
		}
	}

	/**
	 * The type of a "variable=value" line: the text after its last ','; "" when it has none.
	 */
	private String getTypeOfLine(String line)
	{
		int index = line.lastIndexOf(',');
		if(index < 0)
			return "";
		return line.substring(index+1).trim();
	}

	/**
	 * The "variable=value" lines of the target whose type is the given one; null when the target
	 * has none.
	 */
	public String[] getTestsForTarget(String name, String type)
	{
		// This call checks the file for changes first.
		String[] lines = getTestsForTarget(name);
		if(lines == null)
			return null;
		Vector found = new Vector();
		for(int ii=0; ii<lines.length; ii++) {
			// The type is matched ignoring case, so "Offload" matches "offload". A line without
			// ',' matches only type "".
			if(getTypeOfLine(lines[ii]).equalsIgnoreCase(type))
				found.add(lines[ii]);
		}
		if(found.size() == 0)
			return null;
		String[] ret = new String[found.size()];
		found.copyInto(ret);
		return ret;
	}

	/**
	 * As getTests(String[]) ("Test_port" per line, at the line's index), for the lines of the
	 * given type; the slots of other lines stay null.
	 */
	public String[] getTests(String[] lines, String type)
	{
		// Slots of lines without ':' are already null from getTests.
		String[] tests = getTests(lines);
		if(tests == null)
			return null;
		for(int ii=0; ii<lines.length; ii++) {
			if(!getTypeOfLine(lines[ii]).equalsIgnoreCase(type))
				tests[ii] = null;
		}
		return tests;
	}

	/**
	 * The names of the tests configured for any component, each once, in file order.
	 */
	public ArrayList getCurrentTests()
	{
		// The file is checked first, so the names reflect its current contents.
		checkForUpdate();
		ArrayList tests = new ArrayList();
		synchronized(syncVector) {
			String[] targets = agentFilePtr.getSubjects();
			for(int ii=0; targets != null && ii<targets.length; ii++) {
				String[] vars = agentFilePtr.getVariables(targets[ii]);
				for(int jj=0; jj<vars.length; jj++) {
					int firstDot = vars[jj].indexOf(':');
					// A variable without ':' counts as a test name as a whole.
					String test = (firstDot >= 0) ? vars[jj].substring(0, firstDot) : vars[jj];
					if(!tests.contains(test))
						tests.add(test);
				}
			}
		}
		return tests;
	}
	
}
