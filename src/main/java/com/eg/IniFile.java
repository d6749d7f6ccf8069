package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reader and writer of "[subject]" / "key=value" ini files. Subjects and keys are matched
 * exactly and kept in file order. getValue gives "" for a missing subject or key. Lines of a
 * subject without '=' (comments) are kept as they are when the file is saved, but are no
 * variables. Changes reach the disk only through saveFile().
 */
public class IniFile {

    private String fileName;
    private boolean fileLoaded = false;

    // subject names in file order
    private Vector subjects = new Vector();
    // subject -> Vector of String[]{key, value}; key is null for a line without '='
    private Hashtable lines = new Hashtable();

    public IniFile(String fileName) {
        this(fileName, true);
    }

    /**
     * With loadNow false the file is read on first use instead of here.
     */
    public IniFile(String fileName, boolean loadNow) {
        this.fileName = fileName;
        if (loadNow) {
            loadAndParse();
        }
    }

    public synchronized boolean isFileLoaded() {
        return fileLoaded;
    }

    /**
     * (Re)reads the file. A missing file gives an empty ini.
     */
    public synchronized void loadAndParse() {
        // fileLoaded is set before reading, so a missing or unreadable file is not retried by
        // checkLoaded; only an explicit loadAndParse reads it again.
        subjects = new Vector();
        lines = new Hashtable();
        fileLoaded = true;
        File f = new File(fileName);
        if (!f.exists()) {
            return;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            Vector current = null;
            String line;
            while ((line = br.readLine()) != null) {
                String trimmed = line.trim();
                // Blank lines are dropped, so saveFile does not reproduce them; it writes one
                // blank line after each subject instead.
                if (trimmed.length() == 0) {
                    continue;
                }
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    // A subject that appears twice is merged into one, at the place of its first
                    // appearance.
                    current = getSubjectLines(trimmed.substring(1, trimmed.length() - 1).trim(), true);
                    continue;
                }
                // Such lines are lost when the file is saved.
                if (current == null) {
                    continue;   // lines before the first subject
                }
                // Split at the first '=', so "url=a=b" has key "url" and value "a=b"; key and
                // value are trimmed.
                int eq = trimmed.indexOf('=');
                if (eq < 0) {
                    // Kept only so saveFile can write it back.
                    current.add(new String[] {null, trimmed});
                } else {
                    current.add(new String[] {trimmed.substring(0, eq).trim(),
                                              trimmed.substring(eq + 1).trim()});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void checkLoaded() {
        if (!fileLoaded) {
            loadAndParse();
        }
    }

    private Vector getSubjectLines(String subject, boolean create) {
        Vector v = (Vector) lines.get(subject);
        if (v == null && create) {
            v = new Vector();
            lines.put(subject, v);
            subjects.add(subject);
        }
        return v;
    }

    public synchronized String[] getSubjects() {
        checkLoaded();
        String[] ret = new String[subjects.size()];
        subjects.copyInto(ret);
        return ret;
    }

    public synchronized String getValue(String subject, String key) {
        checkLoaded();
        Vector v = getSubjectLines(subject, false);
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                String[] kv = (String[]) v.get(i);
                // With a key repeated, the first one wins; setValue changes only that one,
                // deleteValue removes all.
                if (kv[0] != null && kv[0].equals(key)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    public synchronized void setValue(String subject, String key, String value) {
        checkLoaded();
        // A new subject is appended after the existing ones; a new key goes to the end of its
        // subject.
        Vector v = getSubjectLines(subject, true);
        for (int i = 0; i < v.size(); i++) {
            String[] kv = (String[]) v.get(i);
            if (kv[0] != null && kv[0].equals(key)) {
                kv[1] = value;
                return;
            }
        }
        v.add(new String[] {key, value});
    }

    public synchronized void deleteValue(String subject, String key) {
        checkLoaded();
        Vector v = getSubjectLines(subject, false);
        if (v == null) {
            return;
        }
        // Walks backwards so remove(i) does not shift entries not yet visited.
        for (int i = v.size() - 1; i >= 0; i--) {
            String[] kv = (String[]) v.get(i);
            if (kv[0] != null && kv[0].equals(key)) {
                v.remove(i);
            }
        }
    }

    public synchronized void deleteSubject(String subject) {
        checkLoaded();
        // subjects and lines are kept in step, so saveFile always finds lines for each subject.
        if (lines.remove(subject) != null) {
            subjects.remove(subject);
        }
    }

    /**
     * The keys of a subject in file order; empty when the subject is missing.
     */
    public synchronized String[] getVariables(String subject) {
        checkLoaded();
        Vector keys = new Vector();
        Vector v = getSubjectLines(subject, false);
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                String[] kv = (String[]) v.get(i);
                if (kv[0] != null) {
                    keys.add(kv[0]);
                }
            }
        }
        String[] ret = new String[keys.size()];
        keys.copyInto(ret);
        return ret;
    }

    /**
     * The keys of a subject, sorted when sort is true.
     */
    public synchronized String[] getVariables(String subject, boolean sort) {
        // Sorting works on the fresh copy, so the stored order stays.
        String[] ret = getVariables(subject);
        if (sort) {
            Arrays.sort(ret);
        }
        return ret;
    }

    /**
     * The values of a subject, in the order of getVariables.
     */
    public synchronized Vector getAllValues(String subject) {
        checkLoaded();
        Vector values = new Vector();
        Vector v = getSubjectLines(subject, false);
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                String[] kv = (String[]) v.get(i);
                if (kv[0] != null) {
                    values.add(kv[1]);
                }
            }
        }
        return values;
    }

    /**
     * The "key=value" lines of a subject in file order; empty when the subject is missing.
     */
    public synchronized String[] getLinesUnderSubject(String subject) {
        checkLoaded();
        Vector ret = new Vector();
        Vector v = getSubjectLines(subject, false);
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                String[] kv = (String[]) v.get(i);
                if (kv[0] != null) {
                    ret.add(kv[0] + "=" + kv[1]);
                }
            }
        }
        String[] arr = new String[ret.size()];
        ret.copyInto(arr);
        return arr;
    }

    public synchronized void saveFile() {
        checkLoaded();
        PrintWriter pw = null;
        try {
            // FileWriter truncates the file first; the whole ini is rewritten from memory.
            pw = new PrintWriter(new FileWriter(fileName));
            for (int i = 0; i < subjects.size(); i++) {
                String subject = (String) subjects.get(i);
                pw.println("[" + subject + "]");
                Vector v = (Vector) lines.get(subject);
                for (int j = 0; j < v.size(); j++) {
                    String[] kv = (String[]) v.get(j);
                    if (kv[0] == null) {
                        pw.println(kv[1]);
                    } else {
                        pw.println(kv[0] + "=" + kv[1]);
                    }
                }
                pw.println();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    public static long getLastModified(String fileName) {
        // 0 for a missing file, as File.lastModified gives.
        return new File(fileName).lastModified();
    }

    public static long getLastSize(String fileName) {
        // 0 for a missing file.
        return new File(fileName).length();
    }
}
