package Cylenex.hosts.Max;

import android.content.Intent;
import android.view.View;

public class WatermarkService$2 implements View.OnClickListener {
    final WatermarkService this$0;

    public WatermarkService$2( WatermarkService service) {
        this.this$0 = service;
    }

    @Override
    public void onClick(View view) {
        try {
            Intent intent = new Intent(this.this$0, MainActivity.class);
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required when starting an activity
            // from a service.
            intent.addFlags(268435456);
            this.this$0.startActivity(intent);
        } catch (Throwable th) {
        }
    }
}
