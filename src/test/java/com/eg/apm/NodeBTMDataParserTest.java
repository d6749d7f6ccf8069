/*
 * Builds JSON btm records with a helper, wraps them in a JSON array and passes them to
 * NodeBTMDataParser.computeTestData under a key such as [parse1:80], then inspects the
 * NodeMethodInfo list it returns. The second test first registers a NodePropsManager, with BTM
 * settings applied, with APMNodeWorker under the same key it then parses with. The first test
 * registers nothing for its key.
 */
package com.eg.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jtm.NodeMethodInfo;
import com.eg.jtm.NodePropsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * How NodeBTMDataParser turns btm records into NodeMethodInfo: slow, stalled and 404 error requests, the request
 * id with its 24-hour request time, and one child per external call (HTTP, its 404 duplicate, SQL, NoSQL, cache).
 */
class NodeBTMDataParserTest {

	/**
	 * Every record carries slowThreshOld 4000 and stallThreshOld 60000, so resTime alone decides
	 * whether a request is slow or stalled. externalCallDetails is appended only when calls is
	 * non-null, and reqTime is a yyyy-MM-dd HH:mm:ss string.
	 */
	private static String btm(String uri, int status, int resTime, String reqTime, String calls) {
		return "{\"btm\":{\"uri\":\"" + uri + "\",\"statusCode\":" + status + ",\"queryString\":\"-\",\"remote_host\":\"127.0.0.1\","
				+ "\"sessid\":\"-\",\"referer\":\"-\",\"method\":\"GET\",\"headers\":\"{}\",\"tz\":\"UTC\",\"threadGuid\":\"t1\","
				+ "\"resTime\":" + resTime + ",\"reqType\":\"Web\",\"slowThreshOld\":\"4000\",\"stallThreshOld\":\"60000\","
				+ "\"threadId\":\"1\",\"device\":\"Computer\",\"os\":\"Linux\",\"browser\":\"curl\",\"cpuTime\":\"-1\","
				+ "\"waitTime\":\"-1\",\"blockTime\":\"-1\",\"reqTime\":\"" + reqTime + "\",\"eg_guid\":\"g1\",\"nodeOrder\":\"1\""
				+ (calls == null ? "" : ",\"externalCallDetails\":" + calls) + "}}";
	}

	@Test
	void classifiesRequestsAndKeepsRequestTime() {
		// Three records go in one array: /a at 5000 ms is above the 4000 slow threshold, /b at
		// 60000 ms reaches the stall threshold, and /c is a fast 404. The list is expected to keep
		// input order.
		ArrayList list = new NodeBTMDataParser().computeTestData("[parse1:80]", "[" + btm("/a", 200, 5000, "2024-05-01 12:30:05", null)
				+ "," + btm("/b", 200, 60000, "2024-05-01 13:00:00", null) + "," + btm("/c", 404, 10, "2024-05-01 00:10:00", null) + "]", "btm");
		assertEquals(3, list.size());
		NodeMethodInfo slow = (NodeMethodInfo) list.get(0), stalled = (NodeMethodInfo) list.get(1), error = (NodeMethodInfo) list.get(2);
		assertTrue(slow.isSlowURL());
		assertFalse(slow.isStalled());
		// The 24-hour reqTime 2024-05-01 12:30:05 comes back after " @ " as day/month/year with a
		// 12-hour clock, so hour 12 is PM.
		assertEquals("/a @ 01/05/24 12:30:05 PM", slow.getRawURL());
		// The guid string joins eg_guid g1 and nodeOrder 1 with #~#.
		assertEquals("g1#~#1", slow.getGuidString());
		assertTrue(stalled.isStalled());
		// A stalled request is not also flagged slow, although 60000 is above the 4000 slow
		// threshold.
		assertFalse(stalled.isSlowURL());
		assertTrue(error.isErrorURL());
		// Hour 00 becomes 12 AM on the 12-hour clock.
		assertEquals("/c @ 01/05/24 12:10:00 AM", error.getRawURL());
	}

	@Test
	void everyExternalCallBecomesItsOwnChild() {
		NodePropsManager props = new NodePropsManager();
		props.initProps();
		props.applyBTMProps();
		// The props entry is registered under the same key that computeTestData receives below.
		APMNodeWorker.addNewEntryToPropsManagerTable("[parse2:80]", props);
		// Five external calls: two HTTP calls (the second a 404 with an error text), one SQL, one
		// NoSQL and one cache call.
		String calls = "{\"http\":[{\"resTime\":20,\"uri\":\"http://h/ok\",\"method\":\"GET\",\"nodeOrder\":\"2\",\"statusCode\":200},"
				+ "{\"resTime\":30,\"uri\":\"http://h/x\",\"method\":\"GET\",\"nodeOrder\":\"3\",\"statusCode\":404,\"error\":\"Not Found\"}],"
				+ "\"sql\":[{\"resTime\":50,\"query\":\"select 1\",\"serverType\":\"postgresql\",\"host\":\"db\",\"port\":\"5432\",\"dbName\":\"shop\",\"error\":\"\"}],"
				+ "\"nosql\":[{\"resTime\":15,\"host\":\"m\",\"port\":\"27017\",\"dbName\":\"d\",\"tableName\":\"t\",\"methodName\":\"find\",\"query\":\"{}\"}],"
				+ "\"cache\":[{\"resTime\":2,\"host\":\"r\",\"port\":\"6379\",\"command\":\"GET k\"}]}";
		ArrayList list = new NodeBTMDataParser().computeTestData("[parse2:80]", "[" + btm("/d", 200, 300, "2024-05-01 10:00:00", calls) + "]", "btm");
		NodeMethodInfo root = (NodeMethodInfo) list.get(0);
		HashMap children = (HashMap) root.getProperties().get("CHILD_MAP");
		// Five calls give six children, because the 404 HTTP call adds a second child beside its
		// own.
		assertEquals(6, children.size());
		assertEquals(6, root.getChildMinfos().size());
		// Child keys are Long values; key 2 is the EXCEPTION child, and the SQL, NoSQL and cache
		// calls land at keys 4, 5 and 6.
		assertEquals("EXCEPTION", ((NodeMethodInfo) children.get(2L)).getType());
		assertEquals("SQL", ((NodeMethodInfo) children.get(4L)).getType());
		assertEquals("MONGODB", ((NodeMethodInfo) children.get(5L)).getType());
		assertEquals("REDIS", ((NodeMethodInfo) children.get(6L)).getType());
		assertTrue(root.isSQLPresent());
		// a 404 call and a slow SQL call without an error text are kept as well
		String bare = "{\"http\":[{\"resTime\":30,\"uri\":\"http://h/y\",\"method\":\"GET\",\"nodeOrder\":\"2\",\"statusCode\":404}],"
				+ "\"sql\":[{\"resTime\":50,\"query\":\"select 2\",\"serverType\":\"postgresql\",\"host\":\"db\",\"port\":\"5432\",\"dbName\":\"shop\"}]}";
		list = new NodeBTMDataParser().computeTestData("[parse2:80]", "[" + btm("/e", 200, 300, "2024-05-01 10:00:00", bare) + "]", "btm");
		// Two calls give three children, so the 404 still gets its EXCEPTION duplicate without any
		// error field.
		assertEquals(3, ((HashMap) ((NodeMethodInfo) list.get(0)).getProperties().get("CHILD_MAP")).size());
	}
}
