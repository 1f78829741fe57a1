package com.fendenor.tocf.event.publisher;

import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Publishes events to the Event Service over TCP. Wire format, one event after another:
 * UTF pubTimestamp, UTF appName, int appID, UTF appType, UTF eventType, int severity,
 * int body length, body bytes (java.io.DataOutputStream encoding).
 */
public class Publisher {

    /**
     * Delivers peEvent to the Event Service listening at sServerName:iPortNo; true once delivered.
     * The command port iCmdPortNo is not needed to publish.
     */
    public boolean publish(PublisherEvent peEvent, String sServerName, int iPortNo, int iCmdPortNo)
    {
        boolean bRes = true;

        try (Socket sckServer = new Socket(sServerName, iPortNo);
             DataOutputStream dosOut = new DataOutputStream(sckServer.getOutputStream()))
        {
            dosOut.writeUTF(peEvent._sPubTimestamp);
            dosOut.writeUTF(peEvent._sAppName);
            dosOut.writeInt(peEvent._iAppID);
            dosOut.writeUTF(peEvent._sAppType);
            dosOut.writeUTF(peEvent._sEventType);
            dosOut.writeInt(peEvent._iSeverity);
            dosOut.writeInt(peEvent._abBody.length);
            dosOut.write(peEvent._abBody);
            dosOut.flush();
        }
        catch (Exception e)
        {
            bRes = false;
        }
        return bRes;
    } // publish
}
