package unnamed;

import java.util.Comparator;

/**
 * Orders strings the natural way: runs of digits compare by their number, other text by its
 * characters, so "0.2" comes before "0.10" and "0.1.9" before "0.1.10".
 */
public class AlphanumComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		String s1 = (String) o1;
		String s2 = (String) o2;
		int i1 = 0;
		int i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			String chunk1 = getChunk(s1, i1);
			String chunk2 = getChunk(s2, i2);
			i1 += chunk1.length();
			i2 += chunk2.length();
			int result;
			if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
				// BigInteger compares digit runs of any length without overflow. "007" and "7"
				// compare equal, and the loop goes on.
				result = new java.math.BigInteger(chunk1).compareTo(new java.math.BigInteger(chunk2));
			} else {
				// A digit run against a text run compares by characters.
				result = chunk1.compareTo(chunk2);
			}
			if (result != 0)
				return result;
		}
		// Everything compared so far was equal, so the string with more left over sorts later:
		// "a1" against "a1b" gives 0 - 1 = -1.
		return (s1.length() - i1) - (s2.length() - i2);
	}

	/**
	 * The run of digits, or of other characters, that starts at from.
	 */
	private String getChunk(String s, int from) {
		boolean digits = Character.isDigit(s.charAt(from));
		int end = from + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits)
			end++;
		return s.substring(from, end);
	}
}
