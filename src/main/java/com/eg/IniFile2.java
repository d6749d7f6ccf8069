package com.eg;

/**
 * An IniFile for files the agent rewrites; it reads and writes the same "[subject]" /
 * "key=value" format, so IniFile reads what it saves.
 */
public class IniFile2 extends IniFile {

    /**
     * Only passes the arguments on; reading and saving are IniFile's.
     */
    public IniFile2(String fileName, boolean loadNow) {
        super(fileName, loadNow);
    }
}
