/*
 * Runs Os.Network in Wine mode, headless, checking the network list, pings of null addresses, the
 * monitor and the online probe.
 */
package CROSS.global;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.jupiter.api.Test;

/**
 * In Wine mode the interfaces stand in for the registry's gateways. Headless: no tray.
 */
class NetworkWineModeTest {

    static {
        // Set in a static initializer so it is in place before any AWT class reads it.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void networksAreThisMachinesAnsweringIPv4Addresses() throws Exception {
        // Fills the monitor's network list, which networks(null) reads next.
        Os.Network.INSTANCE().getNetworks();
        for( InetAddress a : Os.Network.monitor.networks(null) ) {
            // The list may hold null entries; they are skipped.
            if( a == null ) {
                continue;
            }
            assertTrue(a instanceof Inet4Address);
            assertFalse(a.isLoopbackAddress());
            assertNotNull(NetworkInterface.getByInetAddress(a));
        }
        // A null address gives -1 in its slot of the result.
        assertTrue(Os.Network.pingAddrs(new InetAddress[] {null}, 100, true)[0] == -1);
    }

    @Test
    void monitorRunsWithoutATray() {
        assertDoesNotThrow(() -> Os.Network.monitor.run());
    }

    @Test
    void aProbeHostThatAnswersPingsButServesNoPageIsNotOnline() {
        // products.acme.example is 127.0.0.1 in src/test/resources/hosts; the other probes don't resolve
        int probes = Os.Network.hosts(null).length;
        // Called twice, and the probe count must not change, so checking whether the machine is
        // online neither adds nor drops probe hosts.
        assertFalse(Os.Network.isOnline());
        assertFalse(Os.Network.isOnline());
        assertEquals(probes, Os.Network.hosts(null).length);
    }
}
