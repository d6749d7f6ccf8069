/*
 * Accumulates real-user-monitoring totals across many samples and turns them into averages, counts
 * and percentages for one summary. Each numeric setter adds its argument to a running total
 * instead of replacing it. Each getter divides that total by a request count when it is read, so
 * all samples must be fed in before results are read. Most timing averages divide by totalRequest.
 * The app-cache, redirection, browser-wait and browser-initial-request averages divide by
 * totalPageIFrameRequest, and the SSL average divides by the number of accepted handshake samples.
 * Percentage setters ignore their argument and take a snapshot of the current counts, while the
 * session and IP setters deduplicate through sets.
 */
package unnamed;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RUMSummaryData {

    /**
     * All totals start at zero and only grow through their setters; nothing here resets them, so
     * one instance serves one summary.
     */
    private double totalPageLoadTime		    = 0;
    private double totalFrontEndTime	        = 0;
    private double totalDocumentReadyTime	    = 0;
    private double firstByteTime			    = 0;
    private double responseAvailableTime		= 0;
    /**
     * Divisor for most averages and for the slow, error and normal percentages; it is the sum of
     * every setRequestCount argument.
     */
    private double totalRequest				    = 0;
    /**
     * Divisor for the app-cache, redirection, browser-wait and browser-initial-request averages.
     */
    private double totalPageIFrameRequest	    = 0;
    /**
     * Counts only the handshake samples that setSslHandshakeTime accepted, so the SSL average is
     * per accepted sample rather than per request.
     */
    private double totalSSLRequest              = 0;
    private double totalDNSLookUpTime		    = 0;
    private double totalTCPConnectionTime	    = 0;
    private double normalRequestCount		    = 0;
    private double satisfiedRequestCount	    = 0;
    private double slowRequest				    = 0;
    private double frustratedRequest		    = 0;
    private double toleratedRequest             = 0;
    private double errorRequest				    = 0;
    private double networkTime				    = 0;
    private double domProcessingTime		    = 0;
    private double domDownloadTime		        = 0;
    private double pageRenderingTime	        = 0;
    /**
     * Percentages are stored unrounded and are cut to one fraction digit only by their getters.
     */
    private double slowPercentage			    = 0;
    private double errorPercentage	            = 0;
    private double normalPercentage 		    = 0;
    private double totalSslHandshakeTime     = 0;
    private double totalAppCacheTime         = 0;
    private double totalRedirectionTime      = 0;
    private double totalBrowserWaitTime      = 0;
    private double totalBrowserInitialReqTime= 0;
    /**
     * Sets of distinct session ids and client IPs; adding a value already present changes nothing,
     * so their sizes are distinct counts.
     */
    private HashSet sessionList             = new HashSet();
    private Set uniqueIPSet                 = new HashSet();
    /**
     * RUMData, ddDataList and rscDataList grow by one element per setter call, while errDataList
     * is replaced whole by setDDErrorData.
     */
    private ArrayList RUMData		        = new ArrayList();
    private ArrayList ddDataList           = new ArrayList();
    private ArrayList rscDataList          = new ArrayList();
    private ArrayList errDataList          = new ArrayList();
    private double requestPerMinute         = 0;
    /**
     * Pattern ##.# keeps at most one fraction digit, e.g. 33.333 formats as "33.3".
     */
    DecimalFormat formatter                 = new DecimalFormat("##.#");

    /**
     * Despite the set prefix, each call appends the given list as one element, so ddDataList
     * becomes a list of lists.
     */
    public void setDDData(ArrayList ddData) {
        ddDataList.add(ddData);
    }

    public ArrayList getDDDataList() {
        return ddDataList;
    }

    public void setDDResourceData(ArrayList ddData) {
        rscDataList.add(ddData);
    }

    public ArrayList getDDResourceData() {
        return rscDataList;
    }

    /**
     * Unlike the other DD setters this replaces the list, so a second call discards the list from
     * the first.
     */
    public void setDDErrorData(ArrayList errDataList) {
        this.errDataList = errDataList;
    }

    public ArrayList getDDErrorData() {
        return errDataList;
    }
    
    /**
     * Adds to the running total; calling it twice with 5 leaves totalRequest at 10.
     */
    public void setRequestCount(double requestCount) {
        this.totalRequest += requestCount;
    }

    public Double getRequestCount() {
        return new Double(this.totalRequest);
    }

    public void setPageIFrameRequestCount(double requestCount) {
        this.totalPageIFrameRequest += requestCount;
    }

    public Double getPageIFrameRequestCount() {
        return new Double(this.totalPageIFrameRequest);
    }

    /**
     * Unboxes its argument, so a null Double throws NullPointerException; the same holds for every
     * Double-taking setter here.
     */
    public void setPageLoadTime(Double pgLoadTime) {
        this.totalPageLoadTime += pgLoadTime.doubleValue();
    }

    /**
     * The average is the total over totalRequest, rounded to a whole number, e.g. 4500 over 3
     * requests gives 1500. Division by zero on doubles does not throw, so the catch is not
     * reached. 0 over 0 is NaN, which Math.round turns into 0, and a positive total over 0 is
     * Infinity, which rounds to Long.MAX_VALUE.
     */
    public Double getAveragePageLoadTime() {
        double ave = 0;
        try {
            ave = (this.totalPageLoadTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setFrontEndTime(Double feTime) {
        this.totalFrontEndTime += feTime.doubleValue();
    }

    /**
     * Uses the same rounded total-over-totalRequest scheme as getAveragePageLoadTime, with the
     * same zero-request results. The document-ready, first-byte, response, network, DOM,
     * rendering, TCP and DNS getters follow it as well.
     */
    public Double getAverageFrontEndTime() {
        double ave = 0;
        try {
            ave = ((this.totalFrontEndTime) / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setDocumentReadyTime(Double docReadyTime) {
        this.totalDocumentReadyTime += docReadyTime.doubleValue();
    }

    public Double getAverageDocumentReadyTime() {
        double ave = 0;
        try {
            ave = (this.totalDocumentReadyTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setNormalRequestCount(double requestCount) {
        this.normalRequestCount += requestCount;
    }

    public Double getNormalRequestCount() {
        return new Double(normalRequestCount);
    }

    public void setSlowRequestCount(double requestCount) {
        this.slowRequest += requestCount;
    }

    public Double getSlowRequestCount() {
        return new Double(this.slowRequest);
    }

    public void setErrorRequestCount(double requestCount) {
        this.errorRequest += requestCount;
    }

    public Double getErrorRequestCount() {
        return new Double(this.errorRequest);
    }

    public void setSatisfiedRequestCount(double requestCount) {
        this.satisfiedRequestCount += requestCount;
    }

    public Double getSatisfiedRequestCount() {
        return new Double(this.satisfiedRequestCount);
    }

    public void setFrustratedRequestCount(double requestCount) {
        this.frustratedRequest += requestCount;
    }
    
    public void setToleratedRequestCount(double requestCount) {
        this.toleratedRequest += requestCount;
    }
    
    public Double getToleratedRequestCount() {
        return new Double(this.toleratedRequest);
    }

    public Double getFrustratedRequestCount() {
        return new Double(this.frustratedRequest);
    }

    public void setFirstByteTime(Double fbTime) {
        this.firstByteTime += fbTime.doubleValue();
    }

    public Double getAverageFirstByteTime() {
        double ave = 0;
        try {
            ave = (this.firstByteTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setResponseAvailableTime(Double available) {
        this.responseAvailableTime += available.doubleValue();
    }

    public Double getAverageResponseAvailableTime() {
        double ave = 0;
        try {
            ave = (this.responseAvailableTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setNetworkTime(Double nwTime) {
        this.networkTime += nwTime.doubleValue();
    }

    public Double getAverageNetworkTime() {
        double ave = 0;
        try {
            ave = (this.networkTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setDomProcessingTime(Double domTime) {
        this.domProcessingTime += domTime.doubleValue();
    }

    /**
     * Returns an average despite lacking Average in its name, computed like the other per-request
     * averages.
     */
    public Double getDomProcessingTime() {
        double ave = 0;
        try {
            ave = (this.domProcessingTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setDomDownloadTime(Double domDldTime) {
        this.domDownloadTime += domDldTime.doubleValue();
    }

    public Double getDomDownloadTime() {
        double ave = 0;
        try {
            ave = (this.domDownloadTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setPageRenderingTime(Double pgRendTime) {
        this.pageRenderingTime += pgRendTime.doubleValue();
    }

    public Double getPageRenderingTime() {
        double ave = 0;
        try {
            ave = (this.pageRenderingTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    /**
     * Ignores null, empty, "-" and "null" in any letter case; other values go into the set, which
     * keeps one copy of each duplicate.
     */
    public void setUserSession(String user) {
        
        if ((user != null) && (!user.equalsIgnoreCase("null")) && (user.length() != 0) && (!user.equals("-"))) {
            sessionList.add(user);
        }
    }

    /**
     * Returns the distinct session count as text, or "-5" when the set is empty, e.g. three adds
     * of two distinct ids give "2".
     */
    public String getUserSession() {
        int session = sessionList.size();
        if (session == 0) {
            session = -5;
        }
        return String.valueOf(session);
    }

    public void setRUMData(RUMMeasureData measureData) {
        RUMData.add(measureData);
    }

    public ArrayList getRUMData() {
        return RUMData;
    }

    /**
     * The duration argument is unused; the percentage comes from the counts at call time, e.g. 3
     * slow of 8 requests stores 37.5. Later count changes are not reflected until this runs again.
     */
    public void setSlowPercentage(Double duration) {
        slowPercentage = (slowRequest / this.totalRequest) * 100;
    }

    public Double getSlowPercentage() {

        // Formats to one fraction digit, then hands that text and 0.0 to EgRUMBase.getDoubleValue
        // to produce the returned Double.
        return EgRUMBase.getDoubleValue(formatter.format(slowPercentage), new Double(0.0));
    }

    public void setErrorPercentage(Double duration) {
        errorPercentage = (errorRequest / this.totalRequest) * 100;
    }

    public Double getErrorPercentage() {
        return EgRUMBase.getDoubleValue(formatter.format(errorPercentage), new Double(0.0));
    }

    /**
     * The event argument is unused; the stored value is normalRequestCount over totalRequest times
     * 100.
     */
    public void setNormalPercentage(double event) {
        normalPercentage = (normalRequestCount / this.totalRequest) * 100;
    }

    public Double getNormalPercentage() {
        return EgRUMBase.getDoubleValue(formatter.format(normalPercentage), new Double(0.0));
    }

    /**
     * Divides the total request count by the given duration, e.g. 120 requests over 10 gives 12;
     * the getter then rounds to a whole number.
     */
    public void setRequestPerMinute(Double duration) {
        requestPerMinute = totalRequest / duration;
    }

    public Double getRequestPerMinute() {
        return new Double(Math.round(requestPerMinute));
    }

    /**
     * Only samples above -1 are added, yet the getter still divides by totalRequest rather than by
     * the number of samples added.
     */
    public void setTCPConnectionTime(Double conTime) {
        if (conTime.doubleValue() > -1) {
            this.totalTCPConnectionTime += conTime.doubleValue();
        }
    }

    public Double getTCPConnectionTime() {
        double ave = 0;
        try {
            ave = (this.totalTCPConnectionTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    public void setDNSLookUpTime(Double lookUpTime) {
        if (lookUpTime.doubleValue() > -1) {
            this.totalDNSLookUpTime += lookUpTime.doubleValue();
        }
    }

    public Double getDNSLookUpTime() {
        double ave = 0;
        try {
            ave = (this.totalDNSLookUpTime / this.totalRequest);
        } catch (Exception e) {
        }
        return new Double(Math.round(ave));
    }

    /**
     * Only samples above -1 are added, and each accepted one increments totalSSLRequest, which
     * becomes this average's divisor.
     */
    public void setSslHandshakeTime(Double time) {
        if (time.doubleValue() > -1) {
            this.totalSslHandshakeTime += time.doubleValue();
            totalSSLRequest += 1;
        }
    }

    /**
     * Both guards must hold, so with no accepted samples or a zero sum the result is 0; e.g. 300
     * over 3 handshakes gives 100.
     */
    public Double getAverageSslHandshakeTime() {
        double ave = 0;
        try {
            if (this.totalSslHandshakeTime>0 && this.totalSSLRequest>0) {
                ave = (this.totalSslHandshakeTime / this.totalSSLRequest);
            }
        } catch (Exception e) {
            EgRUMBase.logger.debug("Exception occured while calculating AverageSslHandshakeTime in RUMSummaryData.  totalSslHandshakeTime:"+this.totalSslHandshakeTime+" totalRequest:"+this.totalRequest);
        }
        return new Double(Math.round(ave));
    }

    /**
     * Only strictly positive values are added, so zero and negative samples do not contribute.
     */
    public void setAppCacheTime(Double time) {
        if (time.doubleValue() > 0) {
            this.totalAppCacheTime += time.doubleValue();
        }
    }

    /**
     * Divides by totalPageIFrameRequest, not totalRequest, and returns 0 unless both the sum and
     * that count are positive, e.g. 50 over 5 gives 10.
     */
    public Double getAverageAppCacheTime() {
        double ave = 0;
        try {
            if (this.totalAppCacheTime>0 && this.totalPageIFrameRequest>0) {
                ave = (this.totalAppCacheTime / this.totalPageIFrameRequest);
            }
        } catch (Exception e) {
            EgRUMBase.logger.debug("Exception occured while calculating AverageAppCacheTime in RUMSummaryData.  totalAppCacheTime:"+this.totalAppCacheTime+" totalRequest:"+this.totalRequest);
        }
        return new Double(Math.round(ave));
    }

    public void setRedirectionTime(Double time) {
        if (time.doubleValue() > 0) {
            this.totalRedirectionTime += time.doubleValue();
        }
    }

    /**
     * Uses the same guarded scheme as getAverageAppCacheTime, dividing by totalPageIFrameRequest.
     */
    public Double getAverageRedirectionTime() {
        double ave = 0;
        try {
            if (this.totalRedirectionTime>0 && this.totalPageIFrameRequest>0) {
                ave = (this.totalRedirectionTime / this.totalPageIFrameRequest);
            }
        } catch (Exception e) {
            EgRUMBase.logger.debug("Exception occured while calculating AverageRedirectionTime in RUMSummaryData.  totalRedirectionTime:"+this.totalRedirectionTime+" totalRequest:"+this.totalRequest);
        }
        return new Double(Math.round(ave));
    }

    public void setBrowserWaitTime(Double time) {
        if (time.doubleValue() > 0) {
            this.totalBrowserWaitTime += time.doubleValue();
        }
    }

    /**
     * Uses the same guarded average over totalPageIFrameRequest; only positive samples were summed
     * by setBrowserWaitTime.
     */
    public Double getAverageBrowserWaitTime() {
        double ave = 0;
        try {
            if (this.totalBrowserWaitTime>0 && this.totalPageIFrameRequest>0) {
                ave = (this.totalBrowserWaitTime / this.totalPageIFrameRequest);
            }
        } catch (Exception e) {
            EgRUMBase.logger.debug("Exception occured while calculating AverageBrowserWaitTime in RUMSummaryData.  totalBrowserWaitTime:"+this.totalBrowserWaitTime+" totalRequest:"+this.totalRequest);
        }
        return new Double(Math.round(ave));
    }

    public void setBrowserInitialReqTime(Double time) {
        if (time.doubleValue() > 0) {
            this.totalBrowserInitialReqTime += time.doubleValue();
        }
    }

    public Double getAverageBrowserInitialReqTime() {
        double ave = 0;
        try {
            if (this.totalBrowserInitialReqTime>0 && this.totalPageIFrameRequest>0 ) {
                ave = (this.totalBrowserInitialReqTime / this.totalPageIFrameRequest);
            }
        } catch (Exception e) {
            EgRUMBase.logger.debug("Exception occured while calculating AverageBrowserInitialReqTime in RUMSummaryData.  totalBrowserInitialReqTime:"+this.totalBrowserInitialReqTime+" totalPageIFrameRequest:"+this.totalPageIFrameRequest);
        }
        return new Double(Math.round(ave));
    }
    
    /**
     * Applies the same filter as setUserSession, so null, empty, "-" and "null" in any letter case
     * are not counted.
     */
    public void setUniqueIPCount(String uniqueIP)
    {
        try
        {
            if ((uniqueIP != null) && (!uniqueIP.equalsIgnoreCase("null")) && (uniqueIP.length() != 0) && (!uniqueIP.equals("-")))
            {
                uniqueIPSet.add(uniqueIP);
            }
        }
        catch(Exception e)
        {
            EgRUMBase.logger.warn("RUMSummaryData - Exception while adding the UniqueIP" + e.getMessage());
        }

    }

    /**
     * Starts at "-5" and replaces it with the set size only when the set is non-empty, e.g. two
     * distinct IPs give "2".
     */
    public String getUniqueIPCount()
    {
        String uniqueIP                 = new String("-5");
        try
        {
            int uniqueIPCount = uniqueIPSet.size();
            if (uniqueIPCount != 0){
                uniqueIP      = String.valueOf(uniqueIPCount);
            }

        }
        catch(Exception e)
        {
            EgRUMBase.logger.warn("RUMSummaryData - Exception while computing Unique IP Count" + e.getMessage());
        }

        return uniqueIP;
    }


}
