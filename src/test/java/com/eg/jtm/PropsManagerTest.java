/*
 * Fills a 34-slot list of nulls with strings at fixed indexes and passes it to
 * PropsManager.handlePropChangesFromTest, once as BusinessTransTest and once as
 * KBusinessTransTest, then reads the BTM properties and limits that result.
 */
package com.eg.jtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The positional settings a Java transaction test hands to its JVM's PropsManager.
 */
class PropsManagerTest {

	private static ArrayList list(int size) {
		// Every slot starts null, which stands for a value the test leaves unset.
		return new ArrayList(Arrays.asList(new String[size]));
	}

	@Test
	void positionsDependOnTheTestAndInvalidValuesAreIgnored() {
		PropsManager props = new PropsManager();
		props.initProps();
		props.applyBTMProps();
		ArrayList values = list(34);
		values.set(1, "5");
		// The empty entry between commas is dropped and the repeated *.js is kept once.
		values.set(2, "*.js,,*.js,*.css");
		// "abc" at index 3 and "-5" at index 8 are invalid, so the slow threshold keeps 4000.0 and
		// the error URL limit keeps 10.
		values.set(3, "abc");
		values.set(7, "20");
		values.set(8, "-5");
		// 60 becomes a 60000 measure period, and RASwitchOverCutoff becomes 600000, ten times
		// that.
		values.set(12, "60");
		values.set(21, "7");
		props.handlePropChangesFromTest(values, "BusinessTransTest");
		assertEquals("5", props.getBTMprops().get("Max_URL_Segments"));
		assertEquals("*.js,*.css", props.getBTMprops().get("Excluded_Patterns"));
		assertEquals("4000.0", props.getBTMprops().get("Slow_URL_Threshold"));
		assertEquals(20, props.getMaxSlowURLs());
		assertEquals(10, props.getMaxErrorURLs());
		assertEquals(60000, props.getEgMeasPeriod());
		assertEquals(600000, props.RASwitchOverCutoff);
		assertEquals(7, props.getMaxLimit4AutoGroupedURL());

		// for the key transactions the same positions carry the user's patterns and their limit
		values = list(34);
		// "bad" has no name:pattern colon and is dropped.
		values.set(1, "cart:/shop/cart*,bad,pay:/pay*");
		values.set(2, "*.png");
		values.set(21, "3");
		props.handlePropChangesFromTest(values, "KBusinessTransTest");
		assertEquals("cart:/shop/cart*,pay:/pay*", props.getBTMprops().get("URL_Patterns"));
		assertEquals("*.png", props.getBTMprops().get("Manual_Excluded_Patterns"));
		assertEquals(3, props.getMaxLimit4ManualGroupedURL());
		// The key-transaction call leaves the auto-grouped limit of 7 from the first call
		// unchanged.
		assertEquals(7, props.getMaxLimit4AutoGroupedURL());

		// A 20-slot list is shorter than the positions read, so the call throws instead of using
		// defaults.
		assertThrows(IndexOutOfBoundsException.class, () -> props.handlePropChangesFromTest(list(20), "BusinessTransTest"));
	}
}
