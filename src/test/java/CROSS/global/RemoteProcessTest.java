/*
 * Runs shell processes behind RemoteProcess stubs over loopback RMI. It reads output and error
 * through wrappers, checks exit codes, pumps a long output, and reads a stream to end through
 * readBuffer.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.app.AppClient;
import CROSS.local.interf.IRemoteInputStream;
import CROSS.local.interf.IRemoteProcess;

import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteProcessTest {

    @BeforeAll
    static void loopback() {
        // Pins the RMI host to loopback so the stubs point at 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        new AppClient();
    }

    /** The serving side holds its RemoteProcess, as a server does; a bare stub would let it be collected. */
    private static final List<RemoteProcess> SERVED = new ArrayList<>();

    private static IRemoteProcess served(String script) throws Exception {
        RemoteProcess rp = new RemoteProcess(new ProcessBuilder("sh", "-c", script).start());
        SERVED.add(rp);
        // toStub returns the exported stub, so each call goes through RMI even inside one JVM.
        return (IRemoteProcess) UnicastRemoteObject.toStub(rp);
    }

    @Test
    void processReadThroughItsStub() throws Exception {
        IRemoteProcess p = served("echo out; echo err >&2; exit 4");
        // The wrappers make remote streams usable as InputStreams; both are closed by
        // try-with-resources.
        try( GenericInputStreamWrapper in = new GenericInputStreamWrapper(p.getInputStream());
             GenericInputStreamWrapper err = new GenericInputStreamWrapper(p.getErrorStream()) ) {
            assertEquals("out\n", new String(in.readAllBytes()));
            assertEquals("err\n", new String(err.readAllBytes()));
        }
        // waitFor and exitValue both give the script's code.
        assertEquals(4, p.waitFor());
        assertEquals(4, p.exitValue());
        assertTrue(p.getPID() > 0);
    }

    @Test
    void pumpedRemoteProcessGivesItsExitCode() throws Exception {
        IRemoteProcess p = served("seq 1 3000; exit 6");
        // 3000 lines of output are pumped while waiting; the script's exit code 6 is the result.
        assertEquals(6, Streams.pumpLogsAndResult(p.getPID(), new String[] {"seq"}, p, true, false, 10000));
    }

    @Test
    void remoteStreamReadsEndOfStreamAsMinusOne() throws Exception {
        IRemoteInputStream in = served("printf ab").getInputStream();
        // Either one or two bytes may have arrived; either way ret equals the buffer length.
        CROSSRemoteInputStreamReturn r = in.readBuffer(10);
        assertEquals(r.ret, r.buffer.length);
        assertTrue(r.ret > 0);
        // If only 'a' came, 'b' must follow on the next read.
        if( r.ret == 1 ) {
            assertEquals('b', in.read());
        }
        // End of stream shows as -1, both from readBuffer and from read.
        assertEquals(-1, in.readBuffer(10).ret);
        assertEquals(-1, in.read());
        in.close();
        // Close unexports the remote object, so a later call through the stub throws
        // RemoteException.
        assertThrows(java.rmi.RemoteException.class, () -> in.available());
    }
}
