/*
 * Standard MBean interface, making send the broadcaster's JMX-exposed operation.
 */
package com.fendenor.log4jappenders;

import javax.management.Notification;

public interface JMXNotifAppenderBroadcasterMBean {
    public boolean send(Notification notification);
}
