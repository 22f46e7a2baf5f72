/*
 * Keeps two system overlay windows on screen while the service lives: a bold status label at the
 * bottom centre that ignores touches, and a clickable icon in the top-end corner. onCreate builds
 * and adds both views, then starts a main-thread loop that polls CoreVpnService.isRunning() each
 * second and shows ON in green or OFF in red. The static inst field lets other code show or hide
 * the icon through setBallVisible. onDestroy clears that field, stops the loop and removes both
 * views.
 */
package Cylenex.hosts.Max;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class WatermarkService extends Service {

    WindowManager windowManager;

    TextView watermarkView;
    ImageView ballView;

    /**
     * Set in onCreate and cleared in onDestroy, so setBallVisible does nothing while no instance
     * is alive.
     */
    public static WatermarkService inst;

    /**
     * GONE rather than INVISIBLE, so a hidden icon takes no layout space; it changes a view, so
     * call it on the main thread.
     */
    public static void setBallVisible(boolean v) {
        if (inst != null && inst.ballView != null) {
            if (v) inst.ballView.setVisibility(View.VISIBLE);
            else inst.ballView.setVisibility(View.GONE);
        }
    }

    Handler handler;
    Runnable updateTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        watermarkView = new TextView(this);
        // The first update, 500 ms after creation, replaces this text.
        watermarkView.setText("晨光.一[定制]");
        watermarkView.setTextSize(10);
        watermarkView.setTextColor(Color.WHITE);
        watermarkView.setGravity(Gravity.CENTER);
        watermarkView.setTypeface(watermarkView.getTypeface(), Typeface.BOLD);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY because TYPE_PHONE is
        // deprecated for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // NOT_TOUCHABLE lets every touch pass through the label to whatever lies beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;

        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.x = 0;
        // With BOTTOM gravity, y is an upward offset from the bottom edge, here 16 pixels.
        layoutParams.y = 16;
        layoutParams.format = PixelFormat.RGBA_8888;

        // The ball takes touches; a tap opens MainActivity.
        inst = this;
        ballView = new ImageView(this);
        ballView.setImageResource(android.R.drawable.ic_lock_lock);
        ballView.setOnClickListener(new BallClickListener(this));
        WindowManager.LayoutParams ballParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParams.type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        ballParams.gravity = Gravity.TOP | Gravity.END;

        // Both adds share one try, so if the label's add throws, the icon is never added, and the
        // error is only logged.
        try {
            windowManager.addView(watermarkView, layoutParams);
            windowManager.addView(ballView, ballParams);
        } catch (Throwable e) {
            Log.e("_Watermark", "addView failed", e);
        }

        handler = new Handler( Looper.getMainLooper());
        updateTask = new Runnable() {
            @Override
            public void run() {
                boolean running = CoreVpnService.isRunning();

                String statusText;
                int color;

                if (running) {
                    statusText = "Cylenex Max [ON]";
                    color = Color.GREEN;
                } else {
                    statusText = "Cylenex Max [OFF]";
                    color = Color.RED;
                }

                if (watermarkView != null) {
                    watermarkView.setText(statusText);
                    watermarkView.setTextColor(color);
                }

                // Re-posting itself keeps the one-second loop going until onDestroy removes the
                // callbacks.
                if (handler != null && updateTask != null) handler.postDelayed(updateTask, 1000);
            }
        };

        handler.postDelayed(updateTask, 500);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        inst = null;
        try {
            // Callbacks are removed first so the loop stops; an exception from removing a view
            // that was never added is swallowed.
            handler.removeCallbacks(updateTask);
            windowManager.removeView(watermarkView);
            windowManager.removeView(ballView);
        } catch (Throwable e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command forces an immediate refresh on top of the loop, and START_STICKY asks
        // the system to recreate the service if it is killed.
        if (handler != null && updateTask != null) handler.post(updateTask);
        return START_STICKY;
    }
}
