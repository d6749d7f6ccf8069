package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Pojo class holding the memory usage a Node.js process reports ("memoryUsage" of its infra
 * data): physical (resident) memory, heap maximum, heap used, free heap and non-heap memory.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeMemory {

	/**
	 * The underscored setter names bind the same JSON keys, e.g. setMax_heap binds max_heap; a
	 * missing key leaves 0.
	 */
	private double physical;
	private double max_heap;
	private double heap_used;
	private double free_heap;
	private double non_heap;

	public double getPhysical() {
		return physical;
	}
	public void setPhysical(double physical) {
		this.physical = physical;
	}
	public double getMax_heap() {
		return max_heap;
	}
	public void setMax_heap(double max_heap) {
		this.max_heap = max_heap;
	}
	public double getHeap_used() {
		return heap_used;
	}
	public void setHeap_used(double heap_used) {
		this.heap_used = heap_used;
	}
	public double getFree_heap() {
		return free_heap;
	}
	public void setFree_heap(double free_heap) {
		this.free_heap = free_heap;
	}
	public double getNon_heap() {
		return non_heap;
	}
	public void setNon_heap(double non_heap) {
		this.non_heap = non_heap;
	}
}
