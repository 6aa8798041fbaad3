/*
 * Pairs a local Process with an application-wide id taken from App0's PID counter at construction.
 */
package CROSS.global;

import CROSS.global.app.App0;

public class LocalProcess {
	int pid;
	Process p;

	public LocalProcess(final Process p) {
		this.p = p;
		pid = App0.getNextPID();
	}

	public Process getProcess() {
		return p;
	}

	public int getPID() {
		return pid;
	}
}
