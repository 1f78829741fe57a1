package com.fendenor.tocf.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text mails through an SMTP server with JavaMail. The session's properties
 * start from the system properties (mail.smtp.port, ...).
 */
public class SendMail {

    private String _sSMTPServer = "";
    private String _sFrom = "";
    private String _sSMTPHead = "";

    public void setSMTPServer(String sSMTPServer) { _sSMTPServer = sSMTPServer; }
    public void setFrom(String sFrom) { _sFrom = sFrom; }

    /** A header line "Name: value" added to each mail sent after it */
    public void setSMTPHead(String sSMTPHead) { _sSMTPHead = sSMTPHead; }

    /** 0 when the mail was sent, 1 when not */
    public int sendMailTxt(String[] tsTo, String sSubject, String sText)
    {
        return sendMailTxt(tsTo, sSubject, sText, null, null);
    } // sendMailTxt

    /** With SMTP AUTH as sLogin when sLogin is not null */
    public int sendMailTxt(String[] tsTo, String sSubject, String sText, String sLogin, String sPassword)
    {
        int iRes = 0;

        try
        {
            Properties pProps = new Properties(System.getProperties());
            pProps.setProperty("mail.smtp.host", _sSMTPServer);
            pProps.setProperty("mail.smtp.auth", Boolean.toString(sLogin != null));

            MimeMessage mmMail = new MimeMessage(Session.getInstance(pProps));
            mmMail.setFrom(new InternetAddress(_sFrom));
            for (int i = 0; i < tsTo.length; i++)
            {
                mmMail.addRecipient(Message.RecipientType.TO, new InternetAddress(tsTo[i]));
            }
            mmMail.setSubject(sSubject);
            mmMail.setText(sText);
            int iColon = _sSMTPHead.indexOf(':');
            if (iColon > 0)
            {
                mmMail.addHeader(_sSMTPHead.substring(0, iColon).trim(), _sSMTPHead.substring(iColon + 1).trim());
            }
            Transport.send(mmMail, sLogin, sPassword);
        }
        catch (Exception e)
        {
            iRes = 1;
        }
        return iRes;
    } // sendMailTxt
}
