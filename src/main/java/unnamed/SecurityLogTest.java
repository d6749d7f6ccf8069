package unnamed;

/**
 * <p>Title: Security Log Test</p>
 * <p>Description: It is a dynamic Info Test</p>
 * 
 */

public class SecurityLogTest extends GenericTest {
  private String sidName = null;
  public SecurityLogTest(String[] args) {      
      super(args);
      this.isNewDynamicInfoTest = true;
      // A missing, empty or blank "info" value leaves sidName null and setSid uncalled. Otherwise
      // the trimmed value is used.
      String sidNameToUse = getValueForParam("info");
      if (sidNameToUse != null && !sidNameToUse.equals("")) {
        if(sidNameToUse.trim().length() > 0){
          sidName = sidNameToUse.trim();
          setSid(sidName);
        }
      }
  }
  
 
}
