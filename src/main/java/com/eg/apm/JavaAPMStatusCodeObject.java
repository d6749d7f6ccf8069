package com.eg.apm;

/**
 * The HTTP status of requests of a Java component, as APMWorker records it: either one request
 * (its GUID "traceGUID#~#btGUID", URL pattern, status code and message, and whether it was
 * redirected to an error page) or the 404 totals the tracing agent counted (the 404 count and how
 * many of those were redirected).
 */
public final class JavaAPMStatusCodeObject
{
	private String statusCode;
	private String reqGUID;
	private String patternString;
	private String statusMessage;
	private boolean isErrorRedirectRequest;

	private boolean isStatus404Redirect;
	private double status404Count;
	private double status404RedirectCount;

	/**
	 * The agent's 404 totals.
	 */
	public JavaAPMStatusCodeObject(String statusCode, double status404Count, double status404RedirectCount, boolean isStatus404Redirect)
	{
		// The single-request fields (GUID, pattern, message, redirect flag) stay null or false on
		// this path.
		this.statusCode = statusCode;
		this.status404Count = status404Count;
		this.status404RedirectCount = status404RedirectCount;
		this.isStatus404Redirect = isStatus404Redirect;
	}

	/**
	 * One request.
	 */
	public JavaAPMStatusCodeObject(String reqGUID, String patternString, String statusCode, String statusMessage, boolean isErrorRedirectRequest)
	{
		// The 404 fields stay false and 0 for a single request; only statusCode is set by both
		// constructors.
		this.reqGUID = reqGUID;
		this.patternString = patternString;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.isErrorRedirectRequest = isErrorRedirectRequest;
	}

	/**
	 * The only field both constructors set, so it is the one value every instance carries.
	 */
	public String getStatusCode()
	{
		return statusCode;
	}

	public boolean isStatus404Redirect()
	{
		return isStatus404Redirect;
	}

	public double getStatus404Count()
	{
		return status404Count;
	}

	public double getStatus404RedirectCount()
	{
		return status404RedirectCount;
	}

	public boolean isErrorRedirectRequest()
	{
		return isErrorRedirectRequest;
	}

	public String getReqGUID()
	{
		return reqGUID;
	}

	public String getPatternString()
	{
		return patternString;
	}

	public String getStatusMesage()
	{
		return statusMessage;
	}
}
