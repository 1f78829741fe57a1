package com.fendenor.log4jappenders;

import com.fendenor.tocf.common.UniqueID;
import com.fendenor.tocf.common.Util;
import com.fendenor.tocf.common.io.ObjectPersister;
import com.fendenor.tocf.commonjdbc.JDBCUtil;

import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.CyclicBuffer;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j Appender that provides the functionality of sending a LoggingEvent to a relational database table 
 */
public class JDBCAppender extends AppenderSkeleton {
	
    //* JDBCUtil instance * //
	private JDBCUtil _jdbc = new JDBCUtil();
	
	//* String Attributes for the JDBC connection (set by Configurations) *//
	private String _sConnectionString;
	private String _sDriver;
	private String _sDriverPath;
	
	// Database Field Types
	private String _sTypeINT;
	private String _sTypeBIGINT;
	private String _sTypeVARCHAR;
	private String _sTypeBLOB;
	
	private String _sUser;
	private String _sPassword;
	private String _sTable;
	private String _sSeverityFilter; 	// default severity filter = ALL
	private boolean _bOverwriteTable; 		// default state not to recreate the table if exists already
	private boolean _bDropIfError;			// default state to drop log entries in error
	
	private boolean locationInfo;
	private boolean _bMBSRegistered;
	private String _sFileName;
	protected int _iSeverityFilter;
	private ObjectPersister _opCurrent;
	private String _sWriteStatement;
	
	//* Define size of cyclicBuffer *//
	private int bufferSize=512;
	protected CyclicBuffer cb = new CyclicBuffer(bufferSize);
	
	//Constants 
	private static final String FILE_EXT = "JDBC_PersistedData";
	
        // constructor
	public JDBCAppender() { 
		//* Set default values if not set in log4j.properties *//
		_sConnectionString = "";
		_sDriver = "";
		_sDriverPath = "";
		
		_sUser = "";
		_sPassword = "";
		_sTable = "";
		
		_sTypeINT = "INT";
		_sTypeBIGINT = "BIGINT";
		_sTypeVARCHAR = "VARCHAR";
		_sTypeBLOB = "BLOB";
		
		_sSeverityFilter = "ALL";
		_opCurrent = null;
		
		_bOverwriteTable = false;
		_bDropIfError = true;
		locationInfo = false;
		_bMBSRegistered = false;
		_sFileName = null;
		_iSeverityFilter = -1;
		_sWriteStatement = "";
    } // End of constructor
	
    /**
     * Turns the filter name into a log4j level integer. ALL maps to Integer.MIN_VALUE, and log4j
     * falls back to DEBUG for an unrecognised name. Any exception here also lets every event
     * through.
     */
    public void activateOptions()
    {
		try
		{
				_iSeverityFilter = Level.toLevel(_sSeverityFilter).toInt();
		}
		catch(Exception e)
		{
				_iSeverityFilter = Integer.MIN_VALUE;
		}
		
		return;
    } // activateOptions
    
    /**
     * Writes one row per event whose log4j level integer reaches the filter. Replay of persisted
     * rows runs after every successful insert, whatever _bDropIfError says.
     */
    public void append(LoggingEvent eEvent) 
    {
      //Checks entry conditions
      if (!checkEntryConditions()) {
          return;
      } // End If
      
      //Sets JDBCUtil variables
      _jdbc.setConnectionString(_sConnectionString);
      _jdbc.setDriver(_sDriver);
      _jdbc.setDriverPath(_sDriverPath);
      _jdbc.setUser(_sUser);
      _jdbc.setPassword(_sPassword);
      // Transaction not handled for AutoCommit: Every request to insert into Database will result in a commit
      _jdbc.setAutoCommit(true);
      
      //Retrieve Message variables			
	      String sThread = eEvent.getThreadName(); 
	      String sDiag = eEvent.getNDC();
	      Level level = eEvent.getLevel();
	      String sEventMsg = eEvent.getMessage().toString();
	      String sLogger = eEvent.getLoggerName();
			
	      //Sets Message fields
	      int iSev = level.toInt();
	      
	      if (!_bDropIfError)
	      {
	    	  // There is one store per logger, named with the logger name followed by FILE_EXT.
	    	  _sFileName = sLogger + FILE_EXT;
	      }
	      
	      //Checks for severity filters/exceptions. 
	      if (iSev >= _iSeverityFilter)
	      {
	    	// An empty statement means building the values failed, and nothing is sent or
	    	// persisted then.
	    	_sWriteStatement = setWriteStatement(sThread,iSev,sLogger,sEventMsg);
	      		
	    	if (!Util.emptyIfNull(_sWriteStatement).equals(""))
	    	{
				if (!sendEvent())
				{
					if (_bDropIfError)
					{
						System.out.println("JDBCAppender : Error : Cannot send the event");
					}
					else
					{
						persistEvent();
					}
				}
				else
				{
					//Successful send
					readAllPersistedEvents();
				}
	    	}
	      }
		   else
		   {
	            // The event is below the severity filter: it is dropped
		   }
    } // append
    
    private boolean sendEvent()
    {
    	return sendEvent(_sWriteStatement);
    } // sendEvent() 
    
    /**
     * The steps run in order and stop at the first failure: connect if needed, create the table
     * when it is missing, then insert. sStat holds only the comma-separated values list, in the
     * column order of createTable.
     */
    private boolean sendEvent(String sStat)
    {
		boolean bExec = true;

		//Checks if connection is still open
		if (!_jdbc.isConnected())	bExec = _jdbc.connectDB();	
		
		//Checks Table exists, if not then creates it
		if (bExec)
		{
	    	if (!_jdbc.checkTableExists(_sTable))
	    	{
	    		bExec = createTable();
	    	} // check table exists
	    	
			//Inserts the row
			if (bExec)
			{
				bExec = _jdbc.insertIntoTable(_sTable, sStat, true);
			} // if table is available
		}
		
		return bExec;
    } // sendEvent(String) 
    
    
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
    public String getConnectionString() { return _sConnectionString; }
    public String getDriver() { return _sDriver; }
    public String getDriverPath() { return _sDriverPath; }
    public String getTypeINT() { return _sTypeINT; }
    public String getTypeBIGINT() { return _sTypeBIGINT; }
    public String getTypeVARCHAR() { return _sTypeVARCHAR; }
    public String getTypeBLOB() { return _sTypeBLOB; }
    public String getUser() { return _sUser; }
    public String getPassword() { return _sPassword; }
    public String getTable() { return _sTable; }
    public boolean getOverwriteTable() { return _bOverwriteTable; }
    public boolean getDropIfError() { return _bDropIfError; }

    /* jdbc appender properties */
    public void setSeverityFilter(String sSeverityFilter) { 
    	_sSeverityFilter = sSeverityFilter; 
    } // setSeverityFilter 
    
    public void setConnectionString(String sConnect) { 
    	_sConnectionString = sConnect; 
    } // setConnectionString
    
    public void setDriver(String sDriver) {  
    	_sDriver = sDriver; 
    } // setDriver
    
    public void setDriverPath(String sDriverPath) {  
    	_sDriverPath = sDriverPath; 
    } // setDriverPath

    public void setTypeINT(String sTypeINT) {  
    	_sTypeINT = sTypeINT; 
    } // setTypeINT

    public void setTypeBIGINT(String sTypeBIGINT) {  
    	_sTypeBIGINT = sTypeBIGINT; 
    } // setTypeBIGINT
    
    public void setTypeVARCHAR(String sTypeVARCHAR) {  
    	_sTypeVARCHAR = sTypeVARCHAR; 
    } // setTypeVARCHAR
    
    public void setTypeBLOB(String sTypeBLOB) {  
    	_sTypeBLOB = sTypeBLOB; 
    } // setTypeBLOB
    
    public void setUser(String sUser) {  
    	_sUser = sUser; 
    } // setUser
    
    public void setPassword(String sPassword) {  
    	_sPassword = sPassword; 
    } // setPassword
    
    public void setTable(String sTable) {  
    	_sTable = sTable; 
    } // setTable
    
    public void setOverwriteTable(boolean bOverwriteTable) {  
    	_bOverwriteTable = bOverwriteTable; 
    } // setOverwriteTable
    
    public void setDropIfError(boolean bDropIfError) { 
    	_bDropIfError = bDropIfError; 
    } // setDropIfError
    
    public void setLocationInfo(boolean flag) {
      locationInfo = flag;
    } // setLocationInfo
    
    public boolean getLocationInfo() {
      return locationInfo;
    } // getLocationInfo
    
    /**
     * Persists the built values list rather than the event, keyed by a UniqueID string. Replay
     * therefore inserts exactly the text built at logging time.
     */
    private boolean persistEvent()
    {
        boolean bPersist = true;
        
        try
        {        
            String strCorrelID = (new UniqueID()).toString();
            _opCurrent = new ObjectPersister(_sFileName);
            _opCurrent.writeObject(strCorrelID.getBytes(), _sWriteStatement);
        }
        catch (Exception e)
        {
            bPersist = false;
        }
        
        return bPersist;
    } // persistEvent
    
    private void readAllPersistedEvents()
    {
        // The replay budget is 20 for up to 100 stored rows, 200 for 101 to 1000, and 2000 above
        // that. With 1500 stored, up to 2000 tries are allowed, so all 1500 are attempted.
        int i, iNoEls, iNoMaxEls = 20;
        Vector vKeys;
        String strElement;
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
                    strElement = _opCurrent.readObject(objKey).toString();
                    // A row that fails to insert keeps its key and is tried again on a later pass.
                    if (sendEvent(strElement))
                    {
                        // Event successfully sent !
                        _opCurrent.remove(objKey);
                    }
                } // Try to send each persisted event
            }
        }
        catch (Exception e)
        {
        }
                
        return;
    } // readAllPersistedEvents
    
    
    /**
     * The column order here must match the value order built by setWriteStatement. The
     * configurable type names allow other SQL dialects, and the overwrite flag is passed on to
     * JDBCUtil.
     */
    private boolean createTable()
    {	
    	//Declarations
    	String sCreateStatement = null;
    	
    	//Construct SQL Create statement
    	sCreateStatement = "sGUID " + _sTypeVARCHAR + "(50) NOT NULL PRIMARY KEY,";
    	sCreateStatement += "lDate " + _sTypeBIGINT + " NOT NULL,";
    	sCreateStatement += "lTime " + _sTypeBIGINT + " NOT NULL,";
    	sCreateStatement += "sThreadName " + _sTypeVARCHAR + "(50),";
    	sCreateStatement += "sLogger " + _sTypeVARCHAR + "(50),";
    	sCreateStatement += "iSeverity " + _sTypeINT + ",";
    	sCreateStatement += "blobMessage " + _sTypeBLOB;
    	
    	return _jdbc.createTable(_sTable,sCreateStatement,_bOverwriteTable);	
    } // createTable
    
    
    /**
     * Builds the list 'guid',date,time,'thread','logger',severity,'message'. Quotes inside the
     * text are doubled, so it's becomes it''s, and null text becomes an empty literal. Any
     * exception yields an empty string, which append treats as nothing to send.
     */
    private String setWriteStatement(String sThr, int iSev, String sLog, String sMsg)
    {
    	long 	lGUID=0;
    	long 	lDate=0;
    	long 	lTime=0;
    	String 	sStat="";
    	
    	try
    	{	
    		String sGUID = generateGUID();
    		// Date and time are stored as numbers, so leading zeros vanish: 09:05:03 becomes
    		// 90503.
    		lDate = generateTimeStamp(0);
    		lTime = generateTimeStamp(1);
    		
    		// Single quotes are doubled so the values stay SQL string literals
    		sStat = "'" + sGUID + "',";
    		sStat += Long.toString(lDate) + ",";
    		sStat += Long.toString(lTime) + ",";
    		sStat += "'" + Util.emptyIfNull(sThr).replace("'", "''") + "',";
    		sStat += "'" + Util.emptyIfNull(sLog).replace("'", "''") + "',";
    		sStat += Integer.toString(iSev) + ",";
    		sStat += "'" + Util.emptyIfNull(sMsg).replace("'", "''") + "'";    		
    	}
    	catch (Exception e)
    	{
    		sStat = "";
    	}
    	
    	return sStat;
    } // setWriteStatement
    
    
    /**
     * Joins the current milliseconds with an RMI UID string. The key column holds 50 characters.
     */
    private String generateGUID()
    {
    	String 	sSysGUID = null;
    	String 	sGUID = null;
    	String 	sTmp = null;
    	UID 	uid = new UID();
    	
    	sTmp = Long.toString(System.currentTimeMillis());
    	sSysGUID = uid.toString();

    	sGUID = sTmp + sSysGUID;
    	if (sGUID.length() > 50)
    	{
    		sGUID.substring(0,50);
    	}
    	
    	return sGUID;
    } // generateGUID
    
    /**
     * Choice 0 gives yyyyMMdd and choice 1 gives HHmmss. Any other value returns 0. Each call
     * reads the clock separately.
     */
    private long generateTimeStamp(int iChoice)
    {
    	long 		lValue = 0;	
    	String 		sPattern = null;
    	
    	// Choices : 0 = Date, 1 = Time
		if (iChoice == 0)  sPattern = "yyyyMMdd";
		if (iChoice == 1) sPattern = "HHmmss";
		
		if (sPattern != null)
		{
			lValue = Long.parseLong((new SimpleDateFormat(sPattern)).format(new Date()));
		}
    	return lValue;
    } // generateTimeStamp
	
	
} // End of Class
