package unnamed;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Real user monitoring (see EgRUMBase) of the key transactions of an application:
 * -key_transactions "name=pattern|name=pattern..." ('*' in a pattern stands for any text; the
 * pattern is matched against the page's URL path); one row per key transaction, counting the
 * page views whose URL matches its pattern (the first key transaction that matches).
 */
public class RUMKeyTransactionTest extends EgRUMBase {

	private ArrayList names = new ArrayList();
	private ArrayList patterns = new ArrayList();

	public RUMKeyTransactionTest(String[] args) {
		super(args);
		String value = getValueForParam("key_transactions");
		StringTokenizer st = new StringTokenizer(value == null ? "" : value, "|");
		while (st.hasMoreTokens()) {
			String entry = st.nextToken();
			int eq = entry.indexOf('=');
			// Entries without '=' or with an empty name are ignored. A missing parameter gives no
			// key transactions.
			if (eq > 0) {
				names.add(entry.substring(0, eq).trim());
				patterns.add(entry.substring(eq + 1).trim());
			}
		}
	}

	String getKey(RUMMeasureData data) {
		String path = data.url;
		try {
			// A URL that cannot be parsed is matched as it stands.
			path = new java.net.URL(data.url).getPath();
		} catch (Exception e) {
		}
		// The first match in parameter order wins. No match returns null.
		for (int i = 0; i < names.size(); i++) {
			if (isMatch(path, (String) patterns.get(i), true))
				return (String) names.get(i);
		}
		return null;
	}
}
