package unnamed;

import com.eg.IniFile;

/**
 * What RedisBase keeps of the Redis server a test monitors: its address, port and password (null
 * when the server needs none), and the eg_measures.ini object that maps INFO values to measures.
 */
public class RedisInfo {

	private String reportingName;
	private String redisIp;
	/**
	 * 0 until setRedisPort is called. Likewise, redisIp is null until setRedisIp is called.
	 */
	private int redisPort;
	private String redisPass;
	/**
	 * Null until setEgMeasures is called. getEgMeasures returns this same object, not a copy.
	 */
	private IniFile egMeasures;

	public RedisInfo(String reportingName) {
		this.reportingName = reportingName;
	}

	public String getRedisIp() {
		return redisIp;
	}

	public void setRedisIp(String redisIp) {
		this.redisIp = redisIp;
	}

	public int getRedisPort() {
		return redisPort;
	}

	public void setRedisPort(int redisPort) {
		this.redisPort = redisPort;
	}

	public String getRedisPass() {
		return redisPass;
	}

	public void setRedisPass(String redisPass) {
		this.redisPass = redisPass;
	}

	public IniFile getEgMeasures() {
		return egMeasures;
	}

	public void setEgMeasures(IniFile egMeasures) {
		this.egMeasures = egMeasures;
	}
}
