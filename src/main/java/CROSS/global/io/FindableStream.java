/*
 * Buffers text from a stream in memory and filters it line by line, linking each filtering step to
 * the node it came from. A node built from an InputStream only feeds init(), which drains the
 * stream into a byte buffer and returns a new buffer-backed node with no parent. find() works only
 * on buffer-backed nodes: it writes the matching lines into a fresh buffer and wraps that buffer
 * as a child whose parent is the searched node. findThisInOutputOfProcess runs a command and
 * applies init and find to its standard output.
 */
package CROSS.global.io;

import CROSS.global.LocalProcess;
import CROSS.global.Os;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.log.LogInit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.logging.log4j.Logger;

public class FindableStream {
    static final Logger LOGGER = LogInit.getLogger();
    /**
     * Both constructors set this to false, so isFound never unboxes null; only find marks a child
     * true.
     */
    private Boolean found = null;
    private BufferedReader br = null;
    private FindableStream child = null;
    private FindableStream parent;
    
    private BufferedWriter bw = null;
    private ByteArrayOutputStream baos = null;
    /**
     * Null for root stream nodes, which makes find return null on them.
     */
    private ByteArrayInputStream bais;
    /**
     * The buffer this node was created from; toString returns its text.
     */
    private ByteArrayOutputStream parentBaos = null;
    
    public FindableStream(InputStream is) {
        // With the first constructor, we just read the parent stream. 
        bais = null;
        br = new BufferedReader(new InputStreamReader(is));
        setFound(false);
        parent = null;
    }
    
    public FindableStream(ByteArrayOutputStream baos, FindableStream parent) {
        this.bais = new ByteArrayInputStream(baos.toByteArray());
        setFound(false);
        this.parent = parent;
        this.parentBaos = baos;
    }
    
    
    public static FindableStream findThisInOutputOfProcess(String[] cmd, String match, boolean caseInsensitive, final int timeoutInMilliseconds) {
        LocalProcess rp = null;
        FindableStream fs = null;
        BufferedInputStream bis = null;
        try {
            rp = Os.launchWOElevationProcess(cmd, timeoutInMilliseconds, null);
            
            if (rp == null) {
                return null;
            }
            int fpid = App0.getNextPID();
            final LocalProcess frp = rp;
            bis = new BufferedInputStream(frp.getProcess().getInputStream());
            fs = new FindableStream(bis);

            // The output belongs to the FindableStream alone; the pump keeps the error stream.
            Threading.submitTask(() -> {
                try {
                    Streams.stream_Unbuffered_OnAnotherThread(fpid, frp.getProcess(), InputStream.nullInputStream(), frp.getProcess().getErrorStream(), true);
                } catch (Throwable err) {
                    LOGGER.warn("Can happen when a sub-task terminates.", err);
                }
            });

            if (fs == null) {
                return null;
            }
            
            // init blocks until the process closes its standard output, so the whole output is
            // captured before the search. fs then points at the buffer node, and find hangs the
            // filtered node beneath it.
            fs = fs.init();
            fs.find(match, caseInsensitive);
            
            // Poll until the process has exited or the application shuts down
            while (!Threading.isShuttingDown()) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, and each such miss sleeps 250 ms. A nonzero exit code is only
                    // logged; the filtered lines are still returned.
                    int ret = frp.getProcess().exitValue();
                    if (ret != 0) {
                        if (App0.getApp().isDebuggingEnabled()) {
                            LOGGER.debug("RETURN CODE FROM FIND PROCESS: {}\ntrace:{}", ret, Strings.shortStackTrace(20));
                        }
                    }
                    return fs.filteredResults();
                } catch (IllegalThreadStateException e) {
                    Threading.mesleep(250, false, true);
                }
            }
            return fs.filteredResults();
        } catch (Throwable e) {
            LOGGER.warn("Error in FIND!", e);
            // Returns whatever fs held when the error happened: null, the stream root, or the
            // buffer node.
            return fs;
        } finally {
            bis = Streams.close(bis);
            if (rp != null) {
                try {
                    rp.getProcess().destroy();
                } catch(Throwable destroyerror) {
                // we do not care
                }
            }
            rp = null;
        }
    }
    
    public final void log() {
        if (App0.getApp().inTestMode()) {
            if (!App0.getApp().isDebuggingEnabled()) {
                LOGGER.debug(this.toString());
            } else {
                this.toString();
            }
        }
    }
    
    public final FindableStream init() {
        String s;
        baos = new ByteArrayOutputStream(8192);
        bw = new BufferedWriter(new OutputStreamWriter(baos));
        try {
            // Decoded with the platform default charset. Each line is rewritten with the platform
            // line separator, so line endings come out uniform and the buffer ends with a
            // separator.
            while ((s = br.readLine()) != null) {
                bw.write(s);
                bw.newLine();
            }
        } catch (EOFException e) {
            LOGGER.warn("Thrown from the InputStream implementation...", e);
        } catch (Throwable e) {
            LOGGER.warn("", e);
            return null;
        } finally {
            br = Streams.close(br);
            try {
                bw.flush();
            } catch (Throwable ex) {
                LOGGER.warn("", ex);
            }
            bw = Streams.close(bw);
        }
        // The buffer node has no parent, so getRoot on later search results stops here rather than
        // at the stream root.
        child = new FindableStream(baos,null);
        if (App0.getApp().inTestMode()) {
            LOGGER.debug(baos.toString() + "--{}", Strings.shortStackTrace(10));
        }
        return child;
    }
    
    public final FindableStream find(String search) {
        return this.find(search,false);
    }

    public final FindableStream find(String search, boolean caseInsensitive) {
        // Initial output capacity is the available byte count when that lies between 1 and 4095,
        // otherwise 4096; 1000 available bytes gives 1000, and 10000 gives 4096.
        int sz = 4096;
        boolean bFound = false;
        
        if(search.contains("Operational")) {
            Os.getLineSep();
        }
        
        if (bais == null) {
            return null;
        }
        if (bais.available() > 0 && bais.available() < sz) {
            sz = bais.available();
        }
        baos = new ByteArrayOutputStream(sz);
        OutputStreamWriter osw = new OutputStreamWriter(baos);
        bw = new BufferedWriter(osw);
        // reset rewinds the byte stream to its start, so the same node can be searched again; each
        // search replaces child.
        bais.reset();
        InputStreamReader isr = new InputStreamReader(bais);
        br = new BufferedReader(isr);
        boolean bFoundInLine = false;
        String s;
        String searchStr, sComp;
        // Case-insensitive mode upper-cases both sides for the comparison but writes the original
        // line; "error" matches "Disk Error" through "DISK ERROR".
        if (caseInsensitive) {
            searchStr = search.toUpperCase();
        } else {
            searchStr = search;
        }
        try {
            while ((s = br.readLine()) != null) {
                // A line shorter than the search text cannot contain it; an empty search text
                // matches every line.
                if (s.length() < searchStr.length()) {
                    continue;
                }
                
                if (caseInsensitive) {
                    sComp = s.toUpperCase();
                } else {
                    sComp = s;
                }
                
                if (sComp.indexOf(searchStr) != -1) {
                    bFoundInLine = true;
                    bFound = true;
                }
                if (bFoundInLine) {
                    bFoundInLine = false;
                    bw.write(s);
                    bw.newLine();
                }
            }
        } catch (IOException e) {
            LOGGER.warn("FindableStream IOException", e);
            return null;
        } catch (Throwable e) {
            LOGGER.warn("FindableStream Exception", e);
            return null;
        } finally {
            br = Streams.close(br);
            isr = Streams.close(isr);
            try {
                bw.flush();
                LOGGER.debug("{} {} Found: '{}' (case {}) in:{}{} {} searching:{}{}\ntrace:{}", Os.windowsnl(), bFound ? "" : "NOT", search, caseInsensitive ? "insensitive" : "sensitive", Os.windowsnl(), baos.toString(), Os.windowsnl(), Os.windowsnl(), this.toString(),Strings.shortStackTrace(8));
            } catch (Throwable e) {
                LOGGER.warn("", e);
            }
            bw = Streams.close(bw);
            osw = Streams.close(osw);
            // A child is built even when nothing matched, with an empty buffer and found false.
            // Its parent is this node, so unfilteredResults on it returns the searched text, and
            // calling find on it narrows the results further.
            child = new FindableStream(baos,this);
            if (bFound) {
                child.setFound(true);
            }
        }
        return this.filteredResults();
    }
    
    public final boolean isFound() {
        // True only for a node created by a find that matched at least one line.
        return found.booleanValue();
    }
    
    private void setFound(boolean found) {
        this.found = found;
    }
    
    public final FindableStream filteredResults() {
        if (child == null) {
            return this;
        } else {
            return child;
        }
        
        
    }
    
    public final FindableStream unfilteredResults() {
        if (parent == null) {
            return this;
        } else {
            return parent;
        }
        
        
    }
    
    public final FindableStream parent() {
        if (parent == null) {
            return this;
        } else {
            return parent;
        }
    }
    
    public final FindableStream getRoot() {
        FindableStream f = this;
        // Follows parent links up to the buffer node made by init, which has no parent.
        while (f.parent != null) {
            f = f.parent;
        }
        return f;
    }
    
    @Override
    public final String toString() {
        // Root stream nodes have no buffer and yield an empty string; for other nodes, each call
        // also logs the text.
        if (parentBaos == null) {
            return "";
        }
        String s = parentBaos.toString();
        LOGGER.debug("{} \ntrace:{}", s,Strings.shortStackTrace(8));
        return s;
    }
    
}
