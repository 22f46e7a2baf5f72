/*
 * Robolectric tests of WatermarkService, covering overlay text and colour that track whether
 * CoreVpnService is running and a ball view. The ball is shown or hidden through the static
 * setBallVisible, opens MainActivity when tapped, and destroying the service clears the static
 * inst.
 */
package Cylenex.hosts.Max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WatermarkServiceTest {

    /**
     * Advancing the main looper one second runs the tasks posted for that span, which is what
     * refreshes the overlay between checks.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void overlayShowsOnWhileTheTunnelRunsAndOffAfter() {
        // The controller is kept so the VPN service can be destroyed partway through the test.
        ServiceController<CoreVpnService> vpn = Robolectric.buildService(CoreVpnService.class).create().startCommand(0, 1);
        WatermarkService w = Robolectric.buildService(WatermarkService.class).create().startCommand(0, 1).get();
        tick();
        assertEquals("Cylenex Max [ON]", w.watermarkView.getText().toString());
        assertEquals(Color.GREEN, w.watermarkView.getCurrentTextColor());
        vpn.destroy();
        // The text changes only after another tick, not at destroy, so the overlay learns of the
        // change through the main looper.
        tick();
        assertEquals("Cylenex Max [OFF]", w.watermarkView.getText().toString());
        assertEquals(Color.RED, w.watermarkView.getCurrentTextColor());
    }

    @Test
    public void ballHidesShowsAndOpensMainActivityOnTap() {
        // Only created, with no start command, which is enough for ballView to exist.
        ServiceController<WatermarkService> c = Robolectric.buildService(WatermarkService.class).create();
        View ball = c.get().ballView;
        // setBallVisible is static and acts on the service created above.
        WatermarkService.setBallVisible(false);
        assertEquals(View.GONE, ball.getVisibility());
        WatermarkService.setBallVisible(true);
        assertEquals(View.VISIBLE, ball.getVisibility());
        // performClick returns true only when a click listener is attached.
        assertTrue(ball.performClick());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        c.destroy();
        assertNull(WatermarkService.inst);
    }
}
