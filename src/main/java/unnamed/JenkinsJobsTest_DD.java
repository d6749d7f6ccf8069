/*
 * Drill-down handlers for three job measures, each reading one table filled by JenkinsJobsTest in
 * the same cycle: new successful builds, new failed builds and the newly seen last build. Each
 * handler takes the passed test object as a JenkinsJobsTest, looks up the job by the display name
 * without its leading "+", writes each seven-field row with addLine joined by fieldSep, then calls
 * uploadResults. An empty table returns before the upload, while an error while reading rows is
 * logged and the upload is still attempted.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

 public class JenkinsJobsTest_DD extends EgTest_DD {

   boolean uploadStatus = false;
   /**
    * Set from the test object on each handler call; it holds only the most recent one.
    */
   private JenkinsJobsTest obj = null;
   /**
    * Static, so the entity name from the most recently built instance is used in every instance's
    * log messages.
    */
   public static String entity = "";
   
   public JenkinsJobsTest_DD(String entityName) {
        super(entityName);
        // Also stored in the static field used for error logging.
        entity = entityName;
    }
	
	public void Successful_builds_dd(String entName,String agName,String agIP,String group,String subgroup,String className,String jobName,String ddNotisID,String ddsamplerString, String ddcycleTime,EgTest egTestObj) {
      
        try {
            // The passed object must be a JenkinsJobsTest; any other type throws
            // ClassCastException, which is caught and logged before the upload is tried.
            obj = (JenkinsJobsTest)egTestObj;
            Hashtable ddHashtable = obj.ddHashtable;
            // Nothing was recorded this cycle, so the method returns without uploading anything.
            if(ddHashtable == null || ddHashtable.size()==0 ) {
                return;
            }
            
            String job = "";
            
            // Table keys are plain display names, so only names starting with "+" find rows; any
            // other name leaves job empty.
            if (jobName.startsWith("+")) {
                job = jobName.substring(1,jobName.length());
            }
            
            if(ddHashtable != null && ddHashtable.size() > 0) {
                ArrayList ddDetails = (ArrayList) ddHashtable.get(job);
                if(ddDetails != null) {
                    for(int i=0;i< ddDetails.size();i++) {
                       ArrayList ddList = (ArrayList)ddDetails.get(i);
                       // Rows must have the seven entries built by getJenkinsJobDetails; shorter
                       // rows are skipped.
                       if(ddList != null && ddList.size() >= 7) {
                           String jobDisplayName = (String)ddList.get(0);
                           String jobClass = (String)ddList.get(1);
                           String jobResult = (String)ddList.get(2);
                           String duration = (String)ddList.get(3);
                           String expected_duration = (String)ddList.get(4);
                           String builtTime = (String)ddList.get(5);
                           String scm_Description = (String)ddList.get(6);
                           addLine(jobDisplayName+fieldSep+jobClass+fieldSep+jobResult+fieldSep+duration+fieldSep+expected_duration+fieldSep+builtTime+fieldSep+scm_Description);
                       }
                    }
                }
            }     
        } catch (Exception ex) {
            logToErrorFile("Error", entity, ex.toString());
            ex.printStackTrace();
        }
        try {
            // Runs even when reading rows failed, uploading whatever lines were added before the
            // error.
            uploadStatus = uploadResults(entName, agName, group, subgroup, className, jobName, ddNotisID, ddsamplerString, ddcycleTime);
            if (uploadStatus) {
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
            logToErrorFile("Error", entity, "Exception while uploading");
        }
    }
	
	public void Failed_builds_dd(String entName,String agName,String agIP,String group,String subgroup,String className,String jobName,String ddNotisID,String ddsamplerString, String ddcycleTime,EgTest egTestObj) {
        try {
            obj = (JenkinsJobsTest)egTestObj;
            // Filled only for jobs with new failed builds in the current cycle.
            Hashtable failedHashtable = obj.ddForFailedJobs_ht;
            if(failedHashtable == null || failedHashtable.size()==0 ) {
                return;
            }
            
            String job = "";
            
            if (jobName.startsWith("+")) {
                job = jobName.substring(1,jobName.length());
            }
            
            if(failedHashtable != null && failedHashtable.size() > 0) {
                ArrayList failedDetails = (ArrayList) failedHashtable.get(job);
                if(failedDetails != null) {
                    for(int i=0;i< failedDetails.size();i++) {
                       ArrayList failedBuild = (ArrayList)failedDetails.get(i);
                       // Same seven-field layout as the success rows; shorter rows are skipped.
                       if(failedBuild != null && failedBuild.size() >= 7) {
                           String jobDisplayName = (String)failedBuild.get(0);
                           String jobClass = (String)failedBuild.get(1);
                           String jobResult = (String)failedBuild.get(2);
                           String duration = (String)failedBuild.get(3);
                           String expected_duration = (String)failedBuild.get(4);
                           String builtTime = (String)failedBuild.get(5);
                           String scm_Description = (String)failedBuild.get(6);
                           addLine(jobDisplayName+fieldSep+jobClass+fieldSep+jobResult+fieldSep+duration+fieldSep+expected_duration+fieldSep+builtTime+fieldSep+scm_Description);
                       }
                    }
                }
            }     
        } catch (Exception ex) {
            logToErrorFile("Error", entity, ex.toString());
            ex.printStackTrace();
        }
        try {
            uploadStatus = uploadResults(entName, agName, group, subgroup, className, jobName, ddNotisID, ddsamplerString, ddcycleTime);
            if (uploadStatus) {
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
            logToErrorFile("Error", entity, "Exception while uploading");
        }
        
    }
	
	public void Last_build_status_dd(String entName,String agName,String agIP, String group,String subgroup,String className,String jobName,String ddNotisID,String ddsamplerString, String ddcycleTime,EgTest egTestObj) {
        try {
            obj = (JenkinsJobsTest)egTestObj;
            // Holds a row for a job only when its last build display name changed since the
            // previous cycle, so an unchanged build yields no line.
            Hashtable lastBuild_ht = obj.ddLastBuild_ht;
            if(lastBuild_ht == null || lastBuild_ht.size()==0 ) {
                return;
            }
            
            String job = "";
            
            if (jobName.startsWith("+")) {
                job = jobName.substring(1,jobName.length());
            }
            
            if(lastBuild_ht != null && lastBuild_ht.size() > 0) {
                ArrayList lastBuiltJob = (ArrayList) lastBuild_ht.get(job);
                if(lastBuiltJob != null) {
                    for(int i=0;i< lastBuiltJob.size();i++) {
                       ArrayList lastBuild = (ArrayList)lastBuiltJob.get(i);
                       if(lastBuild != null && lastBuild.size() >= 7) {
                           String jobDisplayName = (String)lastBuild.get(0);
                           String jobClass = (String)lastBuild.get(1);
                           String jobResult = (String)lastBuild.get(2);
                           String duration = (String)lastBuild.get(3);
                           String expected_duration = (String)lastBuild.get(4);
                           String builtTime = (String)lastBuild.get(5);
                           String scm_Description = (String)lastBuild.get(6);
                           addLine(jobDisplayName+fieldSep+jobClass+fieldSep+jobResult+fieldSep+duration+fieldSep+expected_duration+fieldSep+builtTime+fieldSep+scm_Description);
                       }
                    }
                }
            }             
        } catch (Exception ex) {
            logToErrorFile("Error", entity, ex.toString());
            ex.printStackTrace();
        }
        try {
            uploadStatus = uploadResults(entName, agName, group, subgroup, className, jobName, ddNotisID, ddsamplerString, ddcycleTime);
            if (uploadStatus) {
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
            logToErrorFile("Error", entity, "Exception while uploading");
        }
    }
}
