package com.fendenor.tocf.common;

import java.util.UUID;

/**
 * A new unique key for each instance
 */
public class UniqueID {

    private String _sID = UUID.randomUUID().toString();

    public String toString()
    {
        return _sID;
    } // toString
}
