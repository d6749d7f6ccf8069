package stubs.sap;

/**
 * Part of the SAP system stand-in (see SapServer): an error of a logon or of a remote call, with
 * the key that SAP JCo gives it without its "RFC_"/"JCO_" prefix (ERROR_COMMUNICATION,
 * ERROR_LOGON_FAILURE, ERROR_SYSTEM_FAILURE, or the name of an ABAP exception of the function).
 */
public class SapError extends Exception {

    public static final int COMMUNICATION = 102;
    public static final int LOGON_FAILURE = 103;
    public static final int SYSTEM_FAILURE = 104;
    public static final int ABAP_EXCEPTION = 123;

    public final int group;
    public final String key;
    public final boolean abap;

    public SapError(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
        this.abap = group == ABAP_EXCEPTION;
    }
}
