package com.eg.apm;

/**
 * The measure period registered for a Node.js site, and whether it changed.
 */
public class NodeMeasureTime {

	private long measureTime;
	private boolean changed;

	public long getMeasureTime() {
		return measureTime;
	}
	/**
	 * Takes a boxed Long and unboxes it, so a null argument throws NullPointerException.
	 */
	public void setMeasureTime(Long measureTime) {
		this.measureTime = measureTime.longValue();
	}
	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
