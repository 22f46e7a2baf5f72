/*
 * Checks under Robolectric that launching MainActivity with overlay permission granted first asks
 * for VPN consent by starting an activity for result, with no service started yet. A cancelled
 * result still starts nothing, and an OK result starts CoreVpnService and then WatermarkService.
 */
package Cylenex.hosts.Max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchAsksConsentThenStartsTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, because setup() runs the whole launch at once and
        // reads nothing set later.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowActivity main = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The one consent intent is reused for both results below, so the same request is answered
        // twice.
        Intent consent = main.getNextStartedActivityForResult().intent;
        assertNull(shadowOf(app).getNextStartedService());

        main.receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        main.receiveResult(consent, Activity.RESULT_OK, null);
        // getNextStartedService takes services in the order they were started, so these two lines
        // also check that the VPN service starts before the overlay.
        assertEquals(CoreVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WatermarkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
