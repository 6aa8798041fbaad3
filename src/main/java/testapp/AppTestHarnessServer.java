/*
 * A TAppServer for tests. It turns DEBUG on and always reports server mode. Both exit overloads
 * only store the code and return it. Every connection, data source and private-property method
 * throws UnsupportedOperationException, so a test that reaches a database or a property lookup
 * through this app fails at once, not silently.
 */
package testapp;

import CROSS.global.app.TAppServer;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Server harness built from testSpringConfig.xml (bean appServer): in server mode, and exit only
 * records the code instead of ending the JVM.
 */
public class AppTestHarnessServer extends TAppServer {
	public AppTestHarnessServer() {
		// DEBUG is inherited from TAppServer and is set for every instance built by this
		// constructor.
		DEBUG = true;
	}

	@Override
	public boolean isInServerMode() {
		return true;
	}

	@Override
	public int exit(int retcode) {
		// Leaves the code in the inherited retcode field and returns it unchanged, e.g. exit(2)
		// returns 2.
		this.retcode = retcode;
		return retcode;
	}

	@Override
	public int exit(int retcode, boolean forceDown) {
		// forceDown is ignored; this behaves exactly like the one-argument exit.
		this.retcode = retcode;
		return retcode;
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
	public boolean readProperties(String fileName) {
		// Throws too, without returning false, so any property file read is caught rather than
		// treated as a missing file.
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
