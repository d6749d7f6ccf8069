package unnamed;

import java.util.Locale;

/**
 * Formatting of measure values.
 */
public class EgDbInfo {

    /**
     * The value with two decimals, e.g. 33.49609375 gives "33.50"; always with a '.' so that
     * new Double(...) reads it back.
     */
    public static String formatValue(double value) {
        // Locale.US fixes the separator whatever the default locale.
        return String.format(Locale.US, "%.2f", value);
    }
}
