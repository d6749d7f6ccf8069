/*
 * Holds one NoSQL call made during a Node.js request as plain fields with getters and setters. The
 * Jackson annotation ignores unknown JSON keys, so extra fields in the agent's data do not fail
 * the binding.
 */
package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One NoSQL (MongoDB) call of a Node.js request: its time (ms), server host and port, database,
 * collection, method and query.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeNoSql {

	/**
	 * Response time as a whole int.
	 */
	private int resTime;
	private String host;
	/**
	 * Kept as text, like the port in NodeSql.
	 */
	private String port;
	private String dbName;
	private String tableName;
	private String methodName;
	private String query;

	public int getResTime() {
		return resTime;
	}
	public void setResTime(int resTime) {
		this.resTime = resTime;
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
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
}
