/*
 * Static helpers for building Windows command lines and doing small string chores. quoteIfNeeded
 * and quoteIfNeeded_CLI decide per argument whether to wrap it in double quotes, using
 * containsWindowsSpecialChars, and optionally escape inner quotes through windowsEscapeQuoting.
 * The aryToStringWithProperQuoting methods join arguments with single spaces. The
 * wrapWithComspecCall variants feed that joined text into a seven-element cmd.exe call. The rest
 * covers hex output, quote stripping, trimming and short stack traces, with no shared mutable
 * state.
 */
package CROSS.global;

import CROSS.os.filesystem.File;

import java.util.Formatter;
import java.util.regex.Pattern;

public class Strings {

  public static boolean isQuoted(String in) {
    if (in == null) {
      return false;
    }

    if ((in.startsWith("\"")) && (in.endsWith("\""))) {
      return true;
    }

    return false;
  }

  public static boolean isEscapeQuoted(String in) {
    if (in == null) {
      return false;
    }

    if ((in.startsWith("\\\"")) && (in.endsWith("\\\""))) {
      return true;
    }

    return false;
  }

  /**
   * Returns "" for null, and returns text unchanged if it is already quoted, is escape-quoted when
   * allowed, or holds none of the special characters. Otherwise it wraps the text in quotes, and
   * when allowEscapeQuotes is set each inner quote becomes \" first.
   */
  public static String quoteIfNeeded(String in, boolean allowEscapeQuotes) {
    if (in == null) {
      return "";
    }

    if (isQuoted(in)) {
      return in;
    }

    if ((allowEscapeQuotes) && (isEscapeQuoted(in))) {
      return in;
    }

    if (isQuoted(in)) {
      return in;
    }

    if (!containsWindowsSpecialChars(in)) {
      return in;
    }

    if (allowEscapeQuotes) {
      return "\"" + windowsEscapeQuoting(in) + "\"";
    }
    return "\"" + in + "\"";
  }

  /**
   * Wraps the text in escaped quotes, so x becomes \"x\"; it does not check whether the text is
   * already quoted.
   */
  public static String quoteEscaped(String in)
  {
    return "\\\"" + in + "\\\"";
  }

  /**
   * Like quoteIfNeeded, but it tolerates name=value forms, so that an "=" or a quoted value does
   * not by itself force quoting.
   */
  public static String quoteIfNeeded_CLI(String in, boolean allowEscapeQuotes) {
    if (in == null) {
      return "";
    }

    if (isQuoted(in)) {
      return in;
    }

    if ((allowEscapeQuotes) && (isEscapeQuoted(in))) {
      return in;
    }

    // The first quoted span is removed before the check, so --opt="a b" reduces to --opt=. Spaces
    // inside that value then do not trigger quoting, and the argument is returned as written.
    int iStart = in.indexOf("\"");
    if (iStart > -1) {
      int iStop = in.indexOf("\"", iStart + 1);
      if (iStop > iStart) {
        String work = in.substring(0, iStart) + in.substring(iStop + 1);
        // Splitting on "=" and joining the trimmed pieces drops the "=" and any spaces around it.
        // For example, "a = b" yields "ab", which has no special characters.
        String[] sSegments = Strings.pad4split(work).split("=");

        StringBuilder sb = new StringBuilder(30);
        for (int i = 0; i < sSegments.length; i++) {
          sb.append(sSegments[i].trim());
        }

        if (!containsWindowsSpecialChars(sb.toString()))
        {
          return in;
        }
      }
    }

    // Without this check, a plain key=value would be quoted, because "=" is in the special list.
    iStart = in.indexOf("=");
    if (iStart > -1)
    {
      String[] sSegments = Strings.pad4split(in).split("=");

      StringBuilder sb = new StringBuilder(30);
      for (int i = 0; i < sSegments.length; i++) {
        sb.append(sSegments[i].trim());
      }
      if (!containsWindowsSpecialChars(sb.toString()))
      {
        return in;
      }
    }

    if (!containsWindowsSpecialChars(in)) {
      return in;
    }

    if (allowEscapeQuotes) {
      return "\"" + windowsEscapeQuoting(in) + "\"";
    }
    return "\"" + in + "\"";
  }

  public static String quoteIfNotQuoted(String in)
  {
    if (in == null) {
      return "";
    }

    if (isQuoted(in)) {
      return in;
    }

    return "\"" + in + "\"";
  }

  /**
   * Joins the arguments with one space between them and none at the end, quoting each through
   * quoteIfNeeded; a null array gives "".
   */
  public static String aryToStringWithProperQuoting(String[] cmdary, boolean allowEscapeQuotes)
  {
    if (cmdary == null) return ""; 
    StringBuilder s = new StringBuilder();
    int last = cmdary.length - 1;
    for (int i = 0; i < cmdary.length; i++) {
      s.append(quoteIfNeeded(cmdary[i], allowEscapeQuotes)).append(i != last ? " " : "");
    }
    return s.toString();
  }

  public static String aryToStringWithProperQuoting_CLI(String[] cmdary, boolean allowEscapeQuotes)
  {
    if (cmdary == null) return ""; 
    StringBuilder s = new StringBuilder();
    int last = cmdary.length - 1;
    for (int i = 0; i < cmdary.length; i++) {
      s.append(quoteIfNeeded_CLI(cmdary[i], allowEscapeQuotes)).append(i != last ? " " : "");
    }
    return s.toString();
  }

  /**
   * Returns cmd untouched if its first element mentions cmd.exe, and throws if cmd is empty.
   * Otherwise it returns the comspec, the switches /D /E:ON /V:ON /S /C, and one quoted command
   * string.
   */
  public static String[] wrapWithComspecCall(String[] cmd, boolean allowEscapeQuotes, boolean runInLocationOtherThanDefaultFolder)
  {
    if (cmd[0].toLowerCase().contains("cmd.exe")) {
      return cmd;
    }

    String launchFolder = Os.getSystemDrive();

    // The SYSTEM32 path is only probed: when it exists the folder used is the Windows directory
    // itself, and otherwise the SYSTEM32 path is kept.
    if (runInLocationOtherThanDefaultFolder) {
      launchFolder = Os.getWinDir() + "\\SYSTEM32\\";
      if (File.safeExists(launchFolder, false)) {
        launchFolder = Os.getWinDir();
      }

    }

    String[] cmdary2 = new String[7];
    cmdary2[0] = Os.getComSpec();
    cmdary2[1] = "/D";
    cmdary2[2] = "/E:ON";
    cmdary2[3] = "/V:ON";
    cmdary2[4] = "/S";
    cmdary2[5] = "/C";

    // The first two characters switch drives, so a folder of C:\Windows gives C:&CD
    // C:\Windows&<args>. The launch folder must therefore have at least two characters.
    String work = launchFolder.substring(0, 2) + "&" + (
      runInLocationOtherThanDefaultFolder ? "CD " + launchFolder + "&" : "") + 
      aryToStringWithProperQuoting_CLI(cmd, allowEscapeQuotes);

    cmdary2[6] = ("\"" + (allowEscapeQuotes ? windowsEscapeQuoting(work) : work) + "\"");
    return cmdary2;
  }

  /**
   * Same layout as wrapWithComspecCall, but the command runs without the drive switch or CD
   * prefix.
   */
  public static String[] wrapWithComspecCall_ForREG(String[] cmd, boolean allowEscapeQuotes)
  {
    if (cmd[0].toLowerCase().contains("cmd.exe")) {
      return cmd;
    }

    String[] cmdary2 = new String[7];
    cmdary2[0] = Os.getComSpec();
    cmdary2[1] = "/D";
    cmdary2[2] = "/E:ON";
    cmdary2[3] = "/V:ON";
    cmdary2[4] = "/S";
    cmdary2[5] = "/C";

    String work = aryToStringWithProperQuoting_CLI(cmd, allowEscapeQuotes);

    cmdary2[6] = ("\"" + (allowEscapeQuotes ? windowsEscapeQuoting(work) : work) + "\"");
    return cmdary2;
  }

  /**
   * Same as wrapWithComspecCall, except that the final command string is not wrapped in an outer
   * pair of quotes.
   */
  public static String[] wrapWithComspecCall_NOQUOTE_CMD(String[] cmd, boolean allowEscapeQuotes, boolean runInLocationOtherThanDefaultFolder)
  {
    if (cmd[0].toLowerCase().contains("cmd.exe")) {
      return cmd;
    }

    String launchFolder = Os.getSystemDrive();

    if (runInLocationOtherThanDefaultFolder) {
      launchFolder = Os.getWinDir() + "\\SYSTEM32\\";
      if (File.safeExists(launchFolder, false)) {
        launchFolder = Os.getWinDir();
      }

    }

    String[] cmdary2 = new String[7];
    cmdary2[0] = Os.getComSpec();
    cmdary2[1] = "/D";
    cmdary2[2] = "/E:ON";
    cmdary2[3] = "/V:ON";
    cmdary2[4] = "/S";
    cmdary2[5] = "/C";

    String work = launchFolder.substring(0, 2) + "&" + (
      runInLocationOtherThanDefaultFolder ? "CD " + launchFolder + "&" : "") + 
      aryToStringWithProperQuoting_CLI(cmd, allowEscapeQuotes);

    cmdary2[6] = (allowEscapeQuotes ? windowsEscapeQuoting(work) : work);
    return cmdary2;
  }

  /**
   * Takes an already joined command string. The launch folder starts empty, so no drive-switch
   * prefix is added, and a cmd.exe command comes back as a one-element array.
   */
  @Deprecated
  public static String[] wrapWithComspecCall(String cmd, boolean allowEscapeQuotes, boolean runInLocationOtherThanDefaultFolder)
  {
    if (cmd.toLowerCase().contains("cmd.exe")) {
      return new String[] { cmd };
    }

    String launchFolder = "";

    if (runInLocationOtherThanDefaultFolder) {
      launchFolder = Os.getWinDir() + "\\SYSTEM32\\";
      if (File.safeExists(launchFolder, false)) {
        launchFolder = Os.getWinDir();
      }

    }

    String[] cmdary2 = new String[7];
    cmdary2[0] = Os.getComSpec();
    cmdary2[1] = "/D";
    cmdary2[2] = "/E:ON";
    cmdary2[3] = "/V:ON";
    cmdary2[4] = "/S";
    cmdary2[5] = "/C";

    String work = (runInLocationOtherThanDefaultFolder ? "CD " + launchFolder + "&" : "") + cmd;

    cmdary2[6] = ("\"" + (allowEscapeQuotes ? windowsEscapeQuoting(work) : work) + "\"");
    return cmdary2;
  }

  @Deprecated
  public static String wrapWithComspecCall_String(String cmd, boolean allowEscapeQuotes, boolean runInLocationOtherThanDefaultFolder)
  {
    return aryToString(wrapWithComspecCall(cmd, allowEscapeQuotes, runInLocationOtherThanDefaultFolder), " ");
  }

  /**
   * Both patterns match their text literally rather than as regex syntax.
   */
  private static final Pattern escapedQuotePattern = Pattern.compile("\\\"", Pattern.LITERAL);
  private static final Pattern standardQuotePattern = Pattern.compile("\"", Pattern.LITERAL);

  /**
   * Turns each bare quote into \" and leaves existing \" sequences alone. For example, a\"b"c
   * splits into a and b"c, the second becomes b\"c, and joining them with \" gives a\"b\"c.
   */
  public static String windowsEscapeQuoting(String in) {
    String[] s = escapedQuotePattern.split(in, -1);
    if (s.length == 1) {
      return replaceAll(standardQuotePattern, in, "\\\"");
    }
    if (s.length > 1) {
      for (int i = 0; i < s.length; i++) {
        s[i] = replaceAll(standardQuotePattern, s[i], "\\\"");
      }
      // The pattern was compiled as LITERAL, so its source text is the \" separator that was split
      // out.
      return aryToString(s, escapedQuotePattern.toString());
    }

    return in;
  }

  /**
   * Replaces every occurrence by splitting and rejoining. The limit of -1 keeps trailing empty
   * pieces, so ab" gives ["ab",""] and then ab\" rather than dropping the final quote.
   */
  public static String replaceAll(Pattern pattern, String in, String with)
  {
    String[] s = pattern.split(in, -1);
    return aryToString(s, with);
  }

  /**
   * The separator goes only between elements, and a null array gives "".
   */
  public static String aryToString(String[] cmdary, String separator)
  {
    if (cmdary == null) return ""; 
    StringBuilder s = new StringBuilder();
    int last = cmdary.length - 1;
    for (int i = 0; i < cmdary.length; i++) {
      s.append(cmdary[i]);
      if (i != last) s.append(separator); 
    }
    return s.toString();
  }

  /**
   * Matched as substrings. Whitespace, shell operators, "=" and the double quote all count, so any
   * one of them makes an argument need quoting.
   */
  public static final String[] matchWindowsCharsThatNeedQuotes = { " ", "\t", "\n", "[", "]", "{", "}", "=", ";", "!", "`", "'", "+", ",", "~", "&", ">", "<", "(", ")", "@", "^", "|", "\"" };

  public static boolean containsWindowsSpecialChars(String check)
  {
    return containsChar(check, matchWindowsCharsThatNeedQuotes);
  }

  /**
   * Null input never matches, and the method returns true as soon as any entry of match occurs in
   * check.
   */
  public static boolean containsChar(String check, String[] match)
  {
    if (check == null) {
      return false;
    }
    for (String string : match) {
      if (check.contains(string)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes two lowercase hex digits per byte. Formatter treats a negative byte as unsigned, so -1
   * gives ff, and an empty array gives "".
   */
  public static String byteArray2Hex(byte[] hash)
  {
    Formatter formatter = new Formatter();
    for (byte b : hash) {
      formatter.format("%02x", b);
    }
    return formatter.toString();
  }

  /**
   * Null becomes "" and surrounding spaces are trimmed. A quote is then added only on a side that
   * lacks one, so "bob stays "bob".
   */
  public static String quoteUserName(String username)
  {
    if (username == null) username = "";

    username = username.trim();
    if (!username.startsWith("\"")) {
      username = "\"" + username;
    }
    if (!username.endsWith("\"")) {
      username = username + "\"";
    }
    return username;
  }

  /**
   * Trims the text and removes one outer pair of quotes, then recurses while the length keeps
   * shrinking. For example, ' ""a"" ' becomes ""a"", then "a", then a, and the last pass stops
   * because nothing changes. A single " is kept, since stripping needs at least two characters.
   */
  public static String stripQuotes(String in)
  {
    if (in == null) {
      in = "";
    }
    int inLen = in.length();
    in = in.trim();
    if ((in.length() > 1) && (in.startsWith("\"")) && (in.endsWith("\""))) {
      in = in.substring(1, in.length() - 1);
    }

    // inLen was taken before trimming, so a change from either trimming or unquoting causes
    // another pass.
    if (in.length() == inLen) return in;
    return stripQuotes(in);
  }

  public static String trimTrailing(String in, String trim)
  {
    if (in == null) return ""; 
    // This check is case-sensitive and removes only one copy of trim. When trim is longer than in,
    // the offset is negative, regionMatches is false, and in comes back unchanged.
    if (in.regionMatches(false, in.length() - trim.length(), trim, 0, trim.length()))
    {
      return in.substring(0, in.length() - trim.length());
    }
    return in;
  }

  public static String pad4split(String s)
  {
    return pad4split(s, " ");
  }

  /**
   * Surrounding the text with padchar keeps a leading or trailing separator from producing an
   * empty edge piece when split.
   */
  public static String pad4split(String s, String padchar) {
    return padchar + s + padchar;
  }

  /**
   * Trims the elements in place and returns the same array.
   */
  public static String[] trimAry(String[] args) {
    for (int i = 0; i < args.length; i++) {
      args[i] = args[i].trim();
    }
    return args;
  }

  public static String shortStackTrace(int displayCallingMethodLevels)
  {
    return shortStackTrace(Thread.currentThread().getStackTrace(), displayCallingMethodLevels);
  }

  public static String shortStackTrace(Throwable t, int displayCallingMethodLevels)
  {
    return shortStackTrace(t.getStackTrace(), displayCallingMethodLevels);
  }

  /**
   * The count is checked after each frame is appended and then decremented, so n levels print n+1
   * frames. For example, 0 prints one frame and 2 prints three.
   */
  private static String shortStackTrace(StackTraceElement[] st, int displayCallingMethodLevels) {
    String shortTrace = "--Trace: ";
    for (StackTraceElement stackTraceElement : st) {
      String classname = stackTraceElement.getClassName();

      shortTrace = shortTrace + classname + "." + stackTraceElement.getMethodName() + "(" + stackTraceElement.getLineNumber() + ") ";

      if (displayCallingMethodLevels-- <= 0) {
        break;
      }
    }
    return shortTrace;
  }

  /**
   * Returns def only when in is null; an empty string is returned as is.
   */
  public static String isnull(String in, String def)
  {
    if (in == null) {
      in = def;
    }

    return in;
  }
}
