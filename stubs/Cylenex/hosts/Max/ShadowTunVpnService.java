package Cylenex.hosts.Max;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/** Stand-in for the VPN device on the Robolectric host: protect() of a DatagramSocket succeeds. */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
