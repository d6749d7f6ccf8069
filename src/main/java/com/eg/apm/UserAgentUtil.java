/*
 * Turns a raw user agent string into four display labels: device, OS, browser group and browser
 * version. The string is parsed once with the UserAgentUtils library, and the resulting object is
 * passed to each getter. Every getter starts from "Unknown" and keeps it when the object is null,
 * a library part is null, or an exception is thrown. getUserAgentDetails gathers the four results
 * into a Hashtable under fixed keys.
 */
package com.eg.apm;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.util.Hashtable;

/**
 * To get the DEVICE, OS, Browser and Browser version for a UserAgent string.
 */
public class UserAgentUtil {
	
	/**
	 * Getting parsed UserAgent Object
	 * @param userAgentString
	 * @return UserAgent object
	 */
	public static UserAgent getParsedUserAgent(String userAgentString)
	{
		UserAgent userAgentObj = null;
		try
		{
			// If parsing throws, null is returned, and every getter below then yields "Unknown".
			userAgentObj = UserAgent.parseUserAgentString(userAgentString);
		} 
		catch (Exception e)
		{
			APMUtils.btmLogger.warn("Exception while parsing UserAgent !!.. so set the default value...{} ", e);
		}
		return userAgentObj;
	}

	/**
	 * Getting the parse device  Value
	 * @param userAgentObj
	 * @return device info(Desktop/Smart Phone/Unknown)
	 */
	public static String getDevice(UserAgent userAgentObj)
	{
		String deviceName = "Unknown";
		if(userAgentObj == null)
		{
			return deviceName;
		}
		
		try
		{
			OperatingSystem os = userAgentObj.getOperatingSystem();
			if(os != null)
			{
				// The library's device type name is passed through unchanged except "Computer",
				// which is reported as "Desktop".
				deviceName = os.getDeviceType().getName();
				if(deviceName.equalsIgnoreCase("Computer"))
					deviceName = "Desktop";
			}
		} catch (Exception e)
		{
			APMUtils.btmLogger.warn("Exception while getting device details !!.. so set the default value...{}", e);
		}
		return deviceName;
	}
	
	/**
	 * Getting the os details by parsing
	 * @param userAgentObj
	 * @return
	 */
	public static String getOs(UserAgent userAgentObj)
	{
		String osName = "Unknown";
		if(userAgentObj == null)
		{
			return osName;
		}
		
		try
		{
	 		OperatingSystem os = userAgentObj.getOperatingSystem();
			if(os != null)
			{
			 	osName = os.getName();
			 	// Matching uses the lowercased name, and the branch order matters: an iPhone or
			 	// iPod name is caught before the generic "phone" test, so it never reaches the
			 	// Windows Mobile check.
			 	String lowercaseOs = osName.toLowerCase();
			 
			 	if(lowercaseOs.indexOf("iphone") > -1 || lowercaseOs.indexOf("ipod") > -1)
				{
			 		osName = "iOS - iPhone";
			 	}
			 	else if(lowercaseOs.indexOf("ipad") > -1)
			 	{
			 		osName = "iOS - iPad";
			 	}
			 	else if(lowercaseOs.indexOf("phone") > -1)
			 	{
			 		// A name such as "Windows Phone 8" contains both "phone" and "win" and becomes
			 		// "Windows Mobile"; a "phone" name without "win" keeps the library's name.
			 		if(lowercaseOs.indexOf("win") > -1 || osName.indexOf("windows") > -1)
			 			osName = "Windows Mobile";
			 	} 
			 	else if(lowercaseOs.indexOf("win") > -1 || osName.indexOf("windows") > -1)
			 	{
			 		osName = "Windows";
			 	} 
			 	else if(lowercaseOs.indexOf("mac") > -1)
			 	{
			 		osName = "Mac";
			 	} 
			 	else if(lowercaseOs.indexOf("android") > -1)
			 	{
			 		osName = "Android";
			 	}
			}
		}
		catch(Exception e)
		{
			APMUtils.btmLogger.warn("Exception while getting os details !!.. so set the default value...{}", e);
		}
		return osName;
	}

	/**
	 * Getting browser details
	 * @param userAgentObj
	 * @return name of the browser group
	 */
	public static String getBrowser(UserAgent userAgentObj)
	{
		String browserName = "Unknown";
		if(userAgentObj == null)
		{
			return browserName;
		}
		
		try
		{
			Browser browser = userAgentObj.getBrowser();
			if(browser != null)
			{
				// The group name is used rather than the exact browser, so different releases of
				// one browser share a single label.
				browserName = browser.getGroup().getName();
			}
		} catch (Exception e)
		{
			APMUtils.btmLogger.warn("Exception while getting browser details !!.. so set the default value...{}", e);
		}
		return browserName;
	}

	/**
	 * Getting browser version value 
	 * @param userAgentObj
	 * @return version details ex.11.0
	 */
	public static String getBrowserVersion(UserAgent userAgentObj)
	{
		String version = "Unknown";
		if(userAgentObj == null)
		{
			return version;
		}
		
		try
		{
			Version browserVersion = userAgentObj.getBrowserVersion();
			// A null version object leaves the "Unknown" default in place.
			if(browserVersion != null)
				version = browserVersion.getVersion();
		} catch (Exception e)
		{
			APMUtils.btmLogger.warn("Exception while getting browser version details !!.. so set the default value...{}", e);
		}
		return version;
	}
	
	/**
	 * Main method to get UserAgent details 
	 * @param userAgentString
	 * @return hashtable of collected data
	 */
	public static Hashtable getUserAgentDetails(String userAgentString)
	{
		Hashtable userDetails = new Hashtable();
		UserAgent userAgentObj = getParsedUserAgent(userAgentString);
		
		// Each of the four keys is put on every call, so a failed parse still yields all four
		// entries, each set to "Unknown".
		userDetails.put("DEVICE", getDevice(userAgentObj));
		userDetails.put("OS", getOs(userAgentObj));
		userDetails.put("BROWSER", getBrowser(userAgentObj));
		userDetails.put("Browser_version", getBrowserVersion(userAgentObj));
		
		return userDetails;
	}
 }
