/*
 * Click handler that brings up the main screen from the floating watermark service. It launches
 * the screen in a new task and silently drops any error the launch throws.
 */
package Cylenex.hosts.Max;

import android.content.Intent;
import android.view.View;

public class BallClickListener implements View.OnClickListener {
    /**
     * The service also serves as the Context that builds and starts the intent.
     */
    final WatermarkService service;

    public BallClickListener( WatermarkService service) {
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        try {
            Intent intent = new Intent(this.service, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.service.startActivity(intent);
        } catch (Throwable th) {
        }
    }
}
