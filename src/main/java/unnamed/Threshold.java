package unnamed;

/**
 * The threshold of one measure of a result set. upperBound holds the bounds in rising order
 * (none when the manager has given none); state is the number of bounds the last value is
 * above, as text: "0" when it is above none of them.
 */
public class Threshold {

	double[] upperBound;
	public String state = "0";

	public Threshold(double[] upperBound) {
		this.upperBound = upperBound;
	}

	public double[] getUpperBound() {
		return upperBound;
	}

	/**
	 * Sets state for a new value; a value that is not a number is above no bound.
	 */
	void check(Object value) {
		int above = 0;
		if (value instanceof Number && upperBound != null) {
			double v = ((Number) value).doubleValue();
			for (int i = 0; i < upperBound.length; i++) {
				// Strictly above: with bounds {10, 20}, 20 gives "1" and 25 gives "2". The count
				// does not depend on the bounds' order.
				if (v > upperBound[i])
					above++;
			}
		}
		state = String.valueOf(above);
	}
}
