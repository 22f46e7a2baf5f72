package Cylenex.hosts.Max;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start on the Robolectric host, standing in for a device: boots the app from MainActivity with
 * VPN consent and overlay permission granted, starts each service the app asks for as the system
 * would, and for -Dseconds=N (default 30) prints the tunnel's routes and the notification's and the
 * overlay's texts as they change. -Drules=FILE is copied to where HostManager reads its rules; when
 * FILE changes it is copied again and REBUILD_LOCAL sent, as the app's rule screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File rules = new File(System.getProperty("rules", "src/test/resources/hosts.txt"));
        File dest = new File(app.getExternalFilesDir(null), "hosts.txt");
        long copied = copy(rules, dest);
        ShadowVpnService.setPrepareResult(null);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.nanoTime() + Long.getLong("seconds", 30) * 1_000_000_000L;
        String shown = "";
        while (System.nanoTime() < end) {
            if (rules.lastModified() != copied) {
                copied = copy(rules, dest);
                app.startService(new Intent("Cylenex.hosts.Max.REBUILD_LOCAL").setClass(app, CoreVpnService.class));
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) start(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
            String now = state(app);
            if (!now.equals(shown)) System.out.println(shown = now);
        }
    }

    private static long copy(File rules, File dest) throws Exception {
        Files.copy(rules.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return rules.lastModified();
    }

    private void start(Intent i) throws Exception {
        String name = i.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
            services.put(name, c);
        }
        c.withIntent(i).startCommand(0, ++startId);
    }

    private static String state(Application app) {
        StringBuilder s = new StringBuilder("routes: ").append(ShadowTunBuilder.routes);
        if (ShadowTunBuilder.device != null) s.append("\ndevice: ").append(ShadowTunBuilder.device.getLocalSocketAddress());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2001);
        if (n != null) {
            s.append("\nnotification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        }
        if (WatermarkService.inst != null) s.append("\noverlay: ").append(WatermarkService.inst.watermarkView.getText());
        return s.toString();
    }
}
