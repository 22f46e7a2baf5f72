/*
 * Launch screen that asks for VPN permission. Once permission is granted, it starts the tunnel
 * service, and also the watermark service when overlay drawing is allowed.
 */
package Cylenex.hosts.Max;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 启动入口：申请 VPN 授权，授权后启动拦截服务与悬浮水印。
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        // A null consent intent means permission is already held, so the granted path runs
        // directly with RESULT_OK.
        if (consent != null) startActivityForResult(consent, 1);
        else onActivityResult(1, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the dialog is refused, no service is started.
        if (resultCode != RESULT_OK) return;
        startService(new Intent(this, CoreVpnService.class));
        if (Settings.canDrawOverlays(this)) startService(new Intent(this, WatermarkService.class));
    }
}
