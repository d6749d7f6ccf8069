package com.eg;

/**
 * This class defines APIs which provides mapping between user name and client host and server host.
 * Devl should provide the implementation as per their need. 
 *
 */

public class APMSessionUserMapping {

    /**
     * Eagerly created singleton; the private constructor keeps getInstance the only way to obtain
     * an instance.
     */
    private final static APMSessionUserMapping USER_MAPPING_INSTANCE = new APMSessionUserMapping();

    private APMSessionUserMapping() {
    }
    
    public static APMSessionUserMapping getInstance(){
        return USER_MAPPING_INSTANCE;
    }
    

    /**
     * This method returns the user associated to the request 
     * @param clientHost
     * @param serverHost
     * @param requestURL
     * @return null if user is not known. 
     */
    public String getUserName(String clientHost, String serverHost, String requestURL){
        // Always null here, so every caller sees the user as unknown.
        return null;
    }

}
