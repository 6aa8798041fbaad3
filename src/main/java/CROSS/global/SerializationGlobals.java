/*
 * Central table of serialVersionUID constants keyed by class name, referenced from each class's
 * serialVersionUID field as CROSSRemoteInputStreamReturn does. Changing a value makes previously
 * serialized objects of that class unreadable and breaks exchange with peers holding the old
 * value.
 */
package CROSS.global;

/**
 * Note that some version values are the same between different classes.
 */
public final class SerializationGlobals {
	/*
	 * @DoNotCopyUnlessInIDEGeneratingAndUniversallyUnique1:
	 */
	public static final long TSstatusResult = 470L;
	/**
	 * V2 and V3 are separate constants from the base value, so each class version keeps a distinct
	 * identifier.
	 */
	public static final long TSstatusResultV2 = 470121212L;
	public static final long TSstatusResultV3 = 470121213L;
	/*
	 * @DoNotCopyUnlessInIDEGeneratingAndUniversallyUnique2:
	 */
	public static final long u5_T = 470121313L;
	/*
	 * @DoNotCopyUnlessInIDEGeneratingAndUniversallyUnique3:
	 */
	public static final long QueuedResults = 3487495895819393L;
	/*
	 * @DoNotCopyUnlessInIDEGeneratingAndUniversallyUnique4:
	 */
	public static final long CMachineAddr = 3487495895819393L;

	/*
	 * All other CROSS serializable SerialVersionUIDs come from this centralized location.
	 */

	public static final long LoginServer = 1L;
	/**
	 * These run sequentially from 1 to 15, each assigned to one class name.
	 */
	public static final long COPACServer = 2L;
	public static final long LoginPoller = 3L;
	public static final long CROSSServer = 4L;
	public static final long CROSSINFOPrinter = 5L;
	public static final long TSVerify = 6L;
	public static final long PFBasicPrintJobEvents = 7L;
	public static final long PFPrintServiceAttributeListener = 8L;
	public static final long CROSS_L17_Updater = 9L;
	public static final long CreateCustInfoDisk = 10L;
	public static final long CROSSRemoteInputStreamReturn = 11L;
	public static final long ByteArrayDataSource = 12L;
	public static final long PrintReturn = 13L;
	public static final long Prefs_L17 = 14L;
	public static final long Preloader = 15L;
}
