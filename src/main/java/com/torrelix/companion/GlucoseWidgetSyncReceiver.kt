/*
 * Runs a widget data sync when a broadcast arrives. The receiver is kept alive with goAsync and
 * the CPU is kept awake with a partial wake lock until GlucoseWidgetSyncManager.performSync calls
 * back, which then releases both.
 */
package com.torrelix.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

class GlucoseWidgetSyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("GlucoseWidgetSyncRx", "Received intent action: ${intent.action}")
        
        val asyncResult = goAsync()
        
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock = powerManager?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "torrelix:widget_sync_wakelock"
        )
        try {
            // The 15000 ms timeout lets the lock lapse by itself if the callback is late or never
            // runs.
            wakeLock?.acquire(15000)
        } catch (e: Exception) {
            // Ignore lock acquisition failures
        }
        
        GlucoseWidgetSyncManager.performSync(context) {
            try {
                // isHeld is checked because the timeout may already have released the lock.
                if (wakeLock != null && wakeLock.isHeld) {
                    wakeLock.release()
                }
            } catch (e: Exception) {}
            
            try {
                asyncResult.finish()
            } catch (e: Exception) {}
        }
    }
}
