package unnamed;
import com.eg.IniFile;
import com.eg.EgInstallInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

public class AgentDiscovery extends Thread {

  public void writeAgentTestsIni(Hashtable data) {
    IniFile engine = null;
    String[] IniFileContents = null;
    String agentTestsIniDir = EgInstallInfo.getInstallDir() + "/agent/config/eg_agentTests.ini";
    engine = new IniFile(agentTestsIniDir, true);
    try {
      String currentSubject = "AGENT_SETTINGS";

      // Every existing section is deleted first, so the file ends up holding only what this call
      // writes; a section absent from the input is removed, not kept.
      String[] subjects = engine.getSubjects();
      if (subjects != null && subjects.length > 0) {
        for (int i = 0; i < subjects.length; i++) {
          engine.deleteSubject(subjects[i]);
        }
      }

      // Each entry is routed by value type: a String goes under AGENT_SETTINGS, a String[] of
      // key=value lines or a nested Hashtable becomes a section named by the key; any other type
      // is ignored.
      for (String key : (Set<String>) data.keySet()) {
        Object value = data.get(key);
        if ((value instanceof String)) {
          engine.setValue(currentSubject, key, (String) value);
        } else {
          if ((value instanceof String[])) {
            IniFileContents = (String[]) value;
            for (int i = 0; i < IniFileContents.length; i++) {
              String nextLine = IniFileContents[i];
              // Lines starting with "#" or ";" are treated as comments and dropped; a null entry
              // in the array throws here and ends the whole write, though the file is still saved
              // by the finally block.
              if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
                // StringTokenizer merges consecutive "=" and ignores everything after the second
                // token, so "a=b=c" stores a=b and "a==b" stores a=b; a line with an empty value
                // such as "a=" yields one token and is skipped.
                StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
                if (tempToken.countTokens() >= 2) {
                  engine.setValue(key, tempToken.nextToken(), tempToken.nextToken());
                }
              }
            }
          } else {
            if ((value instanceof Hashtable)) {
              Hashtable test = (Hashtable) value;
              for (String k : (Set<String>) test.keySet()) {
                Object v = test.get(k);
                // A non-String value in the nested table throws ClassCastException, which aborts
                // the rest of the loop.
                engine.setValue(key, k, (String) v);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      System.out.println(" Exception  Occured in writeAgentTestsIni - Hashtable Method....");
      e.printStackTrace();
      return;
    } finally {
      // saveFile runs even after an exception, so a partly rebuilt file with its old sections
      // already deleted is written to disk.
      engine.saveFile();
    }
  }

  public void writeAgentTestsIni(ArrayList data) {
    IniFile engine = null;
    String[] IniFileContents = null;
    String agentTestsIniDir = EgInstallInfo.getInstallDir() + "/agent/config/eg_agentTests.ini";
    engine = new IniFile(agentTestsIniDir, true);
    try {
      String currentSubject = "AGENT_SETTINGS";

      String[] subjects = engine.getSubjects();
      if (subjects != null && subjects.length > 0) {
        for (int i = 0; i < subjects.length; i++) {
          engine.deleteSubject(subjects[i]);
        }
      }

      int fileIndex = 0;
      currentSubject = "AGENT_SETTINGS";
      int inx = 0;
      String nextLine = null;
      // The list is read strictly by position: inx is the cursor and every later field depends on
      // how many earlier slots were consumed, so adding, removing or reordering a slot here shifts
      // every field after it.
      engine.setValue(currentSubject, "AgentDiscover", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "AgentDiscDelay", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "AgentReDiscoverPeriod", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "DiscTimeout", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "DiscBase", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "PortBasedDiscovery", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "NonPortBasedDiscovery", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "DependencyDiscovery", (String) data.get(inx));
      inx++;

      // The slot must be a String[] or null; a null or empty array leaves AGENT_DISCOVERY without
      // entries.
      IniFileContents = (String[]) data.get(inx);

      if (IniFileContents != null && IniFileContents.length > 0) {
        for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
          nextLine = IniFileContents[fileIndex];
          if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue("AGENT_DISCOVERY", tempToken.nextToken(), tempToken.nextToken());
            }
          }
        }
      }
      inx++;

      currentSubject = "COMPONENTS_WINDOWS_SERVICE_MAPPING";

      IniFileContents = (String[]) data.get(inx);

      if (IniFileContents != null && IniFileContents.length > 0) {
        for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
          nextLine = IniFileContents[fileIndex];
          if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
            }
          }
        }
      }
      inx++;

      currentSubject = "MANAGER_SETTINGS";
      boolean isPrimarySubjectRequired = false;
      engine.setValue(
          currentSubject, "ClusterSupported", new String(((Boolean) data.get(inx)).toString()));
      // When ClusterSupported is true two extra slots follow (the IP array and the port), and
      // later a urlPrefix and natUrl slot are also consumed; when false none of these four are
      // read, so the caller must build the list to match this flag.
      if ((Boolean) data.get(inx)) {
        isPrimarySubjectRequired = true;
        currentSubject = "PRIMARY";
        inx++;
        String[] primaryManagerIps = (String[]) data.get(inx);

        // Each IP is written to the same key, so only the last entry of the array remains in
        // PRIMARY/Ip unless IniFile keeps duplicate keys.
        for (int i = 0; i < primaryManagerIps.length; i++) {
          engine.setValue(currentSubject, "Ip", primaryManagerIps[i]);
        }
        inx++;

        engine.setValue(currentSubject, "Port", (String) data.get(inx));
      }
      currentSubject = "MANAGER_SETTINGS";

      // This increment skips past the ClusterSupported slot, or past the port slot when clustering
      // is on, before the credential array is read.
      inx++;

      currentSubject = "DISCOVERY_CREDENTIAL";

      IniFileContents = (String[]) data.get(inx);

      if (IniFileContents != null && IniFileContents.length > 0) {
        for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {

          nextLine = IniFileContents[fileIndex];
          if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
            }
          }
        }
      }
      inx++;

      // From here on each optional section is wrapped in its own try so that a short list or a
      // wrong type only skips that section instead of aborting the whole write.
      try {
        currentSubject = "EXCLUDE_PROCESS";
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception e) {
        System.out.println(
            " Subject \"[EXCLUDE_PROCESS]\"  is missing / invalid in eg_tests.ini ");
      }
      inx++;

      try {
        currentSubject = "EXCLUDE_IPS";
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception e) {
        System.out.println(
            " Subject \"[EXCLUDE_IPS]\"  is missing / invalid in eg_tests.ini ");
      }
      inx++;

      try {
        currentSubject = "PROCESS_MAPPING";
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception e) {
        System.out.println(
            " Subject \"[PROCESS_MAPPING]\"  is missing / invalid in eg_tests.ini ");
      }

      inx++;

      // The four topology settings are consumed together; an exception on any of them replaces all
      // four with the defaults, even ones already read successfully.
      try {
        String topoDiscoveryEnabled = (String) data.get(inx);
        inx++;
        String topoDiscoverySendFreqeuncy = (String) data.get(inx);
        inx++;
        String topoDiscoveryFrequency = (String) data.get(inx);
        inx++;
        String topoReDiscoverPeriod = (String) data.get(inx);

        // Only an empty string falls back to the default; a null slot is passed through to
        // setValue as is.
        if (topoDiscoveryEnabled != null && topoDiscoveryEnabled.length() == 0) {
          topoDiscoveryEnabled = "false";
        }

        if (topoDiscoverySendFreqeuncy != null && topoDiscoverySendFreqeuncy.length() == 0) {
          topoDiscoverySendFreqeuncy = "5/5";
        }

        if (topoDiscoveryFrequency != null && topoDiscoveryFrequency.length() == 0) {
          topoDiscoveryFrequency = "60";
        }

        if (topoReDiscoverPeriod != null && topoReDiscoverPeriod.length() == 0) {
          topoReDiscoverPeriod = "360";
        }

        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryEnabled", topoDiscoveryEnabled);
        engine.setValue(
            "AGENT_SETTINGS", "TopoDiscoverySendFreqeuncy", topoDiscoverySendFreqeuncy);
        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryFrequency", topoDiscoveryFrequency);
        engine.setValue("AGENT_SETTINGS", "TopoReDiscoverPeriod", topoReDiscoverPeriod);
      } catch (Exception e) {
        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryEnabled", "false");
        engine.setValue("AGENT_SETTINGS", "TopoDiscoverySendFreqeuncy", "5/5");
        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryFrequency", "60");
        engine.setValue("AGENT_SETTINGS", "TopoReDiscoverPeriod", "360");
      }

      if (isPrimarySubjectRequired) {
        currentSubject = "PRIMARY";
        inx++;
        String urlPrefix = (String) data.get(inx);
        if (urlPrefix != null) {
          engine.setValue(currentSubject, "urlPrefix", urlPrefix);
        }
      }

      // Read and add ExcludeSpecificPorts
      currentSubject = "AGENT_SETTINGS";
      // The default "-" is kept only when the get throws, typically IndexOutOfBoundsException on a
      // shorter list; a present null slot stores null.
      String excludeSpecificPorts = "-";
      try {
        inx++;
        excludeSpecificPorts = (String) data.get(inx);
      } catch (Exception e) {
      }
      engine.setValue("AGENT_SETTINGS", "ExcludeSpecificPorts", excludeSpecificPorts);

      if (isPrimarySubjectRequired) {
        currentSubject = "PRIMARY";
        String natIp = "none";
        try {
          inx++;
          natIp = (String) data.get(inx);
        } catch (Exception er) {
        }
        engine.setValue(currentSubject, "natUrl", natIp);
      }

      currentSubject = "AGENT_SETTINGS";
      String discoverBasedOnPriority = "false";
      try {
        inx++;
        discoverBasedOnPriority = (String) data.get(inx);
      } catch (Exception er) {
        discoverBasedOnPriority = "false";
      }

      engine.setValue(currentSubject, "DiscoverBasedOnPriority", discoverBasedOnPriority);

      IniFileContents = null;
      try {
        currentSubject = "HIGH_PRIORITY_COMPONENTS";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            // Unlike the other sections, a leading "#" or ";" is stripped rather than skipped, so
            // commented-out priority entries are still written; for example "#java=10" stores
            // java=10.
            if (nextLine.startsWith("#") || nextLine.startsWith(";")) {
              nextLine = nextLine.substring(1);
            }
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue("HIGH_PRIORITY_COMPONENTS", tempToken.nextToken(),
                  tempToken.nextToken());
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[HIGH_PRIORITY_COMPONENTS]\"  is missing.");
      }

      IniFileContents = null;
      try {
        currentSubject = "LOW_PRIORITY_COMPONENTS";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if (nextLine.startsWith("#") || nextLine.startsWith(";")) {
              nextLine = nextLine.substring(1);
            }
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue("LOW_PRIORITY_COMPONENTS", tempToken.nextToken(),
                  tempToken.nextToken());
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[LOW_PRIORITY_COMPONENTS]\"  is missing.");
      }

      IniFileContents = null;
      try {
        currentSubject = "DEPENDENT_COMPONENTS";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[DEPENDENT_COMPONENTS]\"  is missing.");
      }

      IniFileContents = null;
      try {
        currentSubject = "LOW_PRIORITY_DEPEDENTENCY_MAPPING";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception er) {
        System.out.println(" Subject \"[LOW_PRIORITY_DEPEDENTENCY_MAPPING]\"  is missing.");
      }

      currentSubject = "AGENT_SETTINGS";

      String IncludeDep = "no";
      try {
        inx++;
        IncludeDep = (String) data.get(inx);
      } catch (Exception er) {
        IncludeDep = "no";
      }

      engine.setValue(currentSubject, "IncludeDependencyComponents", IncludeDep);

      String LowPriDepFlag = "no";
      try {
        inx++;
        LowPriDepFlag = (String) data.get(inx);
      } catch (Exception er) {
        LowPriDepFlag = "no";
      }

      engine.setValue(currentSubject, "LowPriorityDepedencyMapping", LowPriDepFlag);

      String SleepTime = "5";
      try {
        inx++;
        SleepTime = (String) data.get(inx);
      } catch (Exception er) {
        SleepTime = "5";
      }

      engine.setValue(currentSubject, "AgentDiscoveryShortSleepPeriod", SleepTime);

      String IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "Agg_Automanage", IsServer);

      // reading AGGREGATE_SERVER_TYPES
      IniFileContents = null;
      try {
        currentSubject = "AGGREGATE_SERVER_TYPES";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[AGGREGATE_SERVER_TYPES]\"  is missing.");
      }

      currentSubject = "AGENT_SETTINGS";

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "Discover_only_os", IsServer);

      IsServer = "No";
      try {
        inx++;
        // This slot defaults to "Yes" when missing, although the variable starts as "No"; the
        // other flags fall back to their initial value.
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "Yes";
      }
      engine.setValue(currentSubject, "Discover_os_no_applications", IsServer);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "AutoDelete", IsServer);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "ImmediateDeletionForApiDiscovery", IsServer);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "AutoCreateGroups", IsServer);

      IsServer = "false";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "false";
      }
      engine.setValue(currentSubject, "DiscoverIISWebsites", IsServer);

      // Agent discovery debug
      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "AgentDiscoveryDebug", IsServer);

      SleepTime = "5";
      try {
        inx++;
        SleepTime = (String) data.get(inx);
      } catch (Exception er) {
        SleepTime = "5";
      }
      engine.setValue(currentSubject, "AgentShortReDiscoverPeriod", SleepTime);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "RunDiscoveryInDesktop", IsServer);

      // set OffloadSocket Settings
      engine = readOffloadSocketSettings(engine, data, inx);
    } catch (Exception e) {
      System.out.println(
          new StringBuffer()
              .append("Exception Occured in AgentDiscovery.writeAgentTestsIni():")
              .append(e.toString())
              .toString());
      e.printStackTrace();
      return;
    } finally {
      // Saving in finally means an earlier unexpected failure still persists whatever sections
      // were written up to that point.
      engine.saveFile();
    }
  }

  /**
   * Rewrites one section of the agentless discovery file from data; other sections of that file
   * are left untouched.
   */
  private void writeAlDiscIni(HashMap data, String alSectionName) {

    // a comma-separated list picks the first section that the data contains
    if (alSectionName.indexOf(",") > 0) {
      StringTokenizer tokenline = new StringTokenizer(alSectionName, ",");
      boolean subjectExists = true;
      String strToken = null;
      while (tokenline.hasMoreTokens()) {
        strToken = tokenline.nextToken();
        subjectExists = data.containsKey(strToken);
        if (subjectExists) {
          alSectionName = strToken;
          break;
        }
      }
    }

    IniFile engine = null;
    String agentAlDiscDir = EgInstallInfo.getInstallDir() + "/agent/config/eg_agentlessdisc.ini";

    engine = new IniFile(agentAlDiscDir, true);
    // An empty or null map means nothing to write, so every named section, each comma-separated
    // one included, is deleted.
    if (data != null && data.size() > 0) {
      String[] AgentLessComp = (String[]) data.get(alSectionName);

      if (AgentLessComp != null && AgentLessComp.length > 0) {
        engine.deleteSubject(alSectionName);
        for (String nextComp : AgentLessComp) {
          // Each entry must contain "="; the key is everything before the first "=" and the value
          // everything after it, so "a=b=c" stores a with value "b=c", unlike the tokenizer
          // parsing above. An entry without "=" throws StringIndexOutOfBoundsException and the
          // file is not saved.
          engine.setValue(alSectionName, nextComp.substring(0, nextComp.indexOf("=")),
              nextComp.substring(nextComp.indexOf("=") + 1));
        }
      } else {
        // A null or empty array for the chosen section removes that section from the file.
        engine.deleteSubject(alSectionName);
      }
    } else {
      if (alSectionName.indexOf(",") > 0) {
        StringTokenizer tokenline = new StringTokenizer(alSectionName, ",");
        while (tokenline.hasMoreTokens()) {
          String strToken = tokenline.nextToken();
          engine.deleteSubject(strToken);
        }
      } else {
        engine.deleteSubject(alSectionName);
      }
    }
    engine.saveFile();
  }
}
