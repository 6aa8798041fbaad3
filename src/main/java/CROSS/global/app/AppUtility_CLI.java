/*
 * Provides a command-line install utility that can build HikariCP connection pools from a
 * classpath runtime.properties. With fullInit true, dbPoolInit loads the file and keeps the
 * internal.* entries. It copies system.* entries into JVM system properties and builds one pool
 * for each database described under DB.* keys. Pools are stored by poolName, and the one named
 * SQLSERVER serves getSQLServerConnection. Its other constructors leave the pools unbuilt, and
 * most other data accessors throw UnsupportedOperationException.
 */
package CROSS.global.app;

import CROSS.global.Strings;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class AppUtility_CLI extends App {
    /**
     * Taken from dsMapped under SQLSERVER at the end of dbPoolInit; null when no pool has that
     * name or dbPoolInit never ran.
     */
    private HikariDataSource dsSQLServer;
    /**
     * Keyed by each pool's interned poolName; filled only by dbPoolInit.
     */
    private HashMap<String,HikariDataSource> dsMapped; 
    
    private Properties pInternal;
    
    public AppUtility_CLI(String pAppName) {
        super(pAppName);
        setDebugTimeout((60*1000)*2);
    }

    public AppUtility_CLI() {
        super();
        setDebugTimeout((60*1000)*2);
    }
    
    /**
     * Only this constructor can build the pools, and only when fullInit is true; the pools are
     * built after App's init has run.
     */
    public AppUtility_CLI(final boolean fullInit) {
        super();
        setDebugTimeout((60*1000)*2);
        if (fullInit) {
            dbPoolInit();
        }
    }
    
    @Override
    public boolean isInstallUtility() { 
        return true;
    }
    
    @Override
    public boolean isInServerMode() {
        return false;
    }
    
    @Override
    public boolean isServerSideClient() {
        return false;
    }

    /**
     * Works only after dbPoolInit; an unknown type gives null from the map, and calling
     * getConnection on it throws NullPointerException.
     */
    @Override
    public Connection getConnection(final String type) throws SQLException {
        return dsMapped.get(type.intern()).getConnection();
    }

    @Override
    public Connection getSQLServerConnection() throws SQLException {
        return dsSQLServer.getConnection();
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
    
        
    /**
     * Fails fast with IllegalStateException when the properties file cannot be loaded, before any
     * pool or system property is touched.
     */
    private void dbPoolInit() {
        Properties p = getPropsFrom("/runtime.properties");
        if (p==null) {
            throw new IllegalStateException("Hey!  Where's the runtime.properties I need???");
        }
        pInternal = filterProperties(p, "internal\\..*");
        
        Properties pSystem = filterProperties(p, "system\\..*");
        
        // Keys are copied with their full names, so an entry system.x=1 becomes the system
        // property system.x, not x.
        System.getProperties().putAll(
                pSystem.entrySet().stream().collect(Collectors.toMap(entry->entry.getKey(), entry->entry.getValue()))
        );
        
        // From here on p holds only the DB.* entries that the per-database filters search.
        p = filterProperties(p, "DB\\..*");
        Properties pDBs = filterProperties(p, "DB\\..*databaseName"); //each unique DB has a 'databaseName"
        
        dsMapped = new HashMap<>();
        //SELECT POSSIBLE DATABASES FROM RUNTIME PROPERTIES FOUND ABOVE--USED FOR POPULATING HIKARI DATASOURCES TABLE
        for (Map.Entry e : pDBs.entrySet()) {
            // For a key that splits into DB, main, dataSource and databaseName, the prefix is
            // DB.main. and the search pattern is DB\.main\..*; keys with three or fewer segments
            // build no pool.
            String[] sSplits = Strings.pad4split((String) e.getKey()).split("\\.");
            Strings.trimAry(sSplits);
            if (sSplits.length > 3) {
                //...then a "subset" property IS available
                String sDatabaseKey = sSplits[0]+"\\."+sSplits[1]+"\\..*"; //populates the database name to be used by filterProperty to search on
                String dbPrefix = sSplits[0]+"."+sSplits[1]+".";
                
                Properties pDB = filterProperties(p,sDatabaseKey);
                
                Properties propsc = new Properties();
                Properties props = new Properties();
                // Each key loses its prefix. driverClassName and jdbcUrl keys, and dataSource.*
                // keys, go to props, which is applied field by field below. Everything else, such
                // as maximumPoolSize or poolName, goes to propsc, the pool settings given to the
                // HikariConfig constructor.
                for (Map.Entry e2 : pDB.entrySet()) {
                    String pt2=((String)e2.getKey()).substring(dbPrefix.length());
                    if (pt2.contains("driverClassName")||pt2.contains("jdbcUrl")) {
                        props.setProperty(pt2, (String) e2.getValue());
                    }  else if (pt2.startsWith("dataSource.")){
                        props.setProperty(pt2, (String) e2.getValue());
                    } else {
                        LOGGER.debug("Hikari POOL property Set="+pt2+": "+e2.getValue());                                                   
                        propsc.put(pt2, e2.getValue());
                    }
                }
                // Sent through the pool settings as a data source property, so every pool logs to
                // standard output.
                propsc.put("dataSource.logWriter", new PrintWriter(System.out));
            
                HikariConfig config = new HikariConfig(propsc);
            
                // Checks run in order, so a key containing jdbcUrl or dataSource.user is handled
                // by its own branch before the generic dataSource. branch; user, password and
                // databaseName get dedicated setters.
                for (Map.Entry<Object,Object> en : props.entrySet()) {                
                    String pt = (String) en.getKey();
                    if (pt.contains("jdbcUrl")) {
                        LOGGER.debug("jdbcUrl PROPERTY FOUND: " + en.getKey());
                        config.setJdbcUrl((String) en.getValue());
                    } else if (pt.contains("dataSource.user")) {
                        config.setUsername((String) en.getValue());
                    } else if (pt.contains("dataSource.password")) {
                        config.setPassword((String) en.getValue());
                    } else if (pt.contains("dataSource.databaseName")) {
                        config.addDataSourceProperty("databaseName", (String) en.getValue());
                    } else if (pt.contains("driverClassName")) {
                        String driverClassName = (String) en.getValue();
                        LOGGER.debug("driverClassName: " + driverClassName);
                        // A key ending in .Preload also loads the driver class at once. If loading
                        // fails, the error is only logged and the driver class name is still set.
                        if (pt.endsWith(".Preload")) {
                            try {
                                LOGGER.debug("DB Driver Load for : " + driverClassName);
                                Class.forName(driverClassName);
                            } catch (ClassNotFoundException f) {
                                LOGGER.debug("Driv.loc.error",f);
                            }
                        }
                        config.setDriverClassName(driverClassName);
                    } else if (pt.startsWith("dataSource.")) {
                        String s = ((String) en.getKey()).substring("dataSource.".length());
                        LOGGER.debug("DataSourceProperty Set="+s+": "+en.getValue());
                        config.addDataSourceProperty(s, en.getValue());
                    }
                }

                // poolName must be present among the pool settings, or the put below throws
                // NullPointerException; a repeated name replaces the earlier pool, which is closed.
                String poolName = propsc.getProperty("poolName");
                LOGGER.debug("poolName: " + poolName);

                HikariDataSource ds = new HikariDataSource(config);
                HikariDataSource replaced = dsMapped.put(poolName.intern(), ds); //poolName identifies the pool
                if (replaced != null) replaced.close();
            }
        }
        
        //SPECIFY SQLSERVER
        dsSQLServer = dsMapped.get("SQLSERVER");
        
    }

    @Override
    public boolean inInstallMode() {
        return true;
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
    public javax.sql.DataSource getSQLServerCustomerDataSource(int dbNbr) throws SQLException {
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
