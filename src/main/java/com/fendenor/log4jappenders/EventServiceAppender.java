package com.fendenor.log4jappenders;

import com.fendenor.tocf.common.UniqueID;
import com.fendenor.tocf.common.Util;
import com.fendenor.tocf.common.io.ObjectPersister;
import com.fendenor.tocf.event.publisher.Publisher;
import com.fendenor.tocf.event.publisher.PublisherEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.CyclicBuffer;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j Appender that provides the functionality of sending a publisherEvent to the
 *          Event Service shared library
 */
public class EventServiceAppender extends AppenderSkeleton {

    private String _sServerName = "localhost";	// default server
    private int _iCmdPortNo = 9590; 			// default command port
    private int _iPortNo = 9700; 				// default port
    private int _iAppID = 1; 					// default application id to be included in all event log entries
    private boolean _bDropIfError = true; 		// default state to drop log entries in error
    private String _sSeverityFilter = "ALL"; 	// default severity filter
    
    private PublisherEvent _peCurrent = new PublisherEvent();
    private Publisher _pub = new Publisher();
    private ObjectPersister _opCurrent = null;
    
    private boolean locationInfo = false;
    private String _sFileName;
    protected int _iSeverityFilter = -1;
    
    //* Define size of cyclicBuffer *//
    private int bufferSize=512;
    protected CyclicBuffer cb = new CyclicBuffer(bufferSize);
    
    //Constants 
    private static final String APP_TYPE = "0";
    private static final String FILE_EXT = "ESA_PersistedData";
	
	
    /**
     * Converts the severity filter name into the numeric scale used by append. Until this runs the
     * filter stays -1, so every mapped event passes.
     */
    public void activateOptions()
    {
		_iSeverityFilter = checkSevFilter();
		return;
    } // activateOptions
    
	
    /**
     * Builds one PublisherEvent per log4j event and publishes it when its mapped severity reaches
     * the filter. On failure the event is either reported as dropped or persisted. On success,
     * events persisted earlier for the same logger are replayed.
     */
    public void append(LoggingEvent eEvent)
    {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
		Level level;
		
		//Checks entry conditions
		if (!checkEntryConditions()) // check entry conditions
		{
		   return;
		}
		
		//Retrieve Message variables			
		String sThreadname = eEvent.getThreadName(); 
		String sDiag = eEvent.getNDC();
		level = eEvent.getLevel();
		String sEventMsg = eEvent.getMessage().toString();
		String sApplicationName = eEvent.getLoggerName();
			
		//Sets Message fields
		int iSev = setEventLevel(level);
	
		// Severity is >=0, then publish event
		if (iSev >=0 )
		{
		    if (!_bDropIfError)
			{
				// Each logger gets its own persistence store, named with the logger name plus
				// FILE_EXT. Replay therefore covers only the logger of the event just sent.
				_sFileName = sApplicationName + FILE_EXT;
			}
		  
			// The timestamp has second precision, so a clock time of 14:05:09 makes it end in
			// 140509.
			_peCurrent.setPubTimestamp(sdfDate.format(new Date()));
			_peCurrent.setAppName(sApplicationName);
			_peCurrent.setAppID(_iAppID);
			_peCurrent.setAppType(APP_TYPE);
			_peCurrent.setEventType("log4j");
			_peCurrent.setSeverity(iSev);
			_peCurrent.setBody(sEventMsg.getBytes());	  	  
		  
			//Publishes event & checks for any filters/exceptions
			if (iSev >= _iSeverityFilter)
			{
				if (!_pub.publish(_peCurrent, _sServerName, _iPortNo, _iCmdPortNo))
				{
					// The event cannot be published
							if (_bDropIfError)
							{
								System.out.println("EventServiceAppender : Error : Cannot publish the event");
							}
							else
							{
								persistEvent();
							}
				}
				else
				{
					if (!_bDropIfError)
					{
						//Successful send
						readAllPersistedEvents();
					}
				}
			}
		}
    } // append
    
	
	/**
	 * Maps DEBUG to 1, INFO to 2, WARN to 3, ERROR to 5 and FATAL to 7. Levels not listed here,
	 * such as TRACE or ALL, stay 0 and are still published. OFF gives -1 and is never published.
	 */
	private int setEventLevel(Level level)
	{
		int iSev = 0;

		// Maps the log4j level to an Event Service severity; OFF disables publishing
		if (level == Level.DEBUG)
		{
			iSev = 1;
		}
		if (level == Level.INFO)
		{
			iSev = 2;
		}
		if (level == Level.WARN)
		{
			iSev = 3;
		}
		if (level == Level.ERROR)
		{
			iSev = 5;
		}
		if (level == Level.FATAL)
		{
			iSev = 7;
		}
		if (level == Level.OFF)
		{
			iSev = -1;
		}
		return iSev;
	} // setEventLevel
	
		
	protected boolean checkEntryConditions()
	{
		return true;
	} // checkEntryConditions
	
		
	/**
	 * Uses the same scale as setEventLevel and ignores case. ALL, an unrecognised name, null or
	 * empty all give -1, which lets every non-negative severity through.
	 */
	private int checkSevFilter() {
		int iSevFilter = -1;

		if (!Util.emptyIfNull(_sSeverityFilter).equals(""))
		{
			if (_sSeverityFilter.equalsIgnoreCase("DEBUG"))
			{
				iSevFilter = 1;	
			}
			if (_sSeverityFilter.equalsIgnoreCase("INFO"))
			{
				iSevFilter = 2;	
			}
			if (_sSeverityFilter.equalsIgnoreCase("WARN"))
			{
				iSevFilter = 3;	
			}
			if (_sSeverityFilter.equalsIgnoreCase("ERROR"))
			{
				iSevFilter = 5;	
			}
			if (_sSeverityFilter.equalsIgnoreCase("FATAL"))
			{
				iSevFilter = 7;	
			}
		}
		return iSevFilter;
	} // checkSevFilter
	
		
	/**
	This method is called when the object is no longer needed. It should release
	any resources it may hold.
	*/
	public synchronized void close()
	{
	  this.closed = true;	
	} // close
	
	/**
	The ESA doesn't need a Layout.
	*/
	public boolean requiresLayout()
	{
	  return false;
	} // requiresLayout
	
	public String getServerName() { return _sServerName; }
	public int getCmdPortNo() { return _iCmdPortNo; }
	public int getPortNo() { return _iPortNo; }
	public int getAppID() { return _iAppID; }
	public boolean getDropIfError() { return _bDropIfError; }
	public String getSeverityFilter() { return _sSeverityFilter; }

	public void setServerName(String sServerName)
	{ 
		_sServerName = sServerName;
	} // setServerName
	
	public void setCmdPortNo(int iCmdPortNo) 
	{ 
		_iCmdPortNo = iCmdPortNo; 
	} // setCmdPortNo
	
	public void setPortNo(int iPortNo) 
	{ 
			_iPortNo = iPortNo; 
	} // setPortNo
	
	public void setAppID(int iAppID) 
	{
		_iAppID = iAppID;
	} // setAppID
	
	public void setDropIfError(boolean bDropIfError)
	{
		_bDropIfError = bDropIfError;
	} // setDropIfError
	
	public void setSeverityFilter(String sSeverityFilter)
	{
		_sSeverityFilter = sSeverityFilter;
	} // setSeverityFilter

  
	// Option to manage location information
	public void setLocationInfo(boolean flag) 
	{
		locationInfo = flag;
	} // setLocationInfo
	
	public boolean getLocationInfo() 
	{
		return locationInfo;
	} // getLocationInfo
	
	private boolean persistEvent()
	{
		boolean bPersist = true;
			
		try
		{
			String strCorrelID = (new UniqueID()).toString();
			_opCurrent = new ObjectPersister(_sFileName);
			_opCurrent.writeObject(strCorrelID.getBytes(), _peCurrent);
		}
		catch (Exception e)
		{
			bPersist = false;
		}
			
		return bPersist;
	} // persistEvent
	
	private void readAllPersistedEvents()
	{
		// The replay budget is 20 entries for up to 100 persisted, 200 for 101 to 1000, and 2000
		// above that. With 150 stored, all 150 may be tried in one pass.
		int i, iNoEls, iNoMaxEls = 20;
		Vector vKeys;
		PublisherEvent peCurr;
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
									
				// The pass stops at the first failed publish, leaving that entry and the rest for
				// the next successful send.
				for (i = 0; i < iNoEls && bSendFlag == true && i < iNoMaxEls; i++)
				{
					objKey = (byte[])vKeys.elementAt(i);
					peCurr = (PublisherEvent)_opCurrent.readObject(objKey);
					if (_pub.publish(peCurr, _sServerName, _iPortNo, _iCmdPortNo))
					{
						// Event successfully sent !
						_opCurrent.remove(objKey);
					}
					else
					{
						// The event cannot be sent (the server is down or not available anymore)
						bSendFlag = false;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
				
		return;
	} // readAllPersistedEvents
	
}
