/*
 * End-to-end tests of the VPN service under Robolectric. The shadow tunnel builder records the
 * routes and exposes the tunnel device as a datagram socket; packets go into it and the service's
 * replies come back out. setUp clears the static counters, capture state and flow map that outlive
 * a service instance, closes any earlier device and installs the rule file. As a result, each test
 * starts from the same rules and zero counts. Tests that restart the service or call tick rely on
 * those statics and on the main looper.
 */
package Cylenex.hosts.Max;

import static Cylenex.hosts.Max.Net.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the service does, through the stand-in tunnel, with dnsmasq upstream and src/test/resources/hosts.txt. */
@RunWith(RobolectricTestRunner.class)
public class CoreVpnServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One controller per test, so repeated start calls reach the same service instance; tearDown
     * destroys it.
     */
    private ServiceController<CoreVpnService> service;

    @Before
    public void setUp() throws Exception {
        upstream();
        CoreVpnService.blockFile = null;
        CoreVpnService.setCapture(false);
        CoreVpnService.clearCapture();
        CoreVpnService.flowMap.clear();
        // These counters are static, so values from an earlier test would otherwise leak into the
        // assertions.
        CoreVpnService.getBlockedCountStatic = 0;
        CoreVpnService.blkDomain = 0;
        // Drains a dirty flag left by an earlier test, so a tick here rebuilds routes only for
        // this test's learned addresses.
        HostManager.consumeWatchDirty();
        // The previous test's device is closed before the reference is cleared.
        if (ShadowTunBuilder.device != null) ShadowTunBuilder.device.close();
        ShadowTunBuilder.device = null;
        ShadowTunBuilder.routes = null;
        Files.copy(Paths.get("src/test/resources/hosts.txt"), rules().toPath());
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private File rules() {
        return new File(app.getExternalFilesDir(null), "hosts.txt");
    }

    private CoreVpnService start(String action) {
        Intent i = new Intent(action);
        // The first call creates the service with that intent. Every call then delivers a start
        // command carrying the action, where null means a plain start.
        if (service == null) service = Robolectric.buildService(CoreVpnService.class, i).create();
        return service.withIntent(i).startCommand(0, 1).get();
    }

    private Notification notification() {
        // 2001 is the notification id the service posts under.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2001);
    }

    private static void tick() {
        // Advancing the main looper by one second runs the service's periodic tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String lastAddress(byte[] dnsReply) {
        // Takes the final four bytes, which hold the address of the last A record in these
        // single-question replies.
        return PacketUtils.ip4Str(Arrays.copyOfRange(dnsReply, dnsReply.length - 4, dnsReply.length));
    }

    @Test
    public void protectionOnShowsNotificationAndRoutesTheRules() {
        start(null);
        assertTrue(CoreVpnService.isRunning());
        Notification n = notification();
        assertEquals("Cylenex Max", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("正在为您保驾护航", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("捕获:0  拦截:0  丢包率:0%", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(R.layout.notification_custom, n.contentView.getLayoutId());
        // The routes hold each IPv4 rule as network/prefix, the tunnel's DNS address as /32 and
        // each IPv6 rule as /128.
        assertTrue(ShadowTunBuilder.routes.containsAll(Arrays.asList("10.1.10.2/32", "203.0.113.7/32",
                "198.51.100.0/24", "192.0.2.80/32", "2001:db8::7/128")));
    }

    @Test
    public void blockedNameInEitherFormIsAnsweredWithZeroAddress() throws Exception {
        start(null);
        // One name comes from a hosts-format line and one from a bare line, and both get a local
        // answer.
        for (String name : new String[] {"more.example.com", "bare.example.com"}) {
            byte[] r = ask(dns(name, 1));
            assertChecksums(r);
            ByteBuffer b = ByteBuffer.wrap(r);
            assertEquals(17, r[9]);
            // The answer goes from the tunnel DNS address, port 53, to the app's port 40053. It
            // echoes id 0x1234, has flags 0x8180 (response, recursion desired and available, no
            // error), one answer counted at offset 34, and address 0.0.0.0.
            assertArrayEquals(VPN_DNS, Arrays.copyOfRange(r, 12, 16));
            assertArrayEquals(APP, Arrays.copyOfRange(r, 16, 20));
            assertEquals(53, b.getShort(20));
            assertEquals(40053, b.getShort(22) & 0xFFFF);
            assertEquals(r.length - 20, b.getShort(24));
            assertEquals(0x1234, b.getShort(28));
            assertEquals(0x8180, b.getShort(30) & 0xFFFF);
            assertEquals(1, b.getShort(34));
            assertEquals("0.0.0.0", lastAddress(r));
        }
        // Type 28 is AAAA, so the third block counts as an IPv6 domain block: 3 in total, 2 for A
        // and 1 for AAAA.
        ask(dns("ads.example.com", 28));
        assertEquals(3, CoreVpnService.getBlockedDomain());
        assertEquals(2, CoreVpnService.getBlockedDomainV4());
        assertEquals(1, CoreVpnService.getBlockedDomainV6());
        assertEquals(3, CoreVpnService.getBlockedCountStatic);
        // The block log and the recent capture list both carry the name, each with its own
        // separator.
        assertTrue(CoreVpnService.getBlockedLogJson().contains("  bare.example.com\""));
        assertTrue(CoreVpnService.getCaptureRecentJson().contains("|ads.example.com\""));
    }

    @Test
    public void allowedNameIsAnsweredByTheUpstream() throws Exception {
        start(null);
        byte[] r = ask(dns("allowed.example.com", 1));
        assertChecksums(r);
        assertArrayEquals(APP, Arrays.copyOfRange(r, 16, 20));
        // 0x8580 differs from the local 0x8180 by the authoritative bit, which shows the
        // upstream's flags are passed through.
        assertEquals(0x8580, ByteBuffer.wrap(r).getShort(30) & 0xFFFF);
        assertEquals("192.0.2.10", lastAddress(r));
        // An allowed name adds nothing to the block count.
        assertEquals(0, CoreVpnService.getBlockedCountStatic);
    }

    @Test
    public void upstreamDownGivesServfail() throws Exception {
        // Points the upstream at an address where nothing listens; the finally block restores the
        // address the other tests use.
        System.setProperty("upstream.dns", "127.0.0.9");
        try {
            start(null);
            byte[] r = ask(dns("allowed.example.com", 1));
            assertEquals(0x1234, ByteBuffer.wrap(r).getShort(28));
            // The reply keeps the query id and has response code 2, server failure.
            assertEquals(2, r[31] & 0x0F);
        } finally {
            System.setProperty("upstream.dns", "127.0.0.2");
        }
    }

    @Test
    public void blockedTcpGetsReset() throws Exception {
        start(null);
        // A SYN to the blocked host with sequence 1000 gets RST+ACK (0x14) with sequence 0, ack
        // 1001 and the ports swapped.
        byte[] syn = tcp("203.0.113.7", 0x02, 1000, 0, 0);
        byte[] r = ask(syn);
        assertChecksums(r);
        ByteBuffer b = ByteBuffer.wrap(r);
        assertEquals(40, r.length);
        assertArrayEquals(ip("203.0.113.7"), Arrays.copyOfRange(r, 12, 16));
        assertArrayEquals(APP, Arrays.copyOfRange(r, 16, 20));
        assertEquals(80, b.getShort(20));
        assertEquals(40000, b.getShort(22) & 0xFFFF);
        assertEquals(0, b.getInt(24));
        assertEquals(1001, b.getInt(28));
        assertEquals(0x14, r[33]);

        // A PSH+ACK segment (0x18) with ack 777 gets a bare RST (0x04) whose sequence is 777.
        r = ask(tcp("203.0.113.7", 0x18, 5000, 777, 10));
        assertChecksums(r);
        assertEquals(777, ByteBuffer.wrap(r).getInt(24));
        assertEquals(0x04, r[33]);

        // FIN with sequence 9000 and 10 data bytes gets ack 9000 + 10 + 1 = 9011.
        r = ask(tcp("203.0.113.7", 0x01, 9000, 0, 10));
        assertEquals(9011, ByteBuffer.wrap(r).getInt(28));
        assertEquals(0x14, r[33]);
        // Waits for the counter to reach 3 before the exact checks.
        until(() -> CoreVpnService.getBlockedV4() == 3);
        assertEquals(3, CoreVpnService.blkTcp);
        assertEquals(3, CoreVpnService.getBlockedV4());
    }

    @Test
    public void blockedUdpAndIcmpGetPortUnreachable() throws Exception {
        start(null);
        // Three blocked cases: a host inside the /24 rule, a ping to a blocked host, and UDP to
        // the port rule's port. Each gets ICMP type 3 code 3 quoting the first 28 bytes of the
        // packet.
        for (byte[] p : new byte[][] {udp("198.51.100.255", 9999), echo("203.0.113.7"), udp("192.0.2.80", 443)}) {
            byte[] r = ask(p);
            assertChecksums(r);
            assertEquals(1, r[9]);
            assertArrayEquals(Arrays.copyOfRange(p, 16, 20), Arrays.copyOfRange(r, 12, 16));
            assertArrayEquals(APP, Arrays.copyOfRange(r, 16, 20));
            assertEquals(3, r[20]);
            assertEquals(3, r[21]);
            assertArrayEquals(Arrays.copyOf(p, 28), Arrays.copyOfRange(r, 28, r.length));
        }
        // Another port on the port-rule host and an address just outside the /24 are forwarded
        // with no reply. The next reply being UDP (17), from the DNS query, shows that no ICMP was
        // queued before it.
        send(udp("192.0.2.80", 80));
        send(udp("198.51.101.0", 9999));
        assertEquals(17, ask(dns("ads.example.com", 1))[9]);
        assertEquals(1, CoreVpnService.blkIcmp);
        assertEquals(3, CoreVpnService.blkUdp);
        assertEquals(3, CoreVpnService.getBlockedV4());
    }

    @Test
    public void blockedIpv6GetsIcmp6Unreachable() throws Exception {
        start(null);
        // A 48-byte echo is quoted whole after the 48 bytes of IPv6 and ICMPv6 headers.
        byte[] p = echo6("2001:db8::7", 48);
        byte[] r = ask(p);
        assertChecksum6(r);
        assertEquals(0x60, r[0] & 0xF0);
        assertEquals(r.length - 40, ByteBuffer.wrap(r).getShort(4));
        assertEquals(58, r[6]);
        assertArrayEquals(ip("2001:db8::7"), Arrays.copyOfRange(r, 8, 24));
        assertArrayEquals(APP6, Arrays.copyOfRange(r, 24, 40));
        assertEquals(1, r[40]);
        assertEquals(4, r[41]);
        assertArrayEquals(p, Arrays.copyOfRange(r, 48, r.length));

        // A 1400-byte payload makes a 1448-byte packet. The reply is capped at 1280 bytes, while
        // the log records all 1448 bytes of the flow.
        r = ask(echo6("2001:db8::7", 1400));
        assertEquals(1280, r.length);
        assertChecksum6(r);
        until(() -> CoreVpnService.getBlockedV6() == 2);
        assertEquals(2, CoreVpnService.getBlockedV6());
        assertEquals(2, CoreVpnService.blkIcmp6);
        assertTrue(CoreVpnService.getBlockedLogJson().contains("\"flow\":\"1448,0\""));
    }

    @Test
    public void reloadLocalRulesRebuildsTheTunnel() throws Exception {
        start(null);
        // The file is opened in append mode, so the original rules stay and one IPv4 address is
        // added.
        try (FileWriter w = new FileWriter(rules(), true)) {
            w.write("192.0.2.99\n");
        }
        // The rebuild action rereads the local file and reroutes the tunnel; until waits for the
        // new route to appear.
        start("Cylenex.hosts.Max.REBUILD_LOCAL");
        until(() -> ShadowTunBuilder.routes.contains("192.0.2.99/32"));
        assertTrue(ShadowTunBuilder.routes.contains("192.0.2.99/32"));
        assertEquals(3, ask(echo("192.0.2.99"))[20]);
    }

    @Test
    public void watchedNameAddressesAreRoutedOnTheTickAndBlocked() throws Exception {
        start(null);
        CoreVpnService.setCapture(true);
        // The allowed name's address is not learned, while the A and AAAA answers for
        // tracker.example.com are.
        assertEquals("192.0.2.10", lastAddress(ask(dns("allowed.example.com", 1))));
        assertEquals("192.0.2.44", lastAddress(ask(dns("tracker.example.com", 1))));
        ask(dns("tracker.example.com", 28));
        List<String> before = ShadowTunBuilder.routes;
        // Learned addresses reach the routes only on the next tick.
        assertFalse(before.contains("192.0.2.44/32"));
        tick();
        List<String> after = ShadowTunBuilder.routes;
        assertTrue(after.containsAll(Arrays.asList("192.0.2.44/32", "2001:db8::44/128")));
        assertFalse(after.contains("192.0.2.10/32"));
        assertEquals(3, ask(echo("192.0.2.44"))[20]);
        // Traffic to the allowed address passes with no reply, as the following DNS answer
        // confirms.
        send(udp("192.0.2.10", 9999));
        assertEquals(17, ask(dns("ads.example.com", 1))[9]);
    }

    @Test
    public void captureListsNamesWithTheirAddresses() throws Exception {
        start(null);
        CoreVpnService.setCapture(true);
        assertTrue(CoreVpnService.isCaptureOn());
        ask(dns("allowed.example.com", 1));
        ask(dns("ads.example.com", 1));
        // Capture lists each queried name in order with its answered addresses; a blocked name has
        // none.
        List<CoreVpnService.CapEntry> entries = CoreVpnService.getCaptureEntries();
        assertEquals(2, entries.size());
        assertEquals("allowed.example.com", entries.get(0).domain);
        assertEquals(Arrays.asList("192.0.2.10"), entries.get(0).ips);
        assertEquals("ads.example.com", entries.get(1).domain);
        assertTrue(entries.get(1).ips.isEmpty());
        // One of the two captured queries was blocked, giving 50.
        assertEquals(50, CoreVpnService.computeDropRate());
        // Turning capture off empties the entries. clearCapture also resets the drop rate and the
        // block log.
        CoreVpnService.setCapture(false);
        assertFalse(CoreVpnService.isCaptureOn());
        assertTrue(CoreVpnService.getCaptureEntries().isEmpty());
        CoreVpnService.clearCapture();
        assertEquals(0, CoreVpnService.computeDropRate());
        assertEquals("[]", CoreVpnService.getBlockedLogJson());
    }

    @Test
    public void activityLogHasOneEntryPerFlowWithItsDomain() throws Exception {
        start(null);
        CoreVpnService.setCapture(true);
        byte[] q = dns("ads.example.com", 1);
        byte[] r = ask(q);
        JSONArray log = new JSONArray(CoreVpnService.getCaptureRecentJson());
        assertEquals(1, log.length());
        // Fields are separated by |, and field 1 is not checked. Bytes out are the whole query
        // packet; bytes in are the reply minus its 28 header bytes.
        String[] f = log.getJSONObject(0).getString("text").split("\\|");
        assertEquals(Arrays.asList("A2", "UDP", "10.1.10.1", "10.1.10.2", "40053", "53",
                "" + q.length, "" + (r.length - 28), "2", "1", "ads.example.com"),
                Arrays.asList(f[0], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11]));
        ask(dns("allowed.example.com", 1));
        send(udp("192.0.2.10", 9999));
        ask(dns("ads.example.com", 1));
        // The UDP flow to the allowed name's address is labeled with that name, with 33 bytes out
        // and 0 in.
        assertTrue(CoreVpnService.getCaptureRecentJson().contains("|UDP|10.1.10.1|192.0.2.10|40001|9999|33|0|1|0|allowed.example.com\""));
    }

    @Test
    public void blockLogKeepsFlowBytesAndIsReadBackOnStart() throws Exception {
        start(null);
        // A blocked 40-byte SYN is logged with flow "40,0". The file is written later, hence the
        // wait on its length.
        ask(tcp("203.0.113.7", 0x02, 1, 0, 0));
        until(() -> CoreVpnService.blockFile.length() > 0);
        JSONObject e = new JSONArray(CoreVpnService.getBlockedLogJson()).getJSONObject(0);
        // In memory, the entry text ends with two spaces and the address.
        assertTrue(e.getString("text").endsWith("  203.0.113.7"));
        assertEquals("40,0", e.getString("flow"));
        service.destroy();
        service = null;
        CoreVpnService.blockFile = null;
        CoreVpnService.blockLog.clear();
        // With memory cleared, a fresh start reads the log back from the file, where the text is
        // just the address.
        start(null);
        assertEquals("203.0.113.7", new JSONArray(CoreVpnService.getBlockedLogJson()).getJSONObject(0).getString("text"));
    }

    @Test
    public void countersAreKeptAcrossRestartsAndResetCountZeroesTheTotal() throws Exception {
        start(null);
        ask(udp("203.0.113.7", 9999));
        ask(echo6("2001:db8::7", 48));
        ask(dns("ads.example.com", 28));
        service.destroy();
        service = null;
        // Zeroing these statics after destroy shows that start restores them from stored values.
        CoreVpnService.blkV4 = CoreVpnService.blkV6 = CoreVpnService.blkDomainV6 = CoreVpnService.blkUdp = 0;
        start(null);
        assertEquals(1, CoreVpnService.getBlockedV4());
        assertEquals(1, CoreVpnService.getBlockedV6());
        assertEquals(1, CoreVpnService.getBlockedDomainV6());
        assertEquals(2, CoreVpnService.blkUdp);
        // The total is restored too; RESET_COUNT then zeroes it.
        assertEquals(3, CoreVpnService.getBlockedCountStatic);
        start("RESET_COUNT");
        assertEquals(0, CoreVpnService.getBlockedCountStatic);
    }

    @Test
    public void stopClosesTheTunnelAndKeepsTheNotification() throws Exception {
        start(null);
        // Stop closes the tunnel but leaves the notification posted.
        start(CoreVpnService.ACTION_STOP);
        assertFalse(CoreVpnService.isRunning());
        assertNotNull(notification());
        // A query sent after stop gets no reply within 500 ms.
        send(dns("ads.example.com", 1));
        ShadowTunBuilder.device.setSoTimeout(500);
        assertThrows(java.net.SocketTimeoutException.class,
                () -> ShadowTunBuilder.device.receive(new java.net.DatagramPacket(new byte[99], 99)));
    }

    @Test
    public void notifOnlyPostsTheNotificationWithoutATunnel() {
        start("Cylenex.hosts.Max.NOTIF_ONLY");
        assertNotNull(notification());
        assertFalse(CoreVpnService.isRunning());
        // No recorded routes means the builder never ran.
        assertNull(ShadowTunBuilder.routes);
    }

    @Test
    public void notificationFollowsTheCountsOnTheTick() throws Exception {
        start(null);
        ask(dns("ads.example.com", 1));
        tick();
        // The sub text changes only on the tick, here showing one block.
        assertEquals("捕获:0  拦截:1  丢包率:0%",
                notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void revokeTaskRemovalAndDestroyShutEverythingDown() {
        // Revoke stops the tunnel and removes the notification.
        start(null).onRevoke();
        assertFalse(CoreVpnService.isRunning());
        assertNull(notification());
        // Task removal leaves a running service up; after a stop, it removes the notification.
        start(null).onTaskRemoved(null);
        assertTrue(CoreVpnService.isRunning());
        start(CoreVpnService.ACTION_STOP).onTaskRemoved(null);
        assertNull(notification());
        start(null);
        assertTrue(CoreVpnService.isRunning());
        // Destroy stops the tunnel and clears the notification.
        service.destroy();
        service = null;
        assertFalse(CoreVpnService.isRunning());
        assertNull(notification());
    }
}
