package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * Where the agent is installed and a few facts about the host it runs on. The install directory
 * is the system property eg.install.dir, without a trailing separator; callers append
 * "/agent/...".
 */
public class EgInstallInfo {

    /**
     * Fixed once, when the class loads.
     */
    public static boolean isWindows =
        System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;

    // scheme used to build the manager urls: urlPrefix + "//" + ip + ":" + port + ...
    public static String urlPrefix = "http:";

    // prefix that marks an IPv6 address in the agent's ip string; two characters long
    public static String ipV6Identifier = "V6";

    // set when the agent reports to a cluster of managers
    public static boolean isClusterSupported = false;

    // memory page size of this host, in bytes
    public static int pageSize = findPageSize();

    public static String getInstallDir() {
        String dir = System.getProperty("eg.install.dir");
        if (dir == null) {
            // Callers that append to a null directory get paths beginning with "null/".
            return null;
        }
        // Strips trailing separators but keeps a lone "/": "/opt/eg//" gives "/opt/eg".
        while (dir.length() > 1 && (dir.endsWith("/") || dir.endsWith(File.separator))) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return dir;
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Null when the local host name can't be resolved.
            return null;
        }
    }

    /**
     * Host name of the given address; null when it can't be resolved.
     */
    public static String getHostName(String ip) {
        try {
            return InetAddress.getByName(ip).getHostName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renames a file, replacing the target when it exists.
     */
    public static boolean fileRename(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        if (dst.exists()) {
            // The target is deleted first because renameTo can fail when it exists. If the delete
            // fails, the rename returns false.
            dst.delete();
        }
        return src.renameTo(dst);
    }

    public static int numProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Physical memory of this host, in KB.
     */
    public static int findRamSize() {
        try {
            com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Bytes are converted to KB. The result is -1 when the bean is not the
            // com.sun.management type and the cast throws.
            return (int) (os.getTotalMemorySize() / 1024L);
        } catch (Exception e) {
            return -1;
        }
    }

    private static int findPageSize() {
        if (!isWindows) {
            try {
                // getconf prints the size in bytes. On Windows, on failure or with no output, the
                // size is 4096.
                Process p = Runtime.getRuntime().exec(new String[] {"getconf", "PAGESIZE"});
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = br.readLine();
                br.close();
                p.waitFor();
                if (line != null) {
                    return Integer.parseInt(line.trim());
                }
            } catch (Exception e) {
            }
        }
        return 4096;
    }
}
