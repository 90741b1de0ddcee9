package com.dalbefen.sce.security.model;

/**
 * One row of the event log: its type, the formatted time and the event text.
 */
public class EventRecord {
    /**
     * Event code: 100 is the scan summary, 101 to 103 are app actions.
     */
    public int type;
    public String time;
    public String event;
}
