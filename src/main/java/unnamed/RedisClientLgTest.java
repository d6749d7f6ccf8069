/*
 * Reports long-running Redis clients by fetching the server's client list, splitting it into one
 * field list per client and sorting those by age. It then emits one measure row per client among
 * the first capped entries. computeMeasures starts the run and getClientListByLongRun drives it.
 * getClientDetails parses the text that getclientList fetched over a Jedis connection, and
 * getMaxClient caps the row count at 200. Clients older than Max_Client_Age (1800 by default) are
 * keyed by host and name or id, while younger clients and an empty list produce default rows from
 * finalMeasures.
 */
package unnamed;

import com.eg.EgUtils;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;
import com.egurkha.util.EgSorter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import redis.clients.jedis.Jedis;

/**
 * Lists Redis clients older than Max_Client_Age, capped at Max_Clients entries after sorting by
 * age (field index 4), oldest first.
 */
public class RedisClientLgTest extends RedisBase{

    boolean uploadStatus						= false;
    protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");
    /**
     * Maps single-letter Redis client flags to descriptions; here it is only used to check whether
     * a flags value is one of these letters.
     */
    public static final Hashtable flagDiscriptionTable;
    /**
     * Holds the Max_Clients parameter value; it starts at 20, falls back to 20 on a parse failure,
     * and is clamped to MAX_CLIENT_LIMIT by getMaxClient.
     */
    private int max_clients        = 20;
    private static final int MAX_CLIENT_LIMIT = 200;
    /**
     * Holds the last fetched client-list text, or "" when no connection was available.
     */
    private String clientList ="";

    final String groupSeperator   = ":";

    
    static{
        flagDiscriptionTable=new Hashtable();
        flagDiscriptionTable.put("O","Slave in monitor mode");
        flagDiscriptionTable.put("S","Normal slave server");
        flagDiscriptionTable.put("M","Master");
        flagDiscriptionTable.put("x","MULTI/EXEC context");
        flagDiscriptionTable.put("b","Waiting in a blocking operation");
        flagDiscriptionTable.put("i","Waiting for a VM I/O");
        flagDiscriptionTable.put("d","A watched keys has been modified - EXEC will fail");
        flagDiscriptionTable.put("c","Connection to be closed after writing entire reply");
        flagDiscriptionTable.put("u","Unblocked");
        flagDiscriptionTable.put("U","Connected via a Unix domain socket");
        flagDiscriptionTable.put("r","Readonly mode against a cluster node");
        flagDiscriptionTable.put("A","Connection to be closed ASAP");
        flagDiscriptionTable.put("N","No specific flag set");
    }

    /**
     * The initialization block logs and swallows its own failures, so Max_Clients is still read
     * after that block throws.
     */
    public RedisClientLgTest(String[] args){
        super(args);
        try {
            this.needAgentlessDD = true;
            logger.info(logPrefix + " Initializing RedisClientByLongRunTest ...");
            setMeasureCount(measureCount);
            logger.info(logPrefix + " RedisClientByLongRunTest initialized successfully");
        }catch (Exception e) {
            logger.error(logPrefix +" Exception while initializing RedisClientByLongRunTest", e);
        }

        // An absent or empty Max_Clients keeps the default 20; a negative value is accepted and
        // makes the per-client loop emit nothing.
        String value=getValueForParam("Max_Clients");
        if(value!=null && value.length()>0){
            try{
                max_clients=Integer.parseInt(value);
            }catch(Exception e){
                max_clients=20;
            }
        }
    }

    /**
     * The data argument is unused; exceptions are logged here, so the run does not throw them to
     * its caller.
     */
    public void computeMeasures(Hashtable data){
        try{
            logger.debug(logPrefix + testStart);
            getClientListByLongRun();
        }catch(Exception e){
            logger.error(logPrefix + " [computeMeasures]Exception occured in computeMeasures method",e);
        }finally{
            logger.debug(logPrefix + testEnd);
        }
    }


    
    
    /**
     * Each line of the client list becomes one list of the values after "=" in each
     * space-separated token of CLIENT_LIST_FIELDS, in line order. Tokens without "=", or starting
     * with it, are dropped, so the positions used later hold only when every field is present.
     * Lines containing "cmd=replconf" are skipped.
     */
    public ArrayList getClientDetails() {

        String tmp = getclientList();

        logger.debug("[RedisClientByLongRunTest] [getClientDetails] The Client List is :  \n" + tmp);

        
        // Splits on newlines; StringTokenizer skips empty lines, but a line of only spaces trims
        // to empty and still adds an empty list.
        StringTokenizer st  = new StringTokenizer(tmp, "\n");
        ArrayList arrData   = new ArrayList();

        while (st.hasMoreTokens())
        {
            tmp         			 = st.nextToken().trim();
            if (! tmp.contains("cmd=replconf")){
                StringTokenizer st1 = new StringTokenizer(tmp, " ");
                ArrayList tempArray = new ArrayList();
                while (st1.hasMoreTokens()) {
                    String stNew = st1.nextToken();
                    int i = stNew.indexOf("=");
                    // The key wrapped in spaces must occur in CLIENT_LIST_FIELDS surrounded by
                    // spaces, so a key that is only part of a listed name does not match.
                    if (i > 0 && CLIENT_LIST_FIELDS.indexOf(" " + stNew.substring(0, i) + " ") > -1) {
                        tempArray.add(stNew.substring(i + 1));
                    }
                }
                arrData.add(tempArray);
            }

        }

        return arrData;
    }
    public boolean getClientListByLongRun(){
        Jedis jedis        = null;
        boolean status = false;

        try {
            ArrayList genralClientList = getClientDetails();
            // getClientDetails never returns null, so this branch runs only for an empty list; it
            // emits one default row and returns false.
            if(genralClientList == null || genralClientList.size() == 0) {
                addNewMeasure(finalMeasures(measureCount));
                logger.info(logPrefix + " Redis Client LIst Details is null or empty, hence sending -5 values for all measures ");
                return status;
            }
            logger.debug("["+ this.reportingName + ":" + this.portNo +"][RedisClientByLongRunTest] [generalClientList] The ClientDetails are " + genralClientList);
            String client_id;
            String addr;
            String fd;
            String name      ;
            String age       ;
            String idle      ;
            String flags     ;
            String db        ;
            String sub       ;
            String psub      ;
            String multi     ;
            String qbuf      ;
            String qbuf_free ;
            String obl       ;
            String oll       ;
            String omem      ;
            String events    ;
            String cmd       ;
            /*
            *sorting ArrayList based
              on the client AGE
             **/
            int totalClients = getMaxClient();
            int size = genralClientList.size();
            // Takes the smaller of the list size and the capped Max_Clients, e.g. a cap of 20 with
            // 8 clients gives 8.
            int maxClients = ((size)>totalClients ? totalClients : (size));
            EgSorter sorter = new EgSorter(genralClientList,18);
            ArrayList al1            = new ArrayList();
            // Sorts descending by index 4 (age) as a Double, in the field order below.
            al1 = (ArrayList)sorter.sort(4,"Double", "desc");

            logger.debug("["+ this.reportingName + ":" + this.portNo +"][RedisClientByLongRunTest] [generalClientList] The Sorted Client List are " + al1);
            /********************************
             Each client entry holds the values of:

                id  addr  fd  name  age  idle  flags  db  sub  psub  multi  qbuf  qbuf-free  obl  oll  omem  events  cmd

                e.g. Max_Clients = 20 and 25 clients give maxClients = 20
                **********************************/

            for(int i=0; i < maxClients; i++){
                try{
                int clientAge=0;
                ArrayList measures   = finalMeasures(measureCount);
                // Fields are read by position, so a client missing a field shifts later values; a
                // short list throws IndexOutOfBoundsException, which skips this client.
                ArrayList client_li = (ArrayList)al1.get(i);
                client_id = (String)client_li.get(0);
                if(client_id == null || client_id.length() ==0){
                    client_id = "-";
                }

                addr = (String)client_li.get(1);
                // This split runs before the empty check, so an addr with no ":" throws, and the
                // exception handler skips this client.
                String host = addr.substring(0, addr.indexOf(":"));
                String port = addr.substring(addr.indexOf(":")+1);
                if(addr == null || addr.length() ==0){
                    host = "-";
                    port = "-";
                }
                fd = (String)client_li.get(2);
                if(fd == null || fd.length() ==0){
                    fd = "-";
                }
                name = (String)client_li.get(3);
                if(name == null || name.length() ==0){
                    name = "-";
                }
                age = (String)client_li.get(4);
                if(age == null  || age.length() ==0){
                    age = "-";
                }

                idle = (String)client_li.get(5);
                if(idle == null  || idle.length() ==0){
                    idle = "-";
                }

                // A flags value that is not exactly one key of the table, such as a combination
                // like "xb", becomes "-"; flags is not placed in the measures.
                flags = (String)client_li.get(6);
                String disc= (String)flagDiscriptionTable.get(flags);
                if(disc == null  || disc.length() ==0){
                    flags = "-";
                }

                db = (String)client_li.get(7);
                if(db == null  || db.length() ==0){
                    db = "-";
                }

                sub = (String)client_li.get(8);
                if (sub == null || sub.length() == 0) {
                    sub = "-";
                }

                psub = (String)client_li.get(9);
                if (psub == null  || psub.length() == 0) {
                    psub = "-";
                }

                multi = (String)client_li.get(10);
                if(multi == null || multi.length() == 0) {
                    multi = "-";
                }

                qbuf = (String)client_li.get(11);
                // Converted from bytes to megabytes by EgUtils before the empty check, so the
                // check applies to the converted text, as for qbuf_free, obl and omem.
                qbuf = EgUtils.convertMemoryValues(qbuf,"B","MB");
                if(qbuf == null || qbuf.length() == 0) {
                    qbuf = "-";
                }

                qbuf_free = (String)client_li.get(12);
                qbuf_free = EgUtils.convertMemoryValues(qbuf_free,"B","MB");
                if(qbuf_free == null || qbuf_free.length() == 0) {
                    qbuf_free = "-";
                }

                obl = (String)client_li.get(13);
                obl = EgUtils.convertMemoryValues(obl,"B","MB");
                if(obl == null || obl.length() == 0) {
                    obl = "-";
                }

                oll = (String)client_li.get(14);
                if(oll == null || oll.length() == 0) {
                    oll = "-";
                }

                omem = (String)client_li.get(15);
                omem = EgUtils.convertMemoryValues(omem,"B","MB");
                if(omem == null || omem.length() == 0) {
                    omem = "-";
                }

                // Only the single letters r and w are translated, and other values pass through
                // unchanged; events is not placed in the measures.
                events = (String)client_li.get(16);
                if(events == null || events.length() == 0) {
                    events = "-";
                }else{
                    if(events.equals("r")){
                        events="readable";
                    }else if(events.equals("w")){
                        events="writable";
                    } 
                }

                cmd = (String)client_li.get(17);
                if(cmd == null || cmd.length() == 0) {
                    cmd = "-";
                }



                // new Double on "-" throws NumberFormatException, so any defaulted numeric field
                // skips this client through the catch block.
                measures.set(0,new Double(client_id));
                // Position 1 is set to -5 for every reported client.
                measures.set(1,new Double(-5));
                measures.set(2,new Double(port));
                measures.set(3,new Double(fd));
                measures.set(4,new Double(db));
                measures.set(5,new Double(age));
                measures.set(6,new Double(idle));
                measures.set(7,new Double(sub));
                measures.set(8,new Double(psub));
                measures.set(9,new Double(qbuf));
                measures.set(10,new Double(qbuf_free));
                measures.set(11,new Double(obl));
                measures.set(12,new Double(oll));
                measures.set(13,new Double(omem));

                // age must be a whole number here; a "-" throws and skips this client.
                clientAge=Integer.parseInt(age);
                int maxAge=1800;
                // Max_Client_Age is re-read for each client; a non-numeric value throws here and
                // so skips every client.
                String value=getValueForParam("Max_Client_Age");
                if(value!=null && value.length()>0){
                    maxAge=Integer.parseInt(value);
                    logger.debug(logPrefix + "[getRedisMeasureClient] [getMaxClient] The maximum Age of clients in seconds:  "+value);
                }

                // Named clients are keyed host:name and others host:id, e.g. age 2000, limit 1800
                // and name worker give host:worker. With the list sorted oldest first, once one
                // client is within the limit each later one also adds a default row.
                if(!(name).equals("-") && clientAge>maxAge){
                    addNewMeasure(host+":"+name, measures);
                    logger.info("["+ this.reportingName + ":" + this.portNo +"][RedisClientByLongRunTest] [generalClientList]  Client Name: "+name+" , The ArrayList measure contains =  : " + measures);
                }else if(clientAge>maxAge){
                    addNewMeasure(host+":"+client_id, measures);
                    logger.info("["+ this.reportingName + ":" + this.portNo +"][RedisClientByLongRunTest] [generalClientList] Client ID: "+client_id+" , The ArrayList measure contains =  : " + measures);
                }else{
                    logger.info("["+ this.reportingName + ":" + this.portNo +"][RedisClientByLongRunTest] [generalClientList] **** No Long Running Clients in Redis  ");
                    addNewMeasure(finalMeasures(measureCount));
                }
                }catch(Exception e){
                    logger.error("["+ this.reportingName + ":" + this.portNo +"][RedisClientByLongRunTest] [generalClientList] Exception while processing a client, skipping it",e);
                }

            }

            // Set even when clients were skipped, since per-client failures are caught inside the
            // loop.
            status = true;
        } catch (Exception e) {
            logger.error("["+ this.reportingName + ":" + this.portNo +"][RedisClientByLongRunTest] [generalClientList] Exception while fetching the values",e);
        } return status;

    }

    /**
     * Clamps the field itself, so Max_Clients 500 yields 200 here and max_clients stays 200
     * afterwards.
     */
    public int getMaxClient(){
        if(max_clients>MAX_CLIENT_LIMIT){
            max_clients=MAX_CLIENT_LIMIT;
        }
        logger.debug(logPrefix+"[getRedisMeasureClient] [getMaxClient] The maximum number of clients :  "+max_clients);

        return max_clients;
    }


    /**
     * If no connection is available, "" is returned. The connection is closed only when it was
     * opened.
     */
    public String getclientList(){
        Jedis jedis   = getConnection();
        if (jedis == null) {
            clientList = "";
            logger.debug("[getRedisMeasureClient] [getclientList] jedis is returning null...");
        } else {
            // Receives the raw client-list reply, one client per line, which getClientDetails then
            // parses.
            clientList = jedis.clientList();
            logger.debug("[getRedisMeasureClient] [getclientList] The Client List is :  \n"+ clientList);
            jedis.close();
        }

        return clientList;
    }




    /**
     * Runs one measurement built from null arguments with an empty data table.
     */
    public static void main(String arg[]){
        RedisClientLgTest rmc = new RedisClientLgTest(null);
        rmc.computeMeasures(new Hashtable());

    }

}
