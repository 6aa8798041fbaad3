/*
 * Quiet close helpers, whole-stream readers, a stream CRC32 helper, and the code that copies a
 * child process's stdout and stderr into the debug log while waiting for its exit code. Every
 * close overload checks for null, logs and swallows any failure, and returns null, so a caller can
 * write x = close(x). Process output takes this path: pumpLogsAndResult calls
 * stream_Unbuffered_OnAnotherThread, which calls the _NoWait form. That form submits two tasks,
 * one per pipe, and each runs stream_Unbuffered_OnThread and so stream_raw_streams2. The waiter
 * polls both futures, then pumpLogsAndResult polls the exit code and destroys the process at the
 * end. Shutdown is read from Threading.isShuttingDown or from a true result of Threading.mesleep,
 * and the pumps and waits stop early when they see it.
 */
package CROSS.global;

import CROSS.global.io.Zip;
import CROSS.local.interf.IRemoteProcess;
import CROSS.log.LogInit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.rmi.RemoteException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;

public class Streams
{

  /**
   * The one logger shared by every static helper here; close failures go to it at warn level with
   * an empty message and the exception.
   */
  static final Logger LOGGER = LogInit.getLogger();
  
  /**
   * Java picks a close overload by the argument's static type. A stream declared as
   * BufferedOutputStream therefore gets the flush-then-close overload, while the same object
   * declared as InputStream or Writer-like types goes through the plain close. Every overload
   * returns null.
   */
  public static BufferedWriter close(BufferedWriter bw)
  {
    if (bw != null)
    {
      try
      {
        bw.close();
      } catch (Throwable e) {LOGGER.warn("",e);}
    }
    return null;
  }
  
  public static OutputStreamWriter close(OutputStreamWriter osw)
  {
    if (osw != null)
    {
      try
      {
        osw.close();
      } catch (Throwable e) {LOGGER.warn("",e);}
    }
    return null;
  }  
  
  public static RandomAccessFile close(RandomAccessFile fOut)
  {
    if (fOut != null)
    {
      try
      {
        fOut.close();
      } catch (Throwable e) {LOGGER.warn("",e);}
    }

    return null;
  }  

  /**
   * Immutable pair of untyped results; callers must cast getFirst and getSecond back to the types
   * they stored.
   */
  public static final class TwoReturnValues
  {
    private final Object first;
    private final Object second;

    public TwoReturnValues(Object first, Object second)
    {
      this.first = first;
      this.second = second;
    }

    public Object getFirst()
    {
      return first;
    }

    public Object getSecond()
    {
      return second;
    }
  }
  
  /**
   * Pair of task handles returned by the _NoWait methods. There, first is the stderr pump and
   * second is the stdout pump.
   */
  public static final class TwoReturnFutures
  {
    private final Future first;
    private final Future second;

    public TwoReturnFutures(Future first, Future second)
    {
      this.first = first;
      this.second = second;
    }

    public Future getFirst()
    {
      return first;
    }

    public Future getSecond()
    {
      return second;
    }
  }  

  public static FileChannel close(FileChannel fc)
  {
    if (fc != null)
    {
      try
      {
        fc.close();
      } catch (Throwable e) {LOGGER.warn("",e);}
    }
    return null;
  }
  
  public static ZipInputStream close(ZipInputStream zis)
  {
    if (zis != null)
    {
      try
      {
        zis.close();
      } catch (Throwable e) {LOGGER.warn("",e);}
    }
    return null;
  }  
  
  public static BufferedInputStream close(BufferedInputStream bis)
  {
    if (bis != null)
    {
      try
      {
        bis.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }
  
  public static ByteArrayInputStream close(ByteArrayInputStream bais)
  {
    if (bais != null)
    {
      try
      {
        bais.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }

  public static ByteArrayOutputStream close(ByteArrayOutputStream baos)
  {
    if (baos != null)
    {
      try
      {
        baos.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }
  
  public static FileInputStream close(FileInputStream fis)
  {
    if (fis != null)
    {
      try
      {
        fis.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }
  
  public static InputStream close(InputStream is)
  {
    if (is != null)
    {
      try
      {
        is.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }
  
  public static DataInputStream close(DataInputStream dis)
  {
    if (dis != null)
    {
      try
      {
        dis.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }
  
  public static DataOutputStream close(DataOutputStream dos)
  {
    if (dos != null)
    {
      try
      {
        dos.close();
      } catch (Throwable e) {LOGGER.warn("",e);}     
    }
    return null;
  }
  
  /**
   * Flush and close sit in separate try blocks, so a failed flush is logged and close still runs.
   */
  public static OutputStream close(OutputStream os)
  {
    if (os != null)
    {
      try
      {
        os.flush();
      } catch (Throwable e) {LOGGER.warn("",e);}
      try
      {
        os.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }
  
  public static BufferedOutputStream close(BufferedOutputStream bos)
  {
    if (bos != null)
    {
      try
      {
        bos.flush();
      } catch (Throwable e) {LOGGER.warn("",e);}
      try
      {
        bos.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }
  
  public static FileOutputStream close(FileOutputStream fos)
  {
    if (fos != null)
    {
      try
      {
        fos.flush();
      } catch (Throwable e) {LOGGER.warn("",e);}
      try
      {
        fos.close();
      } catch (Throwable e) {LOGGER.warn("",e);}      
    }
    return null;
  }  
  
  /**
   * Closing a ZipOutputStream also finishes the archive, so a failure logged here can leave an
   * incomplete zip behind.
   */
  public static ZipOutputStream close(ZipOutputStream zos)
  {
    if (zos != null)
    {
      try
      {
        zos.flush();
      } catch (Throwable e) {LOGGER.warn("",e);}
      try
      {
        zos.close();
      } catch (Throwable e) {LOGGER.warn("",e);}
    }
    return null;
  }

  /**
   * Reads the whole stream with a single read call into a buffer of totalLen bytes. Example:
   * totalLen 100 with a read returning 64 (or -1 at end of stream) logs a warning and returns 0
   * instead of throwing. Only when exactly totalLen bytes arrive is the CRC computed over the
   * buffer.
   */
  public static long getCRC32ofStream_0(long totalLen, InputStream is) throws IOException
  {
      byte[] fileData = new byte[(int)totalLen];
      if (totalLen != is.read(fileData))
      {
        LOGGER.warn("INVALID CRC32 calculation--(data read error)--{}",Strings.shortStackTrace(10));
        return 0;
      }

      return Zip.GetCRC32ofByteData(fileData);
  }
  
  /**
   * A null stream returns 0 at once. Otherwise the caller's stream is buffered and handed to
   * getCRC32ofStream_0; IOExceptions are logged and give 0. The finally block closes the caller's
   * stream as well, so it cannot be reused after this call.
   */
  public static long GetCRC32ofStream(InputStream is, long length)
  {
    if (is != null)
    {
      BufferedInputStream bis = null;//the second layer of externally supplied is
      try
      {        
        bis = new BufferedInputStream(is);
        return getCRC32ofStream_0(length,bis);
      } catch (FileNotFoundException fnfe) {
        LOGGER.warn("",fnfe);
      } catch (IOException ioe) {
        LOGGER.warn("",ioe);
      } finally
      {
       if (bis != null) 
       {
         try
         {
           bis.close();
         } catch (Throwable e) {LOGGER.warn("",e);}
         bis = null;
       }
       // The caller's stream gets its own close attempt, so it is released even if closing the
       // buffering wrapper threw.
       try
       {
         is.close();
       } catch (Throwable e) {LOGGER.warn("",e);}
      }
    }
    return 0;
  }
  
  /**
   * Maps the null that signals a read failure to an empty string; dumpToLog is true.
   */
  public static String readEntireInputStreamNoNull(String sourceName, InputStream is)
  {
    String s = readEntireInputStream(sourceName, is,true);
    if (s != null) return s;
    return "";
  }
  
  
  public static String readEntireInputStreamNoNull(InputStream is, int length)
  {
    return readEntireInputStreamNoNull(is, length, true);
  }
  
  /**
   * Fixed-length read under the fixed source label "PassedInputStream"; a failure (for example,
   * the stream ends before length bytes) comes back as "" rather than null.
   */
  public static String readEntireInputStreamNoNull(InputStream is, int length, boolean dumpToLog)
  {
    String text = readEntireInputStream("PassedInputStream", is, length, dumpToLog);
    if (text == null) return "";
    return text;
  } 
  
  /**
   * Parameter order here is (name, length, stream), unlike the four-argument form it forwards to
   * with logging on.
   */
  public static String readEntireInputStream(String sourceName, int length, InputStream is)
  {
    return readEntireInputStream(sourceName, is, length, true);
  }   
    
  public static String readEntireInputStream(String sourceName, InputStream is)
  {
    return readEntireInputStream(sourceName, is, true);
  }
  
  /**
   * A length below 1 throws IllegalArgumentException before anything is read. readFully needs
   * exactly length bytes, so a stream that ends early raises EOFException, which is logged, and
   * null is returned. Bytes are decoded with the platform default charset. Closing the
   * DataInputStream wrapper also closes the caller's stream.
   */
  public static String readEntireInputStream(String sourceName, InputStream is, int length, boolean dumpToLog)
  {
    if (length < 1) throw new IllegalArgumentException("must specify length to read (no implementation for blocked reads in this method...");
    byte[] b = new byte[length];
    String text = null;
    
    DataInputStream dis = null;
    try
    {
      dis = new DataInputStream(is);
      dis.readFully(b);
      text = new String(b);
    } catch (Throwable e2) {
      LOGGER.error("",e2);
      text = null;
    } finally
    {
      dis = close(dis);
      
      // The debug dump runs in finally, so failures are logged too, with the " >> (null) <<"
      // marker in place of text.
      String s = text != null ? text : " >> (null) <<";
      if (dumpToLog) LOGGER.debug("Display of input from {} : \n\n{} \ntrace:{}",sourceName,s,Strings.shortStackTrace(20));
    }
    
    return text; 
  }  
  
  

  /**
   * Same contract as the String form with two differences. On an IOException the buffer is still
   * returned, filled up to the point of failure and zero after it, never null. Errors other than
   * IOException propagate after the finally block has closed the stream.
   */
  public static byte[] readEntireInputStreamAsBytes(String sourceName, InputStream is, int length, boolean dumpToLog)
  {
    if (length < 1) throw new IllegalArgumentException("must specify length to read (no implementation for blocked reads in this method...");
    byte[] b = new byte[length];
    String text = null;
    
    DataInputStream dis = null;
    
    try
    {
      dis = new DataInputStream(is);
      dis.readFully(b);
      // The bytes are decoded to text only when they will be logged.
      if (dumpToLog) text  = new String(b);
    } catch (IOException e2) {
      
      LOGGER.warn("",e2);
      text = null;
    } finally
    {
      dis = close(dis);
      
      if (dumpToLog)
      {
        String s = text != null ? text : " >> (null) <<";
        LOGGER.debug("Display of input from {} : \n\n{}\ntrace:{}",sourceName,s,Strings.shortStackTrace(20));
      }
    }
    
    return b; 
  } 
  
  /**
   * Reads line by line to end of stream and appends "\n" after every line. Example: "a\r\nb"
   * becomes "a\nb\n", so terminators are normalized and a last line without one gains one. An
   * empty stream gives "", and any failure gives null.
   */
  public static String readEntireInputStream(String sourceName, InputStream is, boolean dumpToLog)
  {
    StringBuilder text = new StringBuilder();    
    
    String line;
    
    InputStreamReader isr = null;
    BufferedReader fr = null;
    try
    {
      isr = new InputStreamReader(is);
      fr = new BufferedReader(isr);

      while ((line = fr.readLine()) != null)
      {
        text.append(line);
        text.append("\n");
      }
      
      return text.toString();
    } catch (Throwable e2) {
      LOGGER.warn("",e2);
      // Clearing text here makes the finally block log the null marker instead of partial content.
      text = null;
      return null;
    } finally
    {
      fr = close(fr);
      isr = close(isr);
      String s = text != null ? text.toString() : " >> (null) <<";
      
      if (dumpToLog) LOGGER.debug("Display of input from {} : \n\n{}\ntrace:{}",sourceName,s,Strings.shortStackTrace(20));
    } 
  } 
  
  public static String readSingleLineInputStreamNoNull(String source, InputStream is, boolean skipBlankLines)
  {
    String line = readSingleLineInputStream(source,is,skipBlankLines);
    if (line == null) return "";
    return line;
  }
  
  /**
   * Returns the first line. With skipBlankLines set, whitespace-only lines are passed over;
   * without it, such a line is returned after a warning. Example: "\n  \nabc" gives "abc" when
   * skipping and "" when not. End of stream or a failure gives null. The reader is closed
   * afterwards, which also closes the caller's stream, so anything after the first line is lost.
   */
  public static String readSingleLineInputStream(String sourceName, InputStream is, boolean skipBlankLines)
  {
    String line = null;
    
    InputStreamReader isr = null;    
    BufferedReader fr = null;
    try
    {
      isr = new InputStreamReader(is);
      fr = new BufferedReader(isr);

      while ((line = fr.readLine()) != null)
      {
        if (line.trim().length() == 0)//skip blank lines
        {
          if (skipBlankLines) continue;
          LOGGER.warn("not skipping blank lines -- readLine returned: {}--{}",line,Strings.shortStackTrace(10));
        }
        break;
      }
    } catch (Throwable e2) {
      LOGGER.warn("",e2);
      line = null;
    } finally
    {
      fr = close(fr);
      isr = close(isr);
    } 
    
    String fLine = line==null?">> (null) <<":line;
    LOGGER.debug("File input from {} is:{}", sourceName, fLine);
    
    return line;
  }
  
 /**
  * Channel-based pump of a process pipe into the debug log. p is typed as Object: an
  * IRemoteProcess sets typ 1 and a Process sets typ 2. Any other type leaves typ 0, so the
  * reported exit code stays -999999. The work buffer is at least 512 bytes. Each pass reads into
  * bb and logs its contents, and the method returns on end of stream, on process exit, on shutdown
  * or on most I/O errors.
  */
 public static final void stream_raw_streams(int pid, Object p, BufferedInputStream in, boolean decorated, int workBufferSize) throws IOException
  { 
    final String pidDecor = "PID:" + pid + " " + Os.windowsnl();//DECORATOR        


    if (workBufferSize < 512) workBufferSize = 512;
    byte[] buffer = new byte[workBufferSize]; 
    final ByteBuffer bb = ByteBuffer.wrap(buffer); 
    int retcode = -999999; 
    IRemoteProcess p1 = null;
    Process p2 = null;
    int typ = 0;
    if (p instanceof IRemoteProcess)
    { 
      typ = 1;
      p1 = (IRemoteProcess)p;
    }
    else if (p instanceof Process)
    { 
      typ = 2;
      p2 = (Process)p;
    }
    
    
    LOGGER.debug("Starting to stream output for PID: {}\ntrace:", pid, Strings.shortStackTrace(20)); 
    // The channel reads through a wrapper that leaves in open when an interrupt closes the
    // channel; in itself is closed in the finally block.
    final InputStream src = new FilterInputStream(in) { @Override public void close() {} };
    ReadableByteChannel rbc = Channels.newChannel(src);

    
    try
    { 
      
      while (true)
      {
        
        // After an interrupt has closed the channel, a fresh channel is built over the same
        // wrapper. The wrapper's close does nothing, so the underlying stream is still usable.
        if (!rbc.isOpen()) rbc = Channels.newChannel(src);

        try
        {  
          bb.clear();
          while (true)
          {
            
            int len;
        
            // End of stream ends the pump only once the buffer is empty. Bytes still pending are
            // flushed by the step at the bottom of this loop first, and the next read then sees -1
            // with position 0.
            if ((len = rbc.read(bb)) < 0 && bb.position() == 0)
            {
              LOGGER.debug("--> END OF STREAM for PID:{} TERMINATED due to EOS!{}",pid, Os.windowsnl());
              return;
            }
        
            // A read that returns zero bytes is taken as idle output, and the process exit code is
            // checked. If the process has exited, a termination line is added and the loop is
            // left. If it is still running, the code sleeps 250 ms, unless mesleep reports
            // shutdown.
            if (len == 0)
            {
              try
              {
                if (typ == 1) retcode = p1.exitValue();
                else if (typ ==2) retcode = p2.exitValue();
                // putToBuffer flushes first if the message does not fit in the space left, and it
                // throws if the buffer's total capacity is too small.
                putToBuffer(bb, ("--> End of PID:" + pid + " TERMINATED with Return Code: " + retcode + Os.windowsnl()).getBytes(), pidDecor, pid);
                break;
              } catch (IllegalThreadStateException e) {
                if (Threading.mesleep(250, false, true)) 
                {
                  LOGGER.debug("--> SHUTTING DOWN during PID spooling:{} TERMINATED due to SHUTDOWN EVENT!{}", pid, Os.windowsnl());
                  return;
                } //poll 4 times / sec
              }
            }
        
            // A false result means shutdown was seen during the flush.
            if (!flushBufferToOutputStream(bb, pidDecor, pid)) return;//if shutdown is detected, terminate
          }

          
          // Reached only through the break after a process exit; the finally block then logs the
          // termination line still in the buffer.
          return;
        } catch (ClosedByInterruptException e) {
          LOGGER.warn("",e);
          // Outside shutdown the while(true) loop goes round again and rebuilds the closed
          // channel.
          if (Threading.isShuttingDown()) 
          {
            LOGGER.debug("--> SHUTTING DOWN during PID spooling:{} TERMINATED due to SHUTDOWN EVENT!{}", pid, Os.windowsnl());
            return;
          }
          // The interrupt is dropped, as elsewhere outside shutdown, so the new channel can read.
          Thread.interrupted();
        } 
        catch (ClosedChannelException e)
        { 
          LOGGER.warn("",e);
          return;
        } 
        catch (NonReadableChannelException e)
        { 
          LOGGER.warn("",e);
          return;
        } 
        catch (EOFException e)
        {
          LOGGER.warn("",e);
          return;
        }
        catch (IOException e)
        {
          LOGGER.warn("",e);
          return;
        }  
        catch (Throwable e)
        {
          LOGGER.warn("",e);
        }
      }
    } 
    finally
    {
      LOGGER.debug("Finally: {}\ntrace:{}", pid, Strings.shortStackTrace(4)); 
      // Logs whatever is left in the buffer. The channel close does not reach in because of the
      // no-op wrapper, so in is closed explicitly afterwards.
      flushBufferToOutputStream(bb, pidDecor, pid);
      if (rbc != null && rbc.isOpen())
      {
        try {rbc.close();}catch(Throwable e) {LOGGER.warn("",e);}
      }
      in = close(in);
      LOGGER.debug("Completed streaming output for PID: {}", pid); 
    }
    
  }


  /**
   * Appends data to bb, flushing to the log first when space is short. Example: capacity 512,
   * position 500 and 40 bytes of data trigger a flush, and the data then goes in at position 0.
   * Data larger than the capacity, or shutdown during the flush, raises an IOException.
   */
  private static void putToBuffer(ByteBuffer bb,  byte[] data, String pidDecor, int pid) throws IOException
  {
    if (bb.remaining() < data.length)
    {
      if (bb.capacity() < data.length) throw new IOException(".put() call exceeds ByteBuffer.capacity()!");
      if (!flushBufferToOutputStream(bb, pidDecor, pid)) throw new IOException("--> SHUTTING DOWN during PID spooling:" + pid + " TERMINATED due to SHUTDOWN EVENT!");
    }
    if (bb.remaining() < data.length) throw new IOException("Flush failed to provide needed buffer capacity!");
    bb.put(data);
  }
  
  /**
   * Returns true when pumping may go on. An empty buffer logs nothing and only reports the
   * shutdown state. Otherwise the buffer is flipped so limit equals the byte count, the bytes are
   * copied out and logged as default-charset text after the PID prefix, and the buffer is
   * compacted and cleared. A multibyte character split across two flushes is therefore decoded in
   * two pieces.
   */
  private static boolean flushBufferToOutputStream(ByteBuffer bb, String pidDecor, int pid) throws IOException
  {
    if (bb.position() == 0) return !Threading.isShuttingDown();
    bb.flip();
    byte[] a = new byte[bb.limit()];
    bb.get(a);
    LOGGER.debug("{}{}", pidDecor, new String(a));
    bb.compact();
    
    if (Threading.isShuttingDown())
    { 
      LOGGER.debug("--> SHUTTING DOWN during PID spooling:{} TERMINATED due to SHUTDOWN EVENT!{}", pid, Os.windowsnl());
      return false;
    }
    bb.clear();
    return true;
  }
  
  /**
   * Both overloads fix the pump's chunk size at 4096 bytes; decorated only adds a start line to
   * the log.
   */
  public static void stream_Unbuffered_OnThread(int pid, IRemoteProcess p, InputStream in, boolean decorated) throws IOException
  {
    int bufferSize = 4096;
    stream_raw_streams2(pid, p, in, decorated, bufferSize);
  }
  
  public static void stream_Unbuffered_OnThread(int pid, Process p, InputStream in, boolean decorated) throws IOException
  {
    int bufferSize = 4096;
    stream_raw_streams2(pid, p, in, decorated, bufferSize);
  }
  
  /**
   * Byte-at-a-time pump. Bytes collect in a buffer and are logged as text in chunks of
   * workBufferSize. With the default 4096, every 4096 bytes read produce one debug entry, and the
   * remainder is logged in the finally block.
   */
  public static void stream_raw_streams2(int pid, Process p, InputStream in, boolean decorated, int workBufferSize) throws IOException
  { 
        
    final String pidDecor = "PID:" + pid + " " + Os.windowsnl();//DECORATOR     
    
    ByteArrayOutputStream sw =  new ByteArrayOutputStream();

    int counter = workBufferSize;

    int retcode = -999999;
    
    int c;

    try
    { 
        
      LOGGER.debug("Starting to stream output for PID: {}\ntrace:{}", pid, Strings.shortStackTrace(20));
      
      if (decorated) LOGGER.debug("--> Start of PID: {} {}", pid, Os.windowsnl()); 
      
      while (true) 
      { 
        
        // The exit code is checked only while no bytes are waiting. An exited process ends the
        // loop after Os.cleanupProcesses(false). A running one costs a 100 ms sleep, and a true
        // from mesleep (shutdown) becomes an IOException that the catch below handles.
        if (in.available() == 0)
        {
          try
          { 
            retcode = p.exitValue(); 
            Os.cleanupProcesses(false);
            break;
          } catch (IllegalThreadStateException e) {
            if (Threading.mesleep(100, false, true)) {throw new IOException("Terminating while spooling output of process...");} //poll 10 times / sec          
          } 
        }

       
        // A -1 from read writes nothing and the loop goes back to the exit check, so only process
        // exit, not end of stream alone, ends the loop normally.
        if((c = in.read()) != -1) 
        { 
          sw.write(c);

          // Countdown chunking. With workBufferSize 4096, the 4096th byte triggers one log entry
          // and the counter starts again at 4096.
          if (--counter == 0)
          {
            sw.flush();
            LOGGER.debug("{}{}{}", pidDecor, sw.toString(), Os.windowsnl()); 
            sw.reset();
            counter = workBufferSize;
          }             
        }
      } 
      
    } 
    catch (IOException e) 
    {
      LOGGER.warn("PID: " + pid + " -- IOException while streaming output --{}", e); 
      if (LOGGER.isTraceEnabled()) Threading.dumpAllStackTraces();
      // When the process has already exited, its code is logged and the method returns; the
      // finally block still logs any buffered bytes first.
      try 
      { 
        retcode = p.exitValue();  
        LOGGER.debug("End of PID: {} Retcode: {} --{}", pid, retcode, Strings.shortStackTrace(4));  
        return;
      } catch (IllegalThreadStateException ex) {
        LOGGER.warn("Task still running == PID: {}--{}", pid, Strings.shortStackTrace(20));

        // A still-running process outside shutdown falls through to the end-of-stream log line
        // below.
        if (Threading.isShuttingDown())
        {
          LOGGER.debug("--> SHUTTING DOWN during PID spooling:{} TERMINATED due to SHUTDOWN EVENT!{}", pid, Os.windowsnl());
          return;
        }
      }
    }   
    finally
    {        
        if(sw.size() > 0) 
        {
          LOGGER.debug("{}: {}{}", pidDecor, sw.toString(), Os.windowsnl()); 
          sw.reset();         
        }
    }

    LOGGER.debug("--> END OF STREAM for PID:{} TERMINATED due to EOS!", pid);
  }
  
  /**
   * Same pump as the Process overload, but for an IRemoteProcess. RemoteException is a subclass of
   * IOException, so remote failures from the exit-code call land in the IOException catch.
   */
  public static void stream_raw_streams2(int pid, IRemoteProcess p, InputStream in, boolean decorated, int workBufferSize) throws IOException
  { 
        
    final String pidDecor = "PID:" + pid + " " + Os.windowsnl();//DECORATOR     
    
    ByteArrayOutputStream sw =  new ByteArrayOutputStream();

    int counter = workBufferSize;

    int retcode = -999999;
    
    int c;

    try
    { 
        
      LOGGER.debug("Starting to stream output for PID: {}\ntrace:{}", pid, Strings.shortStackTrace(20));
      
      if (decorated) LOGGER.debug("--> Start of PID: {} {}", pid, Os.windowsnl()); 
      
      while (true) 
      { 
        
        if (in.available() == 0)
        {
          try
          { 
            retcode = p.exitValue(); 
            Os.cleanupProcesses(false);
            break;
          } catch (IllegalThreadStateException e) {
            if (Threading.mesleep(100, false, true)) {throw new IOException("Terminating while spooling output of process...");} //poll 10 times / sec          
          } 
        }

       
        if((c = in.read()) != -1) 
        { 
          sw.write(c);

          if (--counter == 0)
          {
            sw.flush();
            LOGGER.debug("{}{}{}", pidDecor, sw.toString(), Os.windowsnl()); 
            sw.reset();
            counter = workBufferSize;
          }             
        }
      } 
      
    } 
    catch (IOException e) 
    {
      LOGGER.warn("PID: " + pid + " -- IOException while streaming output \ntrace:{}", e); 
      if (LOGGER.isTraceEnabled()) Threading.dumpAllStackTraces();
      try 
      { 
        retcode = p.exitValue();  
        LOGGER.debug("End of PID: {} Retcode: {}\ntrace:{}", pid, retcode, Strings.shortStackTrace(4));  
        return;
      } catch (IllegalThreadStateException ex) {
        LOGGER.warn("Task still running == PID: {}", pid, Strings.shortStackTrace(20));

        if (Threading.isShuttingDown())
        {
          LOGGER.debug("--> SHUTTING DOWN during PID spooling:{} TERMINATED due to SHUTDOWN EVENT!{}", pid, Os.windowsnl());
          return;
        }
      }
    }   
    finally
    {        
        if(sw.size() > 0) 
        {
          LOGGER.debug("{}{}{}", pidDecor, sw.toString(), Os.windowsnl()); 
          sw.reset();         
        }
    }

    LOGGER.debug("--> END OF STREAM for PID:{} TERMINATED due to EOS!", pid, Os.windowsnl());
  }
  
  
  /**
  * ASYNCH spooling of output and error pipes
  * Threading.shutdown detection...
  * 
  * ends early IF
  * 1. the process returns
  * 2. the caller is reclaimed by system stop..
  */
  public static int pumpLogsAndResult(int pid, String[] op, Process p, boolean pumpLogs, boolean returnEarlyOnShutdown, long runtimeTimeoutInMs)
  {
    // A null process returns -1. With pumpLogs false, 0 is returned at once, without waiting for
    // or destroying the process.
    if (p == null) return -1;
    if (pumpLogs == false) return 0;
    ScheduledFuture<?> timeout = null;
    try
    {
      // A timeout of -1 or less means none. Once it passes, the sweep of tracked processes runs
      // first, so a tracked one ends with its own timeout action; then p is destroyed, which ends
      // the pumps and the wait below.
      final Process fp = p;
      if (runtimeTimeoutInMs > -1) timeout = Threading.getTimedExecutor().schedule(() -> {Os.cleanupProcesses(false); fp.destroy();}, runtimeTimeoutInMs, TimeUnit.MILLISECONDS);
      //FORCE BLOCK UNTIL RETURN...
      stream_Unbuffered_OnAnotherThread(pid, p, p.getInputStream(), p.getErrorStream(), true);
    } catch (Throwable ex) {LOGGER.warn("",ex);}

    try
    {

      // Polls the exit code every 500 ms. A true from mesleep ends the loop and gives -1, so -1
      // also stands for shutdown, a failed poll, or an actual exit code of -1.
      while (!Threading.mesleep(500, false, returnEarlyOnShutdown))
      {
        try
        {
          int ret = p.exitValue();
          LOGGER.warn("Return Code: {} from System Call ({})\ntrace:{}", ret, Strings.aryToStringWithProperQuoting(op, true), Strings.shortStackTrace(20));
          return ret;
        } catch (IllegalThreadStateException e) {
        } catch (Throwable e) { LOGGER.warn("", e);return -1;}

      }

      return -1;
    } finally
    {
      // The timer is cancelled without interrupting a destroy already under way, and the process
      // is destroyed whatever path led here; clearing p only affects this local copy.
      if (timeout != null) timeout.cancel(false);
      try
      {
        p.destroy();
      } catch (Exception e) {LOGGER.warn("",e);}
      p = null;
    }
  }
  
  /**
   * Same flow as the Process overload with three differences: the timeout only destroys the remote
   * process, with no sweep of tracked processes; both pipes are wrapped before pumping; and each
   * poll that finds the process still running logs a warning.
   */
  public static int pumpLogsAndResult(int pid, String[] op, IRemoteProcess p, boolean pumpLogs, boolean returnEarlyOnShutdown, long runtimeTimeoutInMs)
  {
    if (p == null) return -1;
    if (pumpLogs == false) return 0;
    final IRemoteProcess rp = p;
    ScheduledFuture<?> timeout = null;
    try
    {
      if (runtimeTimeoutInMs > -1) timeout = Threading.getTimedExecutor().schedule(() -> {rp.destroy(); return null;}, runtimeTimeoutInMs, TimeUnit.MILLISECONDS);
      //FORCE BLOCK UNTIL RETURN...
      stream_Unbuffered_OnAnotherThread(pid, p, new GenericInputStreamWrapper(p.getInputStream()), new GenericInputStreamWrapper(p.getErrorStream()), true);
    } catch (Throwable ex) {LOGGER.warn("",ex);}

    try
    {

      while (!Threading.mesleep(500, false, returnEarlyOnShutdown))
      {
        try
        {
          int ret = p.exitValue();
          LOGGER.warn("Return Code: {} from System Call ({})\ntrace:{}", ret, Strings.aryToStringWithProperQuoting(op, true), Strings.shortStackTrace(20));
          return ret;
        } catch (IllegalThreadStateException e) {
          LOGGER.warn("",e);
        }
        catch (RemoteException e)
        {
          LOGGER.warn("",e);
          return -1;
        } catch (Throwable e) { LOGGER.warn("", e);return -1;}

      }

      return -1;
    } finally
    {
      if (timeout != null) timeout.cancel(false);
      try
      {
        p.destroy();
      } catch (RemoteException e) {LOGGER.warn("",e);}
      p = null;
    }
  }  
  
  
  /**
   * Starts both pumps and then waits in rounds of up to 250 ms per future, so one round takes
   * about 500 ms at most. The loop ends only on shutdown, or once both pumps are done and
   * exitValue shows the process has ended. An interrupt outside shutdown is swallowed and the wait
   * goes on.
   */
  public static void stream_Unbuffered_OnAnotherThread(int pid, Process p, InputStream in, InputStream err, boolean decorated) throws IOException
  {
    if (p == null) return;
    TwoReturnFutures t = stream_Unbuffered_OnAnotherThread_NoWait(pid,p,in,err,decorated);
    
    while (!Threading.isShuttingDown())
    {
      if (t.getFirst().isDone() && t.getSecond().isDone())
      {
        //when streaming completes, check that a dead process is dead...
        try 
        {
          p.exitValue(); 
          break;
        } catch (IllegalThreadStateException ex) {}
      }            
      try 
      {
        t.getFirst().get(250,TimeUnit.MILLISECONDS); 
      } catch (CancellationException | TimeoutException ce) {
      } 
      catch (InterruptedException ex) 
      {
        if (Threading.isShuttingDown()) break;
      }
      catch (ExecutionException ex) {LOGGER.warn("Can happen when a sub-task terminates.",ex);}  
      try 
      {
        t.getSecond().get(250,TimeUnit.MILLISECONDS);
      } catch (CancellationException | TimeoutException ce) {
      } 
      catch (InterruptedException ex) 
      {
        if (Threading.isShuttingDown()) break;
      }
      catch (ExecutionException ex) {LOGGER.warn("Can happen when a sub-task terminates.",ex);}
    }
  } 
  
  /**
   * Same waiting scheme as the Process overload, without the null check on p.
   */
  public static void stream_Unbuffered_OnAnotherThread(int pid, IRemoteProcess p, InputStream in, InputStream err, boolean decorated) throws IOException
  {
    TwoReturnFutures t = stream_Unbuffered_OnAnotherThread_NoWait(pid,p,in,err,decorated);
    
    while (!Threading.isShuttingDown())
    {
      if (t.getFirst().isDone() && t.getSecond().isDone())
      {
        //when streaming completes, check that a dead process is dead...
        try 
        {
          p.exitValue(); 
          break;
        } catch (IllegalThreadStateException ex) {}
      }            
      try 
      {
        t.getFirst().get(250,TimeUnit.MILLISECONDS); 
      } catch (CancellationException | TimeoutException ce) {
      } 
      catch (InterruptedException ex) 
      {
        if (Threading.isShuttingDown()) break;
      }
      catch (ExecutionException ex) {LOGGER.warn("Can happen when a sub-task terminates.",ex);}  
      try 
      {
        t.getSecond().get(250,TimeUnit.MILLISECONDS);
      } catch (CancellationException | TimeoutException ce) {
      } 
      catch (InterruptedException ex) 
      {
        if (Threading.isShuttingDown()) break;
      }  
      catch (ExecutionException ex) {LOGGER.warn("Can happen when a sub-task terminates.",ex);}
    }
  }  
  
  public static BufferedReader close(BufferedReader br)
  {
    if (br != null)
    {
      try
      {
        br.close();
      } catch (Throwable e){LOGGER.warn("",e);}
    }
    return null;
  }

  public static InputStreamReader close(InputStreamReader isr)
  {
    if (isr != null)
    {
      try
      {
        isr.close();
      } catch (Throwable e){LOGGER.warn("",e);}
    }
    return null;
  }  
  
  /**
   * PrintWriter.close does not throw IOException; errors on a PrintWriter show up only through
   * checkError, which is not consulted here.
   */
  public static PrintWriter close(PrintWriter out)
  {
    if (out != null)
    {
      try
      {
        out.close();
      } catch (Throwable e) {LOGGER.warn("",e);}
    }
    return null;
  }


  /**
   * Submits the stderr pump first and the stdout pump second, and returns at once without waiting.
   * Each task logs and swallows its own failures, so its Future normally completes without an
   * ExecutionException.
   */
  public static TwoReturnFutures stream_Unbuffered_OnAnotherThread_NoWait(int pid, Process p, InputStream in, InputStream err, boolean decorated) throws IOException
  {
    Future f = Threading.submitTask(() -> 
    {
      try
      {
        stream_Unbuffered_OnThread(pid, p, err, decorated);
      } catch (Throwable e) {LOGGER.warn("Can happen when a sub-task terminates.",e);}
    });
        
    Future f2 = Threading.submitTask(() -> 
    {
      try
      {
        stream_Unbuffered_OnThread(pid, p, in, decorated);
      } catch (Throwable e) {LOGGER.warn("Can happen when a sub-task terminates.",e);}
    });
    
    return new TwoReturnFutures(f,f2);
  }  
  
  /**
   * Remote counterpart of the above; the order of the returned futures is the same, stderr first
   * and stdout second.
   */
  public static TwoReturnFutures stream_Unbuffered_OnAnotherThread_NoWait(int pid, IRemoteProcess p, InputStream in, InputStream err, boolean decorated) throws IOException
  {
    Future f = Threading.submitTask(() -> 
    {
      try
      {
        stream_Unbuffered_OnThread(pid, p, err, decorated);
      } catch (Throwable e) {LOGGER.warn("Can happen when a sub-task terminates.",e);}
    });
        
    Future f2 = Threading.submitTask(() -> 
    {
      try
      {
        stream_Unbuffered_OnThread(pid, p, in, decorated);
      } catch (Throwable e) {LOGGER.warn("Can happen when a sub-task terminates.",e);}
    });
    
    return new TwoReturnFutures(f,f2);
  }
}
