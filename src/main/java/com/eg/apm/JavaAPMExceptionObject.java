package com.eg.apm;

import java.util.ArrayList;

/**
 * The exceptions of one error request, as APMWorker takes them from the request's
 * JAVA_EXCEPTION_DETAILS.
 */
public final class JavaAPMExceptionObject
{
	private String reqGUID;
	private String requestType;
	private String patternString;
	private ArrayList exceptionDetails;

	public JavaAPMExceptionObject(String reqGUID, String requestType, String patternString, ArrayList exceptionDetails)
	{
		this.reqGUID = reqGUID;
		this.requestType = requestType;
		this.patternString = patternString;
		// The list is stored as passed, not copied, so later changes by the caller show up here.
		this.exceptionDetails = exceptionDetails;
	}

}
