/*
 * Broadcasts JMX Notifications to registered listeners, numbering each one from a class-wide
 * counter and returning false on failure; JMXNotifAppender registers one shared instance under
 * _sObjectname.
 */
package com.fendenor.log4jappenders;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class JMXNotifAppenderBroadcaster extends NotificationBroadcasterSupport implements  JMXNotifAppenderBroadcasterMBean {
    public static final String _sObjectname = "com.fendenor.log4jappenders.JMXNotifAppenderBroadcaster:name=JMXNotifAppender";
    /**
     * Starts at 1; being static, every instance draws from one sequence.
     */
    private static long seqNumber = 1;
    
    public JMXNotifAppenderBroadcaster()
    {
        super();
    } // Constructor 
    
    public boolean send(Notification notification)
    {
        boolean bRes = true;
        
        // The counter advances only after sendNotification returns, so a failed send leaves its
        // number for the next notification.
        try {
            // Add a sequence number
            notification.setSequenceNumber(seqNumber);
            
            // Send Notification
            sendNotification(notification);
            
            // Increments sequence number
            seqNumber++;
        } catch (Exception e) {
            bRes = false;
        }
        
        return bRes;
    } // send
} // Class
