/*
 * Exercises each log4j appender end to end: every test writes a properties file, runs
 * TestAppenders.main on it with System.out captured, then checks what reached a fake receiver.
 * Event Service events are read off a local ServerSocket in Publisher's wire format, JDBC rows
 * come from an in-memory H2 database, JMX notifications come from a listener on the platform MBean
 * server, and mails come from the GreenMail rule. The tests expect TestAppenders to log four
 * events on logger "Test" (Debug, Info, Warning, Error) with bodies such as "Test Debug". Files
 * and listeners left by one test are removed in tearDown so the next one starts empty.
 */
package com.fendenor.log4jappenders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Each appender as log4j configures it from a properties file, through TestAppenders.main
 */
public class AppendersTest {

    /**
     * Starts a fresh SMTP server on GreenMail's test port before each test and stops it after, so
     * received-mail counts are per test.
     */
    @Rule
    public final GreenMailRule _greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    private final List<Notification> _lNotifs = new ArrayList<Notification>();
    /**
     * Collects every notification delivered; tests read and clear this list directly.
     */
    private final NotificationListener _nlListener = (notif, handback) -> _lNotifs.add(notif);
    private ObjectName _onBroadcaster;

    static
    {
        // Creates the platform MBean server up front, so it already exists when appenders and
        // listeners look it up.
        ManagementFactory.getPlatformMBeanServer();
        // SendMail builds its session properties on top of the system properties, so this sends
        // every mail to GreenMail's test port instead of the default SMTP port.
        System.setProperty("mail.smtp.port", Integer.toString(ServerSetupTest.SMTP.getPort()));
    }

    @After
    public void tearDown() throws Exception
    {
        // Only the tests that called listenToJMX set the broadcaster name, so the others skip the
        // removal.
        if (_onBroadcaster != null)
        {
            ManagementFactory.getPlatformMBeanServer().removeNotificationListener(_onBroadcaster, _nlListener);
        }
        // Appenders with DropIfError=false keep unsent events in these files; ObjectPersister
        // deletes them only once emptied, so a failed test could otherwise leave a backlog for the
        // next.
        new File("TestESA_PersistedData").delete();
        new File("TestJDBC_PersistedData").delete();
    } // tearDown

    /** Runs TestAppenders on a properties file made of sLines; returns what was printed */
    private String runTestAppenders(String... sLines) throws Exception
    {
        File fProps = File.createTempFile("appenders", ".properties");
        fProps.deleteOnExit();
        // Lines are joined with newlines, so an argument may itself hold several properties, as
        // smtpAuthenticatesAndNeedsALayout does.
        Files.write(fProps.toPath(), String.join("\n", sLines).getBytes());
        return captureOut(() -> TestAppenders.main(new String[] { fProps.getPath() }));
    } // runTestAppenders

    private String captureOut(Runnable rAction)
    {
        PrintStream psOut = System.out;
        ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
        System.setOut(new PrintStream(baosOut, true));
        try
        {
            // Drops the loggers and appenders of the previous run so only this file's
            // configuration is active; a test can still log on that configuration after the
            // capture ends, since it stays in place until the next reset.
            LogManager.resetConfiguration();
            rAction.run();
        }
        finally
        {
            // Restored in finally so a failing run does not leave System.out pointing at the
            // buffer.
            System.setOut(psOut);
        }
        return baosOut.toString();
    } // captureOut

    /** Collects the events published to a port as "severity appID appName body" */
    private BlockingQueue<String> catchEvents(ServerSocket ssListen)
    {
        BlockingQueue<String> qEvents = new LinkedBlockingQueue<String>();
        // Publisher opens one connection per event, so each accepted socket is read for exactly
        // one event, field by field in the order Publisher writes them; timestamp, app type and
        // event type are read and dropped.
        Thread tCatch = new Thread(() -> {
            while (true)
            {
                try (Socket sckClient = ssListen.accept();
                     DataInputStream disIn = new DataInputStream(sckClient.getInputStream()))
                {
                    disIn.readUTF();
                    String sApp = disIn.readUTF();
                    int iAppID = disIn.readInt();
                    disIn.readUTF();
                    disIn.readUTF();
                    int iSev = disIn.readInt();
                    byte[] abBody = new byte[disIn.readInt()];
                    disIn.readFully(abBody);
                    qEvents.add(iSev + " " + iAppID + " " + sApp + " " + new String(abBody));
                }
                catch (Exception e)
                {
                    // Closing the ServerSocket in the test's try-with-resources makes accept
                    // throw, which ends the loop.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if a test ends while it is blocked in accept.
        tCatch.setDaemon(true);
        tCatch.start();
        return qEvents;
    } // catchEvents

    private List<String> take(BlockingQueue<String> qEvents, int iCount) throws InterruptedException
    {
        List<String> lRes = new ArrayList<String>();
        for (int i = 0; i < iCount; i++)
        {
            // Waits up to five seconds per event; on a timeout the message names which event index
            // did not arrive, e.g. "event 3 of 4 missing".
            String sEvent = qEvents.poll(5, TimeUnit.SECONDS);
            assertTrue("event " + i + " of " + iCount + " missing", sEvent != null);
            lRes.add(sEvent);
        }
        return lRes;
    } // take

    /** Listens to the broadcaster, which the first JMXNotifAppender registers */
    private void listenToJMX() throws Exception
    {
        // addNotificationListener throws when the name is not registered, so an appender is built
        // first to register the broadcaster.
        new JMXNotifAppender();
        _onBroadcaster = new ObjectName(JMXNotifAppenderBroadcaster._sObjectname);
        ManagementFactory.getPlatformMBeanServer().addNotificationListener(_onBroadcaster, _nlListener, null, null);
    } // listenToJMX

    @Test
    public void startSendsTheFourEventsToEachAppender() throws Exception
    {
        listenToJMX();
        // Holding this connection open keeps the in-memory H2 database "start" alive, so the table
        // the appender creates is still there to query after the run.
        try (ServerSocket ssListen = new ServerSocket(0);
             Connection conn = DriverManager.getConnection("jdbc:h2:mem:start"))
        {
            BlockingQueue<String> qEvents = catchEvents(ssListen);
            String sOut = runTestAppenders("log4j.logger.Test=DEBUG, ESA, JDBC, JMX, SMTP",
                "log4j.appender.ESA=com.fendenor.log4jappenders.EventServiceAppender",
                "log4j.appender.ESA.PortNo=" + ssListen.getLocalPort(),
                "log4j.appender.ESA.AppID=7",
                "log4j.appender.JDBC=com.fendenor.log4jappenders.JDBCAppender",
                "log4j.appender.JDBC.ConnectionString=jdbc:h2:mem:start",
                "log4j.appender.JDBC.Table=events",
                "log4j.appender.JMX=com.fendenor.log4jappenders.JMXNotifAppender",
                "log4j.appender.SMTP=com.fendenor.log4jappenders.SMTPAppender",
                "log4j.appender.SMTP.SMTPHost=localhost",
                "log4j.appender.SMTP.To=ops@localhost",
                "log4j.appender.SMTP.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.SMTP.layout.ConversionPattern=%p %m");
            // An empty output means no appender reported an error.
            assertEquals("", sOut);

            List<String> lEvents = take(qEvents, 4);
            // Each entry reads "severity appID appName body": severities 1, 2, 3 and 5 for Debug,
            // Info, Warning and Error, and 7 is the AppID property set above.
            assertEquals("[1 7 Test Test Debug, 2 7 Test Test Info, 3 7 Test Test Warning, 5 7 Test Test Error]",
                lEvents.toString());

            ResultSet rsRows = conn.createStatement().executeQuery(
                "SELECT sThreadName, sLogger, iSeverity, UTF8TOSTRING(blobMessage) FROM events ORDER BY iSeverity");
            String sRows = "";
            while (rsRows.next())
            {
                sRows += rsRows.getString(1) + " " + rsRows.getString(2) + " " + rsRows.getInt(3) + " " + rsRows.getString(4) + ";";
            }
            String sThread = Thread.currentThread().getName();
            // The JDBC rows hold log4j's own level numbers (DEBUG 10000 up to ERROR 40000) and the
            // thread that logged, which is this test's thread since the run is synchronous.
            assertEquals(sThread + " Test 10000 Test Debug;" + sThread + " Test 20000 Test Info;"
                + sThread + " Test 30000 Test Warning;" + sThread + " Test 40000 Test Error;", sRows);

            MimeMessage[] tmMails = _greenMail.getReceivedMessages();
            assertEquals(4, tmMails.length);
            assertEquals(4, _lNotifs.size());
            // With pattern "%p %m", the fourth mail, from the Error event, has the body "ERROR
            // Test Error".
            assertEquals("ERROR Test Error", GreenMailUtil.getBody(tmMails[3]));
        }
        assertFalse("a DropIfError appender made a file", new File("null").exists());
        // A properties file that does not exist must not make the run print anything.
        String sOut = captureOut(() -> TestAppenders.main(new String[] { "no-such.properties" }));
        assertEquals("", sOut);
    } // startSendsTheFourEventsToEachAppender

    @Test
    public void eventServiceSeverityFilterKeepsLowerLevelsOut() throws Exception
    {
        try (ServerSocket ssListen = new ServerSocket(0))
        {
            BlockingQueue<String> qEvents = catchEvents(ssListen);
            runTestAppenders("log4j.logger.Test=DEBUG, ESA",
                "log4j.appender.ESA=com.fendenor.log4jappenders.EventServiceAppender",
                "log4j.appender.ESA.PortNo=" + ssListen.getLocalPort(),
                "log4j.appender.ESA.SeverityFilter=WARN");
            // With no AppID set the expected ID is 1; SeverityFilter=WARN keeps only Warning (3)
            // and Error (5).
            assertEquals("[3 1 Test Test Warning, 5 1 Test Test Error]", take(qEvents, 2).toString());
            // A further half-second wait proves the Debug and Info events were held back, not just
            // late.
            assertEquals(null, qEvents.poll(500, TimeUnit.MILLISECONDS));
        }
    } // eventServiceSeverityFilterKeepsLowerLevelsOut

    @Test
    public void eventServiceKeepsEventsWhileDownAndResendsThemOnceBack() throws Exception
    {
        // Binds then closes a free port, so the first run's connections are refused and its events
        // must be kept.
        ServerSocket ssFree = new ServerSocket(0);
        int iPort = ssFree.getLocalPort();
        ssFree.close();
        String[] tsProps = { "log4j.logger.Test=DEBUG, ESA",
            "log4j.appender.ESA=com.fendenor.log4jappenders.EventServiceAppender",
            "log4j.appender.ESA.PortNo=" + iPort,
            "log4j.appender.ESA.DropIfError=false" };

        assertEquals("", runTestAppenders(tsProps));
        // All four events failed, so ObjectPersister has written them to its file.
        assertTrue(new File("TestESA_PersistedData").exists());

        try (ServerSocket ssListen = new ServerSocket(iPort))
        {
            BlockingQueue<String> qEvents = catchEvents(ssListen);
            runTestAppenders(tsProps);
            // Eight events are expected: the four kept by the first run plus the four from the
            // second, in the asserted order.
            List<String> lEvents = take(qEvents, 8);
            assertEquals("[1 1 Test Test Debug, 1 1 Test Test Debug, 2 1 Test Test Info, 3 1 Test Test Warning, "
                + "5 1 Test Test Error, 2 1 Test Test Info, 3 1 Test Test Warning, 5 1 Test Test Error]", lEvents.toString());
        }
        // Once every kept event is sent the store is empty, and ObjectPersister deletes its file.
        assertFalse(new File("TestESA_PersistedData").exists());
    } // eventServiceKeepsEventsWhileDownAndResendsThemOnceBack

    @Test
    public void jdbcMakesTheTableWithItsTypesKeepsQuotesAndFilters() throws Exception
    {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:types"))
        {
            runTestAppenders("log4j.logger.Test=DEBUG, JDBC",
                "log4j.appender.JDBC=com.fendenor.log4jappenders.JDBCAppender",
                "log4j.appender.JDBC.ConnectionString=jdbc:h2:mem:types",
                "log4j.appender.JDBC.Driver=org.h2.Driver",
                "log4j.appender.JDBC.Table=typed",
                "log4j.appender.JDBC.TypeBLOB=VARCHAR(200)",
                "log4j.appender.JDBC.TypeBIGINT=DECIMAL(20)",
                "log4j.appender.JDBC.SeverityFilter=WARN",
                "log4j.appender.JDBC.DropIfError=false");
            // The apostrophe in the message checks that the value is stored as it is; it goes
            // through the configuration that is still active after the run.
            Logger.getLogger("Test").fatal("it's down");
            // The insert succeeded, so even with DropIfError=false nothing was persisted.
            assertFalse(new File("TestJDBC_PersistedData").exists());

            // H2 stores unquoted names in upper case; ordered by name, BLOBMESSAGE comes before
            // LDATE.
            ResultSet rsTypes = conn.createStatement().executeQuery("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE TABLE_NAME = 'TYPED' AND COLUMN_NAME IN ('LDATE', 'BLOBMESSAGE') ORDER BY COLUMN_NAME");
            rsTypes.next();
            // TypeBLOB=VARCHAR(200) changed the message column, which H2 reports as CHARACTER
            // VARYING.
            assertEquals("CHARACTER VARYING", rsTypes.getString(2));
            rsTypes.next();
            // TypeBIGINT=DECIMAL(20) changed the date column, reported as NUMERIC.
            assertEquals("NUMERIC", rsTypes.getString(2));

            // 50000 is log4j's FATAL level.
            ResultSet rsRows = conn.createStatement().executeQuery("SELECT blobMessage FROM typed WHERE iSeverity = 50000");
            assertTrue(rsRows.next());
            assertEquals("it's down", rsRows.getString(1));
            rsRows = conn.createStatement().executeQuery("SELECT COUNT(*) FROM typed WHERE iSeverity < 30000");
            rsRows.next();
            // SeverityFilter=WARN means no row below 30000 reaches the table.
            assertEquals(0, rsRows.getInt(1));
        }

        String sOut = runTestAppenders("log4j.logger.Test=DEBUG, JDBC",
            "log4j.appender.JDBC=com.fendenor.log4jappenders.JDBCAppender",
            "log4j.appender.JDBC.ConnectionString=jdbc:nodb:nowhere",
            "log4j.appender.JDBC.Table=events");
        // No driver accepts this URL, so each of the four events prints one error; split gives one
        // more piece than the number of matches.
        assertEquals(4, sOut.split("JDBCAppender : Error : Cannot send the event").length - 1);
    } // jdbcMakesTheTableWithItsTypesKeepsQuotesAndFilters

    @Test
    public void jmxSendsTypedSerializableNotificationsAboveTheFilter() throws Exception
    {
        listenToJMX();
        runTestAppenders("log4j.logger.Test=DEBUG, JMX",
            "log4j.appender.JMX=com.fendenor.log4jappenders.JMXNotifAppender",
            "log4j.appender.JMX.AppendSeverityToType=true",
            "log4j.appender.JMX.SeverityFilter=WARN");
        assertEquals(2, _lNotifs.size());
        // With AppendSeverityToType=true the type is the appender class name, the logger name and
        // the level number, joined by dots.
        assertEquals("com.fendenor.log4jappenders.JMXNotifAppender.Test.30000", _lNotifs.get(0).getType());

        ByteArrayOutputStream baosBytes = new ByteArrayOutputStream();
        new ObjectOutputStream(baosBytes).writeObject(_lNotifs.get(1));
        // A round trip through Java serialization shows the notification, user data included, can
        // cross a remote JMX connection.
        Notification notif = (Notification)new ObjectInputStream(new ByteArrayInputStream(baosBytes.toByteArray())).readObject();
        assertEquals("Test Error", notif.getMessage());
        // The level number travels as a String in the user data.
        assertEquals("40000", notif.getUserData());

        _lNotifs.clear();
        runTestAppenders("log4j.logger.Test=DEBUG, JMX",
            "log4j.appender.JMX=com.fendenor.log4jappenders.JMXNotifAppender",
            "log4j.appender.JMX.TypePrefix=app");
        // TypePrefix replaces the class name in the type, and with no severity appended the type
        // ends at the logger name.
        assertEquals("app.Test", _lNotifs.get(0).getType());
    } // jmxSendsTypedSerializableNotificationsAboveTheFilter

    @Test
    public void smtpMailsEachRecipientWithHeaderAndStackTrace() throws Exception
    {
        runTestAppenders("log4j.logger.Test=ERROR, SMTP",
            "log4j.appender.SMTP=com.fendenor.log4jappenders.SMTPAppender",
            "log4j.appender.SMTP.SMTPHost=localhost",
            "log4j.appender.SMTP.To=a@localhost; b@localhost",
            "log4j.appender.SMTP.Header=X-Sender-App: tests",
            "log4j.appender.SMTP.layout=org.apache.log4j.PatternLayout",
            "log4j.appender.SMTP.layout.ConversionPattern=%p %m%n");
        // Logged after the run on the same configuration, so this is the second ERROR event, the
        // one with a throwable.
        Logger.getLogger("Test").error("failed", new IllegalStateException("boom"));

        MimeMessage[] tmMails = _greenMail.getReceivedMessages();
        // Two ERROR events, each sent to two recipients, are expected to give four received
        // messages; the last belongs to this logged exception.
        assertEquals("two mails, one a recipient", 4, tmMails.length);
        MimeMessage mMail = tmMails[3];
        // "To=a@...; b@..." is split on the semicolon and trimmed, so both addresses become
        // recipients of one message.
        assertEquals("a@localhost, b@localhost", mMail.getHeader("To", ", "));
        assertEquals("Test", mMail.getSubject());
        assertEquals("SMTPAppender@log4j.org", mMail.getFrom()[0].toString());
        // SendMail splits the Header property at its first colon and trims both sides.
        assertEquals("tests", mMail.getHeader("X-Sender-App")[0]);
        String[] tsBody = GreenMailUtil.getBody(mMail).split("\r?\n");
        assertEquals("ERROR failed", tsBody[0]);
        assertEquals("java.lang.IllegalStateException: boom", tsBody[1]);
        // The layout pattern gives only the first line; the exception line and the stack frame
        // that follow it are expected after it in the body.
        assertTrue(tsBody[2].startsWith("\tat com.fendenor.log4jappenders.AppendersTest"));
    } // smtpMailsEachRecipientWithHeaderAndStackTrace

    @Test
    public void smtpAuthenticatesAndNeedsALayout() throws Exception
    {
        // Makes GreenMail require SMTP AUTH for this user.
        _greenMail.setUser("ops@localhost", "ops", "secret");
        String sSMTP = "log4j.logger.Test=ERROR, SMTP\n"
            + "log4j.appender.SMTP=com.fendenor.log4jappenders.SMTPAppender\n"
            + "log4j.appender.SMTP.SMTPHost=localhost\n"
            + "log4j.appender.SMTP.To=ops@localhost\n"
            + "log4j.appender.SMTP.SMTPLogin=ops";
        String sLayout = "log4j.appender.SMTP.layout=org.apache.log4j.SimpleLayout";

        String sOut = runTestAppenders(sSMTP, "log4j.appender.SMTP.SMTPPassword=wrong", sLayout);
        // A wrong password fails the send, and the appender reports it exactly once because only
        // the Error event passes the ERROR level.
        assertEquals("SMTPAppender : Error : Cannot send the event", sOut.trim());
        runTestAppenders(sSMTP, "log4j.appender.SMTP.SMTPPassword=secret", sLayout);
        assertEquals(1, _greenMail.getReceivedMessages().length);

        // Same settings without a layout: log4j reports the missing layout and no mail is sent, so
        // the count stays at one.
        sOut = runTestAppenders(sSMTP, "log4j.appender.SMTP.SMTPPassword=secret");
        assertTrue(sOut.contains("No layout set for appender named [SMTP]."));
        assertEquals(1, _greenMail.getReceivedMessages().length);
    } // smtpAuthenticatesAndNeedsALayout
}
