/*
 * Builds an AppUtility_CLI from runtime properties and checks that both the SQL Server getter and
 * the getter for a named pool return connections that answer a query or pass validation.
 */
package CROSS.global.app;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class AppUtilityPoolTest {

    @Test
    void poolsFromRuntimePropertiesAnswerQueries() throws Exception {
        AppUtility_CLI app = new AppUtility_CLI(true);
        try( Connection c = app.getSQLServerConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT 1") ) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
        try( Connection c = app.getConnection("SQLSERVER") ) {
            assertTrue(c.isValid(5));
        }
    }
}
