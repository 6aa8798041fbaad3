/*
 * Declares operations for starting and stopping instances, locally or otherwise, tracking whether
 * a client is loaded, and setting up listeners. It also covers associating, checking, locking and
 * releasing database entries for each instance; setupServerListener returns an
 * IRequestHandlerServer.
 */
package client.interf;

public interface IL17Helper
{

	public void dumpThreads();


	public void reloadSystemConfigSettings();

	public boolean clientLoaded();
	public void resetClientLoaded();

	public String getInstanceID();


	public IRequestHandlerServer setupServerListener();

	public void setupL17ClientListener();


	public String L17Startup(String img);

	public boolean LOCAL_L17Shutdown(String sDateTime);

	public boolean L17Shutdown(String sDateTime);

	public String LOCAL_L17Startup(boolean dumpAsWell, boolean bStartHelper);

	public boolean assocDBtoL17Instance(String dbEntryStrIn, String dbEntryStrOut);

	public void unassocDBtoL17Instance(String dbEntryStrIn, String dbEntryStrOut);

	public String inUseByAnotherInstance(String masterDB6sAndRequestingOid, String masterEntryFormat, String sDirectURLParms);


	public String releaseDBLock(String dbOidIn, String dbOidOut);

	public String shutdownClients();


	public boolean isAnyClientRunningExtern();

	public String getFullDBPathForInstance(String dbString);
}//class IL17Helper
