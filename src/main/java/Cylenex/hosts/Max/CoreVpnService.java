/*
 * Runs a local VPN tunnel that reads IPv4 and IPv6 packets from the tun descriptor. Packets that
 * HostManager marks as blocked are refused with a TCP reset or an ICMP unreachable reply. DNS
 * queries get either a local blocking answer or are relayed to an upstream resolver over a
 * protected socket. onStartCommand dispatches on the intent action, then starts the foreground
 * notification and the tunnel, and a "tun-read" thread runs readLoop until running turns false.
 * Rule changes and the one-second notification ticker call rebuildTunnel, which swaps descriptors
 * under the same monitor that writeTun uses. Static fields hold counters, a capped block log
 * mirrored to a file, captured domain-to-IP mappings and per-IP byte counts read by the UI.
 */
package Cylenex.hosts.Max;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreVpnService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // appCtx must be set before loadStats, because loadStats and saveStats return early
            // while it is null.
            appCtx = this;
            loadStats();
            // blockFile is static, so the file is read into blockLog only once per process; later
            // start commands keep the in-memory list.
            if (blockFile == null) { blockFile = new File(getFilesDir(), "block_log.txt"); loadBlockLog(); }
        } catch (Throwable e) {}

        // NOTIF_ONLY only posts the foreground notification and starts the ticker; it leaves the
        // tunnel as it is.
        if (intent != null && "Cylenex.hosts.Max.NOTIF_ONLY".equals(intent.getAction())) {
            startForegroundSafe();
            return START_STICKY;
        }

        // REBUILD_LOCAL reinitialises HostManager with cloud mode off and returns without starting
        // the notification or the tunnel.
        if (intent != null && "Cylenex.hosts.Max.REBUILD_LOCAL".equals(intent.getAction())) {
            HostManager.setCloud(false);
            HostManager.getInstance().init(this);
            Log.d("RL_OK","RL_OK");
            return START_STICKY;
        }

        // Stop closes the tunnel but keeps the service in the foreground; updateNotif reposts only
        // if the capture or block list sizes changed.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTunnel();
            updateNotif();
            return START_STICKY;
        }
        // Only the total blocked counter is zeroed; the per-family and per-protocol counters and
        // the block log are kept.
        if (intent != null && "RESET_COUNT".equals(intent.getAction())) {
            resetBlockedCountStatic();
            return START_STICKY;
        }
        // 确保前台通知和隧道一定起来
        startForegroundSafe();
        // A null intent, as delivered on a START_STICKY restart, or any other action falls through
        // to here. The listener is registered before the tunnel starts so that rule changes
        // trigger rebuilds. The running check stops a repeated start from opening a second
        // descriptor.
        HostManager hm = HostManager.getInstance();
        hm.attachContext(this);
        hm.init(this);
        hm.addListener(ruleListener);
        if (!running) startTunnel();
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called when the system withdraws VPN permission, so the tunnel and the foreground state
        // are torn down at once.
        shutdown();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        shutdown();
        // The rebuild executor is shut down only here, after shutdown() has removed the listener
        // that feeds it.
        rebuildExec.shutdown();
        super.onDestroy();
    }

    // ===================== 隧道构建 =====================

    private ParcelFileDescriptor vpnInterface;
    /**
     * Replaced by switchStreams on every rebuild; writeTun reads it into a local under the service
     * monitor.
     */
    private FileOutputStream tunOut;
    /**
     * Volatile because the tun-read thread polls it while other threads clear it.
     */
    private volatile boolean running = false;
    /**
     * Protected so relayed DNS goes out the real network instead of back into the tunnel;
     * forwardDns recreates it if it is closed.
     */
    private DatagramSocket upstreamSocket;
    private Thread readThread;

    private Builder baseBuilder() {
        Builder b = new Builder();
        b.setSession("精准拦截");
        b.setMtu(1500);
        b.addAddress(VPN_ADDR, 24);
        b.addAddress("fd00:1:fd00::1", 64);
        b.addDnsServer(VPN_DNS);
        // The /32 route for the VPN DNS address makes the system resolver's queries enter the
        // tunnel, where handleDns sees them.
        b.addRoute(VPN_DNS, 32);
        b.addRoute(VPN_ADDR, 32);
        b.addRoute("10.1.10.0", 24);
        // This app's own package and one other package are kept outside the tunnel; if a package
        // is not installed, the exception is swallowed.
        try { b.addDisallowedApplication(getPackageName()); b.addDisallowedApplication("com.ai.assistance.operit"); } catch (Exception e) {}
        applyExcludes(b);
        // 使用当前 HostManager 的规则集建路由
        for (String cidr : HostManager.getInstance().getIp4RouteList()) {
            try {
                int s = cidr.indexOf('/');
                if (s > 0) b.addRoute(cidr.substring(0, s), Integer.parseInt(cidr.substring(s + 1)));
                else b.addRoute(cidr, 32);
            } catch (Exception e) {}
        }
        for (String ip6 : HostManager.getInstance().getWatchIp6List()) {
            // Each watched IPv6 address gets its own /128 host route.
            try { b.addRoute(ip6, 128); } catch (Exception e) {}
        }
        for (String entry : HostManager.getInstance().getWatchIpList()) {
            try {
                // Only literal addresses become /32 routes; entries holding a slash or the
                // wildcard characters '*' or '?' are passed over.
                if (entry.indexOf('/') < 0 && entry.indexOf('*') < 0 && entry.indexOf('?') < 0)
                    b.addRoute(entry, 32);
            } catch (Exception e) {}
        }
        return b;
    }

    // 仅检查界面状态文件是否存在，目前不添加排除项
    private void applyExcludes(Builder b) {
        boolean exists;
        try {
            exists = new File(getFilesDir(), "界面状态.json").exists();
        } catch (Exception e) {
            return;
        }
        if (!exists) return;
    }

    private synchronized void startTunnel() {
        try {
            vpnInterface = baseBuilder().establish();
            // establish() returns null when the app holds no VPN permission, so the service stops
            // rather than run without a tunnel.
            if (vpnInterface == null)
                { Log.e(TAG,"establish 返回 null"); stopSelf(); return; }
            // The socket is protected before any query is relayed; an unprotected socket's packets
            // would be routed back into the tunnel.
            DatagramSocket prot = new DatagramSocket();
            protect(prot);
            upstreamSocket = prot;
            // running must be true before the reader starts, because readLoop's while condition
            // would otherwise end it at once.
            running = true;
            isRunningStatic = true;
            tunOut = new FileOutputStream(vpnInterface.getFileDescriptor());
            // tunOut and the reader's input stream both wrap the same descriptor; packets written
            // here are delivered back to local apps.
            readThread = new Thread(new Runnable() { public void run(){readLoop();} }, "tun-read");
            readThread.start();
        } catch (Exception e) {
            Log.e(TAG, "startTunnel", e);
            stopSelf();
        }
    }

    // 重建隧道：创建新fd并切换流，之后释放旧fd
    final synchronized void rebuildTunnel() {
        // Only a running tunnel is rebuilt, so a stopped tunnel is never reopened by a late rule
        // change. The new descriptor is established before the old one is closed; if establish
        // returns null, the old interface and its routes stay in use.
        if (!running) return;
        ParcelFileDescriptor old = vpnInterface;
        try {
            ParcelFileDescriptor newFd = baseBuilder().establish();
            if (newFd == null) return;
            vpnInterface = newFd;
            switchStreams(newFd);
            // Closing the old descriptor makes the reader's pending read fail; readLoop then
            // sleeps briefly and continues on the new currentIn.
            if (old != null) { try { old.close(); } catch (Exception e) {} }
        } catch (Exception e) { Log.e(TAG, "rebuildTunnel", e); }
    }
    
    /**
     * currentIn is replaced before the old stream is closed, so when the reader's read fails it
     * finds the new stream on its next pass.
     */
    private void switchStreams(ParcelFileDescriptor fd) throws Exception {
        FileInputStream oldIn = currentIn;
        currentIn = new FileInputStream(fd.getFileDescriptor());
        tunOut = new FileOutputStream(fd.getFileDescriptor());
        if (oldIn != null) { try { oldIn.close(); } catch (Exception e) {} }
    }

    /**
     * Volatile because it is written by rebuild and stop paths and read by the tun-read thread.
     */
    private volatile FileInputStream currentIn;

    private void readLoop() {
        // 32 KB holds any packet from a 1500-byte MTU in one read. The buffer is reused for every
        // packet, so handlers copy out whatever they keep.
        byte[] buf = new byte[32768];
        currentIn = new FileInputStream(vpnInterface.getFileDescriptor());
        try {
            while (running) {
                int n;
                try {
                    n = currentIn.read(buf);
                } catch (Exception e) {
                    // A read failure after running was cleared ends the loop; otherwise it is
                    // treated as the gap while rebuildTunnel swaps descriptors.
                    if (!running) break;
                    // replug 时的短暂空窗，等新fd接管
                    Thread.sleep(5);
                    continue;
                }
                // An empty read sleeps 2 ms instead of spinning.
                if (n <= 0) { Thread.sleep(2); continue; }
                // A failure in one packet is logged and the loop moves on to the next.
                try { handlePacket(buf, n); }
                catch (Exception e) { Log.e(TAG, "pkt: " + e.getMessage()); }
            }
        } catch (Exception e) { Log.e(TAG, "readLoop", e); }
    }

    // ===================== IP 包拦截 =====================

    private void handlePacket(byte[] pkt, int n) throws Exception {
        // The high nibble of the first byte is the IP version; a first byte of 0x45 gives 4.
        int version = (pkt[0] >> 4) & 0x0F;
        if (version == 4) {
            int ihl = PacketUtils.ihl(pkt);
            // A header length under 20 or past the bytes read drops the packet without any reply.
            if (ihl < 20 || n < ihl) return;
            int proto = PacketUtils.getProto(pkt, ihl);
        byte[] dstIp = new byte[4];
        PacketUtils.copyDst(pkt, ihl, dstIp);
        String dstIpStr = PacketUtils.ip4Str(dstIp);
        // Every IPv4 packet's size is added to direction 0 for its destination, blocked or not.
        addFlow(dstIpStr, 0, n);
            int dstPort = -1;
            // Only TCP (6) and UDP (17) carry ports; other protocols pass -1 to isIpBlocked.
            if (proto == 6 || proto == 17) dstPort = PacketUtils.dstPort(pkt, ihl);
            boolean ipBlocked = HostManager.getInstance().isIpBlocked(dstIp, dstPort);
            ActivityLog.trackPacket(pkt, n, ipBlocked ? 1 : 0, null);
            if (ipBlocked) {
                recordProto(proto, false);
                // TCP gets a reset so the connection fails at once; UDP and other protocols get
                // ICMP destination unreachable with code 3 (port unreachable).
                if (proto == 6) writeTun(PacketUtils.buildTcpRst(pkt, ihl));
                else writeTun(PacketUtils.buildIcmpUnreachable(pkt, ihl, (byte) 3));
                getBlockedCountStatic++;
                recordBlock(dstIpStr);
                return;
            }
            // UDP 53 或发往 10.1.10.2 的 DNS 请求都走拦截
            if (proto == 17 && (PacketUtils.dstPort(pkt, ihl) == 53 || dstIpStr.equals(VPN_DNS))) {
                // Runs for UDP to port 53 or to the VPN DNS address that wasn't already refused by
                // the IP check.
                handleDns(pkt, n, ihl);
            }
        } else if (version == 6) {
            handlePacket6(pkt, n);
        }
    }

    private void handleDns(byte[] pkt, int n, int ihl) {
        // The UDP length field (offset ihl+4) includes the 8-byte UDP header. For example, a
        // length of 41 leaves a 33-byte query. A payload of 12 bytes or less is only a DNS header
        // with no question.
        int totalLen = ((pkt[ihl + 4] & 0xFF) << 8) | (pkt[ihl + 5] & 0xFF);
        int udpLen = totalLen - 8;
        if (udpLen <= 12) return;
        int dStart = ihl + 8;
        // A payload claimed longer than the bytes actually read is ignored.
        if (dStart + udpLen > n) return;
        byte[] query = new byte[udpLen];
        System.arraycopy(pkt, dStart, query, 0, udpLen);
        // The client's ports and addresses are kept so the reply can swap them, going from dIP:cDP
        // back to cIP:cSP.
        int cSP = PacketUtils.srcPort(pkt, ihl);
        int cDP = PacketUtils.dstPort(pkt, ihl);
        byte[] cIP = new byte[4], dIP = new byte[4];
        PacketUtils.copySrc(pkt, ihl, cIP);
        PacketUtils.copyDst(pkt, ihl, dIP);
        String domain = DnsParser.parseDomain(query);
        int qt = DnsParser.parseType(query);

        byte[] resp = null;
        // A blocked name is answered locally; qt decides whether it counts as a v4 or v6 domain
        // block.
        if (domain != null && HostManager.getInstance().isDomainBlocked(domain)) {
            resp = DnsParser.buildAnswer(query, "0.0.0.0");
            ActivityLog.attachDomain(pkt, n, domain, 1);
            ActivityLog.trackDnsResponse(pkt, n, resp.length, domain);
            recordBlock(domain);
            recordProto(17, false);
            recordDomainType(qt);
            getBlockedCountStatic++;
            // Blocked names are learned with null IPs, which learn records with flag "1".
            if (captureEnabled) learn(domain, null); // 被拦截的域名也记入捕获
        } else {
            ActivityLog.attachDomain(pkt, n, domain, 0);
            // Allowed or unparsable names are relayed upstream. This blocks the reader thread for
            // up to the socket timeout per attempt.
            resp = forwardDns(query);
            if (resp != null) {
                ActivityLog.trackDnsResponse(pkt, n, resp.length, domain);
                // 捕获开启或域名被监控时：learn 应答IP，learn 内调用 watchDomain
                if ((captureEnabled || (domain != null && isWatched(domain)))
                        && domain != null)
                    learn(domain, extractAnswers(resp, qt));
            }
        }
        if (resp != null) {
            // Nothing is written if resp is null, which happens when the SERVFAIL reply could not
            // be built; the client then times out.
            writeTun(PacketUtils.buildUdpPacket(dIP, cIP, cDP, cSP, resp));
        }
    }


    private byte[] forwardDns(byte[] q) {
        try {
            DatagramSocket s = upstreamSocket;
            if (s == null || s.isClosed()) { s = new DatagramSocket(); protect(s); upstreamSocket = s; }
            // The 1500 ms timeout applies to each receive call, so skipped stale replies lengthen
            // the total wait.
            s.setSoTimeout(1500);
            // 系统属性 upstream.dns 设置时代替整条上游链
            InetAddress addr = InetAddress.getByName(System.getProperty("upstream.dns", upstreamDns));
            s.send(new DatagramPacket(q, q.length, addr, 53));
            byte[] rb = new byte[4096];
            DatagramPacket dp = new DatagramPacket(rb, rb.length);
            // 跳过 ID 与本次查询不符的迟到应答
            do s.receive(dp); while (dp.getLength() < 2 || rb[0] != q[0] || rb[1] != q[1]);
            byte[] r = new byte[dp.getLength()];
            System.arraycopy(rb, 0, r, 0, dp.getLength());
            return r;
        } catch (Exception e) {
            Log.e(TAG, "fwdE", e);
            // Any failure moves to the next upstream and retries. Starting from index 0, servers
            // 1, 2 and 3 are tried; when the failure at index 3 pushes the index to 4, it resets
            // to 0 and SERVFAIL is returned. upstreamDns keeps the last server after the reset.
            // While the upstream.dns property is set, every retry goes to that same address.
            upstreamIndex++;
            if (upstreamIndex >= UPSTREAMS.length) { upstreamIndex = 0; return dns2servfail(q); }
            upstreamDns = UPSTREAMS[upstreamIndex];
            return forwardDns(q);
        }
    }

    private byte[] dns2servfail(byte[] q) { return servfail(q); }

    // ===================== DNS 应答解析（捕获自学习用）=====================

    // 提取应答中的 A / AAAA 记录地址
    private List<String> extractAnswers(byte[] resp, int qt) {
        // Any parse exception returns the addresses found so far, possibly none.
        List<String> ips = new ArrayList<String>();
        try {
            int[] pos = new int[1];
            int off = skipQuestions(resp, pos);
            // ANCOUNT is bytes 6 and 7 of the header. Each answer is a name followed by type(2),
            // class(2), TTL(4) and rdlength(2), which are the 10 bytes skipped below.
            int antc = ((resp[6] & 0xFF) << 8) | (resp[7] & 0xFF);
            for (int i = 0; i < antc; i++) {
                off = skipName(resp, off);
                if (off + 10 > resp.length) break;
                int type = ((resp[off] & 0xFF) << 8) | (resp[off+1] & 0xFF);
                int rdLen = ((resp[off+8] & 0xFF) << 8) | (resp[off+9] & 0xFF);
                off += 10;
                // Records of other types, such as CNAME, are skipped by their rdlength; only
                // 16-byte AAAA and 4-byte A data are kept.
                if (off + rdLen > resp.length) break;
                if (type == DnsParser.TYPE_AAAA) {
                    if (rdLen == 16) {
                        byte[] a = new byte[16];
                        System.arraycopy(resp, off, a, 0, 16);
                        String ip = HostManager.normV6Bytes(a);
                        if (ip != null) ips.add(ip);
                    }
                } else if (type == DnsParser.TYPE_A && rdLen == 4) {
                    byte[] a = new byte[4];
                    System.arraycopy(resp, off, a, 0, 4);
                    ips.add(PacketUtils.ip4Str(a));
                }
                off += rdLen;
            }
        } catch (Exception e) {}
        return ips;
    }

    private int skipQuestions(byte[] p, int[] ptr) {
        // Questions start after the 12-byte header; QDCOUNT is bytes 4 and 5, and each question is
        // a name plus 4 bytes of type and class.
        int o = 12;
        int qc = ((p[4]&0xFF)<<8)|(p[5]&0xFF);
        for (int i = 0; i < qc; i++) { o = skipName(p, o); o += 4; }
        return o;
    }

    /**
     * Labels are a length byte followed by that many bytes. "3www7example3com0" spans
     * 1+3+1+7+1+3+1 = 17 bytes, and a compression pointer (top two bits set) ends the name after 2
     * bytes. Running off the end returns a position at or past the length, which callers' bounds
     * checks catch.
     */
    private int skipName(byte[] p, int o) {
        while (o < p.length) {
            int l = p[o] & 0xFF;
            if ((l & 0xC0) == 0xC0) return o + 2;
            if (l == 0) return o + 1;
            o += l + 1;
        }
        return o;
    }

    private void writeTun(byte[] p) {
        // Uses the same monitor as rebuildTunnel, so a write never lands on a stream that is being
        // swapped; write errors are only logged.
        synchronized (this) {
            try {
                FileOutputStream s = tunOut;
                if (s != null) { s.write(p); s.flush(); }
            } catch (Exception e) { Log.e(TAG, "WE", e); }
        }
    }

    private void handlePacket6(byte[] pkt, int n) {
        // 40 bytes is the fixed IPv6 header; the destination is at offset 24 and the next-header
        // byte at 6.
        if (n < 40) return;
        byte[] dst6 = new byte[16];
        System.arraycopy(pkt, 24, dst6, 0, 16);

        int dstPort = -1;
        // Extension headers are not followed, so a port is read only when TCP or UDP comes
        // directly after the fixed header.
        int nh = pkt[6] & 0xFF;
        if (nh == 6) dstPort = PacketUtils.dstPort(pkt, 40);
        else if (nh == 17) dstPort = PacketUtils.dstPort(pkt, 40);
        // 其他协议无端口 → dstPort=-1

        boolean blocked = HostManager.getInstance().isIpBlocked(dst6, dstPort);
        ActivityLog.trackPacket(pkt, n, blocked ? 1 : 0, null);
        if (blocked) {
            recordProto(nh, true);
            String f = HostManager.normV6Bytes(dst6);
            if (f == null) f = "IPv6";
            // Unlike IPv4, only blocked IPv6 packets are added to flowMap. IPv6 DNS is not
            // intercepted here.
            addFlow(f, 0, n);
            recordBlock(f);
            getBlockedCountStatic++;
            // 构造 ICMPv6 Destination Unreachable 差错报文
            writeTun(PacketUtils.buildIcmp6Unreachable(pkt, n));
        }
    }

    private static byte[] servfail(byte[] q) {
        byte[] r = DnsParser.buildNxDomain(q);
        if (r != null && r.length >= 4) {
            // The low nibble of byte 3 is the RCODE. It is set to 2 (SERVFAIL) while the high flag
            // bits are kept, so an NXDOMAIN 0x83 becomes 0x82.
            r[3] = (byte)(r[3] & 0xF0 | 0x02);
        }
        return r;
    }

    // ===================== 常量 =====================

    static final String ACTION_STOP = "Cylenex.hosts.Max.STOP";
    private static final String TAG = "CoreVPN";
    static final String VPN_ADDR = "10.1.10.1";
    static final String VPN_DNS = "10.1.10.2";
    
    /**
     * Volatile because forwardDns on the reader thread changes it while other threads may read it.
     */
    static volatile String upstreamDns = "223.5.5.5";
    static Context appCtx;
    /**
     * Total blocked count, incremented from the reader thread without a lock and never persisted.
     */
    public static long getBlockedCountStatic = 0;
    public static boolean isRunningStatic = false;
    static int upstreamIndex = 0;
    static File blockFile;
    /**
     * The limit on the sizes of capList, capStore, flowMap and blockLog, each of which drops its
     * oldest entry first.
     */
    static final int CAP_MAX = 4096;
    /**
     * The order of this array is the failover order used by forwardDns.
     */
    static final String[] UPSTREAMS = {"223.5.5.5","119.29.29.29","1.1.1.1","8.8.8.8"};
    // DNS 补偿多套上游链(223.5.5.5/119.29.29.29/1.1.1.1/8.8.8.8)
    private final ExecutorService rebuildExec = Executors.newSingleThreadExecutor();

    /** 规则变化后延迟重建隧道路由 */
    private final HostManager.RuleListener ruleListener = new HostManager.RuleListener() {
        // Each notification schedules its own rebuild after 250 ms; the single-thread executor
        // runs rebuilds one at a time in submission order.
        public void onRulesChanged() {
            rebuildExec.submit(new Runnable() { public void run() {
                try {
                    Thread.sleep(250);
                    rebuildTunnel();
                } catch (Exception e) {}
            }});
        }
    };

    // —— 捕获自学习 + 流量 ——
    static volatile boolean captureEnabled = false;
    /**
     * Maps each domain to an insertion-ordered set of IPs, with Boolean values only as markers. It
     * is guarded by the class monitor through the synchronized static methods.
     */
    private static final Map<String, LinkedHashMap<String, Boolean>> capStore = new LinkedHashMap<>();
    static ArrayList<String> capList = new ArrayList<>();    // 最新捕获条目,超则删旧
    static LinkedHashMap<String, long[]> flowMap = new LinkedHashMap<>();   // IP→{方向0, 方向1} 字节数
    private static final Object flowLock = new Object(); // 多线程锁
    static ArrayList<String> blockLog = new ArrayList<>();   // 最新拦截条目

    /** 拦截记录按地址族统计：IPv4 / IPv6 / 域名 */
    static int blkV4, blkV6, blkDomain;
    /** 被拦截域名按查询类型细分（AAAA 计入 V6） */
    static int blkDomainV4, blkDomainV6;
    /** 按协议统计：TCP/UDP，其余按 IPv4/IPv6 计入 ICMP/ICMP6 */
    static int blkTcp, blkUdp, blkIcmp, blkIcmp6;
    /**
     * The capList and blockLog sizes at the last notification refresh, compared by updateNotif.
     */
    static int lastCap, lastBlk;

    // ===================== 对外 API =====================

    public static boolean isRunning() { return isRunningStatic; }
    public static void resetBlockedCountStatic() { getBlockedCountStatic = 0; }

    public static synchronized void setCapture(boolean on) {
        // Turning capture off clears capStore but keeps capList, so the drop rate survives.
        captureEnabled = on;
        if (!on) capStore.clear();
    }

    public static synchronized boolean isCaptureOn() { return captureEnabled; }

    public static synchronized List<CapEntry> getCaptureEntries() {
        // IP lists are copied, so callers cannot change the store; domains come in first-seen
        // order.
        List<CapEntry> r = new ArrayList<CapEntry>();
        for (Map.Entry<String, LinkedHashMap<String, Boolean>> e : capStore.entrySet()) {
            CapEntry ce = new CapEntry();
            ce.domain = e.getKey();
            ce.ips = new ArrayList<String>(e.getValue().keySet());
            r.add(ce);
        }
        return r;
    }

    public static synchronized void clearCapture() {
        // Counters and flowMap are left untouched; the block file is deleted as well as the
        // in-memory log.
        capStore.clear();
        capList.clear();
        blockLog.clear();
        ActivityLog.clear();
        if (blockFile != null) blockFile.delete();
    }

    /** 合并同域名捕获的 IP，并通知 HostManager 监控 */
    private static synchronized void learn(String d, List<String> ips) {
        // A null domain is ignored.
        if (d == null) return;
        // 域名与IP映射登记到 ActivityLog
        ActivityLog.mapDomain(d, ips);
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(d).append("|");
        if (ips != null) for (String ip : ips) sb.append(ip).append(",");
        sb.append("|").append(ips != null ? "0" : "1");
        capList.add(ts + "  " + sb);
        while (capList.size() > CAP_MAX) capList.remove(0);
        LinkedHashMap<String, Boolean> ipMap = capStore.get(d);
        // An entry is created even for null IPs, so blocked domains appear with an empty IP list.
        if (ipMap == null) { ipMap = new LinkedHashMap<String, Boolean>(); capStore.put(d, ipMap); }
        // HostManager receives the same list, which may be null.
        HostManager.watchDomain(d, ips);
        if (ips != null) {
            for (String ip : ips) { if (ip != null) ipMap.put(ip, Boolean.TRUE); }
        }
        // Evicts the oldest-inserted domains; learning an existing domain again does not move it
        // to the end.
        while (capStore.size() > CAP_MAX) {
            java.util.Iterator<String> it = capStore.keySet().iterator();
            if (it.hasNext()) { it.next(); it.remove(); } else break;
        }
    }

    /**
     * Counts entries with "||", meaning no IPs for blocked names or empty answers; integer
     * division truncates, so 3 of 8 gives 37.
     */
    public static synchronized int computeDropRate() {
        int total = capList.size();
        if (total == 0) return 0;
        int miss = 0;
        for (int i = 0; i < total; i++) {
            String e = capList.get(i);
            if (e.indexOf("||") >= 0) miss++;
        }
        return miss * 100 / total;
    }

    /**
     * Returns "index0,index1" for the address, for example "1560,0", or "" when it is unknown; the
     * counts are not reset.
     */
    static String flushFlow(String ip) {
        if (ip == null) return "";
        synchronized (flowLock) {
            if (flowMap == null) return "";
            long[] f = flowMap.get(ip);
            if (f == null) return "";
            return f[0] + "," + f[1];
        }
    }

    // ===================== 对外 API（丰富）=====================

    public static int getBlockedV4() { return blkV4; }
    public static int getBlockedV6() { return blkV6; }
    public static int getBlockedDomain() { return blkDomain; }
    /** 被拦截域名中的 v4/v6 细分 */
    public static int getBlockedDomainV4() { return blkDomainV4; }
    public static int getBlockedDomainV6() { return blkDomainV6; }

    /** 拦截记录转 JSON，每项附带该地址的流量 flow */
    public static synchronized String getBlockedLogJson() {
        JSONArray arr = new JSONArray();
        try {
            for (int i = 0; i < blockLog.size(); i++) {
                String line = blockLog.get(i);
                JSONObject o = new JSONObject();
                o.put("text", line);
                // 时间戳后的地址对应的流量
                int lsp = line.lastIndexOf(' ');
                if (lsp > 0) {
                    String f = flushFlow(line.substring(lsp + 1));
                    if (!TextUtils.isEmpty(f)) o.put("flow", f);
                }
                arr.put(o);
            }
        } catch (Throwable t) {}
        return arr.toString();
    }

    /** 捕获中心活动记录 JSON */
    public static String getCaptureRecentJson() { 
        return ActivityLog.json();
    }

    // ===================== 进程生命周期 =====================

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // An active tunnel keeps running when the app's task is swiped away.
        if (!isRunning()) shutdown();
    }

    private synchronized void shutdown() {
        // running is cleared first so that readLoop treats the read failure caused by closing
        // currentIn as an exit rather than a rebuild gap.
        running = false;
        stopNotifTicker();
        isRunningStatic = false;
        try { HostManager.getInstance().removeListener(ruleListener); } catch (Exception e) {}
        if (currentIn != null) { try { currentIn.close(); } catch (Exception e) {} }
        if (tunOut != null) { try { tunOut.close(); } catch (Exception e) {} }
        if (upstreamSocket != null) { try { upstreamSocket.close(); } catch (Exception e) {} }
        if (vpnInterface != null) { try { vpnInterface.close(); } catch (Exception e) {} }
        vpnInterface = null;
        // Removes the notification and then stops the service.
        stopForeground(true);
        stopSelf();
    }

    // 关闭隧道但保留前台服务
    private void stopTunnel() {
        // Closes the same resources as shutdown but keeps the foreground state. The ticker stops
        // at its next tick, because NotifTick returns without reposting once isRunning() is false.
        running = false;
        isRunningStatic = false;
        try { HostManager.getInstance().removeListener(ruleListener); } catch (Exception e) {}
        try {
            FileInputStream in = currentIn;
            if (in != null) in.close();
        } catch (Exception e) {}
        try {
            FileOutputStream out = tunOut;
            if (out != null) out.close();
        } catch (Exception e) {}
        try {
            DatagramSocket s = upstreamSocket;
            if (s != null) s.close();
        } catch (Exception e) {}
        try {
            ParcelFileDescriptor fd = vpnInterface;
            if (fd != null) fd.close();
            vpnInterface = null;
        } catch (Exception e) {}
    }

    static void addFlow(String ip, int dir, long n) {
        if (ip == null) return;
        synchronized (flowLock) {
            try {
                if (flowMap == null) return;
                long[] f = flowMap.get(ip);
                // Direction 0 goes to index 0 and any other value to index 1; two 60- and
                // 1500-byte packets to one IP give {1560,0}.
                if (f == null) { f = new long[]{0,0}; flowMap.put(ip, f); }
                if (dir == 0) f[0] += n; else f[1] += n;
            // 清理过多条目（总数超过 CAP_MAX）
                while (flowMap.size() > CAP_MAX) {
                    java.util.Iterator<?> it = flowMap.keySet().iterator();
                    if (it.hasNext()) {
                        it.next(); it.remove();
                    }
                    else break;
                }
            }catch(Throwable t){}
        }
    }

    // ===================== 前台通知 =====================

    Handler notifHandler;
    Runnable notifTick;

    private Notification buildNotif() {
        // FLAG_IMMUTABLE is required on newer platforms and is only set from M onward, where it
        // exists.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The capture count is the number of domains in capStore, while the drop rate comes from
        // capList.
        String stats = "捕获:" + getCaptureEntries().size() + "  拦截:" + blockLog.size()
                + "  丢包率:" + computeDropRate() + "%";
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_custom);
        rv.setImageViewResource(R.id.notify_bg, R.drawable.notify_mask);
        rv.setTextViewText(R.id.notify_title, "Cylenex Max");
        rv.setTextViewText(R.id.notify_desc, "正在为您保驾护航");
        rv.setTextViewText(R.id.notify_stats, stats);
        // The channel id must match the one created in startForegroundSafe.
        Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "vhosts_channel_v2") : new Notification.Builder(this))
                .setContentTitle("Cylenex Max").setContentText("正在为您保驾护航")
                .setSubText(stats).setSmallIcon(android.R.drawable.ic_lock_lock).setContentIntent(pi).setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nb = nb.setColor(0xFFC2185B);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) nb = nb.setCustomContentView(rv);
        return nb.build();
    }

    private void startForegroundSafe() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless, so this runs on every call.
            nm.createNotificationChannel(new NotificationChannel("vhosts_channel_v2", "Cylenex Max",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The id 2001 is shared with updateNotif, so refreshes replace this notification.
        startForeground(2001, buildNotif());
        startNotifTicker();
    }

    private void startNotifTicker() {
        if (notifHandler == null) notifHandler = new Handler(Looper.getMainLooper());
        if (notifTick == null) notifTick = new NotifTick(this);
        // Removing any pending tick first leaves at most one scheduled, even after repeated
        // starts.
        notifHandler.removeCallbacks(notifTick);
        notifHandler.postDelayed(notifTick, 1000);
    }

    private void stopNotifTicker() {
        if (notifHandler != null && notifTick != null) notifHandler.removeCallbacks(notifTick);
    }

    // 捕获或拦截条目数变化时刷新通知
    void updateNotif() {
        try {
            int cap = capList.size();
            int blk = blockLog.size();
            // Only sizes are compared, so once a list has reached CAP_MAX, an entry that evicts an
            // old one causes no refresh.
            if (cap != lastCap || blk != lastBlk) {
                lastCap = cap;
                lastBlk = blk;
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(2001, buildNotif());
            }
        } catch (Throwable t) {}
    }

    // ===================== 统计 =====================

    private static void saveStats() {
        // 计数统计保存到 SharedPreferences
        try {
            if (appCtx==null) return;
            // apply() writes in the background; these keys must match the ones read in loadStats.
            appCtx.getSharedPreferences("Cylenex_统计记录", Context.MODE_PRIVATE).edit()
                .putInt("v4",blkV4).putInt("v6",blkV6)
                .putInt("d4",blkDomainV4).putInt("d6",blkDomainV6)
                .putInt("tcp",blkTcp).putInt("udp",blkUdp)
                .putInt("ic1",blkIcmp).putInt("ic6",blkIcmp6).apply();
        } catch(Throwable t) {}
    }
    private static void loadStats() {
        try {
            if (appCtx == null) { return; }
            // Missing keys default to 0 on first run.
            SharedPreferences sp = appCtx.getSharedPreferences("Cylenex_统计记录", Context.MODE_PRIVATE);
            blkV4 = sp.getInt("v4",0);
            blkV6 = sp.getInt("v6",0);
            blkDomainV4 = sp.getInt("d4",0);
            blkDomainV6 = sp.getInt("d6",0);
            blkTcp = sp.getInt("tcp",0);
            blkUdp = sp.getInt("udp",0);
            blkIcmp = sp.getInt("ic1",0);
            blkIcmp6 = sp.getInt("ic6",0);
        } catch(Throwable t) {}
    }

    static void recordProto(int proto, boolean v6) {
        // Protocol 6 is TCP and 17 is UDP; every other protocol is counted as ICMP or ICMPv6 by
        // address family. Counts are persisted at the next saveStats.
        if (proto == 6) blkTcp++;
        else if (proto == 17) blkUdp++;
        else { if (v6) blkIcmp6++; else blkIcmp++; }
    }

    private static void recordDomainType(int qt) {
        // Only AAAA counts as v6; every other query type is counted as v4.
        if (qt == DnsParser.TYPE_AAAA) { blkDomainV6++; saveStats(); }
        else { blkDomainV4++; saveStats(); }
    }

    /** 拦截记录：追加到 blockLog 与 blockFile，并按地址族计数 */
    private static synchronized void recordBlock(String dstIp) {
        if (dstIp == null) return;
        try {
            String ts = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            blockLog.add(ts + "  " + dstIp);
            while (blockLog.size() > CAP_MAX) blockLog.remove(0);
            // HostManager.ipFamily returning 4 or 6 picks the family; anything else is counted as
            // a domain.
            int fam = HostManager.ipFamily(dstIp);
            if (fam == 4) blkV4++;
            else if (fam == 6) blkV6++;
            else blkDomain++;
            saveStats();
            if (blockFile != null) {
                // The file is opened in append mode for each record and gets only the address,
                // without a timestamp. It keeps every line until clearCapture deletes it.
                FileOutputStream s = new FileOutputStream(blockFile, true);
                s.write((dstIp + "\n").getBytes("UTF-8"));
                s.close();
            }
        } catch (Throwable t) {}
    }

    private static boolean isWatched(String d) {
        if (d == null) return false;
        // Any failure from HostManager is treated as not watched.
        try { return HostManager.getInstance().isWatchedDomain(d); } catch (Throwable e) { return false; }
    }

    private static synchronized void loadBlockLog() {
        File f = blockFile;
        if (f == null) return;
        try {
            if (f.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(f));
                String ln;
                // Lines are appended after any entries already in memory, trimming the oldest so
                // that only the last CAP_MAX remain.
                while ((ln = br.readLine()) != null) { blockLog.add(ln); if (blockLog.size() > CAP_MAX) blockLog.remove(0); }
                br.close();
            }
        } catch (Throwable t) {}
    }

    /**
     * A snapshot of one captured domain and its IPs, built by getCaptureEntries.
     */
    public static class CapEntry {
        public String domain;
        public List<String> ips;
    }
}
