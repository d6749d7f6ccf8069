package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One outbound HTTP call of a Node.js request: its time (ms), URI, method, node order, status
 * code and, for a failed call, the error text.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeHttp {

	/**
	 * Whole milliseconds; 0 when the JSON has no resTime.
	 */
	private int resTime;
	private String uri;
	private String method;
	private String nodeOrder;
	/**
	 * 0 when the JSON has no statusCode, so a missing code reads like code 0.
	 */
	private int statusCode;
	/**
	 * Null unless the JSON carries an error for this call.
	 */
	private String error;

	public int getResTime() {
		return resTime;
	}
	public void setResTime(int resTime) {
		this.resTime = resTime;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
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
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
}
