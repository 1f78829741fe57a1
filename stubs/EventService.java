// Stand-in for the Event Service server, which can't be had here: it listens on one port and
// prints every field of each event that com.fendenor.tocf.event.publisher.Publisher sends, one line an event.
// Start: java stubs/EventService.java [port, default 9700]
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;

public class EventService {

    public static void main(String[] args) throws Exception
    {
        int iPort = (args.length > 0) ? Integer.parseInt(args[0]) : 9700;

        try (ServerSocket ssListen = new ServerSocket(iPort))
        {
            System.out.println("EventService : listening on port " + iPort);
            while (true)
            {
                try (Socket sckClient = ssListen.accept();
                     DataInputStream disIn = new DataInputStream(sckClient.getInputStream()))
                {
                    while (true)
                    {
                        String sLine = "pubTimestamp=" + disIn.readUTF() + " appName=" + disIn.readUTF()
                            + " appID=" + disIn.readInt() + " appType=" + disIn.readUTF()
                            + " eventType=" + disIn.readUTF() + " severity=" + disIn.readInt();
                        byte[] abBody = new byte[disIn.readInt()];
                        disIn.readFully(abBody);
                        System.out.println(sLine + " body=" + new String(abBody));
                    }
                }
                catch (EOFException eofe)
                {
                    // the publisher has sent all its events
                }
            }
        }
    } // main
}
