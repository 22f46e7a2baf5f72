/*
 * Singleton rule engine. init parses one rule file into four sets: blocked names, watched names,
 * IPv4 network/port rules and IPv6 literals. It fills them in local collections, swaps them in
 * under the instance lock, then calls each listener. The query methods hold the same lock, so a
 * lookup sees either the old rule set or the new one, never a mix. Watched names also build a
 * learned set of addresses through watchDomain, which raises a static dirty flag that a caller
 * clears with consumeWatchDirty; init empties those learned sets.
 */
package Cylenex.hosts.Max;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 规则引擎：读取规则文件，判断域名与地址是否拦截，并给出隧道路由。
 * 规则每行一条，# 之后为注释：
 *   0.0.0.0 a.com b.com / a.com   拦截域名
 *   1.2.3.4 / 1.2.3.0/24 (:端口)   拦截 IPv4
 *   2001:db8::1                   拦截 IPv6
 *   @t.com                        监控域名：应答中的地址被拦截
 */
public class HostManager {

    public interface RuleListener { void onRulesChanged(); }

    private static final HostManager INSTANCE = new HostManager();
    /**
     * Read only by init, so switching files takes effect at the next init call.
     */
    private static volatile boolean cloud = false;
    /**
     * Set only when a learned address is new. Because consumeWatchDirty uses getAndSet, each
     * change is reported once, to one caller.
     */
    private static final AtomicBoolean watchDirty = new AtomicBoolean();
    private static final Pattern V4_RULE =
            Pattern.compile("(\\d{1,3}(?:\\.\\d{1,3}){3})(?:/(\\d{1,2}))?(?::(\\d{1,5}))?");

    private Context ctx;
    /**
     * Copy-on-write lets init iterate without the lock while listeners are added or removed.
     * addIfAbsent keeps a listener from being registered twice.
     */
    private final CopyOnWriteArrayList<RuleListener> listeners = new CopyOnWriteArrayList<RuleListener>();
    private Set<String> domains = new HashSet<String>();
    private Set<String> watched = new HashSet<String>();
    /**
     * The network is stored already masked, so matching only has to mask the destination.
     */
    private List<int[]> ip4Rules = new ArrayList<int[]>(); // {网络, 前缀, 端口(-1 为任意)}
    /**
     * Entries are in normV6Bytes text, so each address is compared in one spelling.
     */
    private Set<String> ip6Rules = new LinkedHashSet<String>();
    /**
     * Learned at runtime by watchDomain, and cleared in place by init rather than replaced.
     */
    private final Set<String> watchIp4 = new LinkedHashSet<String>();
    private final Set<String> watchIp6 = new LinkedHashSet<String>();

    public static HostManager getInstance() { return INSTANCE; }

    /** true 读云端规则 hosts_cloud.txt，false 读本地 hosts.txt */
    public static void setCloud(boolean on) { cloud = on; }

    public void attachContext(Context c) { ctx = c.getApplicationContext(); }

    public void addListener(RuleListener l) { listeners.addIfAbsent(l); }

    public void removeListener(RuleListener l) { listeners.remove(l); }

    /** 重新读取规则文件（缺失即无规则），清空已学习的监控地址，并通知监听者 */
    public void init(Context c) {
        Set<String> d = new HashSet<String>(), w = new HashSet<String>();
        Set<String> v6 = new LinkedHashSet<String>();
        List<int[]> v4 = new ArrayList<int[]>();
        File f = new File(c.getExternalFilesDir(null), cloud ? "hosts_cloud.txt" : "hosts.txt");
        // If the file is absent or reading fails partway, the exception is swallowed and whatever
        // was parsed up to that point is installed.
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                int h = ln.indexOf('#');
                // Text after # is cut before trimming and lowercasing. An empty or blank line
                // splits to a single empty token, which the next check skips.
                String[] t = (h >= 0 ? ln.substring(0, h) : ln).trim().toLowerCase(Locale.ROOT).split("\\s+");
                String r = t[0];
                if (r.isEmpty()) continue;
                Matcher m = V4_RULE.matcher(r);
                byte[] addr = parseAddr(r);
                if (t.length > 1 && addr != null) {
                    for (int i = 1; i < t.length; i++) d.add(t[i]);
                } else if (r.startsWith("@")) {
                    w.add(r.substring(1));
                } else if (m.matches()) {
                    byte[] a = DnsParser.parseV4(m.group(1));
                    int p = m.group(2) == null ? 32 : Integer.parseInt(m.group(2));
                    int port = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
                    if (a != null && p <= 32 && port <= 65535) v4.add(new int[]{toInt(a) & mask(p), p, port});
                } else if (addr != null && addr.length == 16) {
                    v6.add(normV6Bytes(addr));
                } else {
                    d.add(r);
                }
            }
        } catch (Exception e) {}
        synchronized (this) {
            domains = d;
            watched = w;
            ip4Rules = v4;
            ip6Rules = v6;
            watchIp4.clear();
            watchIp6.clear();
        }
        // Listeners run on the caller's thread after the lock is released, so they may call back
        // into the query methods.
        for (RuleListener l : listeners) l.onRulesChanged();
    }

    public synchronized boolean isDomainBlocked(String d) {
        return d != null && domains.contains(d.toLowerCase(Locale.ROOT));
    }

    public synchronized boolean isWatchedDomain(String d) {
        return d != null && watched.contains(d.toLowerCase(Locale.ROOT));
    }

    /** dst 为 4 或 16 字节；dstPort 为 -1 表示无端口，不匹配带端口的规则 */
    public synchronized boolean isIpBlocked(byte[] dst, int dstPort) {
        // An IPv6 address matches only exactly, against the fixed rules or the learned addresses,
        // and the port is not consulted.
        if (dst != null && dst.length == 16) {
            String s = normV6Bytes(dst);
            return ip6Rules.contains(s) || watchIp6.contains(s);
        }
        if (dst == null || dst.length != 4) return false;
        int a = toInt(dst);
        for (int[] r : ip4Rules) {
            if ((a & mask(r[1])) == r[0] && (r[2] < 0 || r[2] == dstPort)) return true;
        }
        // A learned IPv4 address is blocked on every port.
        return watchIp4.contains(PacketUtils.ip4Str(dst));
    }

    public synchronized List<String> getIp4RouteList() {
        Set<String> routes = new LinkedHashSet<String>();
        for (int[] r : ip4Rules) {
            byte[] a = {(byte) (r[0] >>> 24), (byte) (r[0] >>> 16), (byte) (r[0] >>> 8), (byte) r[0]};
            routes.add(PacketUtils.ip4Str(a) + "/" + r[1]);
        }
        return new ArrayList<String>(routes);
    }

    public synchronized List<String> getWatchIp6List() {
        // Fixed IPv6 rules come first, then learned ones, each in insertion order.
        List<String> r = new ArrayList<String>(ip6Rules);
        r.addAll(watchIp6);
        return r;
    }

    public synchronized List<String> getWatchIpList() {
        return new ArrayList<String>(watchIp4);
    }

    /** 监控域名的应答地址加入拦截；有新地址时置脏，由 NotifTick 重建隧道 */
    public static void watchDomain(String d, List<String> ips) {
        HostManager m = INSTANCE;
        // The watched check takes and releases the lock before the block below takes it again.
        if (ips == null || !m.isWatchedDomain(d)) return;
        synchronized (m) {
            for (String ip : ips) {
                int fam = ipFamily(ip);
                // Addresses are kept as the given text, and anything that is not an address
                // literal is skipped. A learned IPv6 string is matched by isIpBlocked only if it
                // equals the normV6Bytes form.
                Set<String> s = fam == 4 ? m.watchIp4 : fam == 6 ? m.watchIp6 : null;
                // add returns false for an address already learned, so repeated answers leave the
                // flag unset.
                if (s != null && s.add(ip)) watchDirty.set(true);
            }
        }
    }

    public static boolean consumeWatchDirty() { return watchDirty.getAndSet(false); }

    public static String normV6Bytes(byte[] a) {
        // A null array, or any array that is not 16 bytes, gives null.
        return a != null && a.length == 16 ? ActivityLog.ip6(a, 0) : null;
    }

    /** 4 为 IPv4 地址，6 为 IPv6 地址，其余（域名）为 0 */
    public static int ipFamily(String s) {
        byte[] a = parseAddr(s);
        return a == null ? 0 : a.length == 4 ? 4 : 6;
    }

    private static byte[] parseAddr(String s) {
        if (s == null) return null;
        // Dotted quads are parsed here. A string with no colon, or with any other characters,
        // returns null before the library call.
        if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return DnsParser.parseV4(s);
        // 只交给 InetAddress 解析字面量，不触发域名查询
        if (s.indexOf(':') < 0 || !s.matches("[0-9a-fA-F:][0-9a-fA-F:.]*")) return null;
        try {
            InetAddress a = InetAddress.getByName(s);
            // Only an Inet6Address result is kept, so a literal the library returns as IPv4 gives
            // null.
            return a instanceof Inet6Address ? a.getAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int toInt(byte[] a) {
        return ((a[0] & 0xFF) << 24) | ((a[1] & 0xFF) << 16) | ((a[2] & 0xFF) << 8) | (a[3] & 0xFF);
    }

    /**
     * Prefix 0 needs its own case because Java masks int shift distances to five bits, so -1 << 32
     * would stay -1. Prefix 24 gives 0xFFFFFF00.
     */
    private static int mask(int prefix) { return prefix == 0 ? 0 : -1 << (32 - prefix); }
}
