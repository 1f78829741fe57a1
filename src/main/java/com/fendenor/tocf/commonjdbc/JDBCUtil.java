/*
 * Holds the settings for one JDBC connection, opens it with connectDB, and runs DDL and inserts on
 * it. The settings are read only in connectDB, so set them before connecting. Every other
 * statement goes through execute, which builds on the open _conn. If connectDB has not succeeded,
 * createStatement fails on the null _conn and the call returns false.
 */
package com.fendenor.tocf.commonjdbc;

import com.fendenor.tocf.common.Util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * Plain JDBC access to one database: connection, table creation and inserts.
 * Every method returns false on an error and never throws.
 */
public class JDBCUtil {

    private String _sConnectionString = "";
    private String _sDriver = "";
    private String _sDriverPath = "";
    private String _sUser = "";
    private String _sPassword = "";
    /**
     * Applied only in connectDB, so a change made after connecting takes effect on the next
     * connect.
     */
    private boolean _bAutoCommit = true;
    private Connection _conn = null;

    public void setConnectionString(String sConnectionString) { _sConnectionString = sConnectionString; }
    public void setDriver(String sDriver) { _sDriver = sDriver; }
    public void setDriverPath(String sDriverPath) { _sDriverPath = sDriverPath; }
    public void setUser(String sUser) { _sUser = sUser; }
    public void setPassword(String sPassword) { _sPassword = sPassword; }
    public void setAutoCommit(boolean bAutoCommit) { _bAutoCommit = bAutoCommit; }

    /** True while the connection is open and answers */
    public boolean isConnected()
    {
        boolean bRes = false;

        try
        {
            // A null _conn short-circuits to false, and isValid waits at most 5 seconds for an
            // answer.
            bRes = (_conn != null) && _conn.isValid(5);
        }
        catch (Exception e)
        {
            bRes = false;
        }
        return bRes;
    } // isConnected

    /**
     * Connects with the driver class _sDriver, loaded from the jar _sDriverPath when given,
     * else from the class path
     */
    public boolean connectDB()
    {
        boolean bRes = true;

        try
        {
            // If close throws, the catch clears _conn, so a failed reconnect leaves no connection
            // at all.
            if (_conn != null)
            {
                _conn.close();
            }
            if (!Util.emptyIfNull(_sDriverPath).equals(""))
            {
                // The driver is instantiated and asked to connect directly, so no DriverManager
                // registration is needed; user and password travel as connection properties.
                URLClassLoader clJar = new URLClassLoader(new URL[] { new File(_sDriverPath).toURI().toURL() });
                Driver drvJar = (Driver)Class.forName(_sDriver, true, clJar).newInstance();
                Properties pProps = new Properties();
                pProps.setProperty("user", _sUser);
                pProps.setProperty("password", _sPassword);
                _conn = drvJar.connect(_sConnectionString, pProps);
            }
            else
            {
                if (!Util.emptyIfNull(_sDriver).equals(""))
                {
                    Class.forName(_sDriver);
                }
                // With no driver class named, DriverManager must find a matching driver on its
                // own.
                _conn = DriverManager.getConnection(_sConnectionString, _sUser, _sPassword);
            }
            // Driver.connect returns null for a URL it does not accept; this call then throws, and
            // connectDB returns false.
            _conn.setAutoCommit(_bAutoCommit);
        }
        catch (Exception e)
        {
            _conn = null;
            bRes = false;
        }
        return bRes;
    } // connectDB

    /** True when sTable can be read, in whatever case the database folds its unquoted name to */
    public boolean checkTableExists(String sTable)
    {
        // 1 = 0 matches no rows, so the result depends only on whether the table can be queried.
        return execute("SELECT * FROM " + sTable + " WHERE 1 = 0", false);
    } // checkTableExists

    public boolean createTable(String sTable, String sColumns, boolean bOverwrite)
    {
        if (bOverwrite && checkTableExists(sTable))
        {
            // The drop's result is ignored; if it fails, the following CREATE fails because the
            // table is still there.
            execute("DROP TABLE " + sTable, false);
        }
        return execute("CREATE TABLE " + sTable + " (" + sColumns + ")", true);
    } // createTable

    public boolean insertIntoTable(String sTable, String sValues, boolean bCommit)
    {
        // sValues goes in verbatim as SQL literals in column order, e.g. "1, 'abc'".
        return execute("INSERT INTO " + sTable + " VALUES (" + sValues + ")", bCommit);
    } // insertIntoTable

    private boolean execute(String sSQL, boolean bCommit)
    {
        boolean bRes = true;

        try (Statement stmt = _conn.createStatement())
        {
            stmt.execute(sSQL);
            // A commit is only issued when auto-commit is off.
            if (bCommit && !_conn.getAutoCommit())
            {
                _conn.commit();
            }
        }
        catch (Exception e)
        {
            bRes = false;
        }
        return bRes;
    } // execute
}
