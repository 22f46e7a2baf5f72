/*
 * Fills the domain map with 4097 one-address entries. It then checks that the first address no
 * longer maps to a name while the second and the newest still do.
 */
package Cylenex.hosts.Max;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.Test;

public class ActivityLogTest {

    @Test
    public void domainMapDropsTheOldestAddressesFirst() {
        ActivityLog.clear();
        for (int i = 0; i <= 4096; i++) {
            // i >> 8 and i & 255 spread i over two octets, so i = 4096 maps to 10.0.16.0.
            ActivityLog.mapDomain("d" + i + ".example.com", Collections.singletonList("10.0." + (i >> 8) + "." + (i & 255)));
        }
        assertEquals("", ActivityLog.domainOf("10.0.0.0"));
        assertEquals("d1.example.com", ActivityLog.domainOf("10.0.0.1"));
        assertEquals("d4096.example.com", ActivityLog.domainOf("10.0.16.0"));
    }
}
