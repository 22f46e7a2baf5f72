package Cylenex.hosts.Max;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the VPN device (VpnService.Builder) on the Robolectric host. The builder records the
 * routes it is given; establish() returns a tunnel over loopback UDP: a DatagramChannel connected to
 * one "device" socket, each datagram one IP packet. With the setting tun.peer=host:port the device
 * relays between the newest tunnel and that loopback peer; otherwise a test sends and receives on it.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /** The device side of every tunnel. */
    public static DatagramSocket device;
    /** The newest tunnel's channel address and routes. */
    public static volatile SocketAddress tunnel;
    public static volatile List<String> routes;

    @RealObject VpnService.Builder real;
    private final List<String> given = new ArrayList<String>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        given.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        final DatagramSocket dev = device();
        final DatagramChannel ch = DatagramChannel.open().bind(new InetSocketAddress(LOOPBACK, 0));
        ch.connect(dev.getLocalSocketAddress());
        final SocketAddress at = ch.getLocalAddress();
        Field fd = ch.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        tunnel = at;
        routes = given;
        return new ParcelFileDescriptor((FileDescriptor) fd.get(ch)) {
            @Override
            public void close() throws IOException {
                // A torn-down device wakes its reader: here with an empty datagram.
                dev.send(new DatagramPacket(new byte[0], 0, at));
                ch.close();
                super.close();
            }
        };
    }

    static synchronized DatagramSocket device() throws IOException {
        if (device != null) return device;
        device = new DatagramSocket(0, LOOPBACK);
        String peer = System.getProperty("tun.peer");
        if (peer != null) {
            int c = peer.lastIndexOf(':');
            final SocketAddress to = new InetSocketAddress(peer.substring(0, c), Integer.parseInt(peer.substring(c + 1)));
            Thread relay = new Thread(() -> {
                byte[] b = new byte[65536];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        device.receive(p);
                        p.setSocketAddress(to.equals(p.getSocketAddress()) ? tunnel : to);
                        device.send(p);
                    }
                } catch (IOException e) {
                    // device closed
                }
            }, "tun-relay");
            relay.setDaemon(true);
            relay.start();
        }
        return device;
    }
}
