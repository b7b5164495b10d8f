/*
 * Relays screen-on, screen-off, unlock and home-key broadcasts to a ScreenStateListener.
 * startObserver stores the listener and registers one inner receiver for four actions on the given
 * context. It then reports the current screen state at once, so the caller does not wait for the
 * next change. endObserver unregisters that receiver, so it belongs after a matching
 * startObserver.
 */
package com.test;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class MyBroadcastReceiver {
    private Context mContext;

    public MyBroadcastReceiver(Context context) {
        mContext = context;
        mScreenReceiver = new ScreenBroadcastReceiver();
    }

    private ScreenStateListener mScreenStateListener;

    /**
     * screen状态广播接收者
     */
    private ScreenBroadcastReceiver mScreenReceiver;

    /**
     * The listener must be non-null: the screen-on, screen-off and unlock branches call it without
     * a check.
     */
    public void startObserver(ScreenStateListener listener){
        mScreenStateListener = listener;
        registerListener();
        getScreenState();
    }

    public void endObserver(){
        // Unregistering a receiver that was never registered throws, so call this only after
        // startObserver.
        unregisterListener();
    }

    /**
     * screen状态广播接收者
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                mScreenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                mScreenStateListener.onUserPresent();
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && mScreenStateListener != null) {
                    if (reason.equals("homekey")) {
                        mScreenStateListener.onHomePressed();

                    } else if (reason.equals("recentapps")) {
                    }
                }
            }
        }
    }

    /**
     * 获取screen状态
     */
    @SuppressLint("NewApi")
    private void getScreenState() {
        if (mContext == null) {
            return;
        }
        PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Gives the listener a known starting state instead of leaving it until the next
        // broadcast.
        if (manager.isScreenOn()) {
            if (mScreenStateListener != null) {
                mScreenStateListener.onScreenOn();
            }
        } else {
            if (mScreenStateListener != null) {
                mScreenStateListener.onScreenOff();
            }
        }
    }

    private void registerListener() {
        if (mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Screen-on and screen-off broadcasts are delivered only to receivers registered at
            // runtime, which is why registration happens here with the stored context.
            mContext.registerReceiver(mScreenReceiver, filter);
        }
    }

    private void unregisterListener() {
        if (mContext != null) {
            mContext.unregisterReceiver(mScreenReceiver);
        }
    }

    /**
     * screen状态回调
     */
    public interface ScreenStateListener {

        void onScreenOn();

        void onHomePressed();

        void onScreenOff();

        void onUserPresent();
    }
}
