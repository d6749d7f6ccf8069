package com.eg.apm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This will act as repository for storing nodejs data
 */

public class NodeDataRepository {
	protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
	protected static String prefix = "[ NodeDataRepository ]";
	
	// for maintaining measure time and changed status for all measure Ids
	private static HashMap<String, NodeMeasureTime> MeasureTimeMap = new HashMap<String, NodeMeasureTime>();

	/**
	 * Hashtable methods are synchronized individually, so a check followed by a get or put on
	 * these tables is not atomic as a pair.
	 */
	private static Hashtable<String, NodeInfraCluster> infraClusterTable = new Hashtable<String, NodeInfraCluster>();
	private static Hashtable<String, NodeErrorCluster> nodeErrorClusterTable = new Hashtable<String, NodeErrorCluster>();

	/**
	 * Method used to check Infra cluster exists or not
	 * 
	 * @param uuid
	 * @return
	 */
	public static boolean isInfraIdExists(String uuid){
		if(infraClusterTable.containsKey(uuid)){
			return true;
		}
		return false;
	}
	
	/**
	 * Method used to get infra object by id
	 * 
	 * @param uuid
	 * @return
	 */
	public static NodeInfraCluster getInfraById(String uuid) {
		return infraClusterTable.get(uuid);
	}
	
	/**
	 * Method used to set infra object by id
	 * 
	 * @param uuid
	 * @param infraCluster
	 */
	public static void setInfraById(String uuid, NodeInfraCluster infraCluster){
		infraClusterTable.put(uuid, infraCluster);
	}
	

	/**
	 * Method used to check error cluster exists or not
	 * 
	 * @param errId
	 * @return
	 */
	public static boolean isErrorClusterIdExists(String errId) {
		if (nodeErrorClusterTable.containsKey(errId)) {
			return true;
		}
		return false;
	}

	/**
	 * Method for remove hash for error
	 * 
	 * @param errId
	 */
	public static NodeErrorCluster removeErrorClusterById(String errId) {
		synchronized (nodeErrorClusterTable) {
			return nodeErrorClusterTable.remove(errId);
		}
	}
	
	/**
	 * Method for get error hash for error
	 * 
	 * @param errId
	 */
	public static NodeErrorCluster getErrorClusterById(String errId){
		synchronized (nodeErrorClusterTable) {
			return nodeErrorClusterTable.get(errId);
		}
	}
	
	/**
	 * Method used to put error object in table using error id as key
	 * 
	 * @param errId
	 * @param nodeError
	 * @return
	 */
	public static NodeErrorCluster setErrorClusterById(String errId, NodeErrorCluster nodeError) {
		return nodeErrorClusterTable.put(errId, nodeError);
	}

	/**
	 * Method used to check Measure time exists or not
	 * 
	 * @param measureId
	 * @return
	 */
	public static boolean isMeasureTimeExists(String measureId){
		if(MeasureTimeMap.containsKey(measureId)){
			return true;
		}
		return false;
	}
	
	/**
	 * Method used to get long value by measureId
	 * 
	 * @param measureId
	 * @return
	 */
	public static long getMeasureTimeByID(String measureId){
		// Throws NullPointerException when no entry exists for the id, so callers check
		// isMeasureTimeExists first.
		return MeasureTimeMap.get(measureId).getMeasureTime();
	}
	
	/**
	 * Method for put measureTime in map
	 * 
	 * @param measureId
	 * @param measureTime
	 * @param changed
	 */
	public static void setMeasureTimeByID(String measureId, Long measureTime, boolean changed){
		// A fresh holder replaces any earlier entry, so a caller must pass the changed flag it
		// wants kept.
		NodeMeasureTime nmTime = new NodeMeasureTime();
		nmTime.setMeasureTime(measureTime);
		nmTime.setChanged(changed);
		MeasureTimeMap.put(measureId, nmTime);
	}
	
	/**
	 * Method used to set measure status whether measure id is changed or not
	 * 
	 * @param measureId
	 * @param changed
	 */
	public static void setMeasureStatus(String measureId, boolean changed){
		if(isMeasureTimeExists(measureId)){
			// The holder is changed in place; the put after it stores the same object again.
			NodeMeasureTime measureTime = MeasureTimeMap.get(measureId);
			measureTime.setChanged(changed);
			MeasureTimeMap.put(measureId, measureTime);
		}
	}
	
	/**
	 * Method used to check observed status of measure id
	 * 
	 * @param measureId
	 * @return
	 */
	public static boolean isMeasureChanged(String measureId){
		// Same precondition as getMeasureTimeByID: an entry must exist for the id, or this throws
		// NullPointerException.
		return MeasureTimeMap.get(measureId).isChanged();
	}
	
	/**
	 * Method for remove measure time map
	 * 
	 * @param measureId
	 */
	public static void deleteMeasureTimeByID(String measureId){
		MeasureTimeMap.remove(measureId);
	}

	/**
	 * This is to aggregated all infra objects for nodejs cpu
	 * 
	 * @param infraMap
	 * @return
	 */
	public static NodeCPU aggregateCPU(HashMap<String, NodeInfra> infraMap) {
		// Counts every entry; each failed entry lowers it by one, so zero means no entry was
		// usable.
		int size = infraMap.size();
		NodeCPU aggCPU = new NodeCPU();
		try {
			Iterator<Map.Entry<String, NodeInfra>> it = infraMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				String key = (String) pair.getKey();
				NodeInfra infra = (NodeInfra) pair.getValue();
				// A null infra or a null CPU usage on one entry drops that entry only, and the
				// others still add up.
				try {
					aggCPU.setSystemPct(aggCPU.getSystemPct() + infra.getCpuUsage().getSystemPct());
					aggCPU.setUserPct(aggCPU.getUserPct() + infra.getCpuUsage().getUserPct());
					aggCPU.setSystemTime(aggCPU.getSystemTime() + infra.getCpuUsage().getSystemTime());
					aggCPU.setUserTime(aggCPU.getUserTime() + infra.getCpuUsage().getUserTime());
				} catch (Exception ex) {
					size = size - 1;
					// Removing through the iterator keeps the loop valid and also removes the
					// entry from the caller's map.
					it.remove();
					logger.error("{} Error while iterating CPU aggregation {}", prefix,ex);
				}
			}
			// Only an empty or fully failed map returns null; otherwise the CPU fields stay summed
			// and are not averaged.
			if (size == 0)
				return null;
			logger.debug(prefix + "Agg CPU values");
			logger.debug(prefix + "system % :" + NodeUtils.formatDecimal(aggCPU.getSystemPct()));
			logger.debug(prefix + "user % :" + NodeUtils.formatDecimal(aggCPU.getUserPct()));
			logger.debug(prefix + "system time :" + NodeUtils.formatDecimal(aggCPU.getSystemTime()));
			logger.debug(prefix + "user time :" + NodeUtils.formatDecimal(aggCPU.getUserTime()));
		} catch (Exception e) {
			logger.error("{} Error while aggregating nodejs CPU {}", prefix,e);
		}
		// If the outer catch runs, the partial sums gathered so far are still returned.
		return aggCPU;
	}

	/**
	 * This is used to aggregated all infra objects for nodejs memory
	 * 
	 * @param infraMap
	 * @return
	 */

	public static NodeMemory aggregateMemory(HashMap infraMap) {
		// This is the divisor for the averages, so failed entries have to come out of it.
		int size = infraMap.size();
		NodeMemory aggMemory = new NodeMemory();
		try {
			Iterator it = infraMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				String key = (String) pair.getKey();
				NodeInfra infra = (NodeInfra) pair.getValue();
				// A null value is skipped but stays in the count, so it still lowers the averages.
				if (infra != null) {
					try {
						aggMemory.setPhysical(aggMemory.getPhysical() + infra.getMemoryUsage().getPhysical());
						aggMemory.setNon_heap(aggMemory.getNon_heap() + infra.getMemoryUsage().getNon_heap());
						aggMemory.setMax_heap(aggMemory.getMax_heap() + infra.getMemoryUsage().getMax_heap());
						aggMemory.setHeap_used(aggMemory.getHeap_used() + infra.getMemoryUsage().getHeap_used());
						aggMemory.setFree_heap(aggMemory.getFree_heap() + infra.getMemoryUsage().getFree_heap());
					} catch (Exception ex) {
						size = size - 1;
						it.remove();
						logger.error("{} Error while iterating memory aggregation {}", prefix,ex);
					}
				} else {
					logger.error("{} Aggregating nodejs Memory infra id is null",prefix ,key);
				}
			}
			// Returning here keeps the divisions below from running with a size of zero.
			if (size == 0)
				return null;
			logger.debug("{} Agg Memory values",prefix);
			logger.debug("{} nonheap {}",prefix,NodeUtils.formatDecimal(aggMemory.getNon_heap()/size));
			logger.debug("{} Max heap {}",prefix,NodeUtils.formatDecimal(aggMemory.getMax_heap()/size));
			logger.debug("{} Heap used {}",prefix,NodeUtils.formatDecimal(aggMemory.getHeap_used()/size));
			logger.debug("{} Free_heap {}",prefix,NodeUtils.formatDecimal(aggMemory.getFree_heap()/size));
			// Each field becomes an average over size. For example, physical sums of 200 and 100
			// over 2 entries give 150.
			aggMemory.setPhysical(NodeUtils.formatDecimal(aggMemory.getPhysical() / size));
			aggMemory.setNon_heap(NodeUtils.formatDecimal(aggMemory.getNon_heap() / size));
			aggMemory.setMax_heap(NodeUtils.formatDecimal(aggMemory.getMax_heap() / size));
			aggMemory.setHeap_used(NodeUtils.formatDecimal(aggMemory.getHeap_used() / size));
			aggMemory.setFree_heap(NodeUtils.formatDecimal(aggMemory.getFree_heap() / size));
			return aggMemory;
		} catch (Exception e) {
			logger.error("{} Error while aggregating nodejs Memory {}", prefix,e);
			return null;
		}
	}

	/**
	 * This is to aggregated all infra objects for nodejs Event loop
	 * 
	 * @param infraMap
	 * @return
	 */
	public static NodeEventloop aggregateEventloop(HashMap infraMap) {
		// Unlike memory, the event loop values are plain sums over the entries, with no averaging.
		NodeEventloop aggEventloop = new NodeEventloop();
		try {
			Iterator it = infraMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				String key = (String) pair.getKey();
				NodeInfra infra = (NodeInfra) pair.getValue();
				try {
					logger.trace("{} By pid : {}  Max: {}  Min: {}  Num:{}  Sum : {}",new Object[]{prefix,
							key, infra.getEventloop().getMax(), infra.getEventloop().getMin(),
							infra.getEventloop().getNum(), infra.getEventloop().getSum()});
					aggEventloop.setMin(aggEventloop.getMin() + infra.getEventloop().getMin());
					aggEventloop.setMax(aggEventloop.getMax() + infra.getEventloop().getMax());
					aggEventloop.setNum(aggEventloop.getNum() + infra.getEventloop().getNum());
					aggEventloop.setSum(aggEventloop.getSum() + infra.getEventloop().getSum());
					aggEventloop.setLag(aggEventloop.getLag() + infra.getEventloop().getLag());
					// Each entry's blockedAt records go after those already collected, so the
					// array grows in iteration order.
					NodeBlockedAt[] tmpBlocked = null;
					if (aggEventloop.getBlockedAt() == null) {
						tmpBlocked = new NodeBlockedAt[0];
					} else {
						tmpBlocked = aggEventloop.getBlockedAt();
					}
					if (infra.getEventloop().getBlockedAt() != null) {
						aggEventloop.setBlockedAt(merge(tmpBlocked, infra.getEventloop().getBlockedAt()));
					} else {
						logger.debug("{} blocked is null while iterating ",prefix);
					}
				} catch (Exception ex) {
					it.remove();
					logger.error("{} Error while iterating  eventloop aggregation {}",prefix, ex);
				}
			}
			logger.debug("{} Agg Eventloop values",prefix);
			logger.debug("{} Min : {}",prefix,aggEventloop.getMin());
			logger.debug("{} Max : {}",prefix,aggEventloop.getMax());
			logger.debug("{} Num :{}",prefix,aggEventloop.getNum());
			logger.debug("{} Sum : {}",prefix,aggEventloop.getSum());
			logger.debug("{} Lag : {}",prefix,aggEventloop.getLag());
			// Throws when no entry had blockedAt records, since the array is still null; the outer
			// catch logs it and the sums are still returned.
			logger.debug("{} blockedAt length : {}",prefix,aggEventloop.getBlockedAt().length);
		} catch (Exception e) {
			logger.error(prefix +"Error while aggregating nodejs eventloop", e);
		}
		return aggEventloop;
	}

	/**
	 * This method used to merge two different array
	 * 
	 * @param a
	 *            first array
	 * @param b
	 *            second array
	 * @return
	 */
	public static NodeBlockedAt[] merge(NodeBlockedAt[] a, NodeBlockedAt[] b) {
		// Copies a and then b into a new array, so neither input changes. A length-2 and a
		// length-3 array give length 5.
		NodeBlockedAt[] result = new NodeBlockedAt[a.length + b.length];
		int k = 0;
		for (int i = 0; i < a.length; i++) {
			result[i] = a[i];
			k++;
		}
		for (int i = 0; i < b.length; i++) {
			result[k++] = b[i];
		}
		return result;
	}

	/**
	 * This is to aggregate all infra objects for nodejs GC
	 * 
	 * @param infraMap
	 * @return
	 */
	public static NodeGC aggregateGC(HashMap infraMap) {
		// The GC values are summed across entries with no averaging; an entry that throws is
		// removed from the caller's map.
		NodeGC aggGC = new NodeGC();
		try {
			Iterator it = infraMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				String key = (String) pair.getKey();
				NodeInfra infra = (NodeInfra) pair.getValue();
				try {
					aggGC.setFull(aggGC.getFull() + infra.getGc().getFull());
					aggGC.setMinor(aggGC.getMinor() + infra.getGc().getMinor());
					aggGC.setInc(aggGC.getInc() + infra.getGc().getInc());
					aggGC.setFullTime(aggGC.getFullTime() + infra.getGc().getFullTime());
					aggGC.setIncTime(aggGC.getIncTime() + infra.getGc().getIncTime());
					aggGC.setMinorTime(aggGC.getMinorTime() + infra.getGc().getMinorTime());
					aggGC.setTime(aggGC.getTime() + infra.getGc().getTime());
					aggGC.setTick(aggGC.getTick() + infra.getGc().getTick());
					aggGC.setReleasedMem(aggGC.getReleasedMem() + infra.getGc().getReleasedMem());
				} catch (Exception ex) {
					it.remove();
					logger.error("{} Error while iterating  gc aggregation {}",prefix, ex);
				}
			}
			logger.debug("{} Agg GC values",prefix);
			logger.debug("{} Full :{}",prefix,aggGC.getFull());
			logger.debug("{} Minor :{} ",prefix,aggGC.getMinor());
			logger.debug("{} Inc :{} ",prefix,aggGC.getInc());
			logger.debug("{} Full time :{} ",prefix,aggGC.getFullTime());
			logger.debug("{} Inc time :{} ",prefix,aggGC.getIncTime());
			logger.debug("{} Minor time :{} ",prefix,aggGC.getMinorTime());
			logger.debug("{} Ticks :{} ",prefix,aggGC.getTick());
			logger.debug("{} Time :{} ",prefix,aggGC.getTime());
			logger.debug("{} Released memory :{} ",prefix,aggGC.getReleasedMem());
		} catch (Exception e) {
			logger.error("{} Error while aggregating nodejs GC {}",prefix, e);
		}
		return aggGC;
	}
}
