<%--
  Stand-in for the product's Tomcat monitoring page egtomcat/ThreadpoolCatalina.jsp
  (TomcatThreadTest's JSP mode): deployed in the monitored Tomcat, it reads Tomcat's own thread
  pool MBeans and answers with a Java-serialized ArrayList of lines
  "Threadpool:<pool>,<currentThreadCount>,<currentThreadsBusy>,<maxThreads>,<maxSpareThreads>,<minSpareThreads>"
  (-5 for an attribute the pool does not have, e.g. maxSpareThreads since Tomcat 6).
--%><%@ page import="java.util.*,java.io.*,java.lang.management.*,javax.management.*" trimDirectiveWhitespaces="true" %><%!
	static String attr(MBeanServer mbs, ObjectName on, String name) {
		try {
			return String.valueOf(mbs.getAttribute(on, name));
		} catch (Exception e) {
			return "-5";
		}
	}
%><%
	MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	ArrayList lines = new ArrayList();
	for (ObjectName on : mbs.queryNames(new ObjectName("*:type=ThreadPool,*"), null)) {
		String name = on.toString();
		lines.add("Threadpool:" + name.substring(name.lastIndexOf("=") + 1) + "," + attr(mbs, on, "currentThreadCount")
				+ "," + attr(mbs, on, "currentThreadsBusy") + "," + attr(mbs, on, "maxThreads") + ","
				+ attr(mbs, on, "maxSpareThreads") + "," + attr(mbs, on, "minSpareThreads"));
	}
	out.clear();
	out = pageContext.pushBody();
	response.setContentType("application/octet-stream");
	ObjectOutputStream oos = new ObjectOutputStream(response.getOutputStream());
	oos.writeObject(lines);
	oos.close();
%>
