/*
 * Runs a background agent thread that registers with a control servlet, then repeatedly polls a
 * polling servlet for commands, runs each one by reflection on a class found through an ini task
 * list, and posts the results back over HTTP. The constructor starts the thread at once, and run
 * first calls startThread, which reads the idle period and poll frequency from the server's reply.
 * Every poll that ends without posting a result adds controlFrequency to timeLapse and sleeps, and
 * each posted result resets timeLapse to zero. When timeLapse reaches idlePeriod the loop ends,
 * parent.controlMode is cleared under parent.controlSync, and a delAll request is posted. Each
 * HTTP exchange runs in a ConnectionThread that checkForTimeout watches.
 */
package unnamed;

import com.eg.Base64Coder;
import com.eg.EgUtils;
import com.eg.IniFile;
import com.eg.EgInstallInfo;
import com.eg.EgConfigInfo;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * class created A new thread starts on egmainagent to process Custom Actions Coming from server periodically
 */
public class RemoteControlThread extends Thread
{
	/**
	 * Cleared when registration or connection setup fails; run checks it right after startThread
	 * to decide whether to enter the polling loop.
	 */
	boolean runThread = true;

	/**
	 * start() is called last so that run sees parent, urlString and timeLapse already set.
	 */
	RemoteControlThread(EgMainAgent parent,String urlString)
	{
		this.parent = parent;
		this.urlString =urlString;
		OS = System.getProperty("os.name").toLowerCase();
		timeLapse = 0L;
		start();
	}
	/**
	 *starts Custom Action thread 
	 */
	public void startThread( )
	{
		HttpURLConnection con;
		ArrayList postObjResponse = null;
		boolean status = false;
		int responseCode = 0;

		try {
			// The servlet name is appended directly to urlString with no separator, and the same
			// holds for every URL built in this class.
			URL url = new URL(urlString +"com.eg.ControlServlet");

			con = getConnection(url);

			// getConnection clears runThread and returns null on failure, so either check ends
			// registration with control mode switched off.
			if(runThread) {
				if(con == null ) {
					synchronized (parent.controlSync) {
						parent.controlMode = false;
						return;
					}
				}
			}
			else {
				synchronized(parent.controlSync) {
					parent.controlMode = false;
					return;
				}
			} 

			ArrayList postObj = new ArrayList();
			postObj.add("Ip=" + parent.ipStr);

			// Sends this agent's IP as "Ip=..." and blocks until the request thread finishes or
			// the response timeout passes.
			ConnectionThread postThread = new ConnectionThread(con,false,postObj);
			status = checkForTimeout(postThread);
			if (status) {
				postObjResponse = postThread.data;
				responseCode = postThread.code;
			}


			postObj = null;		

			// A timeout, a non-200 code or an empty reply leaves runThread false, so run returns
			// before it polls.
			if(!status || responseCode != HttpURLConnection.HTTP_OK) {
				runThread = false;
				synchronized(parent.controlSync) {
					parent.controlMode = false;
					return;
				}
			} 

			if(postObjResponse == null || postObjResponse.size() == 0) {
				runThread = false;
				synchronized(parent.controlSync) {
					parent.controlMode = false;
					return;
				} 
			}

			runThread = true;
			// The first two reply entries are key=value strings, and the text after the first '='
			// is read as seconds. For example "x=600" and "y=30" give idlePeriod 600000 ms and
			// controlFrequency 30000 ms. A reply with one entry throws here and falls to the catch
			// below.
			String idleThresh = (String)postObjResponse.get(0);

			idlePeriod = Long.parseLong(idleThresh.substring(idleThresh.indexOf("=")+1));
			String freq =  (String)postObjResponse.get(1);
			controlFrequency = Long.parseLong(freq.substring(freq.indexOf("=")+1));
			idlePeriod = idlePeriod *1000;
			controlFrequency = controlFrequency * 1000;

			done = true;
		} catch(Exception e) {
			e.printStackTrace();
			runThread = false;
			synchronized(parent.controlSync) {
				parent.controlMode = false;
				return;
			}
		}
	}
	/**
	 *calls startThread() method and runs till thread becomes idle for "idlePeriod"
	 */
	public void run()
	{
		startThread();
		if(!runThread) {
			synchronized(parent.controlSync) {
				parent.controlMode = false;	
				return;
			}

		}
		// Each pass opens a new connection to the polling servlet, because an HttpURLConnection
		// carries a single request.
		while(done) {
			try {
				URL url = new URL(urlString +"com.eg.PollingServlet");
				HttpURLConnection con = null;
				con = getConnection(url);
				if(con == null ) {
					synchronized(parent.controlSync) {
						parent.controlMode = false;
						return;
					}
				}

				ArrayList postObj = new ArrayList();
				postObj.add(parent.ipStr);
				// Asks for pending commands, with the text after '#' sent as it stands.
				postObj.add("getCmd" + "#" +"AgentVersion5dot2AndAbove");
				ConnectionThread pollThread = new ConnectionThread(con,false,null,false,null,postObj,true);
				ArrayList getObjResponse = null;
				int responseCode=0;
				boolean status = checkForTimeout(pollThread);
				if (status) {
					getObjResponse = pollThread.data;
					responseCode = pollThread.code;
				}

				con = null;
				// A completed request with a non-200 code counts as an idle tick. A timed-out
				// request leaves getObjResponse null and is counted as idle by the else branch
				// further down.
				if (status == true && responseCode!= HttpURLConnection.HTTP_OK) {
					if(timeLapse < idlePeriod ) {
						timeLapse = timeLapse + controlFrequency;
						sleep(controlFrequency);
					}
					else {
						done =false;
					}	
					continue;	
				}  

				String thisCmd = null;
				String host = null;
				String serverData = "";
				Hashtable cmdHash = null;
				// A one-element reply carries only a status string. A three-element reply carries
				// the command id, a Hashtable of task name to argument string, and the host name,
				// and serverData takes whichever value the table enumerates first. An empty table
				// throws there and counts as an idle tick in the outer catch.
				if(getObjResponse != null && getObjResponse.size() == 1) {
					serverData = (String)getObjResponse.get(0);
				} else  {
					if(getObjResponse != null && getObjResponse.size() == 3) {
						thisCmd = (String)getObjResponse.get(0);
						cmdHash = (Hashtable)getObjResponse.get(1);
						host = (String)getObjResponse.get(2);
						Enumeration enu = cmdHash.elements();
						serverData = (String)enu.nextElement();
					}  
				}
				// Commands run only when the second element is a Hashtable and serverData is not
				// "noCmd"; any other reply counts as an idle tick.
				if(getObjResponse != null && getObjResponse.size() > 1 && serverData != null && !serverData.equals("noCmd") && getObjResponse.get(1) instanceof Hashtable) {
					Hashtable hash = (Hashtable)getObjResponse.get(1);
					Iterator iter = hash.keySet().iterator();
					String pathVal = "";
					boolean upDone = false;
					// true when the last command gave no result to post, so the thread sleeps before polling again
					boolean sent = true;
					// Each key must look like "type:...". A key without ':' makes the substring
					// calls throw into the catch below, and that command is skipped.
					while(iter.hasNext()) {
						String cmdDetail = (String)iter.next();
						upDone = false;
						String cmdRemote = (String)hash.get(cmdDetail);
						// A blank argument string is handled exactly like a missing one.
						if(cmdRemote != null && cmdRemote.trim().length() == 0) {
							cmdRemote = null;
						}
						// Defaults to "Y". An argument such as "path@N" sets it to the text after
						// the last '@'. Any value other than Y, ignoring case, later posts only an
						// executedCmd acknowledgement instead of the result.
						String logResult = "Y";
						try {
							if(cmdRemote != null) {
								cmdRemote = cmdRemote.trim();
								if(cmdRemote.length() > 0) {
									if(cmdRemote.indexOf("@") > 0) {
										logResult = cmdRemote.substring(cmdRemote.lastIndexOf("@") + 1);
									}
								}	
							}

							Object commandResult = null;
							try {
								String fileSep = System.getProperty("file.separator");
								String TestIniFile = EgInstallInfo.getInstallDir() + fileSep + "agent" + fileSep + "config" + fileSep + "eg_tests.ini";
								IniFile iniFile =  new IniFile(TestIniFile);
								// The text before ':' is the key in the TASK_LIST section. Its
								// value is an option string of "-name value" pairs, and
								// getParamMap turns it into the class, method, paramCount and
								// paramType entries.
								String className = iniFile.getValue("TASK_LIST",cmdDetail.substring(0 ,cmdDetail.indexOf(":")));
								// The default is a no-argument call, and it is used unless the
								// argument count matches below.
								Class[] argTypes = new Class[]{ };
								Object[] arglist = new Object[]{ };
								Hashtable paramValues = getParamMap(className);
								if((paramValues != null) && (paramValues.containsKey("paramCount"))) {
									int paramCount = Integer.parseInt((String)paramValues.get("paramCount"));
									if(paramValues.containsKey("paramType")) {
										String paramTypes = (String)paramValues.get("paramType");
										if((paramCount > 0) && (paramTypes != null) && (!paramTypes.equalsIgnoreCase("null"))) {
											String delim = ",";
											StringTokenizer currParamTypes = new StringTokenizer(paramTypes,delim);
											StringTokenizer currParamVals = new StringTokenizer(cmdRemote,",");
											// Arguments are built only when the comma-separated
											// argument string has exactly paramCount tokens. For
											// example, paramType
											// "java.lang.String,java.lang.Integer" with argument
											// "a,5" gives argTypes {String, Integer} and arglist
											// {"a", 5}.
											if(paramCount == currParamVals.countTokens()){
												String currParamType = null;
												String currParamVal = null;
												int tokens = 0;
												argTypes = new Class[paramCount];
												arglist = new Object[paramCount];
												while((currParamTypes.hasMoreTokens()) && (currParamVals.hasMoreTokens())) {
													currParamType = currParamTypes.nextToken();
													currParamVal = currParamVals.nextToken(); 
													argTypes[tokens] = Class.forName(currParamType);
													// A type other than these four still fills argTypes
													// but leaves its arglist slot null.
													if(currParamType.equalsIgnoreCase("java.lang.String"))
														arglist[tokens] = new String(currParamVal);
													else if(currParamType.equalsIgnoreCase("java.lang.Integer"))
														arglist[tokens] = new Integer(currParamVal);
													else if(currParamType.equalsIgnoreCase("java.lang.Long"))
														arglist[tokens] = new Long(currParamVal);
													else if(currParamType.equalsIgnoreCase("java.lang.Double"))
														arglist[tokens] = new Double(currParamVal);
													++tokens;
												}
											}
										}
									}
								}
								// A TASK_LIST value with no "-class" entry makes this lookup throw
								// into the catch below.
								Class thisClass = Class.forName((String)paramValues.get("class"));
								if(thisClass  != null) {
									String className1 = (thisClass.getSuperclass()).getName();
									// Subclasses of EgServerValidator are built from a String[]
									// split on "|#|" from the first argument, plus Boolean true,
									// and their method is then called with no arguments. With no
									// arguments commandResult stays null, so nothing is posted.
									if(className1 != null && className1.equals("unnamed.EgServerValidator")) {
										logResult = "Y";
										if(arglist != null && arglist.length > 0) {
											Constructor ct = thisClass.getConstructor(Class.forName("[Ljava.lang.String;"),Class.forName("java.lang.Boolean"));
											String value = (String)arglist[0];
											String[] tokens = EgUtils.getTokens(value, "|#|");
											Object obj = ct.newInstance(new Object[] {tokens,new Boolean(true)});
											Method m = thisClass.getMethod((String)paramValues.get("method"), null);
											commandResult = m.invoke(obj, null);
										}
									} else {
										// The type prefix is taken again here to detect a file
										// upload.
										if(cmdDetail.indexOf(":")  > 0) {
											String type = cmdDetail.substring(0,cmdDetail.indexOf(":"));
											if(cmdRemote != null) {
												if(cmdRemote.indexOf("@") > 0) {
													// pathVal becomes the text before the first '@' of
													// the argument, e.g. "a.jar" from "a.jar@N".
													pathVal = cmdRemote.substring(0,cmdRemote.indexOf("@"));
												}
											}
											// A file upload switches control mode off first, then
											// fetches the file's bytes from the polling servlet
											// using a fileName query. Any failure returns from run
											// entirely, which skips the idle loop and the final
											// delAll request.
											if(type.equalsIgnoreCase("fileupload") && !upDone) {
												upDone = true;
												synchronized(parent.controlSync) {
													parent.controlMode = false;
												}
												URL url1 = new URL(urlString +"com.eg.PollingServlet"+ "?fileName=" + pathVal);
												HttpURLConnection con1 = getConnection(url1);
												if(con1 == null) {
													return;
												}

												ArrayList fileUp = new ArrayList();
												fileUp.add(parent.ipStr );
												fileUp.add("fileupload");

												ConnectionThread fileupdThread = new ConnectionThread(con1,true,fileUp);
												ArrayList fileObjResponse = null;
												boolean status1 = false;
												int responseCode1 = 0;
												status1  = checkForTimeout(fileupdThread);
												if (status1) {
													fileObjResponse = fileupdThread.data;
													responseCode1 = fileupdThread.code;
												}

												con1 = null;
												if(!status1 || responseCode1 != HttpURLConnection.HTTP_OK) {
													return;
												}
												if(fileObjResponse == null || fileObjResponse.size() == 0) {
													return;
												}

												// The first reply element must be the raw file
												// content as a byte array.
												byte [] fileData = (byte[])fileObjResponse.get(0);
												String rcaDir = new StringBuffer().append(EgInstallInfo.getInstallDir()).append(fileSep).append("lib").append(fileSep).append("rca").toString();
												String installDir =  new StringBuffer().append(rcaDir).append(fileSep).append(pathVal.toString()).toString();
												File file = new File(installDir.toString());
												ArrayList x = new ArrayList();

												// Canonical paths reject a name such as "../x" that
												// leaves the rca folder, and an existing file is
												// never overwritten. The chosen message becomes the
												// result that is posted back.
												if(!isInsideFolder(new File(rcaDir), file)) {
													String msg = "The uploaded file name is not valid, please try again with another file.";
													x.add(msg);
												} else if(file != null && file.exists()) {
													String msg = "The uploaded file already exits, please try again with another file.";
													x.add(msg);
												} else {
													FileOutputStream fout1 = new FileOutputStream(file);
													fout1.write(fileData);
													fout1.close();
													String msg = "Custom action has been defined successfully..";
													x.add(msg);

												}
												commandResult = x;
											}
										}
										// For ordinary tasks the class is built through its public
										// no-argument constructor, and the named method is looked
										// up using exactly argTypes.
										if(upDone == false) {
											Object obj = thisClass.newInstance();
											Method inv = thisClass.getMethod((String)paramValues.get("method"),argTypes);
											commandResult = inv.invoke(obj,arglist); 
										}
									}
								}
								// Success is marked even when the call returned null, but a null
								// result is never posted.
								status = true;

							} catch(Exception e) {
								System.out.println("Exception RemoteControlThread.java (1)");
								e.printStackTrace();
							}

							// Posting a result clears sent, so the thread polls again at once
							// instead of sleeping.
							if (status && commandResult!= null) {
								sent = false;
								try {
									con = null;
									String type = cmdDetail.substring(0,cmdDetail.indexOf(":"));
									boolean str = false;
									// Hashtable results of these two types go to the
									// "?object=true" endpoint. Every other result is posted to the
									// poll URL built at the start of this pass.
									if(type.equals("WebServiceConfiguration") || type.equals("DownloadImage")) {
										if(commandResult instanceof Hashtable) {
											URL url1 = new URL(urlString +"com.eg.PollingServlet"+ "?object=true");
											con = getConnection(url1);
										} else {
											con = getConnection(url);
										}
									} else {
										con = getConnection(url);
									}


									if(con == null) {
										return;
									}

									ConnectionThread postThread = null;
									// An ArrayList result is posted as [command id, "result",
									// "cmdDetail#host", items...], and an empty list posts an
									// empty request. For the two object types the Hashtable itself
									// is posted, followed for DownloadImage by a TaskName/Nickname
									// table. Any other Hashtable is flattened into its values.
									if(logResult.equalsIgnoreCase("Y")) {
										if(commandResult instanceof ArrayList){
											ArrayList array = (ArrayList)commandResult;
											postObj = new ArrayList();
											if((array != null) && (array.size() > 0)) {
												postObj.add(thisCmd);
												postObj.add("result");
												postObj.add(cmdDetail + "#" + host);
												for(int i=0;i<array.size();++i) {
													postObj.add(array.get(i));
												} 
											}
											postThread = new ConnectionThread(con,false,null,false,null,postObj,false);
										} else if(commandResult instanceof Hashtable) {
											if(type.equals("WebServiceConfiguration") || type.equals("DownloadImage")) {
												postObj = new ArrayList();
												try {
													postObj.add(commandResult);
													if(type.equals("DownloadImage")) {
														Hashtable imageHash = new Hashtable();
														imageHash.put("TaskName", cmdDetail);
														imageHash.put("Nickname", host);
														postObj.add(imageHash);
													}
												} catch(Exception e) {
													e.printStackTrace();
												}
												str = true;
												postThread = new ConnectionThread(con,true,null,false,null,postObj,false);
											} else {
												postObj = new ArrayList();
												postObj.add(thisCmd);
												postObj.add("result");
												postObj.add(cmdDetail + "#" + host);
												Enumeration enu1 = ((Hashtable)commandResult).elements();
												while(enu1.hasMoreElements()) {
													postObj.add(enu1.nextElement());
												}
												postThread = new ConnectionThread(con,false,null,false,null,postObj,false);
											}
										}
									} else {
										postObj = new ArrayList();
										postObj.add(thisCmd);
										postObj.add("executedCmd");
										postThread = new ConnectionThread(con,false,null,false,null,postObj,false);
									}

									// Resetting timeLapse restarts the idle countdown after each
									// posted result. Clearing status means the next command must
									// succeed again before its result is posted.
									timeLapse = 0L;
									status = false;
									postObj = null;
									commandResult = null;
									if(checkForTimeout(postThread)){
										ArrayList postObjResponse = postThread.data;
										responseCode = postThread.code;
									}
								} catch(Exception e) {
									e.printStackTrace();
								}
							} else {
								sent = true;
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// sent reflects only the last command handled, so a pass whose final command
					// posted nothing still sleeps one tick.
					if(sent) {
						if(timeLapse < idlePeriod ) {
							timeLapse = timeLapse + controlFrequency;
							sleep(controlFrequency);
						}
						else {
							done =false;
						}
					}
				} else {
					// With idlePeriod 600000 and controlFrequency 30000, twenty idle ticks raise
					// timeLapse to 600000, and the next idle poll clears done, which is about ten
					// minutes without activity.
					if(timeLapse < idlePeriod ) {
						timeLapse = timeLapse + controlFrequency;
						sleep(controlFrequency);
					}
					else {
						done =false;
					}
				}

			} catch(Exception e) {
				// An exception in a pass also counts as an idle tick, and an interrupted sleep is
				// ignored.
				e.printStackTrace();
				if(timeLapse < idlePeriod ) {
					timeLapse = timeLapse + controlFrequency;
					try {
						sleep(controlFrequency);
					} catch(Exception ee) {
					}
				}
				else {
					//resetting the control to false
					done =false;
				}	    
			}

		}
		// Control mode is cleared before delAll is sent, so the parent sees the mode end even if
		// that request fails.
		synchronized(parent.controlSync) {
			parent.controlMode = false;
		}
		try {
			URL url = new URL(urlString +"com.eg.PollingServlet");
			HttpURLConnection con = null;

			con = getConnection(url);	
			if(con == null) {
				return;
			}
			ArrayList postObj = new ArrayList();

			postObj.add(parent.ipStr);
			// Tells the polling servlet, under this agent's IP, to drop everything queued.
			// Failures are only printed.
			postObj.add("delAll");

			ConnectionThread postThread = new ConnectionThread(con,false,postObj);
			ArrayList postObjResponse  = null;
			int responseCode = 0;
			boolean status = checkForTimeout(postThread);
			if (status) {
				postObjResponse = postThread.data;
				responseCode = postThread.code;
			}

			postObj = null;			 
			if (!status || responseCode != HttpURLConnection.HTTP_OK) {
				return;
			}
			if(postObjResponse == null || postObjResponse.size() == 0) {
				return;
			} 
			String success = (String)postObjResponse.get(0);

		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * tells whether the given file lies inside the given folder
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links. The separator is appended so that
		// "/x/rcaOther" does not count as inside "/x/rca", and the folder itself does not count as
		// inside.
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * sleeps for the given period, resuming the sleep after interruptions
	 */
	private void suspendForPeriod(long millis)
	{
		// The deadline is fixed once, and after each interruption the sleep resumes for the time
		// left. A zero or negative period returns at once.
		final long endtime = System.currentTimeMillis() + millis;

		while (millis > 0L) {
			try {
				Thread.sleep(millis);
			}	catch (InterruptedException exception) {
				;
			}

			millis = endtime - System.currentTimeMillis();
		}

	} 
	/**
	 * waits for the connection thread to finish; stops it and returns false once the response timeout passes
	 */
	private boolean checkForTimeout(final ConnectionThread thread)
	{
		// Checks every 100 ms and counts sleep time rather than wall time, and done is checked
		// before the limit. For example, with a 1000 ms timeout the tenth check still returns true
		// if the request finished; otherwise that check stops the thread and returns false.
		long remaining = EgConfigInfo.getResponseCodeTimeout;
		long elapsedTime = 0L;
		long sleepTime = 100L;

		for (;;)
		{
			suspendForPeriod(sleepTime);

			if (thread.done) {
				return true;
			}
			elapsedTime += sleepTime;

			if (elapsedTime >= remaining) {
				// The request thread is interrupted and then stopped, so a hung connection cannot
				// block this thread past the timeout.
				thread.interrupt();
				Thread.currentThread();
				Thread.yield();
				thread.stop();

				return false;
			}
			// Shortens the last sleep so the total does not pass the timeout.
			sleepTime = Math.min(sleepTime, remaining - elapsedTime);

			if (sleepTime > 0L) {
				continue;
			}

			thread.interrupt();
			Thread.currentThread();
			Thread.yield();
			thread.stop();
			break;
		}

		return false;
	} 


	/**
	 * opens a POST connection to the given URL, through the proxy when one is set
	 */

	private HttpURLConnection getConnection(URL url) {
		HttpURLConnection con = null;
		try {
			// A missing or unparsable proxy port leaves port 0 in the address.
			if(parent.isProxySet) {
				InetSocketAddress addr = null;
				int port = 0;
				try{
					if(parent.proxyPort != null) {
						port = Integer.parseInt(parent.proxyPort.trim());
					}
				}catch(Exception e){}

				addr = new InetSocketAddress(parent.proxyHost,port);
				con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP ,addr));
			} else {
				con = (HttpURLConnection) url.openConnection(); 
			}
			// openConnection does not connect yet, so method, output and headers can still be set
			// here for the ConnectionThread that sends the request.
			con.setRequestMethod("POST"); 
			con.setDoOutput(true); 
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setRequestProperty("Content-length", "0");	    
		} catch(Exception ec) { 
			// On any failure runThread and control mode are cleared and null is returned. Callers
			// treat null as a signal to stop.
			runThread = false;
			con = null;
			synchronized(parent.controlSync) {
				parent.controlMode = false;
			}
			System.out.println("Unable to connect to the host ... ");
		}
		return con;
	}
	  
	  public String encode(String userName,String password) {
		  // Builds an HTTP Basic authorization value from "user:password" encoded in Base64.
		  String encoding = Base64Coder.encodeString(userName + ":" + password);
		  return "Basic " + encoding;
	  }
	  /**
	   * A parameter name is any non-empty token that starts with '-'.
	   */
	  private final boolean isParameter(String token) {
		  if ((token != null)&& (token.length() > 0) && (token.startsWith("-"))) {
			  return true;
		  }
		  return false;
	  }
	  /**
	   * A value is any non-empty token that does not start with '-'.
	   */
	  private final boolean isValue(String token) {
		  if ((token != null)&& (token.length() > 0) && (!token.startsWith("-"))) {
			  return true;
		  }
		  return false;
	  }
	  /**
	   * Splits on whitespace and pairs each "-name" with the next token. For example "-class a.B
	   * -method run" gives {class=a.B, method=run}. A flag followed by another flag is dropped
	   * along with that second flag. A trailing flag with no value throws. Null input, or input
	   * without '-', gives an empty map.
	   */
	  private Hashtable getParamMap(String paramString) {
		  Hashtable paramMap = new Hashtable();
		  if((paramString != null)) {
			  if((paramString != null) && (paramString.length() > 0) && (paramString.indexOf("-") > -1)) {
				  StringTokenizer tokens = new StringTokenizer(paramString);
				  String token = null;
				  String paramName = null;
				  String paramValue = null;
				  while(tokens.hasMoreTokens()) {
					  token = tokens.nextToken();
					  if(isParameter(token)) {
						  paramName = token.substring(1);
						  paramValue = tokens.nextToken();
						  if(isValue(paramValue)) {
							  paramMap.put(paramName,paramValue);
						  }
					  }
				  }
			  }
		  }
		  return paramMap;
	  }
  		/**
  		 * urlString is the base to which servlet names are appended. OS is set from the os.name
  		 * property in lower case.
  		 */
  		String urlString,OS;  
	    Process process = null; 
	    EgMainAgent parent;  
	    long idlePeriod;
	    long timeLapse;//when it exceeds the idle period, the agent goes to normal mode
	    long controlFrequency;

	    public EgUtilities egutil = EgUtilities.createInstance();
	    public static EgConfigInfo configInfo = new EgConfigInfo("agent");
	    /**
	     * Starts true and is set true again by startThread. Only the idle countdown in run clears
	     * it.
	     */
	    boolean done = true;
}
