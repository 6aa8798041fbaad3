/*
 * Contract for the application object: test, debugging, server, install, web-app and
 * server-container mode queries, exit with a return code, shutdown detection, debug switches and
 * timeouts, parameter and private-property lookups, and JDBC DataSources and Connections picked by
 * pool name, client ID or database number. Every database accessor declares SQLException, so
 * callers handle connection failures themselves.
 */
package CROSS.local.interf;

import CROSS.global.SignalHandledCaller;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import javax.sql.DataSource;

public interface IApp {
    boolean inTestMode();
    boolean isDebuggingEnabled();
    boolean isDebuggingForced();
    boolean isInServerMode();
    
    int exit(int code);
    /**
     * With forceDown set, child processes are terminated and the JVM is brought down.
     */
    int exit(int code, boolean forceDown);
    int getReturnCode();

    void initShutdownDetection(boolean startTerminateTxtMonitor, SignalHandledCaller caller, boolean installing);
    
    boolean disableDebugging();
    boolean forceDebugging();
    /**
     * disableDebugging and forceDebugging return a boolean and restoreDebugStatus takes one, so a
     * value returned by either can be passed back here.
     */
    void restoreDebugStatus(boolean status);

    boolean isInstallUtility();
    boolean isServerSideClient();

    void setDebugTimeout(int timeoutInMilliseconds);
    void setDebugTimeout(int timeoutInMilliseconds, boolean forceTimeout);

    /**
     * The key is a raw Enum, so a constant of any enum type compiles as an argument.
     */
    String getParm(Enum parm);

    Date lastModified();

    ClassLoader getClassLoader();
    DataSource getSQLServerDataSource() throws SQLException;
    DataSource getSQLServerCustomerDataSource(int clientID)
        throws SQLException;
    public Connection getSQLServerConnection() throws SQLException;
    public Connection getSQLServerCustomerConnection(int clientID)
        throws SQLException;
    public Connection getConnection(String poolName) throws SQLException;

    public Connection getHSQLDBConnection() throws SQLException;
    public Connection getAccessConnection() throws SQLException;

    public Connection getMySQLConnection(int dbNbr) throws SQLException;

    public DataSource getMySQLDataSource(int dbNbr) throws SQLException;

    public boolean readProperties(String filename);

    public boolean isWebApp(String webAppName);

    public boolean inJavaAppServer();

    public boolean inJavaHttpServer();

    public boolean inInstallMode();

    /**
     * The AllowNull lookup takes only a key; getPrivateProperty also takes a default value.
     */
    public String getPrivatePropertyAllowNull(String key);

    public String getPrivateProperty(String key, String def);

    
}
