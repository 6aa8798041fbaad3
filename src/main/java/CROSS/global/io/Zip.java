package CROSS.global.io;

import CROSS.global.FmtUtils;
import CROSS.global.Os;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.log.LogInit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;

import sun.nio.ch.DirectBuffer;

/**
 * This is a utility class to handle the creation/extraction of ZIP files and
 * the use of byte array files. Also, some additional error logging can be found
 * here that aren't mentioned above.
 */
@SuppressWarnings("restriction")
public class Zip {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * This routine loops through a directory finding all of the files and
	 * zips them (with their directories) into a compressed zip
	 * file--recursive
	 * 
	 * @param jarIt
	 *            The stream (File) to write to
	 * @param rootDir
	 *            The directory to zip
	 * @return If the files were successfully zipped
	 */
	public static boolean zipAllFilesFromFolder(ZipOutputStream jarIt, File rootDir) {
		// Two passes: every directory entry is written first, then every file, so the archive
		// lists all folders before any content.
		boolean ret = true;
		File[] files = rootDir.listFiles();
		if (files == null) {
			return false;
		}
		// Each failure clears ret but the work keeps going, so as many entries as possible are
		// written and the result is false if any one failed. The helper writes an entry for each
		// directory below the one it is given, so it is given rootDir itself.
		if (!zipAllDirsFromFolder2(jarIt, rootDir, rootDir)) {
			ret = false;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (!zipAllFilesFromFolder2(jarIt, files[i], rootDir)) {
					ret = false;
				}
			}
			else {
				if (!zipFile(jarIt, files[i], rootDir)) {
					ret = false;
				}
			}
		}
		// Finalization and GC run here to release lingering file handles from the mapped reads
		// before the caller touches the files again.
		System.runFinalization();
		System.gc();
		return ret;
	}// end zipAllFilesFromFolder()

	/**
	 * This routine loops through a directory finding all of the files--WILL
	 * NEST AND CHECK SUB-DIRECTORIES OF CURRENT DIR! (Used as a helper
	 * function! Don't call externally)
	 * 
	 * @param jarIt
	 *            The stream (File) to write to
	 * @param dir
	 *            The directory to search for files, looping (thru nested
	 *            directories)
	 * @param rootDir
	 *            The root of the directory (to keep built file paths valid)
	 * @return If the files were successfully zipped
	 */
	private static boolean zipAllFilesFromFolder2(ZipOutputStream jarIt, File dir, File rootDir) {
		boolean ret = true;
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (!zipAllFilesFromFolder2(jarIt, file, rootDir)) {
					ret = false;
				}
			}
			else {
				if (!zipFile(jarIt, file, rootDir)) {
					ret = false;
				}
			}
		}
		System.runFinalization();
		System.gc();
		return ret;
	}// end zipAllFilesFromFolder2()

	/**
	 * This routine loops through a directory adding an entry for each
	 * directory found--WILL NEST AND CHECK SUB-DIRECTORIES OF CURRENT DIR!
	 * (Used as a helper function! Don't call externally)
	 * 
	 * @param jarIt
	 *            The stream (File) to write to
	 * @param dir
	 *            The directory to search for directories, looping (thru
	 *            nested directories)
	 * @param rootDir
	 *            The root of the directory (to keep built file paths valid)
	 * @return If the directories were successfully zipped
	 */
	private static boolean zipAllDirsFromFolder2(ZipOutputStream jarIt, File dir, File rootDir) {
		boolean ret = true;
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			if (!file.isDirectory()) {
				continue;
			}
			// Directory names end in '/' on every platform, the only end ZipEntry.isDirectory()
			// knows, so they are reported as directories on extraction, which unzip then skips.
			String dirName = file.getAbsolutePath().substring(rootDir.getAbsolutePath().length()) + "/";
			LOGGER.debug("Zipping directory: " + dirName);
			ZipEntry ze = new ZipEntry(dirName);
			ze.setTime(file.lastModified());
			try {
				jarIt.putNextEntry(ze);
				jarIt.closeEntry();
			}
			catch (ZipException e) {
				LOGGER.error("ERROR while creating zip file--dir not created ({})", ze.getName());
				LOGGER.error("", e);
				ret = false;
			}
			catch (IOException e) {
				LOGGER.error("ERROR while creating zip file--dir not created ({})", ze.getName());
				LOGGER.error("", e);
				ret = false;
			}
			catch (Throwable e) {
				LOGGER.error("", e);
				ret = false;
			}
			// Recursion continues even when this directory's entry failed, so deeper directories
			// are still attempted and ret only records the failure.
			if (!zipAllDirsFromFolder2(jarIt, file, rootDir)) {
				ret = false;
			}
		}
		return ret;
	}// end zipAllDirsFromFolder2()

	/**
	 * This routine adds a single file (uses its complete filepath as storing in
	 * the zip
	 * 
	 * @param jarIt
	 *            The stream (archive file) to write to
	 * @param f
	 *            The file to add to the archive
	 * @param rootDir
	 *            The directory (root of file) to zip stripping off part of the
	 *            filepath as stored in the archive
	 * @return If the file was successfully zipped
	 */
	public static boolean zipFile(ZipOutputStream jarIt, final File f, File rootDir) {
		boolean result = false;
		try (RandomAccessFile raf = new RandomAccessFile(f, "r");
				FileChannel fc = raf.getChannel();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				ZipOutputStream zo = new ZipOutputStream(bo);) {
			Long lenLong = Long.valueOf(f.length());
			// len is the int form of the file length; a file over Integer.MAX_VALUE bytes cannot
			// fit the byte array allocated below, so only files under 2 GiB can be zipped here.
			int len = lenLong.intValue();
			byte[] fileData = new byte[(int) f.length()];
			MappedByteBuffer mapped = fc.map(FileChannel.MapMode.READ_ONLY, 0L, f.length());
			mapped.get(fileData);
			if (Os.isWindows()) {
				// Windows can't unmap the data and will maintain a hold on the file until GC() happens...
				((DirectBuffer) mapped).cleaner().clean();
			}
			CRC32 crc = new CRC32();
			crc.update(fileData);
			// The entry name is the absolute path with the root prefix cut off, so it starts with
			// a separator; rootDir must be an ancestor of f or the substring is meaningless.
			ZipEntry zipentry = new ZipEntry(f.getAbsolutePath().substring(rootDir.getAbsolutePath().length()));
			zipentry.setMethod(ZipEntry.DEFLATED);
			zipentry.setSize(lenLong.longValue()); // use current file size
			zipentry.setTime(f.lastModified());
			zipentry.setCrc(crc.getValue());
			// The first ZIP goes into a scratch stream only to measure the compressed size; jarIt
			// later gets an entry with size, compressed size and CRC all preset, so these three
			// must agree with what jarIt actually writes.
			zo.putNextEntry(zipentry); // this being written is ignored--but it
										// is magically used to calculate the
										// compressed size (below), and make our
										// ZipEntry uncorrupted
			zo.flush(); // this resets our start pos--may be of an empty entry
						// at this point
			long lStartPos = bo.size();
			zo.write(fileData); // this writes the data so we can calc its
								// compressed size
			zo.closeEntry(); // writes data to bo's stream
			zo.flush();
			// Compressed size is the byte count between the flushed header and the end of the
			// entry, minus 16 for the trailing data descriptor the scratch stream appends.
			// Example: header ends at 40, bo holds 156 after closeEntry, so 156 - 16 - 40 = 100
			// compressed bytes.
			long lEndPos = bo.size() - 16; // subtract magic bytes at end of
											// file (not used here)
			zipentry = new ZipEntry(f.getAbsolutePath().substring(rootDir.getAbsolutePath().length()));
			zipentry.setMethod(ZipEntry.DEFLATED);
			zipentry.setSize(lenLong.longValue()); // use current file size
			zipentry.setCompressedSize(lEndPos - lStartPos);
			zipentry.setTime(f.lastModified());
			zipentry.setCrc(crc.getValue());
			jarIt.putNextEntry(zipentry);
			jarIt.write(fileData, 0, len);
			jarIt.closeEntry();
			result = true;
		}
		catch (ZipException e) {
			LOGGER.error("", e);
		}
		catch (IOException e) {
			LOGGER.error("IO ERROR during zip.", e);
		}
		catch (Throwable e) {
			LOGGER.error("SERIOUS ERROR! CANNOT LOAD {}", f.getPath());
			LOGGER.error("", e);
			if (!Os.isHeadless()) {
				SwingUtils.showMessageDialog(null, null, "SERIOUS ERROR! CANNOT LOAD " + f.getPath());
			}
		}
		System.runFinalization();
		System.gc();
		return result;
	}

	/**
	 * This is the basic uncompression loop that unzips every entry of the
	 * stream
	 * 
	 * @param zis
	 *            The stream (archive file) to read from
	 * @param uncompressToDir
	 *            Base directory to unzip to
	 * @return If all entries were extracted correctly
	 */
	public static boolean unzipAll(ZipInputStream zis, CROSS.os.filesystem.File uncompressToDir) {
		boolean ret = true;
		CROSS.os.filesystem.File.safeMakeDirs(uncompressToDir);
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (!unzip(ze, zis, uncompressToDir)) {
					ret = false;
				}
				// closeEntry skips any unread remainder of the entry so the next getNextEntry
				// starts on a header even when unzip returned early.
				zis.closeEntry();
			}
		}
		catch (ZipException e) {
			LOGGER.error("", e);
			ret = false;
		}
		catch (IOException e) {
			LOGGER.error("", e);
			ret = false;
		}
		System.runFinalization();
		System.gc();
		return ret;
	}

	/**
	 * This method takes a single file and compresses it into a zip byte
	 * array
	 * 
	 * @param fileIn
	 *            THe file to compress
	 * @return The data if successful; NULL if not
	 */
	public static byte[] zipFileIntoByteArray(CROSS.os.filesystem.File fileIn) {
		ZipOutputStream jarIt = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			jarIt = new ZipOutputStream(bo);
			jarIt.setMethod(ZipOutputStream.DEFLATED);
			if (!zipFile(jarIt, fileIn, fileIn.getParentFile())) {
				LOGGER.error("The file cannot be compressed.  This is a serious ERROR!--{}", Strings.shortStackTrace(10));
				return null;
			}
			jarIt.finish();
			jarIt.flush();
			return bo.toByteArray();
		}
		catch (FileNotFoundException fnfe) {
			LOGGER.error("", fnfe);
		}
		catch (ZipException e) {
			LOGGER.error("", e);
		}
		catch (IOException ioe) {
			LOGGER.error("", ioe);
		}
		finally {
			jarIt = Streams.close(jarIt);
			bo = Streams.close(bo);
		}
		return null;
	}

	/**
	 * This uncompresses a single entry of the stream into the given base
	 * directory
	 * 
	 * @param zis
	 *            The stream (archive file) to read from
	 * @param ze
	 *            The ZipEntry to uncompress
	 * @param uncompressToDir
	 *            Base directory to unzip to
	 * @return If file is extracted correctly
	 */
	public static boolean unzip(ZipEntry ze, ZipInputStream zis, CROSS.os.filesystem.File uncompressToDir) {
		if (ze.isDirectory()) {
			return true;
		}
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		CROSS.os.filesystem.File fUnzipTo = null;
		try {
			// A negative size means the entry header did not record one (for example a streamed
			// entry with a data descriptor); such entries are rejected rather than read to end.
			int iSize = (int) ze.getSize();
			if (iSize < 0) {
				LOGGER.error("ZIP DATA ERROR!  FILE SIZE INVALID! File={}  Published Size={}", ze.getName(), iSize);
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return false;
			}
			// The buffer grows as bytes arrive instead of trusting the published size, so a header
			// claiming a huge size cannot force a huge allocation by itself.
			byte[] b = readEntry(zis, iSize);
			int i = b.length;
			// A shorter read means the stream ended early; the file on disk is left untouched in
			// that case.
			if (i != iSize) {
				LOGGER.error("ZIP DATA ERROR!  FILE NOT UPDATED!  Size mismatch!  File={}  Data Size={}  Published Size={}",
						ze.getName(), i, iSize);
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return false;
			}
			CRC32 crc = new CRC32();
			crc.update(b);
			// Data is checked against the stored CRC32 before anything is written, so a corrupt
			// entry never replaces an existing file.
			if (ze.getCrc() != crc.getValue()) {
				LOGGER.error(
						"ZIP DATA ERROR!  FILE NOT UPDATED!  CRC32 ERROR!  File={}  Data CRC32={}  Published CRC32={}",
						ze.getName(), crc.getValue(), ze.getCrc());
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return false;
			}
			fUnzipTo = new CROSS.os.filesystem.File(uncompressToDir.getPath() + CROSS.os.filesystem.File.separator
					+ ze.getName());
			// Refuse entries whose names lead outside the target directory
			if (!fUnzipTo.getCanonicalPath().startsWith(uncompressToDir.getCanonicalPath() + File.separator)) {
				LOGGER.error("ZIP DATA ERROR!  Entry outside of target directory!  File={}", ze.getName());
				return false;
			}
			CROSS.os.filesystem.File.safeMakeDirs(fUnzipTo.getParentFile());
			// CHECK if a directory exists in place of our file!
			if (fUnzipTo.isDirectory()) {
				fUnzipTo.delete();
			}
			else if (fUnzipTo.length() == 0) {
				fUnzipTo.delete();
			}
			fos = new FileOutputStream(fUnzipTo);
			bos = new BufferedOutputStream(fos, 32768);
			bos.write(b);
			bos.flush();
			// sync forces the bytes to the device before the timestamp is set and true is
			// returned.
			fos.getFD().sync();
		}
		catch (SyncFailedException e) {
			LOGGER.error("", e);
			return false;
		}
		catch (ZipException e) {
			LOGGER.error("", e);
			return false;
		}
		catch (IOException e) {
			LOGGER.error("", e);
			return false;
		}
		finally {
			bos = Streams.close(bos);
			fos = Streams.close(fos);
		}
		if (fUnzipTo != null) {
			// Failing to set the timestamp is only logged; the extraction still counts as
			// successful here, unlike unzipAs, which returns false.
			if (!fUnzipTo.setLastModified(ze.getTime())) {
				Date d = FmtUtils.toDate(CROSS.os.filesystem.File.lastModified(fUnzipTo));
				if (d != null) {
					LOGGER.error("ERROR Setting Unzipped File lastModified for {}   lastModified={}",
							fUnzipTo.getAbsolutePath(), FmtUtils.getLenientDateFormatter(null).format(d));
				}
				else {
					LOGGER.error("ERROR getting date of existing file in order to SET Unzipped File lastModified on {}",
							fUnzipTo.getAbsolutePath());
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * This uncompresses the first entry of a ZIP byte array into the given
	 * file
	 * 
	 * @param data
	 *             The data to unzip (a ZIP byte array)
	 * @param fExtractIntoThisFile The file to extract into
	 * @return If file is extracted correctly
	 */
	public static boolean unzipByteArrayAs(byte[] data, CROSS.os.filesystem.File fExtractIntoThisFile) {
		ByteArrayInputStream bi = new ByteArrayInputStream(data);
		ZipInputStream unjarIt = new ZipInputStream(bi);
		ZipEntry ze = null;
		try {
			ze = unjarIt.getNextEntry();
		}
		catch (ZipException e) {
			LOGGER.error("", e);
			return false;
		}
		catch (IOException e) {
			LOGGER.error("", e);
			return false;
		}
		// Only the first entry is extracted; data that holds no entry extracts nothing.
		if (ze == null) {
			return false;
		}
		return unzipAs(ze, unjarIt, fExtractIntoThisFile);
	}

	/**
	 * This uncompresses a single entry of the stream into the given file
	 * 
	 * @param zis
	 *            The stream (archive file) to read from
	 * @param ze
	 *            The ZipEntry to uncompress
	 * @param uncompressToFile
	 *            The file to unzip to
	 * @return If file is extracted correctly
	 */
	public static boolean unzipAs(ZipEntry ze, ZipInputStream zis, CROSS.os.filesystem.File uncompressToFile) {
		if (ze.isDirectory()) {
			// A directory entry creates the directory but still reports false, since no file was
			// written to uncompressToFile.
			CROSS.os.filesystem.File.safeMakeDirs(uncompressToFile + CROSS.os.filesystem.File.separator + ze.getName());
			return false;
		}
		FileOutputStream fos = null;
		try {
			int iSize = (int) ze.getSize();
			if (iSize < 0) {
				LOGGER.error("ZIP DATA ERROR!  FILE SIZE INVALID! File={}  Published Size={}", ze.getName(), iSize);
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return false;
			}
			byte[] b = readEntry(zis, iSize);
			int i = b.length;
			if (i != iSize) {
				LOGGER.error("ZIP DATA ERROR!  FILE NOT UPDATED!  Size mismatch!  File={}  Data Size={}  Published Size={}",
						ze.getName(), i, iSize);
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return false;
			}
			CRC32 crc = new CRC32();
			crc.update(b);
			if (ze.getCrc() != crc.getValue()) {
				LOGGER.error(
						"ZIP DATA ERROR!  FILE NOT UPDATED!  CRC32 ERROR!  File={}  Data CRC32={}  Published CRC32={}",
						ze.getName(), crc.getValue(), ze.getCrc());
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return false;
			}
			CROSS.os.filesystem.File.safeMakeDirs(uncompressToFile.getParentFile());
			// CHECK if a directory exists in place of our file!
			if (uncompressToFile.isDirectory()) {
				uncompressToFile.delete();
			}
			else if (uncompressToFile.length() == 0) {
				uncompressToFile.delete();
			}
			fos = new FileOutputStream(uncompressToFile);
			fos.write(b);
			fos.flush();
			fos.getFD().sync();
		}
		catch (SyncFailedException e) {
			LOGGER.error("", e);
			return false;
		}
		catch (ZipException e) {
			LOGGER.error("", e);
			return false;
		}
		catch (IOException e) {
			LOGGER.error("", e);
			return false;
		}
		finally {
			fos = Streams.close(fos);
		}
		if (uncompressToFile != null) {
			if (!uncompressToFile.setLastModified(ze.getTime())) {
				Date d = FmtUtils.toDate(CROSS.os.filesystem.File.lastModified(uncompressToFile));
				if (d != null) {
					LOGGER.error("ERROR Setting Unzipped File lastModified for {}  lastModified={}",
							uncompressToFile.getAbsolutePath(), FmtUtils.getLenientDateFormatter(null).format(d));
				}
				else {
					LOGGER.error("ERROR getting date of existing file in order to SET Unzipped File lastModified on {}",
							uncompressToFile.getAbsolutePath());
				}
				// Here a failed timestamp update makes the whole extraction report false.
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * This method takes a byte array and compresses it into a zip byte array
	 * 
	 * @param data
	 *            The data to compress
	 * @return The data if successful; otherwise NULL
	 */
	public static byte[] zipByteArrayIntoByteArray(byte[] data) {
		ZipOutputStream jarIt = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			jarIt = new ZipOutputStream(bo);
			jarIt.setMethod(ZipOutputStream.DEFLATED);
			// The entry is always named "data" and its time fixed at 0, so zipping the same bytes
			// twice yields identical output; the third argument is ignored.
			if (!zipByteArray(jarIt, data, "\\")) {
				LOGGER.error("The file cannot be compressed.  This is a serious ERROR!--{}", Strings.shortStackTrace(10));
				return null;
			}
			jarIt.finish();
			jarIt.flush();
			return bo.toByteArray();
		}
		catch (FileNotFoundException fnfe) {
			LOGGER.error("", fnfe);
		}
		catch (ZipException e) {
			LOGGER.error("", e);
		}
		catch (IOException ioe) {
			LOGGER.error("", ioe);
		}
		finally {
			jarIt = Streams.close(jarIt);
			bo = Streams.close(bo);
		}
		return null;
	}

	/**
	 * This method takes a byte array and compresses it into a zip archive as
	 * an entry named "data"
	 * 
	 * @param jarIt
	 *            The outtput stream to the archive file
	 * @param data
	 *            THe byte array data to compress
	 * @param rootDir
	 *            Not used
	 * @return If the zip was successful
	 */
	public static boolean zipByteArray(ZipOutputStream jarIt, byte[] data, String rootDir) {
		ZipOutputStream zo = null;
		ByteArrayOutputStream bo = null;
		try {
			Long lenLong = Long.valueOf(data.length);
			int len = lenLong.intValue();
			CRC32 crc = new CRC32();
			crc.update(data);
			long lStartPos;
			long lEndPos;
			try {
				bo = new ByteArrayOutputStream();
				zo = new ZipOutputStream(bo);
				// Put a throwaway entry to measure the compressed size
				ZipEntry zipentry = new ZipEntry("data");
				zipentry.setMethod(ZipOutputStream.DEFLATED);
				zipentry.setSize(lenLong.longValue());
				zipentry.setTime(0L);
				zipentry.setCrc(crc.getValue());
				zo.putNextEntry(zipentry); // this being written is ignored--but
											// it is magically used to calculate
											// the compressed size (below), and
											// make our ZipEntry uncorrupted
				zo.flush(); // this resets our start pos--may be of an empty
							// entry at this point
				lStartPos = bo.size();
				zo.write(data); // this writes the data so we can calc its
								// compressed size
				zo.closeEntry(); // writes data to bo's stream
				zo.flush();
				// Same measuring trick as in zipFile: header end to entry end minus the 16-byte
				// data descriptor gives the compressed size set below.
				lEndPos = bo.size() - 16; // subtract magic bytes at end of file
											// (not used here)
			}
			catch (ZipException e) {
				LOGGER.error("ERROR while zipping data.", e);
				return false;
			}
			catch (IOException e) {
				LOGGER.error("ERROR while calculating compressed-length of zip data.", e);
				return false;
			}
			catch (Throwable e) {
				LOGGER.error("ERROR while zipping data.", e);
				return false;
			}
			finally {
				zo = Streams.close(zo);
				bo = Streams.close(bo);
			}
			ZipEntry zipentry = new ZipEntry("data");
			zipentry.setMethod(ZipOutputStream.DEFLATED);
			zipentry.setSize(lenLong.longValue());
			zipentry.setCompressedSize(lEndPos - lStartPos);
			zipentry.setTime(0L);
			zipentry.setCrc(crc.getValue());
			jarIt.putNextEntry(zipentry);
			jarIt.write(data, 0, len);
			jarIt.closeEntry();
			return true;
		}
		catch (FileNotFoundException e) {
			LOGGER.error("", e);
		}
		catch (ZipException e) {
			LOGGER.error("", e);
		}
		catch (IOException e) {
			LOGGER.error("", e);
		}
		catch (Throwable e) {
			LOGGER.error("", e);
		}
		return false;
	}

	/**
	 * This method takes a file compressed in a byte array and expands it into
	 * another byte array
	 * 
	 * @param data
	 *            The data to expand/uncompress
	 * @return The data if successful; otherwise NULL
	 */
	public static byte[] unzipByteArrayAsByteArray(byte[] data) {
		ByteArrayInputStream bi = null;
		ZipInputStream unjarIt = null;
		try {
			bi = new ByteArrayInputStream(data);
			unjarIt = new ZipInputStream(bi);
			ZipEntry ze = unjarIt.getNextEntry();
			// ze is null for an archive with no entries; the resulting exception is caught below
			// and null is returned.
			if (ze.isDirectory()) {
				return null;
			}
			int iSize = (int) ze.getSize();
			if (iSize < 0) {
				LOGGER.error("ZIP DATA ERROR!  FILE SIZE INVALID! File={}  Published Size={}", ze.getName(), iSize);
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return null;
			}
			byte[] b = readEntry(unjarIt, iSize);
			int i = b.length;
			if (i != iSize) {
				LOGGER.error("ZIP DATA ERROR!  FILE NOT UPDATED!  Size mismatch!  File={}  Data Size={}  Published Size={}",
						ze.getName(), i, iSize);
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return null;
			}
			CRC32 crc = new CRC32();
			crc.update(b);
			if (ze.getCrc() != crc.getValue()) {
				LOGGER.error(
						"ZIP DATA ERROR!  FILE NOT UPDATED!  CRC32 ERROR!  File={}  Data CRC32={}  Published CRC32={}",
						ze.getName(), crc.getValue(), ze.getCrc());
				LOGGER.error("--{}", Strings.shortStackTrace(10));
				return null;
			}
			return b;
		}
		catch (ZipException e) {
			LOGGER.error("", e);
			return null;
		}
		catch (IOException e) {
			LOGGER.error("", e);
			return null;
		}
		catch (Throwable e) {
			LOGGER.error("", e);
			return null;
		}
		finally {
			unjarIt = Streams.close(unjarIt);
			bi = Streams.close(bi);
		}
	}

	/**
	 * This method checks whether a zip byte array contains a file with the
	 * given name
	 * 
	 * @param zipData
	 *            Zipped byte array data
	 * @param filename
	 *            File we are searching for (by name only)
	 * @param failtoTrue
	 *            The value to return if the archive has no entries
	 * @return TRUE if found; otherwise FALSE
	 */
	public static boolean zipContainsFile(String filename, byte[] zipData, boolean failtoTrue) {
		if (zipData == null) {
			return false;
		}
		ByteArrayInputStream bis = null;
		BufferedInputStream bufis = null;
		ZipInputStream zis = null;
		try {
			bis = new ByteArrayInputStream(zipData, 0, zipData.length);
			bufis = new BufferedInputStream(bis);
			zis = new ZipInputStream(bufis);
			LOGGER.debug("**> Scanning CUSTINFO for invalid files (to exempt udate)...  byte array length={}", zipData.length);
			ZipEntry ze = zis.getNextEntry();
			if (ze == null) {
				// An archive with no entries returns the caller's chosen default instead of false.
				LOGGER.debug("**> NO ENTRIES FOUND--VERY ODD CONDITION!  -- when Scanning CUSTINFO for invalid files (to exempt udate)...  byte array length={} -- Failing to {}", zipData.length, failtoTrue ? "TRUE" : "FALSE");
				return failtoTrue;
			}
			while (ze != null) {
				CROSS.os.filesystem.File compareEntryFile = new CROSS.os.filesystem.File(ze.getName());
				// Only the last path component of each entry is compared, exactly and
				// case-sensitively, so a match in any subfolder counts.
				if (compareEntryFile.getName().compareTo(filename) == 0) {
					LOGGER.debug("File '{}' found in zipfile...", filename);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					return true;
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
		}
		catch (ZipException e) {
			LOGGER.error("", e);
			return false;
		}
		catch (IOException e) {
			LOGGER.error("", e);
			return false;
		}
		catch (Throwable e) {
			LOGGER.error("", e);
			return false;
		}
		finally {
			zis = Streams.close(zis);
			bufis = Streams.close(bufis);
			bis = Streams.close(bis);
		}
		return false;
	}

	/**
	 * This method takes a byte array and calculates its CRC32 value
	 * 
	 * @param blobData
	 *            The byte data to calculate
	 * @return The Value (or 0L if unable to calculate)
	 */
	public static long GetCRC32ofByteData(byte[] blobData) {
		if (blobData == null) {
			// Null input returns 0, which is also a valid CRC32, so callers cannot tell the two
			// apart.
			return 0L;
		}
		CRC32 crc = new CRC32();
		crc.update(blobData);
		return crc.getValue();
	}

	/**
	 * Reads up to iSize bytes of the current entry, growing the buffer only
	 * as data actually arrives
	 */
	private static byte[] readEntry(ZipInputStream zis, int iSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int total = 0;
		// Reads stop at iSize or at end of entry, whichever comes first; the caller compares the
		// returned length with iSize to detect truncation.
		while (total < iSize) {
			// Each read is capped at the bytes still owed so nothing past iSize is consumed.
			int iRead = zis.read(buf, 0, Math.min(buf.length, iSize - total));
			if (iRead == -1) {
				break;
			}
			out.write(buf, 0, iRead);
			total += iRead;
		}
		return out.toByteArray();
	}
}
