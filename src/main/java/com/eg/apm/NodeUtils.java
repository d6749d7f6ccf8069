package com.eg.apm;

import java.math.BigDecimal;

/**
 * Helpers for the Node.js data.
 */
public class NodeUtils {

	/**
	 * The value rounded to two decimals (half up), e.g. 12.3456 gives 12.35.
	 */
	public static double formatDecimal(double value) {
		// NaN and the infinities are returned unchanged, because BigDecimal cannot hold them.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// Going through Double.toString rounds the decimal text: 2.675 gives 2.68, where new
		// BigDecimal(2.675) would give 2.67.
		return new BigDecimal(Double.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
