/*
 * Tests Os.Network lookups, pings and page reads, all on loopback. A JDK HttpServer on a free port
 * serves a normal page and a page whose first line is blank. Unserved paths, a closed port and a
 * listener that never answers cover the failure cases.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Loopback only: names resolve from src/test/resources/hosts.
 */
class NetworkTest {

    @Test
    void namesAndPingOnLoopback() {
        assertTrue(Os.Network.doDNSLookup("localhost").isLoopbackAddress());
        assertNull(Os.Network.doDNSLookup("no-such-host.invalid"));
        assertTrue(Os.Network.pingAddr("127.0.0.1", 2000));
        assertFalse(Os.Network.pingAddr(null, 2000));
    }

    @Test
    void pagesFromALocalServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", ex -> {
            byte[] body = "first line\nsecond line\n".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/blank", ex -> {
            byte[] body = "\nlater\n".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(Os.Network.pageExists(new URL(base + "/page")));
            // The expected text is the lines joined with no separator between them.
            assertEquals("first linesecond line", Os.Network.getTextOfPage(new URL(base + "/page")));
            // The server answers 200, but a first line that is blank makes the page count as
            // absent.
            assertFalse(Os.Network.pageExists(new URL(base + "/blank")));
            // No context matches, so HttpServer replies 404.
            assertFalse(Os.Network.pageExists(new URL(base + "/missing")));
            assertNull(Os.Network.getTextOfPage(new URL(base + "/missing")));
            assertFalse(Os.Network.pageExists(null));
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
        int closed;
        // Opening and closing a socket yields a port with no listener, so connecting there is
        // refused.
        try( ServerSocket s = new ServerSocket(0) ) {
            closed = s.getLocalPort();
        }
        assertFalse(Os.Network.pageExists(new URL("http://127.0.0.1:" + closed + "/")));
        assertNull(Os.Network.getTextOfPage(new URL("http://127.0.0.1:" + closed + "/")));
    }

    /**
     * The socket is never accepted, so TCP connects through the backlog but no HTTP reply ever
     * comes; assertTimeoutPreemptively fails the test if the two calls do not give up on their own
     * within 60 seconds.
     */
    @Test
    void aHostThatNeverAnswersTimesOut() throws Exception {
        // connections wait in the backlog, never accepted nor answered
        try( ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()) ) {
            URL u = new URL("http://127.0.0.1:" + silent.getLocalPort() + "/");
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                assertFalse(Os.Network.pageExists(u));
                assertNull(Os.Network.getTextOfPage(u));
            });
        }
    }
}
