/*
 * Provides a client application with no server mode and no install-utility role. Its constructors
 * set the debug timeout to (60*1000)*2 = 120000. Install mode follows isInstalling, and every
 * database or private-property accessor, as well as readProperties, throws
 * UnsupportedOperationException.
 */
package CROSS.global.app;

import CROSS.global.Strings;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class AppClient extends App {
    
    public static boolean app_initialized() {
        return App0.app_initialized();
    }    
    
    public AppClient(String pAppName) {
        super(pAppName);
        // Set after App's constructor, so the timeout is in place once init has run.
        setDebugTimeout((60*1000)*2);        
    }

    public AppClient() {
        super();
        setDebugTimeout((60*1000)*2);
    }
    
    @Override
    public int exit(final int retcode) {
        LOGGER.info("AppClient.exit()... retcode: {}--{}", retcode, Strings.shortStackTrace(8));
        return super.exit(retcode);
    }
    
    @Override
    public boolean isInstallUtility() { 
        return false;
    }
    
    @Override
    public boolean inInstallMode() {
        return this.isInstalling();
    }

    @Override
    public boolean isServerSideClient() {
        return false;
    }

    @Override
    public boolean isInServerMode() {
        return false;
    }

    @Override
    public Connection getSQLServerConnection() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public Connection getConnection(String type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public Connection getHSQLDBConnection() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public Connection getAccessConnection() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public boolean readProperties(String string) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String getPrivatePropertyAllowNull(String key) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String getPrivateProperty(String key, String replaceNullWith) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public Connection getSQLServerCustomerConnection(int dbNbr) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public DataSource getSQLServerDataSource() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public DataSource getSQLServerCustomerDataSource(int dbNbr) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public Connection getMySQLConnection(int dbNbr) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public DataSource getMySQLDataSource(int dbNbr) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
