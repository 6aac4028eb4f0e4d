package com.simple.apps.lockscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.simple.apps.lockscreen.service.ExLockScreenService;

/**
 * Screen off shows the lock screen of the running service. After a reboot or an update, the
 * service is bound again when the GIF lock screen is on.
 */
public class LockScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            ExLockScreenService.onScreenOff();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            if (!ExLockScreenService.isRunning && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GIF_LOCKSCREEN", false)) {
                ExLockScreenService.bind(context.getApplicationContext());
            }
        }
    }
}
