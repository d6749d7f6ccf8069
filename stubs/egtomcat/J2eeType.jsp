<%--
  Stand-in for the product's Tomcat monitoring page egtomcat/J2eeType.jsp (TomcatServletTest's
  JSP mode): deployed in the monitored Tomcat, it reads Tomcat's own servlet MBeans and answers
  with a Java-serialized ArrayList of lines, one per servlet name
  "J2EEType:<servlet name>,<requestCount>,<processingTime ms>,<maxTime ms>,<minTime ms>,<errorCount>".
--%><%@ page import="java.util.*,java.io.*,java.lang.management.*,javax.management.*" trimDirectiveWhitespaces="true" %><%!
	static String attr(MBeanServer mbs, ObjectName on, String name) {
		try {
			return String.valueOf(mbs.getAttribute(on, name));
		} catch (Exception e) {
			return "-5";
		}
	}
%><%
	// one line per servlet name: the servlets of that name in all web modules, summed (times: the
	// longest and the shortest)
	MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	LinkedHashMap totals = new LinkedHashMap();
	for (ObjectName on : mbs.queryNames(new ObjectName("*:j2eeType=Servlet,*"), null)) {
		String[] names = { "requestCount", "processingTime", "maxTime", "minTime", "errorCount" };
		double[] v = new double[names.length];
		for (int i = 0; i < names.length; i++)
			v[i] = Double.parseDouble(attr(mbs, on, names[i]));
		double[] t = (double[]) totals.get(on.getKeyProperty("name"));
		if (t == null) {
			totals.put(on.getKeyProperty("name"), v);
			continue;
		}
		t[0] += v[0];
		t[1] += v[1];
		t[2] = Math.max(t[2], v[2]);
		t[3] = Math.min(t[3], v[3]);
		t[4] += v[4];
	}
	ArrayList lines = new ArrayList();
	for (Iterator it = totals.keySet().iterator(); it.hasNext();) {
		String name = (String) it.next();
		double[] t = (double[]) totals.get(name);
		lines.add("J2EEType:" + name + "," + (long) t[0] + "," + (long) t[1] + "," + (long) t[2] + "," + (long) t[3] + ","
				+ (long) t[4]);
	}
	out.clear();
	out = pageContext.pushBody();
	response.setContentType("application/octet-stream");
	ObjectOutputStream oos = new ObjectOutputStream(response.getOutputStream());
	oos.writeObject(lines);
	oos.close();
%>
