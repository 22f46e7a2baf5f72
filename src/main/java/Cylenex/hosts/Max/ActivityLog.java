/*
 * Keeps a bounded, in-memory table of per-flow traffic counters and renders it as a JSON array of
 * pipe-separated text rows. Packets are reduced by keyOf to a flow key built from protocol,
 * addresses and ports; track then updates that flow's counters under one shared lock, and
 * attachDomain can label a flow that already exists. Domain labels come from the caller, or else
 * from the IP-to-domain table that mapDomain fills from DNS answers. Every map is guarded by LOCK,
 * and each map is capped at MAX entries by evicting from the head of its iteration order.
 */
package Cylenex.hosts.Max;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ActivityLog {

    /**
     * Upper bound on entries in both STATS and IPDOM; going past it evicts entries down to exactly
     * this size.
     */
    private static final int MAX = 4096;

    private static final Object LOCK = new Object();
    /**
     * Flow key to counters: [0] packet bytes, [1] DNS response bytes, [2] event count, [3]
     * last-seen epoch millis, [4] set to 1 once any call marks the flow as from the app. Access
     * order (the true flag) puts the least recently read or written flow first, so eviction drops
     * it.
     */
    private static final LinkedHashMap<String, long[]> STATS =
        new LinkedHashMap<String, long[]>(16, 0.75f, true);
    /**
     * Flow key to domain label, with "" for none; entries are removed together with their STATS
     * entry.
     */
    private static final HashMap<String, String> META = new HashMap<String, String>();
    /**
     * IP text, in the form produced by ip4/ip6, to the domain most recently mapped to it.
     */
    private static final LinkedHashMap<String, String> IPDOM = new LinkedHashMap<String, String>();

    /**
     * Counts the whole packet length into slot 0.
     */
    public static void trackPacket(byte[] packet, int length, int fromApp, String domain) {
        track(packet, length, 0, length, fromApp, domain);
    }

    /**
     * Counts the given byte total into slot 1, not the packet length, and never sets the from-app
     * flag.
     */
    public static void trackDnsResponse(byte[] packet, int length, int bytes, String domain) {
        track(packet, length, 1, bytes, 0, domain);
    }

    /**
     * Labels only flows that already exist in STATS and overwrites any earlier label, whereas
     * track only fills an empty label; the STATS.get also refreshes the flow's place in access
     * order.
     */
    public static void attachDomain(byte[] packet, int length, String domain, int fromApp) {
        if (packet == null || domain == null || domain.length() == 0) return;

        String key = keyOf(packet, length);
        if (key == null) return;

        synchronized (LOCK) {
            long[] s = STATS.get(key);
            if (s == null) return;
            META.put(key, domain);
            if (fromApp != 0) {
                s[4] = 1;
            }
        }
    }

    /**
     * Each IP is bound to the given domain; re-mapping an existing IP replaces its domain but
     * keeps its original position for eviction.
     */
    public static void mapDomain(String domain, List<String> ips) {
        if (domain == null || ips == null) return;
        synchronized (LOCK) {
            for (String ip : ips) {
                if (ip != null && ip.length() != 0) {
                    IPDOM.put(ip, domain);
                }
            }
            // Insertion order, so the oldest IPs are dropped first.
            if (IPDOM.size() > MAX) {
                Iterator<String> it = IPDOM.keySet().iterator();
                while (IPDOM.size() > MAX && it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns null for packets shorter than 20 bytes, versions other than 4 or 6, or headers that
     * run past the available bytes; avail guards against a length larger than the array.
     */
    private static String keyOf(byte[] p, int length) {
        if (p == null || length < 20 || p.length < 20) return null;
        int avail = Math.min(length, p.length);

        int version = (p[0] & 0xFF) >> 4;
        String proto, srcIp, dstIp;
        int srcPort = 0, dstPort = 0;

        if (version == 4) {
            // IHL counts 32-bit words; for a first byte of 0x45 the version is 4 and ihl = 5 * 4 =
            // 20.
            int ihl = (p[0] & 0x0F) * 4;
            if (ihl < 20 || avail < ihl) return null;
            int transport = p[9] & 0xFF;
            proto = protoName(transport, 4);
            srcIp = ip4(p, 12);
            dstIp = ip4(p, 16);
            // Ports are read only for TCP (6) and UDP (17) with four bytes after the header;
            // otherwise both stay 0 in the key.
            if ((transport == 6 || transport == 17) && avail >= ihl + 4) {
                srcPort = ((p[ihl] & 0xFF) << 8) | (p[ihl + 1] & 0xFF);
                dstPort = ((p[ihl + 2] & 0xFF) << 8) | (p[ihl + 3] & 0xFF);
            }
        } else if (version == 6) {
            if (avail < 40) return null;
            int nextHdr = p[6] & 0xFF;
            int off = 40;
            // Skip up to 8 IPv6 extension headers to reach the transport header
            for (int i = 0; i < 8; i++) {
                // Hop-by-hop (0), routing (43) and destination options (60) give their length in
                // 8-octet units excluding the first, so a length byte of 0 means 8 bytes and 2
                // means 24.
                if (nextHdr == 0 || nextHdr == 43 || nextHdr == 60) {
                    if (avail < off + 2) return null;
                    int nh = p[off] & 0xFF;
                    int extLen = ((p[off + 1] & 0xFF) + 1) * 8;
                    if (extLen <= 0 || avail < off + extLen) return null;
                    nextHdr = nh;
                    off += extLen;
                } else if (nextHdr == 44) {
                    // A fragment header has a fixed size of 8 bytes.
                    if (avail < off + 8) return null;
                    nextHdr = p[off] & 0xFF;
                    off += 8;
                } else if (nextHdr == 51) {
                    if (avail < off + 2) return null;
                    int nh = p[off] & 0xFF;
                    // The authentication header gives its length in 4-octet units minus 2, so a
                    // length byte of 4 means (4 + 2) * 4 = 24 bytes.
                    int extLen = ((p[off + 1] & 0xFF) + 2) * 4;
                    if (extLen <= 0 || avail < off + extLen) return null;
                    nextHdr = nh;
                    off += extLen;
                } else {
                    break;
                }
            }
            // After eight extension headers, or on any other value, whatever nextHdr holds is
            // taken as the transport protocol.
            int transport = nextHdr;
            proto = protoName(transport, 6);
            srcIp = ip6(p, 8);
            dstIp = ip6(p, 24);
            if ((transport == 6 || transport == 17) && avail >= off + 4) {
                srcPort = ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF);
                dstPort = ((p[off + 2] & 0xFF) << 8) | (p[off + 3] & 0xFF);
            }
        } else {
            return null;
        }

        if (srcIp == null || dstIp == null) return null;
        return proto + "|" + srcIp + "|" + dstIp + "|" + srcPort + "|" + dstPort;
    }

    /**
     * Drops packets with no parsable key or with a byte count of zero or less; a missing domain is
     * looked up by destination address before the lock is taken.
     */
    private static void track(byte[] packet, int length, int slot, int bytes,
                              int fromApp, String domain) {
        if (packet == null || bytes <= 0) return;

        String key = keyOf(packet, length);
        if (key == null) return;

        if (domain == null || domain.length() == 0) {
            domain = lookupDomain(packet);
        }

        synchronized (LOCK) {
            long[] s = STATS.get(key);
            if (s == null) {
                s = new long[5];
                STATS.put(key, s);
                // A new flow always gets a META entry, so json never finds a flow without a label
                // entry.
                META.put(key, domain == null ? "" : domain);
            } else {
                String cur = META.get(key);
                if (domain != null && domain.length() > 0 &&
                    (cur == null || cur.length() == 0)) {
                    META.put(key, domain);
                }
            }
            s[slot] += bytes;
            // Slot 2 counts calls of both kinds, so it includes DNS-response events as well as
            // packets.
            s[2]++;
            s[3] = System.currentTimeMillis();
            if (fromApp != 0) {
                s[4] = 1;
            }

            // Eviction follows access order, so the flows touched least recently go first, and
            // their labels go with them.
            if (STATS.size() > MAX) {
                Iterator<String> it = STATS.keySet().iterator();
                while (STATS.size() > MAX && it.hasNext()) {
                    String k = it.next();
                    it.remove();
                    META.remove(k);
                }
            }
        }
    }

    /**
     * Uses only the destination address, the same field keyOf places third in the key.
     */
    private static String lookupDomain(byte[] p) {
        int version = (p[0] & 0xFF) >> 4;
        String ip;
        if (version == 4) {
            ip = ip4(p, 16);
        } else if (version == 6) {
            ip = ip6(p, 24);
        } else {
            return "";
        }
        if (ip == null) return "";
        synchronized (LOCK) {
            String d = IPDOM.get(ip);
            return d == null ? "" : d;
        }
    }

    public static int count() {
        synchronized (LOCK) {
            return STATS.size();
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            STATS.clear();
            META.clear();
            IPDOM.clear();
        }
    }

    /**
     * Each row reads "A2|HH:mm:ss|key|packetBytes|dnsBytes|count|fromApp|domain" and is wrapped as
     * a JSON object with a single "text" field. Iterating entrySet does not reorder the
     * access-ordered map, but any Throwable stops output at that row.
     */
    public static String json() {
        StringBuilder b = new StringBuilder();
        b.append('[');
        boolean first = true;
        synchronized (LOCK) {
            try {
                // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses
                // the default locale and time zone.
                SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                Iterator<Map.Entry<String, long[]>> it = STATS.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, long[]> en = it.next();
                    String key = en.getKey();
                    long[] s = en.getValue();
                    String domain = META.get(key);
                    if (domain == null) domain = "";
                    if (!first) b.append(',');
                    first = false;
                    b.append("{\"text\":\"A2|");
                    b.append(t.format(new Date(s[3])));
                    b.append('|').append(key);
                    b.append('|').append(s[0]);
                    b.append('|').append(s[1]);
                    b.append('|').append(s[2]);
                    b.append('|').append(s[4]);
                    b.append('|').append(esc(domain));
                    b.append("\"}");
                }
            } catch (Throwable ignored) {}
        }
        b.append(']');
        return b.toString();
    }

    /**
     * Escapes the characters that JSON requires inside a string, and turns any other control
     * character below 0x20 into a space.
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') sb.append("\\\\");
            else if (c == '"') sb.append("\\\"");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String protoName(int proto, int ipv) {
        if (proto == 6) return "TCP";
        if (proto == 17) return "UDP";
        if (proto == 1) return "ICMP";
        if (ipv == 6 && proto == 58) return "ICMPv6";
        return "P" + proto;
    }

    static String ip4(byte[] p, int off) {
        if (p == null || off + 4 > p.length) return null;
        return (p[off] & 0xFF) + "." + (p[off + 1] & 0xFF) + "."
            + (p[off + 2] & 0xFF) + "." + (p[off + 3] & 0xFF);
    }

    /**
     * Writes 16 bytes as eight lowercase hex groups without leading zeros, and replaces the
     * longest run of zero groups with "::".
     */
    static String ip6(byte[] p, int off) {
        if (p == null || off + 16 > p.length) return null;
        int[] g = new int[8];
        for (int i = 0; i < 8; i++) {
            int o = off + i * 2;
            g[i] = ((p[o] & 0xFF) << 8) | (p[o + 1] & 0xFF);
        }
        // Find the longest run of zero groups to compress as "::"
        int bestStart = -1, bestLen = 0;
        int i = 0;
        while (i < 8) {
            if (g[i] == 0) {
                int j = i;
                while (j < 8 && g[j] == 0) j++;
                // A strictly greater test keeps the first of equal-length runs, so 1:0:0:2:0:0:3:4
                // becomes "1::2:0:0:3:4".
                if (j - i > bestLen) {
                    bestLen = j - i;
                    bestStart = i;
                }
                i = j;
            } else {
                i++;
            }
        }
        StringBuilder sb = new StringBuilder();
        // A lone zero group is written as "0" rather than "::".
        if (bestLen < 2) {
            for (i = 0; i < 8; i++) {
                if (i > 0) sb.append(':');
                sb.append(Integer.toHexString(g[i]));
            }
        } else {
            for (i = 0; i < bestStart; i++) {
                if (i > 0) sb.append(':');
                sb.append(Integer.toHexString(g[i]));
            }
            sb.append("::");
            int start = bestStart + bestLen;
            for (i = start; i < 8; i++) {
                if (i > start) sb.append(':');
                sb.append(Integer.toHexString(g[i]));
            }
        }
        return sb.toString();
    }

    /**
     * Returns "" for null or for an IP with no mapping.
     */
    public static String domainOf(String ip) {
        synchronized (LOCK) {
            if (ip == null) return "";
            String d = IPDOM.get(ip);
            return d == null ? "" : d;
        }
    }
}
