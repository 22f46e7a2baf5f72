/*
 * Drives the HostManager singleton from files in the app's external files directory. Each test
 * writes a rule file, calls init and checks the queries, so every load fully replaces the previous
 * rules. The static cloud flag is reset after each test because it survives between them.
 */
package Cylenex.hosts.Max;

import static Cylenex.hosts.Max.Net.ip;
import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rule parsing and matching, the watch set and the listeners. */
@RunWith(RobolectricTestRunner.class)
public class HostManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A shared singleton: each load replaces its rule sets, but listeners carry over until they
     * are removed.
     */
    private final HostManager hm = HostManager.getInstance();

    private void load(String file, String rules) throws Exception {
        Files.write(new File(app.getExternalFilesDir(null), file).toPath(), rules.getBytes("UTF-8"));
        hm.init(app);
    }

    @After
    public void local() {
        HostManager.setCloud(false);
    }

    @Test
    public void namesInHostsFormBareAndAnyCaseAreBlocked() throws Exception {
        // Covers a comment line holding an address, a hosts line with mixed case and two names,
        // "::" as a hosts address, a bare name with a trailing comment, blank and whitespace-only
        // lines, and a watched name.
        load("hosts.txt", "# comment 9.9.9.9\n0.0.0.0 Ads.Example.com  two.example.com\n:: six.example.com\n"
                + "bare.example.com # tail comment\n\n   \n@Watch.Example.com\n");
        for (String d : new String[] {"ads.example.com", "TWO.example.com", "six.example.com", "bare.example.com"})
            assertTrue(d, hm.isDomainBlocked(d));
        // The hosts-format address itself is never a blocked name.
        assertFalse(hm.isDomainBlocked("0.0.0.0"));
        assertFalse(hm.isDomainBlocked("example.com"));
        // A watched name is not blocked merely by being watched.
        assertFalse(hm.isDomainBlocked("watch.example.com"));
        assertTrue(hm.isWatchedDomain("WATCH.example.com"));
        assertEquals(Collections.emptyList(), hm.getIp4RouteList());
        // The address inside the comment yields no rule.
        assertFalse(hm.isIpBlocked(ip("9.9.9.9"), -1));
    }

    @Test
    public void addressRulesMatchCidrEdgesPortsAndIpv6() throws Exception {
        // Rules are a /8, a /24 written with host bits, any address on port 7, one host on port
        // 443, a /32, an invalid octet and an uncompressed IPv6 literal.
        load("hosts.txt", "10.0.0.0/8\n198.51.100.7/24\n0.0.0.0/0:7\n203.0.113.7:443\n192.0.2.1/32\n"
                + "1.2.3.256\n2001:DB8:0:0::7\n");
        // Networks come back masked and without ports, and the invalid line is gone.
        assertEquals(Arrays.asList("10.0.0.0/8", "198.51.100.0/24", "0.0.0.0/0", "203.0.113.7/32", "192.0.2.1/32"),
                hm.getIp4RouteList());
        assertEquals(Arrays.asList("2001:db8::7"), hm.getWatchIp6List());
        assertTrue(hm.isIpBlocked(ip("10.255.255.255"), 80));
        assertFalse(hm.isIpBlocked(ip("11.0.0.0"), 80));
        assertTrue(hm.isIpBlocked(ip("198.51.100.0"), -1));
        assertFalse(hm.isIpBlocked(ip("198.51.101.0"), -1));
        assertTrue(hm.isIpBlocked(ip("8.8.8.8"), 7));
        assertTrue(hm.isIpBlocked(ip("203.0.113.7"), 443));
        assertFalse(hm.isIpBlocked(ip("203.0.113.7"), 80));
        // A port rule never matches a packet with no port.
        assertFalse(hm.isIpBlocked(ip("203.0.113.7"), -1));
        assertFalse(hm.isIpBlocked(ip("192.0.2.2"), 1));
        // The invalid address is not a blocked name either.
        assertFalse(hm.isDomainBlocked("1.2.3.256"));
        assertTrue(hm.isIpBlocked(ip("2001:db8::7"), -1));
        assertFalse(hm.isIpBlocked(ip("2001:db8::8"), -1));
        assertEquals(4, HostManager.ipFamily("192.0.2.1"));
        assertEquals(6, HostManager.ipFamily("2001:db8::7"));
        assertEquals(0, HostManager.ipFamily("1.2.3.256"));
        assertEquals(0, HostManager.ipFamily("cafe.example.com"));
    }

    @Test
    public void onlyWatchedNamesLearnAddressesUntilTheNextLoad() throws Exception {
        load("hosts.txt", "@t.example.com\n");
        HostManager.consumeWatchDirty();
        // A name that is not watched, and a null address list, both learn nothing.
        HostManager.watchDomain("other.example.com", Arrays.asList("192.0.2.1"));
        HostManager.watchDomain("t.example.com", null);
        assertFalse(HostManager.consumeWatchDirty());
        // Mixed case still matches, both address families are learned, and the flag is raised
        // once.
        HostManager.watchDomain("T.example.com", Arrays.asList("192.0.2.44", "2001:db8::44"));
        assertTrue(HostManager.consumeWatchDirty());
        assertFalse(HostManager.consumeWatchDirty());
        // An address already learned does not raise the flag again.
        HostManager.watchDomain("t.example.com", Arrays.asList("192.0.2.44"));
        assertFalse(HostManager.consumeWatchDirty());
        assertEquals(Arrays.asList("192.0.2.44"), hm.getWatchIpList());
        assertEquals(Arrays.asList("2001:db8::44"), hm.getWatchIp6List());
        assertTrue(hm.isIpBlocked(ip("192.0.2.44"), -1));
        assertFalse(hm.isIpBlocked(ip("192.0.2.1"), -1));
        // A reload forgets the learned addresses.
        hm.init(app);
        assertTrue(hm.getWatchIpList().isEmpty());
    }

    @Test
    public void cloudSwitchListenersAndAMissingFile() throws Exception {
        AtomicInteger told = new AtomicInteger();
        HostManager.RuleListener l = told::incrementAndGet;
        hm.addListener(l);
        // Adding the same listener twice registers it once.
        hm.addListener(l);
        load("hosts_cloud.txt", "cloud.example.com\n");
        // The cloud file is ignored while the flag is off, but the load still notifies the
        // listener.
        assertFalse(hm.isDomainBlocked("cloud.example.com"));
        HostManager.setCloud(true);
        hm.init(app);
        assertTrue(hm.isDomainBlocked("cloud.example.com"));
        // Two inits give two calls, despite the double add.
        assertEquals(2, told.get());
        hm.removeListener(l);
        new File(app.getExternalFilesDir(null), "hosts_cloud.txt").delete();
        // A missing file gives an empty rule set, and the removed listener is not called.
        hm.init(app);
        assertFalse(hm.isDomainBlocked("cloud.example.com"));
        assertEquals(2, told.get());
    }
}
