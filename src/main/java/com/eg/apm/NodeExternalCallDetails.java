package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The external calls a Node.js request made ("externalCallDetails" of a btm record): outbound
 * HTTP calls, SQL, NoSQL and cache calls, and the fast queries the agent already grouped (jdbc URL
 * to its comma-separated times).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeExternalCallDetails {

	/**
	 * Each array is null, not empty, when its key is absent, so readers check before looping.
	 */
	private NodeHttp[] http;
	/**
	 * A raw Map: Jackson puts here whatever the JSON object holds, with untyped keys and values.
	 */
	private Map fastQuery;
	private NodeSql[] sql;
	private NodeNoSql[] nosql;
	private NodeCache[] cache;

	public NodeHttp[] getHttp() {
		return http;
	}
	public void setHttp(NodeHttp[] http) {
		this.http = http;
	}
	public Map getFastQuery() {
		return fastQuery;
	}
	public void setFastQuery(Map fastQuery) {
		this.fastQuery = fastQuery;
	}
	public NodeSql[] getSql() {
		return sql;
	}
	public void setSql(NodeSql[] sql) {
		this.sql = sql;
	}
	public NodeNoSql[] getNosql() {
		return nosql;
	}
	public void setNosql(NodeNoSql[] nosql) {
		this.nosql = nosql;
	}
	public NodeCache[] getCache() {
		return cache;
	}
	public void setCache(NodeCache[] cache) {
		this.cache = cache;
	}
}
