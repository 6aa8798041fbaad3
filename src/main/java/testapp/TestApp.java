/*
 * Supplies one cached IApp test harness of a chosen kind to unit tests, plus a quote-escaping
 * helper. Before any harness is returned, app sets the one-jar system properties and the thread's
 * context class loader. The client, utility and generic harnesses override exit so that it only
 * records and returns the code. The server kind comes from the Spring context loaded when this
 * class initializes. Whichever harness is created first is kept in the static app field and
 * returned by every later call, whatever type is then requested.
 */
package testapp;

import CROSS.global.app.App;
import CROSS.global.app.App0;
import CROSS.global.app.AppClient;
import CROSS.global.classloaders.ClassLoading;
import CROSS.local.interf.IApp;
import CROSS.log.LogInit;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TestApp {
    static final Logger LOGGER = LogInit.getLogger();

    /**
     * Built during class initialization, so an unreadable testSpringConfig.xml makes loading
     * TestApp itself fail with an ExceptionInInitializerError.
     */
    private static ApplicationContext ctx = new ClassPathXmlApplicationContext("testSpringConfig.xml");

	/**
	 * Set by the first successful app call and never reset here, so the first HARNESS_TYPE fixes
	 * the harness for the rest of the JVM.
	 */
	private static IApp app;
    
    /**
     * Client harness reporting non-server mode. Its debug flag is chosen by constructor, true by
     * default.
     */
    protected static class AppTestHarnessClient extends AppClient {
		public AppTestHarnessClient() {
			DEBUG = true;
		}
		
		public AppTestHarnessClient(boolean debug) {
			DEBUG = debug;
		}


		@Override
		public boolean isInServerMode() {
			return false;
		}

		@Override
		public int exit(int retcode) {
			// Stores the code in retcode and returns it, without calling the superclass exit, so
			// tests can inspect the code afterwards.
			this.retcode = retcode;
			return retcode;
		}
		
		@Override
		public int exit(int retcode, boolean forceDown) {
			this.retcode = retcode;
			return retcode;
		}
	}

    /**
     * Like the client harness, but it also reports that it is an install utility that is not in
     * install mode.
     */
    protected static class AppTestHarnessUtility extends AppClient {
		public AppTestHarnessUtility() {
			DEBUG = true;
		}
		
		public AppTestHarnessUtility(boolean debug) {
			DEBUG = debug;
		}


		@Override
		public boolean isInServerMode() {
			return false;
		}

		@Override
		public boolean isInstallUtility() {
			return true;
		}
		
		@Override
		public boolean inInstallMode() {
			return false;
		}

		@Override
		public int exit(int retcode) {
			this.retcode = retcode;
			return retcode;
		}
		
		@Override
		public int exit(int retcode, boolean forceDown) {
			this.retcode = retcode;
			return retcode;
		}
	}

    /**
     * Generic harness built on App rather than AppClient. Its exit overrides only record the code.
     */
    protected static class AppTestHarness extends App {
		public AppTestHarness() {
			DEBUG = true;
		}
		
		public AppTestHarness(boolean debug) {
			DEBUG = debug;
		}

		@Override
		public int exit(int retcode) {
			this.retcode = retcode;
			return retcode;
		}
		
		@Override
		public int exit(int retcode, boolean forceDown) {
			this.retcode = retcode;
			return retcode;
		}
		
		@Override
		public boolean isInServerMode() {
			return false;
		}

		/**
		 * This and every data-access or property method below throw UnsupportedOperationException,
		 * so a test using this harness must not reach any of them.
		 */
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

    protected static class Test extends AppClient {
    	public Test () {
    		DEBUG = true;
    		app_initialized();
    		app_initialized();
    		AppClient.app_initialized();
    	}

    	/**
    	 * Hides AppClient's static method with the same name and simply delegates to it.
    	 */
    	public static boolean app_initialized() {
    		return AppClient.app_initialized();
    	}
    }
    
    
	/**
	 * HT_ANY, like any value not listed in the switch, produces the generic AppTestHarness.
	 */
	public enum HARNESS_TYPE {HT_CLIENT, HT_SERVER, HT_UTILITY, HT_ANY }

	/**
	 * The empty strings are replaced inside the other overload with the TestApp main class and the
	 * TestAppM jar path.
	 */
	public static IApp app(HARNESS_TYPE typ) throws Exception {
		return app(typ, true, "", "");
	}

	public static IApp app(HARNESS_TYPE typ, boolean debug, String mainClass, String appjarpath) throws Exception {
		// Override defaults with test application info
		if (mainClass == null || mainClass.length() == 0) {
			mainClass = "testapp.TestApp";
		}
		if (appjarpath == null || appjarpath.length() == 0) { 
			appjarpath = "..\\TestAppM\\target\\TestAppM-1.0-SNAPSHOT.jar";
		}

		System.setProperty("one-jar.main.class", mainClass);
		System.setProperty("one-jar.verbose", debug ? "true" : "false");
		// The TestAppM jar is always put first. For example, an appjarpath of x.jar gives the
		// TestAppM jar, then a semicolon, then x.jar.
		System.setProperty("one-jar.class.path", "..\\TestAppM\\target\\TestAppM-1.0-SNAPSHOT.jar;"+appjarpath);
		
		// Prepends the TestAppM jar only when appjarpath does not already name it. With the
		// default path this is just that jar.
		System.setProperty("classpath", 
				appjarpath.contains("TestAppM-1.0-SNAPSHOT.jar") 
				? appjarpath 
						: "..\\TestAppM\\target\\TestAppM-1.0-SNAPSHOT.jar;"+appjarpath
				);

		System.setProperty("one-jar.show.properties", "true");
		// Runs on every call, even when a cached harness is then returned, so callers on new
		// threads still get the jar class loader.
		Thread.currentThread().setContextClassLoader(ClassLoading.getContextJarClassLoader());


		if (app != null) {
			return app;
		}
		if (app == null) {
			App0.initMyExeNameAndPath();

			switch (typ) {
				case HT_CLIENT :
					app = new AppTestHarnessClient(debug);
					break;
				case HT_SERVER :
					// The server harness is whatever object Spring defines as the appServer bean.
					// The cast fails if that bean is not an IApp.
					app = (IApp) ctx.getBean("appServer");
					break;
				case HT_UTILITY :
					app = new AppTestHarnessUtility(debug);
					break;
				default :
					app = new AppTestHarness(debug);
					break;
			}
		}
		return app;
	}
	
	/**
	 * Convenience to elucidate which application instance is in play at the moment for a unit test
	 */
	public static boolean isTestAppInstance(IApp app) {
		if (app == null) {
			return false;
		}
		if (app instanceof TestApp.AppTestHarnessClient) {
			LOGGER.info("app object is AppTestHarnessClient");
			return true;
		}
		// Matched by class-name text rather than instanceof, because no server harness type is
		// declared in this class.
		if (app.getClass().getName().contains("AppTestHarnessServer")) {
			LOGGER.info("app object is thought to be AppTestHarnessServer");
			return true;
		}
		if (app instanceof TestApp.AppTestHarnessUtility) {
			LOGGER.info("app object is AppTestHarnessUtility");
			return true;
		}
		if (app instanceof TestApp.AppTestHarness) {
			LOGGER.info("app object is AppTestHarness (generic)");
			return true;
		}
		LOGGER.info("app object is NOT A RECOGNIZED AppTestHarness!!!");
		return false;
	}
	
	public static void manualExperimental(String args[]) throws Exception {
		app(HARNESS_TYPE.HT_CLIENT, true, null,null);
		Thread.currentThread().setContextClassLoader(ClassLoading.getContextJarClassLoader());
		String s = "\"T\"E\"S\"T"; // \" embeds double-quote characters
		System.out.println("start: "+s);
		System.out.println(s = windowsEscapeQuoting (s));
		// Escaping an already escaped string twice leaves it unchanged, which these prints let a
		// reader check by eye.
		System.out.println(s = windowsEscapeQuoting (windowsEscapeQuoting (s)));
		App.getApp().exit(0);
	}

	// regex matching two backslashes followed by a double-quote
	private static final String quoteMatcherWithDuplicateSlashes = "\\\\\\\\\\\"";
	
	/** 
	 * Escapes each double-quote with a backslash, then collapses two backslashes
	 * before a double-quote into a single one.
	 */
	public static String windowsEscapeQuoting (String in) {
		// As a regex the first pattern is an escaped quote, and the replacement writes a backslash
		// and a quote. So "T"E becomes \"T\"E.
		String work = in.replaceAll("\\\"", "\\\\\"");
		System.out.println("work: "+work);
		// Collapses backslash, backslash, quote into backslash, quote, which keeps repeated calls
		// idempotent. For example, \"T first becomes \\"T and then returns to \"T.
		return work.replaceAll(quoteMatcherWithDuplicateSlashes, "\\\\\"");
	}
	
}
