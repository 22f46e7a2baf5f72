/*
 * Static helpers over raw big-endian byte arrays, with the IPv4 header at offset 0. The reply
 * builders copy addresses and ports from an incoming packet with source and destination swapped,
 * so each answer travels back to the sender. Every checksum comes from sum, which adds 16-bit
 * words, followed by fold, which folds the carries and complements.
 */
package Cylenex.hosts.Max;

/**
 * IP 包工具：读取头部字段，封装 DNS 应答，构造回给被拦截方的 RST / ICMP 差错报文。
 */
public class PacketUtils {

    /** IPv4 头长度（字节） */
    public static int ihl(byte[] p) { return (p[0] & 0x0F) * 4; }

    public static int getProto(byte[] p, int ihl) { return p[9] & 0xFF; }

    public static void copySrc(byte[] p, int ihl, byte[] out) { System.arraycopy(p, 12, out, 0, 4); }

    public static void copyDst(byte[] p, int ihl, byte[] out) { System.arraycopy(p, 16, out, 0, 4); }

    public static String ip4Str(byte[] a) { return ActivityLog.ip4(a, 0); }

    /** off 处 TCP/UDP 头的源端口 / 目的端口 */
    public static int srcPort(byte[] p, int off) { return u16(p, off); }

    public static int dstPort(byte[] p, int off) { return u16(p, off + 2); }

    /** 完整的 IPv4/UDP 包，校验和齐全 */
    public static byte[] buildUdpPacket(byte[] srcIp, byte[] dstIp, int srcPort, int dstPort, byte[] payload) {
        // 28 bytes are the 20-byte IPv4 header plus the 8-byte UDP header; protocol 17 is UDP.
        byte[] r = ip4(28 + payload.length, 17, srcIp, 0, dstIp, 0);
        put16(r, 20, srcPort);
        put16(r, 22, dstPort);
        put16(r, 24, 8 + payload.length);
        System.arraycopy(payload, 0, r, 28, payload.length);
        int c = checksum4(r);
        // A zero UDP checksum means none was computed, so a real result of zero is sent as 0xFFFF.
        put16(r, 26, c == 0 ? 0xFFFF : c);
        return r;
    }

    /** 对 SYN 回 RST+ACK；对带 ACK 的报文回 RST，序号取其确认号 */
    public static byte[] buildTcpRst(byte[] p, int ihl) {
        int flags = p[ihl + 13] & 0xFF;
        // Payload length is the IP total length minus the IP header minus the TCP header, whose
        // length is the high nibble of byte 12 times 4. For a 60-byte packet with two 20-byte
        // headers: 60 - 20 - 20 = 20.
        int dataLen = Math.max(0, u16(p, 2) - ihl - ((p[ihl + 12] & 0xF0) >> 2));
        byte[] r = ip4(40, 6, p, 16, p, 12);
        put16(r, 20, dstPort(p, ihl));
        put16(r, 22, srcPort(p, ihl));
        // Data offset of 5 words: a 20-byte TCP header with no options.
        r[32] = 0x50;
        // With ACK set, the RST reuses the peer's acknowledgment number as its sequence. Otherwise
        // it acknowledges the sequence plus the data plus one each for SYN and FIN: SYN with seq
        // 1000 gives 1001, and FIN with seq 9000 and 10 bytes gives 9011.
        if ((flags & 0x10) != 0) {
            System.arraycopy(p, ihl + 8, r, 24, 4);
            r[33] = 0x04;
        } else {
            put32(r, 28, u32(p, ihl + 4) + dataLen + ((flags >> 1) & 1) + (flags & 1));
            r[33] = 0x14;
        }
        put16(r, 36, checksum4(r));
        return r;
    }

    /** ICMPv4 目的不可达（类型 3），引用原 IP 头与其后 8 字节 */
    public static byte[] buildIcmpUnreachable(byte[] p, int ihl, byte code) {
        // Quotes the IP header plus up to 8 following bytes, bounded by the total length and the
        // array size and never below ihl. A 28-byte UDP packet with a 20-byte header is quoted in
        // full.
        int q = ihl + Math.max(0, Math.min(8, Math.min(u16(p, 2), p.length) - ihl));
        byte[] r = ip4(28 + q, 1, p, 16, p, 12);
        r[20] = 3;
        r[21] = code;
        System.arraycopy(p, 0, r, 28, q);
        // The ICMPv4 checksum covers only the ICMP header and the quote, with no pseudo-header,
        // and is summed while its own field is still zero.
        put16(r, 22, fold(sum(r, 20, 8 + q, 0)));
        return r;
    }

    /** ICMPv6 目的不可达（类型 1，端口不可达），整包不超过 1280 字节 */
    public static byte[] buildIcmp6Unreachable(byte[] p, int n) {
        // 48 is the 40-byte IPv6 header plus the 8-byte ICMPv6 header. A 1448-byte packet is
        // therefore quoted as 1232 bytes, making a 1280-byte reply.
        int q = Math.min(n, 1280 - 48);
        byte[] r = new byte[48 + q];
        r[0] = 0x60;
        put16(r, 4, 8 + q);
        r[6] = 58;
        r[7] = 64;
        System.arraycopy(p, 24, r, 8, 16);
        System.arraycopy(p, 8, r, 24, 16);
        r[40] = 1;
        r[41] = 4;
        System.arraycopy(p, 0, r, 48, q);
        // The pseudo-header part adds both addresses (32 bytes from offset 8) and seeds the sum
        // with the upper-layer length 8+q plus next header 58.
        put16(r, 42, fold(sum(r, 40, 8 + q, sum(r, 8, 32, 8 + q + 58))));
        return r;
    }

    private static byte[] ip4(int len, int proto, byte[] src, int srcOff, byte[] dst, int dstOff) {
        byte[] r = new byte[len];
        r[0] = 0x45;
        put16(r, 2, len);
        // Sets Don't Fragment, then TTL 64. The header checksum is summed last, while its own
        // field is still zero.
        r[6] = 0x40;
        r[8] = 64;
        r[9] = (byte) proto;
        System.arraycopy(src, srcOff, r, 12, 4);
        System.arraycopy(dst, dstOff, r, 16, 4);
        put16(r, 10, fold(sum(r, 0, 20, 0)));
        return r;
    }

    /** 20 字节 IPv4 头之后 TCP/UDP 段的校验和（含伪首部） */
    private static int checksum4(byte[] r) {
        int len = r.length - 20;
        // Pseudo-header: the two addresses at offset 12, plus the protocol and the segment length
        // seeded into the sum.
        return fold(sum(r, 20, len, sum(r, 12, 8, (r[9] & 0xFF) + len)));
    }

    private static int sum(byte[] b, int off, int len, int s) {
        for (int i = 0; i < len; i += 2)
            s += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        return s;
    }

    private static int fold(int s) {
        while ((s >>> 16) != 0) s = (s & 0xFFFF) + (s >>> 16);
        return ~s & 0xFFFF;
    }

    private static int u16(byte[] p, int off) { return ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF); }

    /**
     * Built as a long so sequence numbers above 2^31 stay positive. put32 keeps only the low 32
     * bits, so the addition in buildTcpRst wraps mod 2^32.
     */
    private static long u32(byte[] p, int off) { return ((long) u16(p, off) << 16) | u16(p, off + 2); }

    private static void put16(byte[] p, int off, int v) {
        p[off] = (byte) (v >> 8);
        p[off + 1] = (byte) v;
    }

    private static void put32(byte[] p, int off, long v) {
        put16(p, off, (int) (v >> 16));
        put16(p, off + 2, (int) v);
    }
}
