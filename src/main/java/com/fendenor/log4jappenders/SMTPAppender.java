/*
 * Sends each accepted log4j event as a plain-text mail through a shared SendMail instance, and can
 * keep events that fail to send in a file-backed store for a later retry. append checks that a
 * layout is set and renders the event with applyLayout into _sMessage. It then fills in defaults
 * for subject, sender and host, and sends only when the event's level reaches the threshold
 * computed by activateOptions. On failure the message is either reported on standard output or
 * written to an ObjectPersister file named after the logger. On success the stored backlog is
 * replayed in a bounded batch, and each message that goes out is removed from the file.
 */
package com.fendenor.log4jappenders;

import com.fendenor.tocf.common.UniqueID;
import com.fendenor.tocf.common.Util;
import com.fendenor.tocf.common.io.ObjectPersister;
import com.fendenor.tocf.mail.SendMail;

import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.CyclicBuffer;
import org.apache.log4j.spi.LoggingEvent;

public class SMTPAppender extends AppenderSkeleton
{

    /**
     * Configuration strings start empty; append replaces an empty subject, sender or host with a
     * default on first use, and that default then stays in the field.
     */
    private String _sSMTPHost = "";
    private String _sFrom = "";
    private String _sTo = "";
    private String _sSubject = "";
    private String _sHeader = "";
    private String _sSMTPLogin = "";
    private String _sSMTPPassword = "";
    /**
     * Level name that activateOptions parses into the numeric threshold.
     */
    private String _sSeverityFilter = "ALL";
    private boolean _bDropIfError = true;
    private boolean locationInfo = false;
    private boolean _bMBSRegistered = false;
    private String _sFileName;
    /**
     * Threshold compared against each event's level int in append; it keeps this initial value
     * until activateOptions runs.
     */
    protected int _iSeverityFilter = -1;
    private ObjectPersister _opCurrent = null;
    private String _sMessage = "";

    /** The maximum number of events to preserve.  */
    private int bufferSize = 512;

    /**
     The CyclicBuffer used to store the logging events.
     */
    protected CyclicBuffer cb = new CyclicBuffer(bufferSize);

    /**
     * Static, so every instance of this appender shares it; the header, server and sender that
     * append sets on it affect all of them.
     */
    private static SendMail _sendMail = new SendMail();
    
    /**
     * Suffix appended to the logger name to build the persister file name.
     */
    private final static String FILE_EXT = "SMTP_PersistedData";


    public void activateOptions()
    {
        try
        {
            // log4j's toLevel returns DEBUG for an unrecognised name, so a misspelt filter acts as
            // DEBUG rather than failing.
            _iSeverityFilter = Level.toLevel(_sSeverityFilter).toInt();
        }
        catch (Exception e)
        {
            // If parsing throws, the threshold becomes the lowest int and every event passes.
            _iSeverityFilter = Integer.MIN_VALUE;
        }
    }

    /**
     Write a message through SMTP.

     If the layout ignores throwables and the logging event has a throwable,
     the stack trace will be part of the message sent by SMTP.

     */
    public void append(LoggingEvent event)
    {
        // Without a layout nothing can be rendered, so the event is dropped.
        if (!checkEntryConditions())
        {
            return;
        }

        String sThread = event.getThreadName();
        String sNDC = event.getNDC();
        Level level = event.getLevel();
        // Kept in a field because sendEvent() and persistEvent() read the message from here rather
        // than from a parameter.
        _sMessage = applyLayout(event);
        String sLoggerName = event.getLoggerName();
        int iSeverity = level.toInt();
        //Valeur par défaut si _sSubject est vide
        if (Util.emptyIfNull(_sSubject).equals(""))
        {
            // The subject is taken once, from the first logger to log through this appender, and
            // is then reused for events from every other logger.
            _sSubject = sLoggerName;
        }
        //si sHeader n'est pas vide, on change l'entête SMTP
        if (!Util.emptyIfNull(_sHeader).equals(""))
        {
            _sendMail.setSMTPHead(_sHeader);
        }
        //Valeur par défault si _sFrom est vide
        if (Util.emptyIfNull(_sFrom).equals(""))
        {
            _sFrom = "SMTPAppender@log4j.org";
        }

        //définition du nom de fichier si stockage sur erreur
        if (!_bDropIfError)
        {
            // One store per logger: for example, logger "app.db" gives the file
            // "app.dbSMTP_PersistedData".
            _sFileName = sLoggerName + FILE_EXT;
        }

        //Valeur par défault si _sSMTPHost est vide
        if (Util.emptyIfNull(_sSMTPHost).equals(""))
        {
            _sSMTPHost = "mail.smtp.host";
        }

        //Paramétrage du serveur SMTP et de l'envoyeur du mail
        _sendMail.setSMTPServer(_sSMTPHost);
        _sendMail.setFrom(_sFrom);

        // Events below the threshold are dropped without any message.
        if (iSeverity >= _iSeverityFilter)
        {
            if (!sendEvent())
            {
                if (_bDropIfError)
                {
                    System.out.println("SMTPAppender : Error : Cannot send the event");
                }
                else
                {
                    // The rendered message goes to the store under a fresh unique key, so a later
                    // successful send can replay it.
                    persistEvent();
                }
            }
            else
            {
                // A successful send shows the server is reachable again, so the stored backlog is
                // retried at this point.
                readAllPersistedEvents();
            }
        }
    }

    private boolean sendEvent()
    {
        return sendEvent(_sMessage);
    }

    private boolean sendEvent(String sMessage)
    {
        boolean bSend = true;
        int iSend = 1;
        try
        {
            // Recipients are separated by ";", so "a@x;b@y" gives two addresses.
            String[] tsTo = Util.stringToStrArray(_sTo, ";", true);
            // Credentials are passed unless both the login and the password are empty or null.
            if (Util.emptyIfNull(_sSMTPLogin).equals("") && Util.emptyIfNull(_sSMTPPassword).equals(""))
            {
                iSend = _sendMail.sendMailTxt(tsTo, _sSubject, sMessage);
                // Success means sendMailTxt returned 0; any other code, or any exception, counts
                // as a failed send.
                bSend = (iSend == 0);
            }
            else
            {
                iSend = _sendMail.sendMailTxt(tsTo, _sSubject, sMessage, _sSMTPLogin, _sSMTPPassword);
                bSend = (iSend == 0);
            }
        }
        catch (Exception e)
        {
            bSend = false;
        }
        return bSend;
    }

    protected boolean checkEntryConditions()
    {
        if (layout == null)
        {
            System.out.println("No layout set for appender named [" + name + "].");
            return false;
        }
        return true;
    } 

    public synchronized void close()
    {
        // Only marks the appender closed; nothing is sent or released here.
        this.closed = true;
    }
    /**
     This appender requires a layout. Hence, this method returns
     <code>true</code>.
     */
    public boolean requiresLayout()
    {
        return true;
    }

    public String getSeverityFilter()
    {
        return _sSeverityFilter;
    }

    public String getSMTPHost()
    {
        return _sSMTPHost;
    }

    public String getFrom()
    {
        return _sFrom;
    }

    public String getTo()
    {
        return _sTo;
    }

    public String getSubject()
    {
        return _sSubject;
    }

    public String getHeader()
    {
        return _sHeader;
    }

    public String getSMTPLogin()
    {
        return _sSMTPLogin;
    }

    public String getSMTPPassword()
    {
        return _sSMTPPassword;
    }

    public boolean getDropIfError()
    {
        return _bDropIfError;
    }

    public void setSeverityFilter(String sSeverityFilter)
    {
        this._sSeverityFilter = sSeverityFilter;
    }

    public void setSMTPHost(String sSMTPHost)
    {
        this._sSMTPHost = sSMTPHost;
    }

    public void setFrom(String sFrom)
    {
        this._sFrom = sFrom;
    }

    public void setTo(String sTo)
    {
        this._sTo = sTo;
    }

    public void setSubject(String sSubject)
    {
        this._sSubject = sSubject;
    }

    public void setHeader(String sHeader)
    {
        this._sHeader = sHeader;
    }

    public void setSMTPLogin(String sSMTPLogin)
    {
        this._sSMTPLogin = sSMTPLogin;
    }

    public void setSMTPPassword(String sSMTPPassword)
    {
        this._sSMTPPassword = sSMTPPassword;
    }

    public void setDropIfError(boolean bDropIfError)
    {
        this._bDropIfError = bDropIfError;
    }

    public void setLocationInfo(boolean bool)
    {
        this.locationInfo = bool;
    }

    public boolean getLocationInfo()
    {
        return locationInfo;
    }

    /**
     * Applique le layout sur l'évènement et renvoie la chaîne obtenue
     *
     * @param event LoggingEvent
     * @return String
     */
    private String applyLayout(LoggingEvent event)
    {
        String sMessage = "";
        String sHead;
        try
        {
            // The message is built in order: layout header, formatted event, stack trace lines
            // when the layout ignores throwables, then layout footer.
            sHead = layout.getHeader();
            if (!Util.emptyIfNull(sHead).equals(""))
            {
                sMessage = sHead;
            }
            sMessage += layout.format(event);

            // A layout that ignores throwables leaves the stack trace out, so its lines are added
            // here, joined by the layout line separator.
            if (layout.ignoresThrowable())
            {
                String[] tsThrowableStrRep = event.getThrowableStrRep();
                if (tsThrowableStrRep != null)
                {
                    sMessage += Util.strArrayToString(tsThrowableStrRep, Layout.LINE_SEP);
                }
            }
            sHead = layout.getFooter();
            if (!Util.emptyIfNull(sHead).equals(""))
            {
                sMessage += sHead;
            }

        }
        catch (Exception e)
        {
            // On any exception the whole message becomes empty rather than partial, and append
            // still sends it.
            sMessage = "";
        }
        return sMessage;
    }

    private boolean persistEvent()
    {
        boolean bStore;
        try
        {
            String sKey = new UniqueID().toString();
            bStore = true;
            // Each call opens a new persister on the per-logger file and keeps it in _opCurrent.
            _opCurrent = new ObjectPersister(_sFileName);
            _opCurrent.writeObject(sKey.getBytes(), _sMessage);
        }
        catch (Exception e)
        {
            bStore = false;
        }
        return bStore;
    }

    private void readAllPersistedEvents()
    {
        Vector vtKeys = new Vector();
        byte abKey[];
        boolean bContinueSend = true;
        // The batch limit grows with the backlog: 20 for up to 100 stored messages, 200 above 100,
        // and 2000 above 1000. For example, 150 stored messages raise the limit to 200, so all 150
        // are tried.
        int iNbMaxEventsSend = 20;
        try
        {
            _opCurrent = new ObjectPersister(_sFileName);
            vtKeys = _opCurrent.getKeys();
            int iNbrMessages = vtKeys.size();
            if (iNbrMessages > 0)
            {
                if (iNbrMessages > 100)
                {
                    iNbMaxEventsSend = 200;
                }
                if (iNbrMessages > 1000)
                {
                    iNbMaxEventsSend = 2000;
                }
                for (int iCompteur = 0; iCompteur < iNbrMessages && bContinueSend &&
                     iCompteur < iNbMaxEventsSend; iCompteur++)
                {
                    abKey = (byte[]) vtKeys.elementAt(iCompteur);
                    // Messages that fail again stay in the store for a later round; only the ones
                    // sent are removed by key.
                    if (sendEvent(_opCurrent.readObject(abKey).toString()))
                    {
                        //suppression de l'enregistrement dans le fichier
                        _opCurrent.remove(abKey);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the replay without a report; messages not yet sent stay stored
            // until the next successful send.
            bContinueSend = false;
        }
    }
}
