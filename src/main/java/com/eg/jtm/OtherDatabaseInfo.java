/*
 * Reports a database whose URL is not parsed at all: SERVERTYPE is the given type, SERVERNAME is
 * the whole JDBC URL, and DATABASENAME and PORTNUMBER are "-".
 */
package com.eg.jtm;

import java.util.Hashtable;

public class OtherDatabaseInfo extends BaseDatabaseInfo {
    public OtherDatabaseInfo(String jdbcUrl, String dataBaseType){
        super(jdbcUrl, dataBaseType);
    }
    
    @Override
    public Hashtable<String, String> getDBInfo() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("SERVERTYPE", dbType);
        hashtable.put("SERVERNAME", jdbcUrl);
        hashtable.put("DATABASENAME", "-");
        hashtable.put("PORTNUMBER", "-");

        return hashtable;
    }

}
