package com.eg.apm;

/**
 * Pojo class holding nodejs GC data.
 */

public class NodeGC {
	//pojo for GC
	private int tick;
	private int time;
	private int minor;
	private int inc;
	private int full;
	/**
	 * The time and released-memory fields are double, so they keep fractions when summed.
	 */
	private double minorTime;
	private double incTime;
	private double fullTime;
	private double releasedMem;
	/**
	 * @return the tick
	 */
	public int getTick() {
		return tick;
	}
	/**
	 * @param tick the tick to set
	 */
	public void setTick(int tick) {
		this.tick = tick;
	}
	/**
	 * @return the time
	 */
	public int getTime() {
		return time;
	}
	/**
	 * @param time the time to set
	 */
	public void setTime(int time) {
		this.time = time;
	}
	/**
	 * @return the minor
	 */
	public int getMinor() {
		return minor;
	}
	/**
	 * @param minor the minor to set
	 */
	public void setMinor(int minor) {
		this.minor = minor;
	}
	/**
	 * @return the inc
	 */
	public int getInc() {
		return inc;
	}
	/**
	 * @param inc the inc to set
	 */
	public void setInc(int inc) {
		this.inc = inc;
	}
	/**
	 * @return the full
	 */
	public int getFull() {
		return full;
	}
	/**
	 * @param full the full to set
	 */
	public void setFull(int full) {
		this.full = full;
	}
	/**
	 * @return the minorTime
	 */
	public double getMinorTime() {
		return minorTime;
	}
	/**
	 * @param minorTime the minorTime to set
	 */
	public void setMinorTime(double minorTime) {
		this.minorTime = minorTime;
	}
	/**
	 * @return the incTime
	 */
	public double getIncTime() {
		return incTime;
	}
	/**
	 * @param incTime the incTime to set
	 */
	public void setIncTime(double incTime) {
		this.incTime = incTime;
	}
	/**
	 * @return the fullTime
	 */
	public double getFullTime() {
		return fullTime;
	}
	/**
	 * @param fullTime the fullTime to set
	 */
	public void setFullTime(double fullTime) {
		this.fullTime = fullTime;
	}
	/**
	 * @return the releasedMem
	 */
	public double getReleasedMem() {
		return releasedMem;
	}
	/**
	 * @param releasedMem the releasedMem to set
	 */
	public void setReleasedMem(double releasedMem) {
		this.releasedMem = releasedMem;
	}


}
