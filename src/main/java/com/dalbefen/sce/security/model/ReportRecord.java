/*
 * Plain holder for one scan report: callers set and read the public fields directly, and each of
 * the six setters below only assigns its field, with no check on the value.
 */
package com.dalbefen.sce.security.model;

import java.util.List;

/**
 * One scan report, keyed by the package name in reportId. The list fields are kept in the
 * app_report table through SecurityUtil.encode and read back through SecurityUtil.decode.
 */
public class ReportRecord {
    public String reportId;
    public String source;
    public String ads;
    public String desc;
    public String deployDate;
    public String date;
    public int recognize;
    /**
     * In the tests, 1 puts a report on the ignore list that getMarkedReports returns and 0 takes
     * it off again; 2 and 3 are the values the status-based delete methods remove.
     */
    public int status;
    /**
     * A value of 1 keeps the report out of the priority lists and the collected list.
     */
    public int flagged;
    public int priority;
    public int rateType;
    public int installNum;
    public int channelType;
    public int privacyType;
    public int featureType;
    public int reportType;
    public int analysisType;
    public int toplibType;
    public int detailReport;
    /**
     * ActionHandler.onAppRemoved joins this list and toplibContent with ", " into the text of a
     * removal event.
     */
    public List rateContent;
    public List label;
    public List installNumber;
    public List channel;
    public List privacy;
    public List feature;
    public List reportTypeContent;
    public List analysisContent;
    public List toplibContent;
    public List detailReportContent;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }

    public void setInstallNum(int installNum) {
        this.installNum = installNum;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setPrivacyType(int privacyType) {
        this.privacyType = privacyType;
    }

    public void setFeatureType(int featureType) {
        this.featureType = featureType;
    }
}
