/*
 * Repeats on the main looper every second while the tunnel runs, refreshing the notification and
 * rebuilding the tunnel when HostManager reports watch changes; it stops rescheduling once not
 * running.
 */
package Cylenex.hosts.Max;

import android.os.Handler;

/**
 * 前台通知定时刷新（每秒），监控规则变化时重建隧道。
 */
class NotifTick implements Runnable {
    final CoreVpnService service;
    NotifTick(CoreVpnService service) { this.service = service; }
    @Override public void run() {
        if (!CoreVpnService.isRunning()) return;
        service.updateNotif();
        if (HostManager.consumeWatchDirty()) service.rebuildTunnel();
        Handler h = service.notifHandler;
        if (h != null && service.notifTick != null) {
            h.postDelayed(service.notifTick, 1000);
        }
    }
}
