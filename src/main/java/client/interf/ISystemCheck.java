/*
 * Declares system-check callbacks: recording connection speed from a JAX-RS Response with transfer
 * size and start time, and clearing customer info behind a prompt that returns a CustIDandLicName.
 */
package client.interf;

import CROSS.global.classloaders.ClassLoading;

import javax.swing.JFrame;
import javax.ws.rs.core.Response;

public interface ISystemCheck
{
	/**
	 * Holds a customer ID and licence name; the no-argument constructor leaves them at 0 and an
	 * empty string.
	 */
	public class CustIDandLicName
	{
		public String custLicName = "";
		public int custID = 0;

		public CustIDandLicName() {
		}

		public CustIDandLicName(int custID, String custLicName) {
			this.custID = custID;
			this.custLicName = custLicName;
		}
	}//class


	public boolean setConnectionbps(Response r, long transferSizeBytes, long dataTransferStartime);


	CustIDandLicName clearCustInfoPromptReentry(JFrame jFrameParent, boolean checkOnlyDateSpan);


	/**
	 * Loads and initializes the named class through ClassLoading's jar class loader and returns
	 * the Class itself, not an instance; a missing class throws ClassNotFoundException.
	 */
	@SuppressWarnings("UnusedDeclaration")
	static Class getImplAsIL17Helper(String className) throws ClassNotFoundException {
		return Class.forName(className, true, ClassLoading.getJarClassLoader());
	}
}//class ISystemCheck
