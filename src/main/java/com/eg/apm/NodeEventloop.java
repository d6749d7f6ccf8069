package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Pojo class holding the event loop data a Node.js process reports ("eventloop" of its infra
 * data): the longest, shortest and summed loop times, the number of loops, the lag and the
 * places where the loop was blocked.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeEventloop {

	/**
	 * All five values stay 0 when their keys are missing, which cannot be told apart from a
	 * reported 0.
	 */
	private double min;
	private double max;
	private double num;
	private double sum;
	private double lag;
	/**
	 * Null when the report has no blockedAt key; the records' own fields are ignored.
	 */
	private NodeBlockedAt[] blockedAt;

	public double getMin() {
		return min;
	}
	public void setMin(double min) {
		this.min = min;
	}
	public double getMax() {
		return max;
	}
	public void setMax(double max) {
		this.max = max;
	}
	public double getNum() {
		return num;
	}
	public void setNum(double num) {
		this.num = num;
	}
	public double getSum() {
		return sum;
	}
	public void setSum(double sum) {
		this.sum = sum;
	}
	public double getLag() {
		return lag;
	}
	public void setLag(double lag) {
		this.lag = lag;
	}
	/**
	 * Returns the array itself, or null, not an empty array.
	 */
	public NodeBlockedAt[] getBlockedAt() {
		return blockedAt;
	}
	public void setBlockedAt(NodeBlockedAt[] blockedAt) {
		this.blockedAt = blockedAt;
	}
}
