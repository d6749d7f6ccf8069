package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs operating-system commands for the tests and returns their output lines. Commands given
 * as a string go through the shell (sh -c; cmd /c on Windows), so pipes and redirections work.
 */
public class EgUtilities {

    private static EgUtilities instance = new EgUtilities();

    private static final boolean isWindows =
        System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;

    public static EgUtilities createInstance() {
        return instance;
    }

    /**
     * Runs the command and returns a list of two entries: [0] the ArrayList of its standard
     * output lines, [1] the ArrayList of its standard error lines. Null when the command could
     * not be started.
     */
    public ArrayList getExecOutputLines(String cmd) {
        return runCommand(cmd);
    }

    /**
     * As getExecOutputLines(String), for cmd given as an argument list, run without a shell, with
     * the "NAME=value" entries of env (null for none) added to the agent's environment.
     */
    public ArrayList getExecOutputLines(String[] cmd, String[] env) {
        return runCommand(cmd, env);
    }

    /**
     * The standard output lines of the command (empty when it prints nothing); null when it
     * could not be started.
     */
    public ArrayList getCommandOutputLines(String cmd) {
        return getCommandOutputLines(cmd, false);
    }

    /**
     * The standard output lines of the command, followed by its standard error lines when
     * withErrors is true; null when it could not be started.
     */
    public ArrayList getCommandOutputLines(String cmd, boolean withErrors) {
        ArrayList result = runCommand(cmd);
        if (result == null) {
            return null;
        }
        ArrayList lines = (ArrayList) result.get(0);
        if (withErrors) {
            lines.addAll((ArrayList) result.get(1));
        }
        return lines;
    }

    /**
     * With separate true, the output in the form of getExecOutputLines ([0] standard output
     * lines, [1] standard error lines, the latter empty unless withErrors); else as
     * getCommandOutputLines(cmd, withErrors).
     */
    public ArrayList getCommandOutputLines(String cmd, boolean withErrors, boolean separate) {
        if (!separate) {
            return getCommandOutputLines(cmd, withErrors);
        }
        ArrayList result = runCommand(cmd);
        if (result != null && !withErrors) {
            result.set(1, new ArrayList());
        }
        return result;
    }

    /**
     * Index of the first occurrence of sub in str, ignoring case; -1 when absent.
     */
    public int indexOfIgnoreCase(String str, String sub) {
        return str.toLowerCase().indexOf(sub.toLowerCase());
    }

    private ArrayList runCommand(String cmd) {
        String[] shellCmd;
        if (isWindows) {
            shellCmd = new String[] {"cmd", "/c", cmd};
        } else {
            shellCmd = new String[] {"sh", "-c", cmd};
        }
        return runCommand(shellCmd, null);
    }

    private ArrayList runCommand(String[] cmd, String[] env) {
        Process process;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            for (int i = 0; env != null && i < env.length; i++) {
                int eq = env[i].indexOf('=');
                pb.environment().put(env[i].substring(0, eq), env[i].substring(eq + 1));
            }
            process = pb.start();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            process.getOutputStream().close();
        } catch (Exception e) {
        }
        // stderr is read by its own thread, so a command that fills one pipe can't block
        final ArrayList errLines = new ArrayList();
        final InputStream errStream = process.getErrorStream();
        Thread errReader = new Thread() {
            public void run() {
                readLines(errStream, errLines);
            }
        };
        errReader.setDaemon(true);
        errReader.start();
        ArrayList outLines = new ArrayList();
        readLines(process.getInputStream(), outLines);
        try {
            errReader.join();
            process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        }
        ArrayList result = new ArrayList();
        result.add(outLines);
        result.add(errLines);
        return result;
    }

    private static void readLines(InputStream in, ArrayList lines) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
