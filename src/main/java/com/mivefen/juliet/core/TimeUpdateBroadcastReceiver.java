/*
 * Each time this receiver gets a broadcast, it starts TimeUpdateService while
 * WakefulBroadcastReceiver holds a wake lock. The service takes its own partial wake lock and asks
 * the shared User to update its settings if needed, ignoring any error. It then releases its own
 * lock and calls completeWakefulIntent to release the receiver's lock.
 */
package com.mivefen.juliet.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mivefen.juliet.core.model.User;

public class TimeUpdateBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, TimeUpdateService.class);
        // startWakefulService holds a wake lock until completeWakefulIntent is called with this
        // same intent.
        startWakefulService(context, service);
    }

    public static class TimeUpdateService extends IntentService {
        public TimeUpdateService() {
            super(TimeUpdateService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
            wl.acquire();
            try {
                // update user settings
                User.getInstance(getApplicationContext()).updateSettingsIfNeeded();
            } catch (Throwable all) { }
            finally {
                wl.release();
            }
            // Runs after the work whether it succeeded or failed, because every Throwable is
            // caught above; skipping it would leave the receiver's wake lock held.
            TimeUpdateBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
