/*
 * Uploads the per-process detail lines that OraProcessTest stored in ddProcessHash for one pattern
 * name. The name is taken from instanceNum, its lines are added unchanged, and uploadResults then
 * sends them. With an empty hash or no list for that name, it returns without uploading.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OraProcessTest_DD extends EgTest_DD
{ 
    boolean uploadStatus = false;

    public OraProcessTest_DD (String arg)
    {
        super(arg);
    }

    public void Num_procs_running_dd
    (
        String siteName,
        String appName,
        String appType,
        String inputName,
        String args,
        String defs,
        String instanceNum,
        String ddName,
        String ddType,
        String userName,
        EgTest test
    )
    {
        Hashtable ddEgTestHash = ((OraProcessTest)test).ddProcessHash;
	
        // OraProcessTest keeps entries only for names that had no matching process, so for other
        // names the method returns here or at the lookup below.
        if((ddEgTestHash == null) || (ddEgTestHash.size() == 0))
        {
            return;
        }
		String[] tmpStr = new String[3];
		// instanceNum is split on '+' and its second token is the process name used as the hash
		// key. A value with only one token leaves the name empty.
		StringTokenizer st = new StringTokenizer(instanceNum,"+");
		String searchName = "";
		int CntTokens = st.countTokens();
		if(CntTokens > 1)
		{
			tmpStr[0] = st.nextToken();
        	tmpStr[1] = st.nextToken();
        	searchName = tmpStr[1];
		}
		ArrayList tempList = (ArrayList)ddEgTestHash.get(searchName);
		if((tempList == null) || (tempList.size() == 0))
		{
			return;
		}
		
		int size = tempList.size();
		for(int i=0; i<size; i++)
		{
			// OraProcessTest has already joined these lines with fieldSep, so they are added as
			// they are.
			String ddLine = (String) tempList.get(i);
			addLine(ddLine);
		}
		
        // Upload failures are printed and logged, not rethrown.
        try
        {
            uploadStatus =
                uploadResults
                (
                siteName,
                appName,
                inputName,
                args,
                defs,
                instanceNum,
                ddName,
                ddType,
                userName
                );
			if(uploadStatus)
				return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logToErrorFile("Error","Exception while uploading from OraProcessTest_DD");
        }
    
    }


}
