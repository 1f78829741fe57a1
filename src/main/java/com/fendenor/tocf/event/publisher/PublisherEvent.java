/*
 * Holds one event's fields, filled through the setters. Publisher.publish reads the fields
 * directly and writes them in declaration order. A null passed to a setter makes publish return
 * false.
 */
package com.fendenor.tocf.event.publisher;

import java.io.Serializable;

/**
 * An event to publish to the Event Service
 */
public class PublisherEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    String _sPubTimestamp = "";
    String _sAppName = "";
    int _iAppID;
    String _sAppType = "";
    String _sEventType = "";
    int _iSeverity;
    /**
     * Starts as an empty array, so an event sent without setBody goes out with a body length of 0.
     */
    byte[] _abBody = new byte[0];

    public void setPubTimestamp(String sPubTimestamp) { _sPubTimestamp = sPubTimestamp; }
    public void setAppName(String sAppName) { _sAppName = sAppName; }
    public void setAppID(int iAppID) { _iAppID = iAppID; }
    public void setAppType(String sAppType) { _sAppType = sAppType; }
    public void setEventType(String sEventType) { _sEventType = sEventType; }
    public void setSeverity(int iSeverity) { _iSeverity = iSeverity; }
    public void setBody(byte[] abBody) { _abBody = abBody; }
}
