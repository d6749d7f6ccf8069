package com.eg.jtm;

import com.eg.ch.qos.logback.classic.Logger;
import com.eg.org.slf4j.LoggerFactory;

/**
 * It contains utility methods used in the project
 */
public final class BTMUtils {
	
	/**
	 * Logger instance for BTMLOGGER
	 */
    public static Logger logger = (Logger) LoggerFactory.getLogger("BTMLOGGER");
	/**
	 * This is the prefix written at the start of every log message from this class.
	 */
	protected static String loggerDispStr = "[BTMUtils]";

	/**
	 * Default BTMUtils constructor.
	 */
	private BTMUtils() {
		super();
	}
	
	/**
	 * Returns the current time stamp of the system.
	 *
	 * @return long - returns the current timestamp value
	 */
	public static long getTimeStamp()
	{
		return System.currentTimeMillis();
	}
	
	
    /**
     * Convert string values to double value
     *
     * @param str string numberic value
     * @return double returns default if parse fails
     */
    public static double String2Double(String str)
    {
        // The -1 fallback is returned when parsing fails, and it cannot be told apart from a valid
        // input of "-1". Callers that need negative values cannot rely on it as an error signal.
        double value = -1;
        try {
            value = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            logger.warn("{} Obtained invalid double value {} : {}", loggerDispStr, str,e);
        }
        return value;
    }
    
    /**
     * Convert string values to long value
     *
     * @param str string numberic value
     * @return long returns default if parse fails
     */
    public static long String2Long(String str)
    {
        // Same -1 fallback as String2Double. Input with a decimal point, such as "1.5", fails
        // Long.parseLong and yields -1.
        long value = -1;
        try {
            value = Long.parseLong(str);
        } catch (NumberFormatException e) {
            logger.warn("{} Obtained invalid double value {} : {}", loggerDispStr, str,e);
        }
        return value;
    }

    /**
     * Convert string values to int value
     *
     * @param str string numberic value
     * @return int returns default if parse fails
     */
    public static int String2Integer(String str)
    {
        // Same -1 fallback. Values outside the int range, such as "3000000000", fail to parse and
        // yield -1 rather than wrapping around.
        int value = -1;
        try {
            value = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            logger.warn("{} Obtained invalid double value {} : {}", loggerDispStr, str,e);
        }
        return value;
    }
}
