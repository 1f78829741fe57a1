package com.fendenor.log4jappenders;

import com.fendenor.tocf.common.UniqueID;
import com.fendenor.tocf.common.Util;
import com.fendenor.tocf.common.io.ObjectPersister;

import java.util.ArrayList;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.CyclicBuffer;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j Appender that provides the functionality of sending a Notification to
 *          MBeanServer
 */
public class JMXNotifAppender extends AppenderSkeleton {
    
    // Instance of the MBean containing the method to send Notification
    private static JMXNotifAppenderBroadcaster _jmxA = new JMXNotifAppenderBroadcaster();
    
    // Configuration filter properties
    private boolean _bAppendSev;
    private String _sTypePrefix;
    private String _sSeverityFilter; 	// default severity filter = ALL
    private boolean _bDropIfError;			// default state to drop log entries in error
    
    private boolean locationInfo;
    private boolean _bMBSRegistered;
    private Notification _notif;
    private String _sFileName;
    protected int _iSeverityFilter;
    private ObjectPersister _opCurrent;
    
    //* Define size of cyclicBuffer *//
    private int bufferSize=512;
    protected CyclicBuffer cb = new CyclicBuffer(bufferSize);
    
    //Constants 
    private static final String FILE_EXT = "JMXA_PersistedData";
    
    // constructor
    public JMXNotifAppender() { 
        //* Set default values if not set in log4j.properties *//
        _bAppendSev = false;
        _sTypePrefix = "";
        _sSeverityFilter = "ALL";
        _opCurrent = null;
        _bDropIfError = true;
        locationInfo = false;
	_bMBSRegistered = false;
        _notif = null;
	_sFileName = null;
	_iSeverityFilter = -1;
        
        // findMBS may return null when no server exists. The resulting NullPointerException from
        // isRegistered is caught and leaves _bMBSRegistered false.
        MBeanServer mbs = findMBS();
        ObjectName oNameA = null;
        
        try {            
            // Register MBean
            _bMBSRegistered = true;
            oNameA = new ObjectName(JMXNotifAppenderBroadcaster._sObjectname);
            
            if (!mbs.isRegistered(oNameA)) {
                mbs.registerMBean(_jmxA, oNameA);
            } // MBeanA not registered yet
        } catch (MalformedObjectNameException mone) {
            _bMBSRegistered = false;
        } catch (InstanceAlreadyExistsException iaee) {
            _bMBSRegistered = false;
        } catch (MBeanRegistrationException mre) {
            _bMBSRegistered = false;
        } catch (NotCompliantMBeanException ncme) {
            _bMBSRegistered = false;
        } catch (NullPointerException npe) {
            _bMBSRegistered = false;
        }     
    } // End of constructor
    
    public void activateOptions()
    {
      try
      {
            // ALL maps to Integer.MIN_VALUE, and log4j falls back to DEBUG for unrecognised names.
            // An exception also lets every event through.
            _iSeverityFilter = Level.toLevel(_sSeverityFilter).toInt();
      }
      catch(Exception e)
      {
            _iSeverityFilter = Integer.MIN_VALUE;
      }
      
      return;
    } // activateOptions
    
    /**
     * Builds a notification for every event, even filtered ones, and sends it when the level
     * reaches the filter. Replay happens only after a successful send. While the server is not
     * registered, this instance never replays persisted entries.
     */
    public void append(LoggingEvent eEvent) 
    {      
	//Checks entry conditions
	if (!checkEntryConditions()) {
		return;
	} // End If
      
	//Retrieve Message variables			
		String sThreadname = eEvent.getThreadName(); 
		String sDiag = eEvent.getNDC();
		Level level = eEvent.getLevel();
		String sEventMsg = eEvent.getMessage().toString();
		String sLogger = eEvent.getLoggerName();
                String sNotifType = "";
		
	//Sets Message fields
		int iSev = level.toInt();
		
        // The type is prefix.logger, with the class name as the default prefix, for example
        // com.fendenor.log4jappenders.JMXNotifAppender.app.db. With severity appended, an ERROR
        // event adds .40000.
        if (Util.emptyIfNull(_sTypePrefix).equals("")) {
            sNotifType = this.getClass().getName() + "." + sLogger;
        } else {
            sNotifType = _sTypePrefix + "." + sLogger;
        } // End if
        
        if (_bAppendSev) {
            sNotifType += "." + Integer.toString(iSev);
        } // End if
      
        // New notification
        _notif = new Notification(sNotifType, JMXNotifAppenderBroadcaster._sObjectname, 1, System.currentTimeMillis(), sEventMsg);
        _notif.setUserData(Integer.toString(iSev));
        
	// Prepare filename
		if (!_bDropIfError)
		{
			// There is one store per logger, named with the logger name followed by FILE_EXT.
			_sFileName = sLogger + FILE_EXT;
		}
		
        //Checks for severity filters/exceptions. 
        if (iSev >= _iSeverityFilter) {
            // Does the MBS is registered?
            if (_bMBSRegistered) {
                // MBS is registered, send notification
                if (send(_notif)) {
                    // Successful send
                    if (!_bDropIfError) {
                        readAllPersistedEvents();
                    } // check drop if error off
                } else {
                    // The event cannot be sent (the server is down or not available anymore)
                    if (_bDropIfError) {
                        System.out.println("JMXNotifAppender : Error : Cannot send the event");
                    } else {
                        persistEvent();
                    } // Check Drop if error or not
                } // Check if the event has been sent
            } else {
                // MBS is not registered, return an error
                if (_bDropIfError) {
                    System.out.println("JMXNotifAppender : Error : Cannot send the event");
                } else {
                    persistEvent();
                } // End if
            } // Check if the MBS is registered
	} // Check severity
    } // append
	
    protected boolean checkEntryConditions()
    {
        return true;
    } // checkEntryConditions
        
    
    /**
    This method is called when the object is no longer needed. It should release
    any resources it may hold.
    */
    public synchronized void close() {
      this.closed = true;
    } // close
    
    /**
    This appender doesn't need a Layout.
    */
    public boolean requiresLayout() {
      return false;
    } // requiresLayout
    
    public String getSeverityFilter() { return _sSeverityFilter; }
    public String getTypePrefix() { return _sTypePrefix; }
    public boolean getAppendSeverityToType() { return _bAppendSev; }
    public boolean getDropIfError() { return _bDropIfError; }

    /* jmx appender properties */
    public void setSeverityFilter(String sSeverityFilter) { 
    	_sSeverityFilter = sSeverityFilter; 
    } // setSeverityFilter 
    
    public void setTypePrefix(String sType) { 
    	_sTypePrefix = sType; 
    } // setTypePrefix
    
    public void setAppendSeverityToType(boolean bAppendSev) {  
    	_bAppendSev = bAppendSev; 
    } // setAppendSeverityToType
    
    public void setDropIfError(boolean bDropIfError) { 
    	_bDropIfError = bDropIfError; 
    } // setDropIfError
    
    public void setLocationInfo(boolean flag) {
      locationInfo = flag;
    } // setLocationInfo
    
    public boolean getLocationInfo() {
      return locationInfo;
    } // getLocationInfo
    
    private boolean persistEvent()
    {
        boolean bPersist = true;
        
        try
        {        
            String strCorrelID = (new UniqueID()).toString();
            _opCurrent = new ObjectPersister(_sFileName);
            _opCurrent.writeObject(strCorrelID.getBytes(), _notif);
        }
        catch (Exception e)
        {
            bPersist = false;
        }
        
        return bPersist;
    } // persistEvent
    
    private void readAllPersistedEvents()
    {
        // The replay budget is 20 for up to 100 stored, 200 for 101 to 1000, and 2000 above that.
        int i, iNoEls, iNoMaxEls = 20;
        Vector vKeys;
        byte[] objKey;
        boolean bSendFlag;
        
        try
        {
            _opCurrent = new ObjectPersister(_sFileName);
            vKeys = _opCurrent.getKeys();
            iNoEls = vKeys.size();
            
            if (iNoEls > 0)
            {
                // compute number of events that will be tried
                if (iNoEls > 100)
                {
                    iNoMaxEls = 200;
                }
                if (iNoEls > 1000)
                {
                    iNoMaxEls = 2000;
                }
                
                bSendFlag = true;
                                
                for (i = 0; i < iNoEls && bSendFlag == true && i < iNoMaxEls; i++)
                {
                    objKey = (byte[])vKeys.elementAt(i);
                    // A notification that fails to send keeps its key and is retried on a later
                    // pass.
                    if (send((Notification)_opCurrent.readObject(objKey)))
                    {
                        // Event successfully sent !
                        _opCurrent.remove(objKey);
                    }
                } // Loop until all events or max events have been tried
            } // Check if anything to send
        } catch (Exception e) { // potential loop breakers : ClassNotFoundException, IOException
        }
                
        return;
    } // readAllPersistedEvents
    
    /**
     * Any exception is reported as false, so append can persist or drop the event.
     */
    private boolean send(Notification notif)
    {
        boolean bRes = true;
        
        try {   
            bRes = _jmxA.send(notif);
        } catch (Exception e) {
            bRes = false;
        }
        
        return bRes;
    } // send(Notification)
    
    /**
     * Returns the last server in the factory's list, or null when the list is empty or the lookup
     * fails.
     */
    private MBeanServer findMBS()
    {
        MBeanServer mbs = null;

        try {
            // A null agent id asks for every MBeanServer created through MBeanServerFactory in
            // this JVM.
            ArrayList listServers = MBeanServerFactory.findMBeanServer(null);

            int i=0;
            while ( i < listServers.size( ))
            {
                mbs = (MBeanServer) listServers.get(i);
                i++;
            } // loop on MBS
        } catch (Exception e) {
            mbs=null;
        }

        return mbs;
    } // findMBS
}
