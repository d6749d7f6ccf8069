/*
 * Collects seven Bitbucket measures for each repository of the configured user over the Bitbucket
 * REST API, using Basic authentication. The constructor reads the credentials, the target host and
 * a comma-separated exclusion list. computeMeasures then takes the repositories from
 * getRepositoriesList and builds six API paths for each with getURIsForMeasures. It reads each
 * path's size field through getTotalSize, appends the repository size divided by 1024*1024, and
 * passes the seven values to addNewMeasure under the repository name. A failed request yields -5
 * for that value instead of stopping the pass.
 */
package unnamed;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.Base64;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class BitBuktReposTest extends GenericTest {

	String user = "";

	String password = "";

	String excluded_repositories = "none";

	String encodedAuth = "";

	String targetHost = "";

	final static protected double DEFAULT_MINUS_FIVE = -5.0;

	// the system property bitbucket.api.url points the test at another Bitbucket API (e.g. a stand-in)
	final static protected String DEFAULT_SERVICE_URL = System.getProperty("bitbucket.api.url", "https://api.bitbucket.org/2.0");

	final protected String DEFAULT_URI_SUFFIX = "";

	String synString = new String();

	protected ArrayList excludedRepos_al = new ArrayList();

	public BitBuktReposTest(String[] args) {
		super(args);
		// Seven is the six per-path values plus the repository size.
		setMeasureCount(7);
		isNewDynamicInfoTest = true;
		try {			
			
			user = getValueForParam("Username");
			password = getValueForParam("password");
			excluded_repositories = getValueForParam("excluded_repositories");
			targetHost = getValueForParam("trgtHost");

			// The credentials go out as base64 of "user:password" in a Basic Authorization header
			// on every request.
			encodedAuth = new String(Base64.encode(user + ":" + password));

			// "none", in any case and with surrounding blanks, means no exclusions; otherwise
			// "repoA, repoB" becomes [repoA, repoB], and a repository is skipped only if its name
			// matches an entry exactly.
			if (excluded_repositories != null && !excluded_repositories.trim().equalsIgnoreCase("none")) {
				StringTokenizer std_stringTokenizer = new StringTokenizer(excluded_repositories, ",");
				excludedRepos_al = new ArrayList();
				String excludedRepos = "";
				while (std_stringTokenizer.hasMoreTokens()) {
					excludedRepos = std_stringTokenizer.nextToken().trim();
					excludedRepos_al.add(excludedRepos);
				}
			}
		} catch (Throwable e) {
			logToErrorFile("Exception :",
					"[ " + entity + " ] Exception occured in BitBuktReposTest(String args[]) for " + targetHost,
					e.getMessage());
			e.printStackTrace();

		}
	}

	@Override
	public void computeMeasures(Hashtable arg0) {
		try {

			Object repos_status = null;

			Hashtable repositoriesList = getRepositoriesList();
			if (repositoriesList != null) {
				Set repositoriesList_Set = repositoriesList.keySet();
				Iterator repositoriesList_Iterator = repositoriesList_Set.iterator();
				String repoName = "";
				while (repositoriesList_Iterator.hasNext()) {
					repoName = (String) repositoriesList_Iterator.next();

					
					// Each repository has two table entries, its name and name_#size#, so the size
					// keys are skipped here and read back below by name.
					if ((repoName != null && repoName.endsWith("_#size#"))
							|| (repoName != null && excludedRepos_al != null && excludedRepos_al.contains(repoName))) {
						continue;
					}

					String repoFullName = (String) repositoriesList.get(repoName);
					ArrayList uriListForMeasures_arrayList = getURIsForMeasures(repoFullName);
					String timeStampsUri = "";
					ArrayList measuresValuesList = new ArrayList();
					for (int i = 0; i < uriListForMeasures_arrayList.size(); i++) {
						timeStampsUri = (String) uriListForMeasures_arrayList.get(i);

						// synString is a separate object for each instance, so this only stops
						// calls from the same test instance from overlapping.
						synchronized (synString) {
							Long d = getTotalSize(timeStampsUri);

							measuresValuesList.add(new Double(d.longValue()));

						}
					}
					// For example, a size of 5242880 gives 5.0. A missing size entry makes the
					// unboxing throw, and the outer catch then ends the pass for all remaining
					// repositories.
					Long repo_size = (Long) repositoriesList.get(repoName + "_#size#");
					double repo_size_detail_Be = 1024 * 1024;
					repo_size_detail_Be = (repo_size.longValue()) / repo_size_detail_Be;
					measuresValuesList.add(new Double(repo_size_detail_Be));

					addNewMeasure(repoName, measuresValuesList);
				}
			}

		} catch (Throwable e) {

			logToErrorFile("Exception :", entity + " Exception occured in computeMeasures for " + targetHost,
					e.getMessage());
		}

	}

	public Hashtable getRepositoriesList() {
		String url_key = "";
		String SERVICE_REPOS = "/repositories/";

		String temp = "";
		Object temp_Object = null;
		ArrayList repositoriesList_arrayList = new ArrayList();
		boolean more_page_exist = false;
		Hashtable repositories_Hashtable = new Hashtable();
		try {
			// The first page is base URL + /repositories/ + user; later pages use the next link
			// returned by the API.
			url_key = DEFAULT_SERVICE_URL + SERVICE_REPOS + user;
			int repositoryPageCount = 0;
			do {
				Client client = Client.create();
				WebResource webResource = client.resource(url_key);
				ClientResponse response = (ClientResponse) ((WebResource.Builder) webResource
						.header("Authorization", "Basic " + encodedAuth).type("application/json"))
								.accept(new String[] { "application/json" }).get(ClientResponse.class);
				int statusCode = response.getStatus();
				temp = (String) response.getEntity(String.class);

				if (statusCode == 201 || statusCode == 200) {

					if (temp != null && !temp.equals("")) {
						JSONParser jsonParser = new JSONParser();
						repositoriesList_arrayList = new ArrayList();
						JSONObject jsonObject = (JSONObject) jsonParser.parse(temp.toString());
						// next holds the full URL of the following page; when it is absent or
						// empty, the loop stops after this page.
						String pager_nextkey = (String) jsonObject.get("next");

						// sending the url with nextkey for fetching next array objects
						String pager_nextKey_str = pager_nextkey;
						if (pager_nextkey != null && pager_nextkey.length() > 0) {
							more_page_exist = true;
						} else
							more_page_exist = false;

						JSONArray values_array = null;
						if (jsonObject != null) {
							// fetching values array from JSONObject
							values_array = (JSONArray) jsonObject.get("values");
						}

						if (values_array != null) {
							Iterator values_array_iter = values_array.iterator();
							while (values_array_iter.hasNext()) {
								// taking first object from values array
								jsonObject = (JSONObject) values_array_iter.next();
								String full_name = (String) jsonObject.get("full_name");
								String name = (String) jsonObject.get("name");
								Long size = (Long) jsonObject.get("size");

								// A name seen again on a later page overwrites the earlier
								// entries. Hashtable rejects null values, so a repository without
								// a name, full_name or size throws here, and the outer catch
								// returns what has been gathered so far.
								repositories_Hashtable.put(name, full_name);
								repositories_Hashtable.put(name + "_#size" + "#", size);

							}
						}

						if (more_page_exist) {
							url_key = pager_nextKey_str;
						}
					}
				} else if (statusCode == 401)
					logToErrorFile("Error", entity, " Invalid Username or Password -failed to get bitbucket repositories list ");
				else {
					logToErrorFile("Error", entity,
							" Failed to get bitbucket repositories list .. " + "URL: " + url_key
									+ " Response Status Code: " + statusCode);

				}
				repositoryPageCount++;
				// At most ten pages are read, even if the API announces more.
				if (repositoryPageCount >= 10)
					break;

			} while (more_page_exist);

		} catch (Throwable e) {

			logToErrorFile("Exception :",
					entity + " Exception occured in getRepositoriesList for " + targetHost, e.getMessage());

		}

		return repositories_Hashtable;
	}

	public Long getTotalSize(String timeStampsUri) {
		String url_key = "";
		String SERVICE_TIMESTAMPS_URI = "repositories/sampleuser01/4.0_release/forks";

		String strResponse = "";

		Long measuresValue;

		try {
			// timeStampsUri begins with a slash, giving for example base URL +
			// /repositories/owner/repo/issues.
			url_key = DEFAULT_SERVICE_URL + timeStampsUri;
			Client client = Client.create();
			WebResource webResource = client.resource(url_key);

			ClientResponse response = (ClientResponse) ((WebResource.Builder) webResource
					.header("Authorization", "Basic " + encodedAuth).type("application/json"))
							.accept(new String[] { "application/json" }).get(ClientResponse.class);
			int statusCode = response.getStatus();
			strResponse = (String) response.getEntity(String.class);
			if (statusCode == 201 || statusCode == 200) {
				JSONParser jsonParser = new JSONParser();

				JSONObject jsonObject = (JSONObject) jsonParser.parse(strResponse.toString());

				// The value is the size field of the JSON response, and -5 if that field is
				// absent.
				measuresValue = (Long) jsonObject.get("size");
				if (measuresValue == null)
					measuresValue = new Long(-5);

			} else if (statusCode == 401) {
				measuresValue = new Long(-5);
				logToErrorFile("Error", entity, "Invalid Username or Password -failed to get bitbucket metrics");
			} else if (statusCode == 404) {
				// A 404 also gives -5 but, unlike other failures, is not logged.
				measuresValue = new Long(-5);
			} else {
				measuresValue = new Long(-5);
				logToErrorFile("Error", entity,
						"Failed to get bitbucket metrics.. " + "URL: " + url_key + " Response status code: "
								+ statusCode);
			}

		} catch (Throwable e) {
			measuresValue = new Long(-5);
			logToErrorFile("Exception :",
					entity + " Exception occured in getTotalSize for " + targetHost , e.getMessage());
			e.printStackTrace();
		}

		return measuresValue;
	}

	/**
	 * The order of these paths fixes the order of the first six measures: branches, issues, pull
	 * requests, forks, watchers and downloads.
	 */
	public ArrayList getURIsForMeasures(String repositoryName) {
		ArrayList measuresUrlList = new ArrayList();

		String timeStamps_uri = "/repositories/" + repositoryName + "/refs/branches";
		measuresUrlList.add(timeStamps_uri);
		timeStamps_uri = "/repositories/" + repositoryName + "/issues";
		measuresUrlList.add(timeStamps_uri);
		timeStamps_uri = "/repositories/" + repositoryName + "/pullrequests";
		measuresUrlList.add(timeStamps_uri);
		timeStamps_uri = "/repositories/" + repositoryName + "/forks";
		measuresUrlList.add(timeStamps_uri);
		timeStamps_uri = "/repositories/" + repositoryName + "/watchers";
		measuresUrlList.add(timeStamps_uri);
		timeStamps_uri = "/repositories/" + repositoryName + "/downloads";
		measuresUrlList.add(timeStamps_uri);

		return measuresUrlList;
	}

}
