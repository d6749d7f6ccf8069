package com.eg.apm;

/**
 * State of a Java APM component: whether its tracing agent offloads to this agent
 * (MANAGED_OFFLOAD / MANAGED_NON_OFFLOAD) and whether it is still heard from
 * (HEART_BEATING / NO_HEART_BEATING).
 */
public enum Status
{
	/**
	 * Two independent pairs: offload state, and heartbeat state.
	 */
	MANAGED_OFFLOAD, MANAGED_NON_OFFLOAD, HEART_BEATING, NO_HEART_BEATING
}
