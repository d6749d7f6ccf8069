package stubs.sap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the SAP system stand-in (see SapServer): one call of a remote function, with its
 * import, export and table parameters. A parameter is a text, a structure (a map field -> text)
 * or, among the tables, a SapRows.
 */
public class SapCall {

    public final String name;
    public final Map<String, Object> imports = new LinkedHashMap<String, Object>();
    public final Map<String, Object> exports = new LinkedHashMap<String, Object>();
    public final Map<String, Object> tables = new LinkedHashMap<String, Object>();

    public SapCall(String name) {
        this.name = name;
    }

    /** An import parameter as text; "" when not given. */
    public String importText(String param) {
        Object v = imports.get(param);
        return v == null ? "" : v.toString();
    }

    /** The table parameter, created empty when not given. */
    public SapRows table(String param) {
        Object t = tables.get(param);
        if (!(t instanceof SapRows)) {
            t = new SapRows();
            tables.put(param, t);
        }
        return (SapRows) t;
    }

    /** The structure parameter of the list, created empty when not given. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> structure(Map<String, Object> list, String param) {
        Object s = list.get(param);
        // Any name gets a new structure here; JCo throws for a parameter the function lacks.
        if (!(s instanceof Map)) {
            s = new LinkedHashMap<String, String>();
            list.put(param, s);
        }
        return (Map<String, String>) s;
    }
}
