/*
 * Holds the fields of one transaction node as read from JSON: the request (uri, method, headers,
 * cookies), the client (device, os, browser, location), timing (resTime, cpuTime, waitTime,
 * blockTime) and nested external-call details. It has only fields and accessors, with no
 * validation or conversion, so values are kept exactly as received.
 */
package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in the
 * payload are dropped silently.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeBTM {

	private String uri;
	/**
	 * A primitive int, so it reads 0 when the JSON has no status code.
	 */
	private int statusCode;
	private String queryString;
	/**
	 * The underscore is kept in the accessor names, so the bean property is still called
	 * remote_host.
	 */
	private String remote_host;
	private String sessid;
	private String referer;
	private String method;
	private String headers;
	private String cookies;
	private String tz;
	private String userAgent;
	private String appName;
	private String contextName;
	private String threadGuid;
	/**
	 * resTime is an int, while the other timing fields such as cpuTime, waitTime and reqTime are
	 * Strings kept as given; callers must parse them themselves.
	 */
	private int resTime;
	private String reqType;
	private String transType;
	private String slowThreshOld;
	private String stallThreshOld;
	private String threadId;
	private String device;
	private String os;
	private String browser;
	private String country;
	private String location;
	private String position;
	/**
	 * Nested details of external calls made while serving this node.
	 */
	private NodeExternalCallDetails externalCallDetails;
	private String preProcessorTime;
	private String username;
	private String businessContext;
	private String cpuTime;
	private String waitTime;
	private String blockTime;
	/**
	 * The array is stored and returned by reference, so changes made by a caller after set or get
	 * affect this node.
	 */
	private String[] fastSQL;
	private String reqTime;
	private String eg_guid;
	//For Ordering nodes
	private String nodeOrder;


	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	public String getRemote_host() {
		return remote_host;
	}
	public void setRemote_host(String remote_host) {
		this.remote_host = remote_host;
	}
	public String getSessid() {
		return sessid;
	}
	public void setSessid(String sessid) {
		this.sessid = sessid;
	}
	public String getReferer() {
		return referer;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getHeaders() {
		return headers;
	}
	public void setHeaders(String headers) {
		this.headers = headers;
	}
	public String getCookies() {
		return cookies;
	}
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}
	public String getTz() {
		return tz;
	}
	public void setTz(String tz) {
		this.tz = tz;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getContextName() {
		return contextName;
	}
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
	public String getThreadGuid() {
		return threadGuid;
	}
	public void setThreadGuid(String threadGuid) {
		this.threadGuid = threadGuid;
	}
	public int getResTime() {
		return resTime;
	}
	public void setResTime(int resTime) {
		this.resTime = resTime;
	}
	public String getReqType() {
		return reqType;
	}
	public void setReqType(String reqType) {
		this.reqType = reqType;
	}
	public String getTransType() {
		return transType;
	}
	public void setTransType(String transType) {
		this.transType = transType;
	}
	public String getSlowThreshOld() {
		return slowThreshOld;
	}
	public void setSlowThreshOld(String slowThreshOld) {
		this.slowThreshOld = slowThreshOld;
	}
	public String getStallThreshOld() {
		return stallThreshOld;
	}
	public void setStallThreshOld(String stallThreshOld) {
		this.stallThreshOld = stallThreshOld;
	}
	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getBrowser() {
		return browser;
	}
	public void setBrowser(String browser) {
		this.browser = browser;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public NodeExternalCallDetails getExternalCallDetails() {
		return externalCallDetails;
	}
	/**
	 * This is the only way to set externalCallDetails; it is named ExternalCallDetails rather than
	 * setExternalCallDetails, so callers must use this name.
	 */
	public void ExternalCallDetails(NodeExternalCallDetails externalCallDetails) {
		this.externalCallDetails = externalCallDetails;
	}
	
	public String getPreProcessorTime() {
		return preProcessorTime;
	}
	public void setPreProcessorTime(String preProcessorTime) {
		this.preProcessorTime = preProcessorTime;
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getBusinessContext() {
		return businessContext;
	}
	public void setBusinessContext(String businessContext) {
		this.businessContext = businessContext;
	}
	public String getCpuTime() {
		return cpuTime;
	}
	public void setCpuTime(String cpuTime) {
		this.cpuTime = cpuTime;
	}
	public String getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}
	public String getBlockTime() {
		return blockTime;
	}
	public void setBlockTime(String blockTime) {
		this.blockTime = blockTime;
	}
	public String[] getFastSQL() {
		return fastSQL;
	}
	public void setFastSQL(String[] fastSQL) {
		this.fastSQL = fastSQL;
	}
	
	public String getReqTime() {
		return reqTime;
	}
	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}
	public String getEg_guid() {
		return eg_guid;
	}
	public void setEg_guid(String eg_guid) {
		this.eg_guid = eg_guid;
	}
	public String getNodeOrder() {
		return nodeOrder;
	}
	public void setNodeOrder(String nodeOrder) {
		this.nodeOrder = nodeOrder;
	}
	public int getStatusCode() {
		return statusCode;
	}
	/**
	 * The parameter is named status_code, but the bean property from this setter and its getter is
	 * statusCode.
	 */
	public void setStatusCode(int status_code) {
		this.statusCode = status_code;
	}




}
