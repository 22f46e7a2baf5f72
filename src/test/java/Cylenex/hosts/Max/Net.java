/*
 * Test helpers that build raw IPv4 and IPv6 packets from the app's side of the tunnel, push them
 * through the device socket held by ShadowTunBuilder, read replies and check their checksums. send
 * and ask need ShadowTunBuilder.device and tunnel to be set, which happens once a tunnel has been
 * established. upstream starts at most one dnsmasq per JVM and points the upstream.dns property at
 * it on every call.
 */
package Cylenex.hosts.Max;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/** Test helpers: dnsmasq as the upstream DNS, the stand-in tunnel's device side, packets, checksums. */
final class Net {

    /**
     * APP is the source of every IPv4 packet built here, APP6 the source of echo6, and VPN_DNS the
     * destination of each dns query.
     */
    static final byte[] APP = ip("10.1.10.1"), APP6 = ip("fd00:1:fd00::1"), VPN_DNS = ip("10.1.10.2");
    /**
     * Shared by all callers and guarded by the synchronized upstream, so a second call reuses the
     * running process.
     */
    private static Process dnsmasq;

    /** dnsmasq on 127.0.0.2 answers from src/test/resources/dns_hosts; others get REFUSED. */
    static synchronized void upstream() throws Exception {
        // Set before the early return, so the property is in place even when dnsmasq was already
        // started.
        System.setProperty("upstream.dns", "127.0.0.2");
        if (dnsmasq != null) return;
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--no-daemon", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.2", "--bind-interfaces", "--port=53",
                "--addn-hosts=" + new File("src/test/resources/dns_hosts").getAbsolutePath()).inheritIO().start();
        // Kills dnsmasq when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(dnsmasq::destroy));
        // A fixed wait for dnsmasq to bind its port, because readiness is not checked before the
        // first query.
        Thread.sleep(500);
    }

    /**
     * Returns 4 bytes for an IPv4 literal and 16 for IPv6, turning any lookup failure into an
     * IllegalArgumentException that carries the literal.
     */
    static byte[] ip(String literal) {
        try {
            return InetAddress.getByName(literal).getAddress();
        } catch (Exception e) {
            throw new IllegalArgumentException(literal);
        }
    }

    static void send(byte[] packet) throws Exception {
        ShadowTunBuilder.device.send(new DatagramPacket(packet, packet.length, ShadowTunBuilder.tunnel));
    }

    /** Sends one packet into the tunnel and returns the next packet the app writes back. */
    static byte[] ask(byte[] packet) throws Exception {
        send(packet);
        // A 65536-byte buffer holds any UDP datagram, so a reply packet is never truncated.
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        // If the app writes nothing back within 10 seconds, receive throws SocketTimeoutException
        // and the test fails.
        ShadowTunBuilder.device.setSoTimeout(10000);
        ShadowTunBuilder.device.receive(p);
        return java.util.Arrays.copyOf(p.getData(), p.getLength());
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, and returns quietly even when the condition
     * never holds, so callers must assert afterwards.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    static byte[] dns(String name, int type) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // DNS header: ID 0x1234, flags 0x0100 with recursion desired, one question, and zero
        // answer, authority and additional counts.
        q.writeBytes(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written with a length byte, so "a.b" becomes 1 'a' 1 'b' before the
        // terminating zero.
        for (String label : name.split("\\.")) {
            q.write(label.length());
            q.writeBytes(label.getBytes());
        }
        // Zero ends the name, then QTYPE is written as 0 and the type's low byte, which keeps type
        // below 256, then QCLASS 1 for IN.
        q.writeBytes(new byte[] {0, 0, (byte) type, 0, 1});
        return PacketUtils.buildUdpPacket(APP, VPN_DNS, 40053, 53, q.toByteArray());
    }

    /**
     * Header 0x45 means IPv4 with a 20-byte header; ID, flags and fragment are zero, TTL is 64,
     * and the header checksum is left 0.
     */
    static byte[] ip4(String dst, int proto, byte[] payload) {
        return ByteBuffer.allocate(20 + payload.length).put((byte) 0x45).put((byte) 0)
                .putShort((short) (20 + payload.length)).putInt(0).put((byte) 64).put((byte) proto)
                .putShort((short) 0).put(APP).put(ip(dst)).put(payload).array();
    }

    /**
     * Port 40000 to 80, data offset 0x50 for 5 words, and flags as given; window, checksum and
     * urgent stay zero, and dataBytes zero bytes follow.
     */
    static byte[] tcp(String dst, int flags, int seq, int ack, int dataBytes) {
        return ip4(dst, 6, ByteBuffer.allocate(20 + dataBytes).putShort((short) 40000).putShort((short) 80)
                .putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags).array());
    }

    static byte[] udp(String dst, int port) {
        return PacketUtils.buildUdpPacket(APP, ip(dst), 40001, port, "hello".getBytes());
    }

    /**
     * ICMP echo request: type 8, code 0, checksum 0, identifier 1 and sequence 1.
     */
    static byte[] echo(String dst) {
        return ip4(dst, 1, new byte[] {8, 0, 0, 0, 0, 1, 0, 1});
    }

    /**
     * IPv6 header with payload length size-40, next header 58 for ICMPv6 and hop limit 64, then
     * type 128 for echo request. The rest stays zero up to size, which must be at least 41.
     */
    static byte[] echo6(String dst, int size) {
        return ByteBuffer.allocate(size).putInt(0x60000000).putShort((short) (size - 40)).put((byte) 58)
                .put((byte) 64).put(APP6).put(ip(dst)).put((byte) 128).array();
    }

    /** Checks the IPv4 header checksum and the TCP/UDP (pseudo-header) or ICMP checksum. */
    static void assertChecksums(byte[] r) {
        // Assumes a 20-byte IPv4 header with no options.
        int l4 = r.length - 20;
        assertEquals("IPv4 header checksum", 0xFFFF, fold(sum(r, 0, 20)));
        // Protocol 1, ICMP, has no pseudo-header. TCP and UDP add the source and destination
        // addresses at bytes 12 to 19, the protocol and the transport length.
        int pseudo = r[9] == 1 ? 0 : sum(r, 12, 8) + (r[9] & 0xFF) + l4;
        assertEquals("transport checksum", 0xFFFF, fold(pseudo + sum(r, 20, l4)));
    }

    static void assertChecksum6(byte[] r) {
        int l4 = r.length - 40;
        // IPv6 pseudo-header: both addresses at bytes 8 to 39, next header 58 and the upper-layer
        // length.
        assertEquals("ICMPv6 checksum", 0xFFFF, fold(sum(r, 8, 32) + 58 + l4 + sum(r, 40, l4)));
    }

    private static int sum(byte[] b, int off, int len) {
        int s = 0;
        // Sums big-endian 16-bit words and pads an odd last byte with a zero low byte:
        // {0x12,0x34,0x56} gives 0x1234 + 0x5600.
        for (int i = 0; i < len; i += 2) s += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        return s;
    }

    /**
     * Folds carries back in, so 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF, the value a correct checksum
     * yields.
     */
    private static int fold(int s) {
        while ((s >>> 16) != 0) s = (s & 0xFFFF) + (s >>> 16);
        return s;
    }
}
