package CROSS.global;

import CROSS.log.LogInit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class FmtUtils {
	static final Logger LOGGER = LogInit.getLogger();											// $codepro.audit.disable
																											// debuggingCode
	private static final ThreadLocal<ConcurrentHashMap<String, SimpleDateFormat>> tldfMap = new ThreadLocal<ConcurrentHashMap<String, SimpleDateFormat>>() {
		@Override
		protected ConcurrentHashMap<String, SimpleDateFormat> initialValue() {
			return new ConcurrentHashMap<>();
		}
	};

	public static Date toDate(final long in) {
		// Zero is treated as "no date" and yields null, not the epoch.
		if (in == 0L)
			return null;
		try {
			return new Date(in);
		} catch (final Throwable e) {
			LOGGER.warn("", e);
			return null;
		}
	}

	/**
	 * @see org.apache.commons.lang.time.FastDateFormat
	 */
	public static SimpleDateFormat getLenientDateFormatter(String fmt) {
		// A null or empty pattern falls back to the default pattern, so it shares one cache entry.
		fmt = defaultDateTimeFmt(fmt).intern();
		SimpleDateFormat df;
		if ((df = tldfMap.get().get(fmt)) == null) {
			df = new SimpleDateFormat(fmt);
			df.setLenient(true);
			tldfMap.get().put(fmt, df);
		}
		return df;
	}

	public static Date dateParse(final String in, String fmt) {
		fmt = defaultDateTimeFmt(fmt).intern();
		SimpleDateFormat df;
		try {
			// Parsing is strict, so a field out of its range fails the pattern instead of rolling
			// over into a wrong date.
			df = (SimpleDateFormat) getLenientDateFormatter(fmt).clone();
			df.setLenient(false);
			return (Date) df.parseObject(in); // returns the date (note: throws
															// ParseException, not null)
		} catch (final Throwable e) {
			// On failure, retries with slashes turned into dashes, e.g. "yyyy/MM/dd" becomes
			// "yyyy-MM-dd", so both separators parse.
			df = (SimpleDateFormat) getLenientDateFormatter(fmt.replaceAll("/", "-")).clone();
			df.setLenient(false);
			try {
				return (Date) df.parseObject(in); // returns the date (note: throws
																// ParseException, not null)
			} catch (final Throwable e2) {
			}
		}

		return null; // invalid
	}

	private static String defaultDateTimeFmt(final String fmt) {
		return fmt == null || fmt.length() == 0 ? "MM/dd/yy HH:mm:ss.SSS z" : fmt;
	}

	/**
	 * Tries patterns from most to least specific; strict parsing lets an earlier pattern pass on
	 * input meant for a later one, such as 12/25/2020 on yyyy/MM/dd. Null or unparseable input
	 * yields the current time, never null.
	 */
	public static Date dateParse(final String in) {
		if (in == null)
			return new Date();
		Date d = null;
		if ((d = dateParse(in, "yyyy/MM/dd HH:mm:ss, z")) != null)
			return d;
		else if ((d = dateParse(in, "yyyy/MM/dd HH:mm:ss z")) != null)
			return d;
		else if ((d = dateParse(in, "d MMM yyyy HH:mm:ss z")) != null)
			return d;
		else if ((d = dateParse(in, "yyyy/MM/dd")) != null)
			return d;
		else if ((d = dateParse(in, "MM/dd/yyyy")) != null)
			return d;
		else if ((d = dateParse(in, "MM/dd/yy")) != null)
			return d;
		else if ((d = dateParse(in, "dd/MM/yy")) != null)
			return d;
		return new Date(); // gone completely mad...
	}

	public static String trimTrailing(final String in, final String trim) {
		// Case-sensitive suffix match; a trim longer than in gives a negative offset, which
		// regionMatches rejects.
		if (in.regionMatches(false, (in.length() - trim.length()), trim, 0, trim.length()))
			return in.substring(0, (in.length() - trim.length()));
		else
			return in;
	}
}
