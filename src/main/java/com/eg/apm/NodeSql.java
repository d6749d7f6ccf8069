package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One SQL call of a Node.js request: its time (ms), query, database server type, host, port and
 * database name, and the error text.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeSql {

	/**
	 * Whole milliseconds; 0 when the JSON has no resTime.
	 */
	private int resTime;
	private String query;
	/**
	 * Kept as the text the agent sent.
	 */
	private String serverType;
	private String host;
	private String port;
	private String dbName;
	/**
	 * Null unless the JSON carries an error for this query.
	 */
	private String error;

	public int getResTime() {
		return resTime;
	}
	public void setResTime(int resTime) {
		this.resTime = resTime;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getServerType() {
		return serverType;
	}
	public void setServerType(String serverType) {
		this.serverType = serverType;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
}
