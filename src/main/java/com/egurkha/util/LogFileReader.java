package com.egurkha.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Reads the part of a (log) file that lies after a given byte offset, e.g. the lines added
 * since the last read.
 */
public class LogFileReader {

    private String fileName;
    private long offset;

    public LogFileReader(String fileName, long offset) {
        this.fileName = fileName;
        this.offset = offset;
    }

    /**
     * The lines from the offset to the end of the file.
     */
    public ArrayList readAllLines() throws IOException {
        ArrayList lines = new ArrayList();
        RandomAccessFile raf = new RandomAccessFile(fileName, "r");
        try {
            long length = raf.length();
            // An offset at or past the end, e.g. after the file shrank, gives an empty list
            // without seeking.
            if (offset >= length) {
                return lines;
            }
            raf.seek(offset);
            // Reads everything from the offset to the end into memory at once.
            byte[] data = new byte[(int) (length - offset)];
            raf.readFully(data);
            // Bytes are decoded with this machine's default charset.
            String text = new String(data, Charset.defaultCharset());
            // The pattern splits on both "\n" and "\r\n". split drops trailing empty strings, so a
            // final newline adds no empty last line. A last line without a newline is still
            // returned.
            String[] parts = text.split("\r?\n");
            for (int i = 0; i < parts.length; i++) {
                lines.add(parts[i]);
            }
        } finally {
            raf.close();
        }
        return lines;
    }
}
