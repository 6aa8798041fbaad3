/*
 * Extends java.io.File with filesystem helpers that log failures and return a fallback value
 * (false, 0, null or an empty string) instead of throwing. It covers existence and permission
 * checks, deletion, directory creation, whole-file reads, writes with an optional timestamp,
 * copying by stream or NIO channel, folder copying and searching, and CRC32, MD5, SHA-1 and
 * SHA-256 digests. Most static overloads wrap a String or java.io.File in this class and delegate
 * to one worker, and String paths pass through Os.compatFilePath on the way. Stream copies run
 * through createOutFile, which prepares the destination, then copyStream, and finish by giving the
 * copy the source's last-modified time. Comparisons check cheap attributes before reading file
 * contents, and the only shared state is the logger and the directory filter used by recursive
 * searches.
 */
package CROSS.os.filesystem;

import CROSS.global.FmtUtils;
import CROSS.global.Os;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.apache.logging.log4j.Logger;

public class File extends java.io.File {
static final Logger LOGGER = LogInit.getLogger();

	/**
	 * String paths go through Os.compatFilePath before reaching java.io.File, while the copy
	 * constructor below takes the other file's path unchanged.
	 */
	public File(String s) {
		super(Os.compatFilePath(s));
	}
	
	public File(java.io.File f) {
		super(f.getPath());
	}
	
	/**
	 * Wraps the parent in this class so callers can chain the helpers on it; a path with no parent
	 * component still yields null.
	 */
	@Override
	public File getParentFile() {
		java.io.File parent = super.getParentFile();
		if (parent == null) return null;
		return new File(parent);
	}
	
	public final String getPathWithoutProtocol() throws MalformedURLException {
		String p = toURI().toURL().getProtocol();
		LOGGER.debug("CROSS.os.filesystem.File -- Protocol is: {}", p, Strings.shortStackTrace(10));
		if (p != null) {
			// i starts as the protocol length and is moved one past the colon, the length of the
			// protocol plus ":" that the path must start with.
			int i = p.length();
			if (i != 0) {
				p += ":";
				++i;
				String s = toString();
				LOGGER.debug("Comparing Protocol: {} with protocol area of path: {}", p, s);
				if (s.startsWith(p)) {
					LOGGER.debug("CROSS.os.filesystem.File s: {}", s);
					while (i < s.length() && (s.charAt(i) == '\\' || s.charAt(i) == '/')) {
						++i;
					}
					LOGGER.debug("CROSS.os.filesystem.File returning: {}", s.substring(i));
					return s.substring(i);
				}
			}
		}
		LOGGER.debug("CROSS.os.filesystem.File returning: {}", this.toString());
		return this.toString();
	}
	
	public final String getFileWithProtocol() throws MalformedURLException {
		return getFileWithProtocolCompatibility().replaceAll("///", "/");
	}
	
	public final String getFileWithProtocolCompatibility() throws MalformedURLException {
		String p = toURI().toURL().getProtocol() + ":";
		String s = getPathWithoutProtocol(); s = s.replaceAll("\\\\", "/");
		LOGGER.debug("s: {}\ntrace: {}", s,Strings.shortStackTrace(3));
		int u = s.indexOf(":"); --u;
		if (u > -1) {
			String sDriveChar = s.substring(u, u + 1);
			LOGGER.debug("sDriveChar: {}", sDriveChar);
			LOGGER.debug("p: {}", p);
			s = s.replaceAll(sDriveChar + "\\:", p+"///" + sDriveChar+":");	
		}
		LOGGER.debug("Returning s: {}", s);
		return s;
	}
	
	/**
	 * On Windows this returns java.io.File's result, which is false when the file already existed.
	 * Elsewhere it returns whether the file exists after rw-rw---- is applied, so an existing file
	 * also gives true.
	 */
	@Override
	public boolean createNewFile() throws IOException {
		final String perms = "rw-rw----";
		java.io.File fAbs = getAbsoluteFile();
		// An existing file is given the permissions before the create attempt; a failure here is
		// only logged.
		if (fAbs.exists() && !Os.isWindows()) {
			try {
				setPosixFilePermsNoCheck(fAbs,perms);
			} catch (IOException e) {LOGGER.warn("", e);}
		}
		boolean created = fAbs.createNewFile();
		if (Os.isWindows()) {
			return created;
		} else {
			return setPosixPerms(perms);
		}
	}
	
	/**
	 * Returns false on Windows or when the file is missing. Existence errors count as present
	 * here, so the permission change is still tried; the final check treats errors as missing, and
	 * an IOException from setting the permissions propagates.
	 */
	public final boolean setPosixPerms(String perms) throws IOException {

		if (!Os.isWindows() && safeExists(true)) {
			setPosixFilePermsNoCheck(this,perms);
			return safeExists(false);
		} else {
			return false;
		}
	}
	
	/**
	 * Any failure, including a thrown error, is logged and reported as false.
	 */
	public static final boolean createFile(String file) {
		try {
			return new File(file).createNewFile();
		} catch (Throwable e) {
			LOGGER.error("", e);
			return false;
		}
	}
	
	/**
	 * Before deleting, an existing file is made readable and writable for all users (ownerOnly
	 * false) so its permission bits do not block the delete. The result is whether the file is
	 * gone afterwards, so a file that never existed gives true, and an error in the final check
	 * counts as still present and gives false.
	 */
	public static final boolean safeDelete(java.io.File file) {
		try {
			if (safeExists(file,true)) {
				if (!file.canRead()) {
					file.setReadable(true,false);
				}
				if (!file.canWrite()) {
					file.setWritable(true, false);
				}
			}
			file.delete();
			return !safeExists(file,true);
		} catch (Throwable e) {
			LOGGER.error("", e);
			return false;
		}
	}
	
	public static final boolean safeDelete(String filename) {
		return safeDelete(new File(filename));
	}

	public final boolean safeDelete() {
		return safeDelete(this);
	}
	
	/**
	 * Delegates to safeMakeDirs, so missing parent directories are created as well.
	 */
	public static final boolean safeMakeDir(String filename) {
		return safeMakeDirs(new File(filename));
	}
	
	/**
	 * mkdir returns false when the path already exists, and the fallback existence check turns
	 * that case into true; it does not confirm that the path is a directory.
	 */
	public static final boolean safeMakeDir(java.io.File f) {
		try {
			if (f.mkdir()) return true;
			return new File(f).safeExists(false);
		} catch (Throwable e) { LOGGER.error("", e); return false; }
	}
	
	public static final boolean safeMakeDirs(String filename) {
		return safeMakeDirs(new File(filename));
	}

	/**
	 * Null gives false; mkdirs failing on an existing path is turned into true by the existence
	 * check.
	 */
	public static final boolean safeMakeDirs(java.io.File f) {
		if (f == null) return false;

		try {
			if (f.mkdirs()) return true;
			return new File(f).safeExists(false);
		} catch (Throwable e) { LOGGER.error("", e); return false; }
	}
	
	/**
	 * Any error reading the size is logged and reported as 0, the value java.io.File also gives
	 * for a missing file.
	 */
	@Override
	public final long length() {
		try {
			return super.length();
		} catch (Throwable e) {
			LOGGER.warn("", e);
			return 0;
		}
	}
	
	public static final long length(java.io.File file) {
		try {
			return file.length();
		} catch (Throwable e) {
			LOGGER.warn("", e);
			return 0;
		}
	}
	
	public static final long length(String filename) {
		return length(new java.io.File(Os.compatFilePath(filename)));
	}
	
	/**
	 * Returns null both when the path is not a listable directory and when listing throws.
	 */
	@Override
	public final java.io.File[] listFiles() {
		try {
			return super.listFiles();
		} catch (Throwable e) {
			LOGGER.error("", e);
			return null;
		}
	}
	
	@Override
	public final boolean setWritable(boolean writable, boolean ownerOnly) {
		try {
			return super.setWritable(writable,ownerOnly);
		} catch (Throwable e) {
			LOGGER.warn("", e);
			return false;
		}
	}
	
	public static final boolean setWritable(File file, boolean writable, boolean ownerOnly) {
		try {
			return file.setWritable(writable,ownerOnly);
		} catch (Throwable e) {
			LOGGER.warn("", e);
			return false;
		}
	}

	public static final boolean setWritable(String filename, boolean writable, boolean ownerOnly) {
		return setWritable(new File(filename), writable, ownerOnly);
	}

	/**
	 * Returns 0 on error, the same value java.io.File gives for a missing file, so timestamp
	 * comparisons treat unreadable and missing files alike.
	 */
	public static final long lastModified(java.io.File f) {
		try {
			return f.lastModified();
		} catch (Throwable e) { LOGGER.warn("", e); return 0; }
	}
	
	public static final long lastModified(String file) { return lastModified(new File(file)); }
	
	public static final String readEntireFileNoNull(String f, boolean dumpToLog) { return readEntireFileNoNull(new File(f), dumpToLog); }

	public static final String readEntireFileNoNull(String f) { return readEntireFileNoNull(new File(f), true); }
	
	/**
	 * Turns any failure of readEntireFile into an empty string, so an empty file and an unreadable
	 * one look the same.
	 */
	public static final String readEntireFileNoNull(java.io.File f, boolean dumpToLog) {
		String line = readEntireFile(f, dumpToLog);
		if (line == null) { return ""; }
		return line;
	}

	public static final String readEntireFileNoNull(java.io.File f) { return readEntireFileNoNull(f, true); }

	public static final String readEntireFile(String f, boolean dumpToLog) { return readEntireFile(new File(f), dumpToLog); }

	public static final String readEntireFile(String f) { return readEntireFile(new File(f), true); }

	public static final String readEntireFile(java.io.File f) { return readEntireFile(f, true); }

	/**
	 * Opens the canonical file and passes the original path, the length cast to int and dumpToLog
	 * on to Streams.readEntireInputStream. A missing file logs a warning and any other failure
	 * logs an error; both return null, and the stream is closed in finally either way.
	 */
	public static final String readEntireFile(java.io.File f, boolean dumpToLog) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f.getCanonicalFile());
			return Streams.readEntireInputStream(f.getPath(), fis, (int) f.length(), dumpToLog);

		} catch (FileNotFoundException e) {
			LOGGER.warn("", e); return null;
		} catch (Throwable e) {
			LOGGER.error("", e); return null;
		} finally {
			Streams.close(fis);
		}
	}
	
	/**
	 * Sizes the array from the channel's size when the file is opened and expects a single read to
	 * fill it. A shorter read raises an IOException inside the method, so the caller gets null, as
	 * it does for a missing file or any other error.
	 */
	public static byte[] readFileToByteArray(String fromFileName) {
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(fromFileName).getCanonicalFile());
			bis = new BufferedInputStream(fis);
			byte[] b = new byte[(int) fis.getChannel().size()];
			if (bis.read(b) != b.length) throw new IOException("Insufficient data on read.");
			return b;
		} catch (FileNotFoundException e) {
			LOGGER.warn("", e); return null;
		} catch (IOException e) {
			LOGGER.error("", e); return null;
		} catch (Throwable e) {
			LOGGER.error("", e); return null;
		} finally {
			bis = Streams.close(bis);
			fis = Streams.close(fis);
		}
	}
	
	/**
	 * Unlike readFileToByteArray, only IOException is caught here, and the size hint comes from
	 * length(), which is 0 for a missing or unreadable file.
	 */
	public static byte[] readFileToByteArray2(File f) {
	    FileInputStream fis = null;
	    try {
			fis = new FileInputStream(f.getCanonicalFile());
			return Streams.readEntireInputStreamAsBytes(f.getPath(), fis, (int)f.length(), false);
		} catch (IOException e) { LOGGER.error("", e); return null; }
	    finally { Streams.close(fis); }
	}

	public static final String readSingleLineFileNoNull(String f) { return readSingleLineFileNoNull(new File(f), false); }
	
	public static final String readSingleLineFileNoNull(File f) {
		String line = readSingleLineFile(f, false);
		if (line == null) { return ""; }
		return line;
	}

	public static final String readSingleLineFileNoNull(String f, boolean skipBlankLines) { return readSingleLineFileNoNull(new File(f), skipBlankLines); }
	
	/**
	 * Null from readSingleLineFile, meaning any read failure, becomes an empty string.
	 */
	public static final String readSingleLineFileNoNull(File f, boolean skipBlankLines) {
		String line = readSingleLineFile(f, skipBlankLines);
		if (line == null) { return ""; }
		return line;
	}

	public static final String readSingleLineFile(String f) { return readSingleLineFile(new File(f)); }
	
	public static final String readSingleLineFile(File f) {
		return readSingleLineFile(f, false);
	}

	public static final String readSingleLineFile(String f, boolean skipBlankLines) { return readSingleLineFile(new File(f), skipBlankLines); }

	/**
	 * Reads through Streams.readSingleLineInputStream with skipBlankLines passed on; any failure
	 * returns null, and the stream is closed in finally.
	 */
	public static final String readSingleLineFile(File f, boolean skipBlankLines) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f.getCanonicalFile());
			return Streams.readSingleLineInputStream(f.getPath(), fis, skipBlankLines);
		} catch (FileNotFoundException e) { LOGGER.warn("", e); return null; }
		catch (Throwable e) { LOGGER.error("", e); return null; }
		finally { Streams.close(fis); }
	}
	
	public final boolean fileMatches(java.io.File f) {
		return filesMatch(this, f);
	}

	public static final boolean filesMatch(String f, String reference) {
		return filesMatch(new File(f), new File(reference));
	}

	/**
	 * Checks the cheapest attributes first, timestamp then length, and reads both files for a
	 * CRC32 only when those agree. Each helper returns 0 on error, so two missing files count as
	 * matching.
	 */
	public static boolean filesMatch(java.io.File f, java.io.File reference) {
		if (lastModified(f) != lastModified(reference)) return false;
		if (length(f) != length(reference)) return false;
		if (GetCRC32ofFileData(f) != GetCRC32ofFileData(reference)) return false;
		return true;
	}


	/**
	 * Picks between the channel-based copyFileNIO and the stream-based instance copyFile; both
	 * take the destination as a path string.
	 */
	public static final boolean copyFile(java.io.File fileIn, String destinationFile, boolean useNIOcopyMethod) {
		if (useNIOcopyMethod) { return copyFileNIO(fileIn, destinationFile); }
		return new File(fileIn).copyFile(destinationFile);
	}
	
	public static final boolean copyFile(String fileIn, String destinationFile) {
		return new File(fileIn).copyFile(destinationFile);
	}

	/**
	 * Copies this file through createOutFile and copyStream, then gives the copy this file's
	 * timestamp. Copying onto the same path returns false before anything is touched. When this
	 * file is missing, or its existence cannot be checked, an existing destination is deleted and
	 * false is returned. A directory source returns true without copying anything.
	 */
	public final boolean copyFile(String destinationFile) {
	
		destinationFile = Os.compatFilePath(destinationFile);
		
		LOGGER.debug("Copying {} to {}\ntrace: {}", getPath(), destinationFile, Strings.shortStackTrace(4));
		if (this.equals(new File(destinationFile))) return false;
		File fileOut = new File(destinationFile);
		if (!safeExists(false)) { // if not exist as far as I know
			if (fileOut.safeExists(true)) {
				fileOut.safeDelete();
			}
			return false;
		} else { // exists
			if (this.isDirectory()) {
				return true;
			} else { // it is a file
				// createOutFile creates the parent directories and removes any existing
				// destination; null means the destination could not be prepared.
				fileOut = createOutFile(destinationFile, this.getPath());
				if (fileOut == null) return false;
				FileInputStream in = null;
				try {
					in = new FileInputStream(this.getCanonicalFile());
					// The channel size at open time is the length copyStream checks the written
					// file against.
					boolean returnCode = copyStream(in, this.getPath(), in.getChannel().size(), fileOut);
						if (returnCode) {
							try {
								// Runs only after a verified copy; a failure to set the timestamp
								// is logged, but the copy still counts as successful.
								fileOut.setLastModified(this.lastModified());
							} catch (Throwable e) {
								LOGGER.warn("Copy Process finished but file date/time incorrect!  (Copying {} to {}", this.getPath(), fileOut.getPath());
								LOGGER.warn("CRITICAL ERROR 5 During copyfile().setLastModified()", e);
							}
						}
						return returnCode;
				} catch (Throwable e) {
					LOGGER.error("Copy Process Cancelled!  (Copying {} to {}", this.getPath(), destinationFile);
					LOGGER.error("CRITICAL ERROR 4 During copyfile()", e);
					return false;
				} finally {
					in = Streams.close(in);
				}
			}
		}
	}

	/**
	 * Copies through FileChannel.transferTo and falls back to 1024-byte transfers when the bulk
	 * transfer throws or leaves the output length different from the input. A directory source
	 * returns true with nothing copied. Parent directories are created first because
	 * RandomAccessFile does not create them.
	 */
	public static final boolean copyFileNIO(java.io.File fileIn, String destinationFile) {
		
		destinationFile = Os.compatFilePath(destinationFile);
		
		LOGGER.info("Copying (NIO method) {} to {}\ntrace: {}", fileIn.getPath(), destinationFile, Strings.shortStackTrace(10));
			
		FileChannel fcIn = null;
		FileChannel fcOut = null;
		RandomAccessFile fIn = null;
		RandomAccessFile fOut = null;
		boolean returnCode = false;
		
		if (fileIn.isDirectory()){ return true; }
		File fileOut = new File(destinationFile);
		
		safeMakeDirs(fileOut.getParentFile()); // has to make pathing for NIO copy
		
		// A directory or zero-length entry at the destination, which includes a missing one, is
		// deleted. Anything still present is then removed through safeDelete, and failing to
		// remove it aborts with false.
		if (fileOut.isDirectory()) {
			fileOut.delete(); // just in case...
			LOGGER.info("CopyFile() -- File {} deleted because isDirectory() returned TRUE!", destinationFile);
		} else if (fileOut.length() == 0) {
			fileOut.delete(); // just in case...
			LOGGER.info("CopyFile() -- File {} deleted because .length() == 0!", destinationFile);
		}
		
		if (fileOut.safeExists(true)) {
			boolean bSafeDeleted = fileOut.safeDelete();
			if (!bSafeDeleted) {
				String msg = "The CROSS system does not have authority to delete the '" + destinationFile + "' file before writing to it in processing.  \n\n-> You might need to login with Administrative authority to do this procedure.\n\nCall Acme Software Co. for more information regarding this message.";
				LOGGER.error(msg);
				return false;
			}
		}
		
		try {
			
			try { // streams setup
				fIn = new RandomAccessFile(fileIn, "r");
				// Mode "rws" makes each update to the output's content or metadata be written to
				// the storage device synchronously.
				fOut = new RandomAccessFile(destinationFile, "rws");
				fcIn = fIn.getChannel();
			} catch (Throwable e) {
				LOGGER.error("Copy Process Cancelled!  (Copying {} to {}",fileIn.getPath(), destinationFile);
				LOGGER.error("CRITICAL ERROR 1 During copyfile()", e);
				return returnCode;
			}
	
			try {
				// Truncates leftover content so the length comparisons below count only bytes
				// copied now.
				fOut.setLength(0);
				fcOut = fOut.getChannel();
			} catch (Throwable e) {
				LOGGER.error("Copy Process Cancelled!  (Copying {} to {}", fileIn.getPath(), destinationFile);
				LOGGER.error("CRITICAL ERROR 2 During copyfile()", e);
				return returnCode;
			}
			
			try {
				fcIn.transferTo(0, fIn.length(), fcOut);
				if (fOut.length() != fIn.length()) {
					throw new IOException("BULK COPY FAILED 3--Now Using Alternate Copy Method...");
				}
				returnCode = true;
			} catch (Throwable e) {
				LOGGER.error("ERROR During BULK COPY 3...Retrying in BLOCK-COPY MODE  (Copying " + fileIn.getPath() + " to " + destinationFile, e);
				try {
					long blockSize = 1024;
					long len = fIn.length();
					fcIn.position(0);
					fcOut.position(0);
					// Each pass advances pos by the bytes transferTo actually moved, which may be
					// fewer than blockSize, and the loop ends when pos equals len. Example: a
					// 2500-byte file moves 1024, 1024 and then 452 bytes.
					for (long pos = 0; pos != len; pos += fcIn.transferTo(pos, blockSize, fcOut));
					if (fOut.length() == fIn.length()) {
						returnCode = true;
					} else {
						returnCode = false;
					}
				} catch (Throwable blockError) {
					LOGGER.error("CRITICAL ERROR 4 During copyfile() -- Copy Process Cancelled!  (Copying " + fileIn.getPath() + " to " + destinationFile, blockError);
					return returnCode;
				}
			}
			
		} finally {
			
			// All four handles are closed before the timestamp is set, and the timestamp is copied
			// only when returnCode is true.
			fcIn = Streams.close(fcIn);
			fIn = Streams.close(fIn);
			fcOut = Streams.close(fcOut);
			fOut = Streams.close(fOut);
		
			if (returnCode) {
				try {
					fileOut.setLastModified(fileIn.lastModified());
				} catch (Throwable e) {
					LOGGER.error("Copy Process finished but file date/time incorrect!  (Copying {} to {}", fileIn.getPath(), destinationFile);
					LOGGER.error("CRITICAL ERROR 5 During copyfile().setLastModified()", e);
				}			
			}
		}
		
		return returnCode;		
	}

	/**
	 * Copies each file into destinationFolder under its own name with the stream copy, and gives
	 * false if any copy fails. A null array is logged but leaves the result true. A separator is
	 * appended unless the folder already ends in a backslash.
	 */
	public static final boolean copyFiles(java.io.File[] files, String destinationFolder) {
		boolean returnCode = true;
		if (destinationFolder.endsWith("\\") == false) { destinationFolder += separator; }
		if (files == null) { LOGGER.error("SystemCheck.Copyfiles() failed -- files[] == null--{}", Strings.shortStackTrace(10)); }
		else {
			for (int i=0; i < files.length; ++i) { if(!new File(files[i]).copyFile(destinationFolder + files[i].getName())) returnCode = false; }
		}
		return returnCode;
	}

	/**
	 * Recursively copies a folder's contents. Subfolders appear only as the parents of copied
	 * files, which createOutFile creates, so empty ones are not reproduced. A folder that cannot
	 * be listed copies nothing and gives true.
	 */
	public static final boolean copyFolder(java.io.File folderToCopy, String destinationFolder) {
		boolean returnCode = true;
		if (destinationFolder.endsWith("\\") == false) { destinationFolder += separator; }
		java.io.File files[] = folderToCopy.listFiles();
		if (files != null) {
			for (int i=0; i < files.length; ++i) {
				if (files[i].isDirectory()) {
					if(!copyFolder(files[i], destinationFolder + files[i].getName())) returnCode = false;
				} else {
					if(!new File(files[i]).copyFile(destinationFolder + files[i].getName())) returnCode = false;
				}
			}
		}
		return returnCode;
	}
	
	/**
	 * Recursive copy that skips subfolders named BURN, WORK or SETUP in any letter case. A file is
	 * copied only when its length or timestamp differs from the destination's. A missing
	 * destination reports length 0 and timestamp 0, so it is copied unless the source also has
	 * both values at zero.
	 */
	public static final boolean copyFolderUpdatesFilesOnly(java.io.File folderToCopy, String destinationFolder, boolean deleteOnExit) {
		boolean returnCode = true;
		if (destinationFolder.endsWith("\\") == false) { destinationFolder += separator; }
		java.io.File files[] = folderToCopy.listFiles();
		if (files != null) {
			for (int i=0; i < files.length; ++i) {
				if (files[i].isDirectory()) {
					String ignoreDir = files[i].getName();
					boolean ignoreThisDir = (ignoreDir.compareToIgnoreCase("BURN") == 0 || ignoreDir.compareToIgnoreCase("WORK") == 0 || ignoreDir.compareToIgnoreCase("SETUP") == 0);
					if (!ignoreThisDir) {
						File f = new File(destinationFolder + files[i].getName());
						if (!copyFolderUpdatesFilesOnly(files[i], f.getPath(), deleteOnExit)) { returnCode = false; }
						else {
							// With deleteOnExit, each successfully copied folder is registered for
							// deletion at JVM exit after its contents have been registered.
							if (deleteOnExit) {
								try { f.deleteOnExit(); } catch (Throwable e) { LOGGER.error("", e); }
							}
						}
					}
				} else {
					File fCompare = new File(destinationFolder + files[i].getName());
					if (!(files[i].length() == fCompare.length() && files[i].lastModified() == fCompare.lastModified())) {
						File f = new File(destinationFolder + files[i].getName());
						if(!new File(files[i]).copyFile(f.getPath())) returnCode = false;
						else {
							if (deleteOnExit) {
								try { f.deleteOnExit(); } catch (Throwable e) { LOGGER.error("", e); }
							}
						}
					}
				}
			}
		}
		return returnCode;
	}

	/**
	 * True only for an existing directory. An existence error falls through to isDirectory, and a
	 * failure there gives false.
	 */
	public static final boolean pathExists(String strPath) {
		if (strPath == null) { return false; }
		File f = new File(strPath);
		try {
			if (f.safeExists(true) && f.isDirectory()) { return true; }
			else { return false; }
		}
		catch (Throwable e) { LOGGER.error("", e); }
		return false;
	}

	/**
	 * errorsDefaultTo is the answer when exists() throws, so callers choose whether an unknown
	 * state counts as present or absent. A null file is always false, and only Exception is
	 * caught.
	 */
	public static final boolean safeExists(java.io.File file, boolean errorsDefaultTo) {
		if (file == null) return false;
		try { return file.exists(); }
		catch (Exception e) { LOGGER.error("", e); return errorsDefaultTo; }
	}
	
	public static final boolean safeExists(String filename, boolean errorsDefaultTo) {
		return safeExists(new java.io.File(Os.compatFilePath(filename)), errorsDefaultTo);
	}
		
	public final boolean safeExists(boolean errorsDefaultTo) {
		return safeExists(this, errorsDefaultTo);
	}

	public final boolean safeMakeDirs() {
		return safeMakeDirs(this);
	}

	public static final long GetCRC32ofFileData(String file) {
		return new File(file).GetCRC32ofFileData();
	}
	
	public static final long GetCRC32ofFileData(java.io.File f) {
		return new File(f).GetCRC32ofFileData();
	}

	/**
	 * Feeds the CRC in 8192-byte blocks while reads fill the buffer, then adds the bytes of the
	 * first read that does not fill it and stops. It returns 0 when the file cannot be opened or
	 * read.
	 */
	public final long GetCRC32ofStream() {
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(this);
			bis = new BufferedInputStream(fis);
			byte b[] = new byte[8192];
			int len = 0;
			CRC32 crc = new CRC32();
			while ((len = bis.read(b)) == b.length) { crc.update(b); }
			if (len > 0) { crc.update(b,0,len); }
			return crc.getValue();
		} catch (FileNotFoundException fnfe) {
			LOGGER.error("", fnfe); return 0;
		} catch (IOException ioe) {
			LOGGER.error("", ioe); return 0;
		} finally {
			bis = Streams.close(bis);
			fis = Streams.close(fis);
		}
	}

	/**
	 * Delegates to Streams.getCRC32ofStream_0 with length() as the size. Open or read errors give
	 * 0, which filesMatch and identicalTo then compare like any other checksum.
	 */
	public final long GetCRC32ofFileData() {
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(this);
			bis = new BufferedInputStream(fis);
			return Streams.getCRC32ofStream_0(length(), bis);
		} catch (FileNotFoundException fnfe) {
			LOGGER.error("", fnfe); return 0;
		} catch (IOException ioe) {
			LOGGER.error("", ioe); return 0;
		} finally {
			Streams.close(bis);
			Streams.close(fis);
		}
	}
	
	/**
	 * Returns a new array one element longer, with sElement first and cmd's elements shifted up by
	 * one. For "x" and {"a","b"} the result is {"x","a","b"}; cmd must not be null.
	 */
	public static String[] insertElements(String sElement, String[] cmd) {
		String[] cmdAry2 = new String[cmd.length + 1];
		for (int i = 0; i < cmd.length; i++) {
			cmdAry2[i + 1] = cmd[i];
		}
		cmdAry2[0] = sElement;		
		return cmdAry2;
	}
	
	/**
	 * Asks Swing's FileSystemView for the name the platform shell shows for the file.
	 */
	public static String getSystemDisplayName(java.io.File f) {
		FileSystemView v = FileSystemView.getFileSystemView();
		return v.getSystemDisplayName(f);	
	}
	
	/**
	 * Runs the command interpreter from Os.getComSpec with a quoted dir command and reads only the
	 * first output line. A line such as " Volume in drive C is DATA" matches, and stripping the
	 * prefix leaves "DATA". A label with spaces is cut at the first space, because the pattern
	 * allows only word characters and punctuation. Every other outcome, including no process, no
	 * label, no output or any error, returns an empty string.
	 */
	public static String getVolLabel(File f) {
		try {
			String[] cmdary = new String[6];
			cmdary[0] = Os.getComSpec();
			cmdary[1] = "/D";
			cmdary[2] = "/E:ON";
			cmdary[3] = "/S";
			cmdary[4] = "/C";
			cmdary[5] = "\"dir " + f.getPath() + "\""; // must quote to handle spaces in path
			Process process = Os.runtimeExec0(cmdary, 5000, false);
			if (process == null) {
				return "";
			} else {
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				try {
					String volume = br.readLine();
					Matcher match = Pattern.compile("(\\s)*Volume in drive \\w is (\\w|\\p{Punct})*").matcher(volume);
					boolean bVolume = match.find();
					if (bVolume) {
						volume = volume.substring(match.start(), match.end());
						volume = volume.replaceAll("(\\s)*Volume in drive \\w is ", "");
						return volume;
					} else {
						bVolume = Pattern.compile("Volume in drive \\w has no label").matcher(volume).find();
						if (bVolume) {
							return "";
						} else {
							return "";
						}
					}
				} catch (Throwable e) { return ""; }
				finally {
					br = Streams.close(br);
					// The process is destroyed after its first line is read, whether or not it has
					// finished.
					process.destroy();
				}
			}
		} catch (Throwable e) {
			return "";
		}
	}
	
	public static boolean copyFileWithShutdownOption (String fMaster, String dest, boolean canShutdown, IElevateCaller ec) {
		return copyFileWithShutdownOption(new File(fMaster), new File(dest), canShutdown, ec);
	}

	/**
	 * A missing source returns false at once; otherwise the copy is retried until it succeeds,
	 * calling Threading.mesleep(500, false, true) after each failure. Failures one to four call
	 * App0.terminateCROSSLibraryInstancesExcludingMyElevator with this instance's id. From the
	 * fifth on, i++ > 3 holds: Os.taskkill_ElevateIfNeeded is called with the destination's name,
	 * and the method gives up if Threading.isShuttingDown is true. A true result from the sleep
	 * also ends it. On either exit, canShutdown decides whether the app exits with code 0 before
	 * false is returned.
	 */
	public static boolean copyFileWithShutdownOption (File fMaster, File dest, boolean canShutdown, IElevateCaller ec) {
		if (!fMaster.safeExists(false)) { return false; }
		int i = 0;
		LOGGER.debug("debug 1--{}", Strings.shortStackTrace(10));
		while(!fMaster.copyFile(dest.getPath())) {
		LOGGER.debug("debug 2");
			if (i++ > 3) {
		LOGGER.debug("debug 3a");
				Os.taskkill_ElevateIfNeeded(dest.getName(),ec, true);
				if (Threading.isShuttingDown()) {
					if (canShutdown) {
		LOGGER.debug("debug 4 (1)");
						App0.getApp().exit(0);
					}
					return false;
				}
			} else { // kill the other library instances, sparing my elevator
		LOGGER.debug("debug 3b");
				App0.terminateCROSSLibraryInstancesExcludingMyElevator(App0.getMyInstanceID());
			}
	
		LOGGER.debug("debug 4 (2)");
			if (Threading.mesleep(500,false,true)) {
		LOGGER.debug("debug 5");
				if (canShutdown) { App0.getApp().exit(0); }
				return false;
			}
		}
		LOGGER.debug("COPY SUCCESS! (6)");
		// copy success
		return true;
	}

	/**
	 * Returns the folders, not the files, under searchRoot that directly contain a file whose name
	 * equals matchFilename ignoring case, searching depth-first. Each folder appears at most once.
	 * Example: searching /a for "x.txt" with /a/b/x.txt and /a/c/X.TXT gives /a/b and /a/c in
	 * listFiles order. Null rather than an empty vector means no match, an unlistable root or an
	 * error.
	 */
	public static Vector<java.io.File> findFilesByNameMatch(java.io.File searchRoot, String matchFilename) {
		Vector<java.io.File> foldersFileLocatedIn = new Vector<java.io.File>();
		try {
			java.io.File[] f = searchRoot.listFiles();
			if (f == null) return null;
			for (int i = 0; i < f.length; i++) {
				if (f[i].isDirectory()) {
					Vector<java.io.File> subfind = findFilesByNameMatch(f[i],matchFilename);
					if (subfind == null || subfind.size() <= 0) {
						// do nothing
					} else {
						for (int subIndex = 0; subIndex < subfind.size(); subIndex++) {
							foldersFileLocatedIn.add(subfind.elementAt(subIndex));
						}
					}
				} else {
					if (f[i].getName().compareToIgnoreCase(matchFilename) == 0) {
						if (!foldersFileLocatedIn.contains(searchRoot)) {
							LOGGER.debug("FOUND {} in {}", matchFilename, searchRoot);
							foldersFileLocatedIn.add(searchRoot);
						}
					}
				}
			}
			if (foldersFileLocatedIn.size() <= 0) {
				LOGGER.debug("NO ENTRIES FOUND WHILE Searching: {} for {}", searchRoot, matchFilename);				
				return null;
			} else {
				return foldersFileLocatedIn;
			}
		} catch (Throwable e) {
			LOGGER.error("EXCEPTION DURING Searching: {} for {}", searchRoot, matchFilename);
			LOGGER.error("", e);
			return null;
		}
	}
	
	/**
	 * True only for an existing regular file; a directory or a failed check gives false.
	 */
	public static final boolean fileExists(String strFileName) {
		File f = new File(strFileName);
		if (safeExists(f,false)) {
			try {
				if (f.isFile()) { return true; }
				else { return false; }
			}
			catch (Throwable e) { LOGGER.error("", e); }
		}
		return false;
	}
	
	/**
	 * Deletes depth-first: each subdirectory's entries are removed before the subdirectory, and
	 * dir itself goes last, because a directory must be empty to delete. files is expected to be
	 * dir's own listing, and a null array deletes only dir.
	 */
	public static final void deleteDirAndFiles(File dir, java.io.File[] files) {
		if (files != null) {
			for (int i=0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirAndFiles(new File(files[i]), files[i].listFiles());
				} else {
					safeDelete(files[i]);
				}
			}
		}		
		dir.safeDelete();
	}
	
	/**
	 * Copies the whole stream to toFile and flushes the buffer before the fsync, so every byte
	 * reaches the OS before it is forced to disk. The parent directory must already exist, and the
	 * input stream is left open. SyncFailedException is caught before IOException, its superclass,
	 * so a failed sync only returns false; other I/O errors also show a Swing dialog when
	 * valueName is non-empty. With a timestamp, success also needs setLastModified to work, and
	 * the current timestamp is logged if it fails.
	 */
	public static final boolean writeToFile(String valueName, File toFile, InputStream stream, Long timestamp) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			try {
				fos = new FileOutputStream(toFile);
				bos = new BufferedOutputStream(fos);
				
				ByteStreams.copy(stream, bos);
				bos.flush();
						
				fos.getFD().sync(); // synchronous
			} finally {
				bos = Streams.close(bos);
				fos = Streams.close(fos);
			}
		} catch (SyncFailedException e) { LOGGER.warn("", e); return false; }
		catch (IOException e) { LOGGER.error("", e);
			if (valueName != null && valueName.length() != 0) {
				SwingUtils.showMessageDialog(null, // parent component
					null,
					"The system was unable to save your setting.\n\n" +
					"This may be caused by a system configuration problem.\n" +
					"Downloading a new update of CROSS Library may fix this problem if it is a Windows permissions problem.\n\n" +
					"Filename: " + toFile.getPath() + "\n\n" +
					"You may call Acme Software Co. (1-800-555-0100 x2) for further help regarding this message.",
					"Error saving setting: " + valueName,
					JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		if (timestamp == null) return true;
		if (!toFile.setLastModified(timestamp)) {
			Date d = FmtUtils.toDate(lastModified(toFile));
			if (d != null) {
				LOGGER.warn("ERROR Setting File lastModified for {} lastModified={}", toFile.getAbsolutePath(), FmtUtils.getLenientDateFormatter(null).format(d));
			} else {
				LOGGER.error("ERROR getting date of existing file in order to SET File lastModified on {}", toFile.getAbsolutePath());
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Writes data in the platform default charset through OutputStreamWriter, without an fsync,
	 * and returns nothing. Any failure is logged and, for a non-empty valueName, shown in a dialog
	 * that includes the data.
	 */
	public static final void writeToFile(String valueName, File f, String data) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			try {
				fos = new FileOutputStream(f);
				osw = new OutputStreamWriter(fos);
				osw.write(data);
				osw.flush();
			} finally {
				osw = Streams.close(osw);
				fos = Streams.close(fos);
			}
		}
		catch (Throwable e) { LOGGER.error("", e);
			if (valueName != null && valueName.length() != 0) {
					SwingUtils.showMessageDialog(null, // parent component
						null,
						"The system was unable to save your setting.\n\n" +
						"This may be caused by a system configuration problem.\n" +
						"Downloading a new update of CROSS Library may fix this problem if it is a Windows permissions problem.\n\n" +
						"Filename: " + f.getPath() + "\n" +
						"Value: " + data + "\n\n" +
						"You may call Acme Software Co. (1-800-555-0100 x2) for further help regarding this message.",
						"Error saving setting: " + valueName,
						JOptionPane.ERROR_MESSAGE);
			}			
		}
	}
	
	/**
	 * Unlike the stream variant, this creates parent directories and deletes a directory or
	 * zero-length file at the target before writing. The bytes are then flushed and synced, the
	 * timestamp is handled the same way, and no dialog is shown on failure.
	 */
	public static boolean writeToFile(byte[] data, File toFile, Long timestamp) {
		FileOutputStream fos = null;
		try {
			safeMakeDirs(toFile.getParentFile());
			if (toFile.isDirectory()) {
				toFile.delete(); // just in case...
			} else if (toFile.length() == 0) {
				toFile.delete(); // just in case...
			}
			fos = new FileOutputStream(toFile);
			fos.write(data);
			fos.flush();
			fos.getFD().sync(); // synchronous
		} catch (SyncFailedException e) { LOGGER.warn("", e); return false; }
		catch (IOException e) { LOGGER.error("", e); return false; }
		finally { fos = Streams.close(fos); }
		if (timestamp == null) return true;
		if (!toFile.setLastModified(timestamp)) {
			Date d = FmtUtils.toDate(lastModified(toFile));
			if (d != null) {
				LOGGER.warn("ERROR Setting File lastModified for {} lastModified={}", toFile.getAbsolutePath(), FmtUtils.getLenientDateFormatter(null).format(d));
			} else {
				LOGGER.error("ERROR getting date of existing file in order to SET Unzipped File lastModified on {}", toFile.getAbsolutePath());
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Instance form of safeMakeDir: a path that already exists counts as success.
	 */
	public boolean safeMakeDir() {
		try {
			if (super.mkdir()) { return true; }
			else { return safeExists(false); }
		} catch (Throwable e) { LOGGER.error("", e); return false; }
	}
	
	/**
	 * Hex-encodes the digest from calculateHash; the Slow variants give the same digest but read
	 * one byte per call.
	 */
	public String getMD5() throws NoSuchAlgorithmException, Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return Strings.byteArray2Hex(calculateHash(md5));
	}
	
	public String getMD5Slow() throws NoSuchAlgorithmException, Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return Strings.byteArray2Hex(calculateHashSlow(md5));
	}
	
	public String getSHA1() throws NoSuchAlgorithmException, Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		return Strings.byteArray2Hex(calculateHash(sha1));
	}
	
	public String getSHA1Slow() throws NoSuchAlgorithmException, Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		return Strings.byteArray2Hex(calculateHashSlow(sha1));
	}
	
	/**
	 * Checks in rising cost: existence, length, CRC32, then SHA-256. Missing or unreadable files
	 * give 0 for length and CRC and an empty SHA-256 string, so two missing files are reported
	 * identical.
	 */
	public boolean identicalTo(File in) {
		if (in == null) return false;
		
		if (safeExists(false) != in.safeExists(false)) return false;
		if (length() != in.length()) return false;
		if (GetCRC32ofFileData() != in.GetCRC32ofFileData()) return false;
		try {
			if (getSHA256().equals(in.getSHA256())) return true;
			return false;
		} catch (Exception ex) { LOGGER.warn("bad checksum", ex); return false; }
	}
	
	/**
	 * Any failure, from the algorithm lookup or from the read, returns an empty string instead of
	 * a hash.
	 */
	public String getSHA256() {
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			return Strings.byteArray2Hex(calculateHash(sha256));
		} catch (Exception e) { return ""; }
	}

	/**
	 * Reads through a DigestInputStream so each byte updates the digest as it passes. The stream
	 * is opened by path before the try, so a failure to open it propagates to the caller.
	 */
	public byte[] calculateHashSlow(MessageDigest algorithm) throws Exception {
	    FileInputStream fis = new FileInputStream(super.getPath());
	    BufferedInputStream bis = new BufferedInputStream(fis);
	    DigestInputStream dis = new DigestInputStream(bis, algorithm);
	    
	    try {
	    	while (dis.read() != -1) ; //empty loop to clear the data
	    	return algorithm.digest();
	    } finally {
		    dis = (DigestInputStream) Streams.close(dis);
		    bis = Streams.close(bis);
		    fis = Streams.close(fis);
	    }
	}

	/**
	 * Gives the same digest as calculateHashSlow but reads 8192 bytes per call. The bytes in b are
	 * discarded because the DigestInputStream has already fed them to the algorithm, and digest()
	 * resets the MessageDigest.
	 */
	public byte[] calculateHash(MessageDigest algorithm) throws Exception {
	    FileInputStream fis = new FileInputStream(super.getPath());
	    BufferedInputStream bis = new BufferedInputStream(fis);
	    DigestInputStream dis = new DigestInputStream(bis, algorithm);
	    
	    try {
	    	byte[] b = new byte[8192];
	    	while (dis.read(b) != -1) ; //empty loop to clear the data
	    	return algorithm.digest();
	    } finally {
		    dis = (DigestInputStream) Streams.close(dis);
		    bis = Streams.close(bis);
		    fis = Streams.close(fis);
	    }
	}

	/**
	 * Returns this path relative to the application directory with its leading backslash kept, or
	 * null when the path is outside it; case is ignored. Example: app path "C:\App" becomes
	 * "c:\app\" of length 7, and "C:\App\sub\x.txt" yields substring(6) = "\sub\x.txt".
	 */
	public String unrootFromAppPath() {
		String s = App0.getMyExePathEXPANDED().toLowerCase();
		if (!s.endsWith("\\")) { s+="\\"; }
		LOGGER.debug("Attempting to unroot {} from {}",this.getPath(), s);
		if (this.getPath().toLowerCase().startsWith(s)) { return this.getPath().substring(s.length() - 1); }
		else return null;
	}
	
    /**
     * Adds the files under this directory that pass filter to the given list, creating a new list
     * when files is null, and returns that list. With a null filter only regular files are
     * collected.
     */
    public final ArrayList<java.io.File> findFiles(FileFilter filter, ArrayList<java.io.File> files) {
    	return findFilesMatching(this,filter,files);
    }

    /**
     * Adds dir's own matches first, then recurses into each subdirectory found by fDirs whether or
     * not the filter accepts directories, so the list fills in preorder. A start that is not a
     * directory returns the list unchanged.
     */
    private static final ArrayList<java.io.File> findFilesMatching(java.io.File dir, FileFilter filter, ArrayList<java.io.File> files) {
        if (files == null) files = new ArrayList<>();
        if (filter == null) filter = new FileFilter() {
				@Override
				public boolean accept(java.io.File f) {
					if (f.isFile()) return true;
					return false;
				}
        	};
        if (!dir.isDirectory()) return files;
        java.io.File matching[] = dir.listFiles(filter);
		if (matching != null) {
			// Grows the list once for the whole batch rather than once per element.
			files.ensureCapacity(files.size() + matching.length);
			for (int i = 0; i < matching.length; ++i) { files.add(matching[i]); }
		}
		matching = dir.listFiles(fDirs);
		if (matching != null) {
			for (int i = 0; i < matching.length; ++i) { findFilesMatching(matching[i],filter,files); }
		}
		return files;
    }

    /**
     * Shared, stateless filter that selects subdirectories for recursion and logs each one it
     * accepts.
     */
    private static FileFilter fDirs = new FileFilter() { @Override public boolean accept(java.io.File f) {
    	if (f.isDirectory()) LOGGER.debug("Accepting from dir: {}\ntrace: {}", f.getPath(), Strings.shortStackTrace(5));
    	return f.isDirectory(); }
    };
	
	/**
	 * Same rule as unrootFromAppPath but relative to this path. With this = "C:\Data" and f =
	 * "c:\data\x\y", s becomes "c:\data\" of length 8 and the result is "\x\y".
	 */
	public String unrootDescendant(java.io.File f) {
		String s = this.getPath().toLowerCase();
		if (!s.endsWith("\\")) { s+="\\"; }
		LOGGER.debug("Attempting to unroot {} from {}",f.getPath(), s);
		if (f.getPath().toLowerCase().startsWith(s)) { return f.getPath().substring(s.length() - 1); }
		else return null;
	}
	
	/**
	 * Tries baseFileName+ext, then baseFileName_0+ext, _1 and so on, deleting and recreating each
	 * candidate, and returns the first that exists afterwards. An earlier file with that name that
	 * could be deleted is replaced by an empty one. Example: /tmp, "work", ".tmp" tries
	 * /tmp/work.tmp, then /tmp/work_0.tmp; ext must carry its own dot.
	 */
	public static File getUniqueWorkFile(File dir, String baseFileName, String ext) throws IOException {
		File f = new File(dir.getPath() + separator + baseFileName + ext);
		for (int i = 0; i < Integer.MAX_VALUE; ++i) {
			f.safeDelete();
			createFile(f.getPath());
			if (f.safeExists(false)) return f;
			f = new File(dir.getPath() + separator + baseFileName + "_" + Integer.toString(i) + ext);
		}
		throw new IllegalArgumentException("unable to create work file!");
	}
	
	/**
	 * Requires an existing source and loosens its read and write bits. It deletes any destination
	 * first, because renameTo may refuse to overwrite on some platforms, and then renames.
	 * Permission failures are only logged, and a missing source returns false without touching
	 * dest.
	 */
	public boolean safeRenameTo(File dest) {
		try {
			if (!safeExists(true)) {
				LOGGER.warn("File to rename DOES NOT EXIST!--{}", Strings.shortStackTrace(10));
				return false;
			}
			if (!canRead()) setReadable(true,false);
			if (!canWrite()) setWritable(true,false);
		} catch (Throwable e) { LOGGER.warn("", e); }
		
		safeDelete(dest);
		

		boolean renamed = false;
		try {
			renamed = super.renameTo(dest);
		} catch (Exception e) {
			LOGGER.error("", e);
		} catch (Throwable e) {
			LOGGER.warn("", e);
		}
		try {
			// Success needs the rename itself to succeed and the destination to exist after it.
			return renamed && safeExists(dest, false);
		} catch (Throwable e) {
			LOGGER.error("", e);
			return false;
		}
	}
	
	/**
	 * Applies a symbolic string such as "rw-rw----" with no existence check;
	 * Files.setPosixFilePermissions throws UnsupportedOperationException on file systems without
	 * POSIX attributes.
	 */
	private void setPosixFilePermsNoCheck(java.io.File fAbs, String perms) throws IOException {
		Set<PosixFilePermission> permsSet = PosixFilePermissions.fromString(perms);
		Files.setPosixFilePermissions(fAbs.toPath(), permsSet);
	}
	
	/**
	 * Prepares a copy destination and returns it as a canonical File, or null when the path cannot
	 * be resolved or an existing file cannot be deleted. Parent directories are created, and a
	 * directory or empty file at the path is removed. Anything still present is deleted with
	 * safeDelete, and the new empty file is then made through this class's createNewFile, whose
	 * failure is only logged.
	 */
	public static File createOutFile(String destinationFile, String fromPath) {
		File fileOut;
		try {
			fileOut = new File(new File(destinationFile).getCanonicalPath());
		} catch (IOException ex) {
			LOGGER.error(" -- Copy Process Cancelled!  (Copying {} to {}", fromPath, destinationFile);
			LOGGER.error("CRITICAL ERROR RESOLVING DESTINATION PATH During copyfile()", ex);
			return null;
		}
	
		// CREATE DIR / SETUP
		safeMakeDirs(fileOut.getParentFile());
		
		if (fileOut.safeExists(true)) {
			if (fileOut.isDirectory()) {
				fileOut.safeDelete(); // just in case...
				LOGGER.info("CopyFile() -- File {} deleted because isDirectory() returned TRUE!\ntrace: {}", destinationFile, Strings.shortStackTrace(10));
			} else if (fileOut.length() == 0) {
				fileOut.safeDelete(); // just in case...
				LOGGER.info("CopyFile() -- File {} deleted because .length() == 0!\ntrace: {}", destinationFile, Strings.shortStackTrace(10));
			}
		}
		
		LOGGER.info("Before .exists() call...");
		if (fileOut.safeExists(false)) {
			boolean bSafeDeleted = fileOut.safeDelete();
			if (!bSafeDeleted) {
				String msg = "The CROSS system does not have authority (or access) to delete the '" + destinationFile + "' file before writing to it in processing.  \n\n-> You might need to login with Administrative authority to do this procedure.\n\nCall Acme Software Co. for more information regarding this message.";
				LOGGER.error(msg);
				return null;
			}
		}
		
		System.gc();
		
		try {
			fileOut.createNewFile();
		} catch (Throwable e) {
			LOGGER.warn("ERROR During copyfile() -- (NOT A FAILURE--IGNORED)...  (Copying {} to {}", fromPath, destinationFile, e);
		}
	
		return fileOut;
	}
	
	/**
	 * Copies in 4096-byte reads until a read returns less than 1. The buffered output is then
	 * flushed so the file length includes every byte before it is compared with inLen, and an
	 * inLen of -1 skips that check. Example: with inLen 10000 the copy succeeds only if
	 * fileOut.length() is then 10000. Closing bis also closes the caller's input stream.
	 */
	public static boolean copyStream(InputStream in, String inPathName, long inLen, File fileOut) {
		boolean returnCode = false;
			FileOutputStream out = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
	
			try {
				out = new FileOutputStream(fileOut);
				bis = new BufferedInputStream(in);
				bos = new BufferedOutputStream(out);
				
				byte[] b = new byte[4096];
				long pos = 0;
				while (true) {
					int dataLen = bis.read(b,0,b.length);
					if (dataLen < 1) {
						bos.flush();
						if (inLen == -1) { returnCode = true; }
						else {
							if (fileOut.length() != inLen) { returnCode = false; }
							else { returnCode = true; }
						}
						break;
					}
					bos.write(b, 0, dataLen);
				}
			} catch (Throwable e) {
				LOGGER.error("Copy Process Cancelled!  (Copying {} to {}", inPathName, fileOut.getPath());
				LOGGER.error("CRITICAL ERROR 4 During copyfile()", e);
				return false;
			} finally {
		
				bos = Streams.close(bos);
				out = Streams.close(out);
				bis = Streams.close(bis);
			}
		return returnCode;
	}
}
