/*
 * Task contract: init, exec with password, command array and wait flag, and an instance ID.
 */
package CROSS.local.interf;

public interface ICROSSElevatedTask {
   void init();
   Object exec(String password, String[] cmd, boolean wait);
   String getInstanceID();
}
