package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Measures for paging activity, collected with "sar -w <duration> 1".
 */
public class PagingTest extends GenericTest {
  /** EgUtilities instance for any utility methods desired **/
  public EgUtilities egutil = null;
  /**
   * The count and "1" are appended in the constructor, e.g. "sar -w 5 1" for one five-second
   * sample.
   */
  private String cmd = "sar -w ";
  private String duration = null;

  /**
   * PagingTest's constructor.
   *
   * @param params The incoming commandline arguments (args from main())
   */
  public PagingTest(String[] params) {
    super(params);

    egutil = EgUtilities.createInstance();

    // five measures; only the first one is computed, the rest report -5.0
    setMeasureCount(5);

    String duration = getValueForParam("duration");

    /* In case no duration is specified, we default to 5 */
    if (duration != null && !duration.equalsIgnoreCase("none")) {
      // A duration of "10" gives "sar -w 10 1".
      cmd = cmd + duration + " 1";
    } else {
      cmd = cmd + "5 1";
    }
  }

  /**
   * Main method to run the test in standalone mode.
   *
   * @param args Commandline arguments
   */
  public static void main(String[] args) {
    new PagingTest(args).computeMeasures(new Hashtable());
  }

  /**
   * Any text that is not a number, including null, becomes -5.0, the same value reported for
   * measures that are not computed.
   */
  private Double parse(String str) {
    double num = -5.0;

    try {
      num = Double.parseDouble(str);
    } catch (Exception e) {
    }
    return new Double(num);
  }

  /**
   * Computes the paging measures from the sar output.
   *
   * @param env The environment hashtable
   */
  public void computeMeasures(Hashtable env) {
    ArrayList lines = egutil.getExecOutputLines(cmd);

    // With fewer than two entries no measure row is added, and the error message carries the
    // command that was run.
    if (lines == null || lines.size() < 2) {
      System.out.println("Failed to run" + cmd);
      setErrorMessage("PagingTest: Failed to run " + cmd);
      return;
    }

    // Only the first entry is read, as the list of output lines.
    ArrayList l = (ArrayList)lines.get(0);
    if (l == null || l.size() == 0) {
      return;
    }
    int max = l.size();
    String average = null;
    // Scans from the end and stops at the last line that is neither blank nor the "Average"
    // summary. If every line is skipped, the last one scanned (the first line) is left in average.
    for (int i = max - 1; i >= 0; i--) {
      average = ((String)l.get(i)).trim();
      if (!average.startsWith("Average") && average.length() != 0) {
        break;
      }
    }
    StringTokenizer st = new StringTokenizer(average);

    // At least six tokens are required even though only the fourth is used.
    if (st.countTokens() < 6) {
      return;
    } 

    st.nextToken();
    st.nextToken();
    st.nextToken();
    // The fourth whitespace-separated token is reported as the only computed measure.
    String pgout = st.nextToken();
    ArrayList measures = new ArrayList();

    // The order of entries must match the five measures set in the constructor.
    measures.add(parse(pgout));
    measures.add(new Double(-5.0));
    measures.add(new Double(-5.0));
    measures.add(new Double(-5.0));
    measures.add(new Double(-5.0));
    addNewMeasure(measures);
  }
}
