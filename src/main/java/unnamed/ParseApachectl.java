/*
 * Rewrites an Apache bin/apachectl script so that its LD_PRELOAD assignments also keep the value
 * LD_PRELOAD already had. main checks the -serverRoot argument, then calls readConfigFile,
 * changeConfigInfo and writeData in that order on one instance. The lines Vector is the state they
 * share: the read fills it, the change step edits it in place, and the last step writes it back.
 * The write goes through a .egtmp backup, so the original file can be restored if writing fails.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// Parse the APACHE_ROOT/bin/apachectl file and append ":$LD_PRELOAD" to the
// LD_PRELOAD settings in it that don't already end with $LD_PRELOAD,
// then write the file back.

public class  ParseApachectl {

  /**
   * Holds the server root with a trailing slash; it is used only in the message for an unreadable
   * file.
   */
  String serverRoot       = null;
  InputStream in          = null;
  /**
   * Holds one String per line of apachectl, without line terminators. It is null after a failed
   * read, and main then skips the write.
   */
  Vector lines            = null;

  public static void main(String args[]) {
    String apacheRoot  = null;
    String apachectl   = null;
    ParseApachectl obj = null;

    // Check the arguments whether they are valid or not ?

    if (args.length < 2) {
      System.out.println("Usage: java ParseApachectl -serverRoot <server root directory> ");
      return;
    } else if (!args[0].equalsIgnoreCase("-serverRoot")) {
      System.out.println("Usage: java ParseApachectl -serverRoot <server root directory> ");
      return;
    }
    else {
      // Only the directory's existence is checked here; the apachectl file inside it is checked
      // separately below.
      if ((new File(args[1]).exists()) == false) {
        System.out.println(" Server root directory \"" + args[1] +
                                  "\" does not exist Please Enter a valid directory ");
        return;
      }
    }

    apacheRoot = args[1];

    // Ensures exactly one slash before bin/, so both /usr/apache and /usr/apache/ give
    // /usr/apache/bin/apachectl.
    if (!apacheRoot.endsWith("/")) {
      apacheRoot += "/";
    }

    apachectl = apacheRoot + "bin/apachectl";

    // Start Parsing of apachectl file and update it.

    obj = new ParseApachectl();
    obj.serverRoot= apacheRoot;

    if (new File(apachectl).exists()) {
      obj.readConfigFile(apachectl);
      obj.changeConfigInfo();

      // write the obj to apachectl

      if (obj.lines != null) {
        obj.writeData(apachectl);
      }
    }
    else {
      System.out.println("File " + apachectl + " does not exist ");
    }
  }

     // this method is used to change the LD_PRELOAD lines of lines[]
     // e.g. LD_PRELOAD=<libs> to LD_PRELOAD=<libs>:$LD_PRELOAD
     //      export LD_PRELOAD=<libs> to export LD_PRELOAD=<libs>:$LD_PRELOAD

     void changeConfigInfo() {
          String element              = null;
          String newElement           = null;
          if (lines == null || lines.size() == 0) {
              System.out.println(serverRoot + "bin/apachectl file cannot be read");
              return;
          }
          for (int index = 0; index < lines.size(); index++) {
                element = (String) lines.get(index);

               // The comment test runs before trimming, so only lines whose very first character
               // is # are skipped.
               if (element == null || element.length() == 0 || element.startsWith("#")) {
                   continue;
               }
               // Lines that get rewritten are stored in this trimmed form, so their leading
               // whitespace is not kept.
               element = element.trim();

               if (element.startsWith("LD_PRELOAD")) { 
                 // The end test keeps the edit from doubling: LD_PRELOAD=/lib/a.so becomes
                 // LD_PRELOAD=/lib/a.so:$LD_PRELOAD, and a second run leaves it unchanged. Lines
                 // already ending in the listed library path are also left as they are.
                 if (!element.endsWith("$LD_PRELOAD") &&
                     !element.endsWith("/opt/egurkha/lib/libapache_eg_wa.so")) {
                   newElement = element + ":$LD_PRELOAD";
                   // Removing and then inserting at the same index replaces the element in place,
                   // so the size and the loop index stay valid.
                   lines.removeElementAt(index);
                   lines.insertElementAt(newElement, index);
                 }
               }

               // element still holds the line as read and trimmed. Since no line starts with both
               // LD_PRELOAD and export, at most one branch changes a given line.
               if (element.startsWith("export")) {
                 if (element.indexOf("LD_PRELOAD=") != -1 &&
                     !element.endsWith("$LD_PRELOAD")) {
                   newElement = element + ":$LD_PRELOAD";
                   lines.removeElementAt(index);
                   lines.insertElementAt(newElement, index);
                 }
               }
          }
     }

     void writeData(String apacheConf) {
          BufferedWriter writer       = null;
          String element              = null;
          File file                   = null;
          File backup                 = null;
          boolean failed              = false;

          file = new File(apacheConf);
          backup = new File(apacheConf + ".egtmp");

          // The file is moved aside and created again before writing, so every line is rewritten
          // from the lines list.
          if (file.exists()) {
               // If the rename fails, the original stays untouched and nothing is written.
               if (!file.renameTo(backup)) {
                    System.out.println(apacheConf + " cannot be replaced");
                    return;
               }
               file.delete();
          }
          try {
              // A failure to create is only reported; the FileWriter opened below decides whether
              // writing goes ahead.
              file.createNewFile();
          }
          catch (Exception e) {
              System.out.println(" File : " + apacheConf + " cannot be created ");
          }
          try {
               writer = new BufferedWriter(new FileWriter(apacheConf));
          }
          catch (Exception e) { 
               System.out.println(apacheConf + " cannot be found"); 
               file.delete();
               backup.renameTo(file);
               return;
          }
          // Writing stops at the first line that fails.
          for (int index = 0; index < lines.size() && !failed; index++) {
               element = (String) lines.get(index);
               try {
                    writer.write(element, 0, element.length());
                    writer.newLine();
               }
               catch (Exception e) {
                    failed = true;
               }
          }
          try {
               writer.close();
          }
          catch (Exception e) {
               failed = true;
          }
          // On failure the partial file is deleted and the backup is renamed back in its place; on
          // success the backup is removed, so no .egtmp file is left behind.
          if (failed) {
               System.out.println(apacheConf + " cannot be written");
               file.delete();
               backup.renameTo(file);
          } else {
               backup.delete();
          }
     }

     public void readConfigFile(String apacheConf) {

          String     line      = null;
          FileInputStream in   = null;
          BufferedReader br    = null;

          // Starts a new list on every call. A read error leaves the list null, so nothing is
          // written back.
          lines = new Vector();

          try {
               in = new FileInputStream(apacheConf);
               br = new BufferedReader(new InputStreamReader(in));

               while ((line = br.readLine()) != null) {
                   lines.add(line);
               }

               br.close();
               in.close();
          }
          catch (Exception e) {
               lines = null;
          }
     }
}
