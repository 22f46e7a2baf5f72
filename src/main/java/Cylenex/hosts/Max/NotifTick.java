package Cylenex.hosts.Max;

import android.os.Handler;

/**
 * 前台通知定时刷新（每秒），监控规则变化时重建隧道。
 */
class NotifTick implements Runnable {
    final CoreVpnService s;
    NotifTick(CoreVpnService x) { s = x; }
    @Override public void run() {
        if (!CoreVpnService.isRunning()) return;
        s.updateNotif();
        if (HostManager.consumeWatchDirty()) s.rebuildTunnel();
        Handler h = s.notifHandler;
        if (h != null && s.notifTick != null) {
            h.postDelayed(s.notifTick, 1000);
        }
    }
}
