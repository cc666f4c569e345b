/*
 * Bridges a React Native JavaScript layer to Android home-screen widgets, ongoing lockscreen
 * notifications, an alarm sound player and vendor settings screens. The widget methods write the
 * latest readings into a private SharedPreferences file. The three widget providers then redraw,
 * and GlucoseWidgetSyncManager schedules the next sync. The notification methods post one ongoing
 * notification per child on a single channel and keep the posted ids in memory so the dismiss
 * methods can cancel them. Methods that have a failure path reject with their own error code,
 * except playEmergencyAlarm, which resolves false.
 */
package com.torrelix.companion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONArray

/**
 * React Native creates this module with the app's context, and the init block makes sure the
 * channel exists before any notification is posted.
 */
class GlucoseWidgetModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds at most one player: playEmergencyAlarm stops and releases the current one before
     * creating another, and stopEmergencyAlarmInternal resets the field to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Ids of notifications this instance posted through updateLockscreenNotificationInternal. The
     * set lives only in memory and starts empty when the module is created again, so the dismiss
     * paths also cancel NOTIFICATION_ID and the tagged notifications explicitly.
     */
    private val activeNotificationIds = mutableSetOf<Int>()

    init {
        createNotificationChannel(reactContext)
    }

    override fun getName(): String {
        return "GlucoseWidgetModule"
    }

    /**
     * Runs in init and again before every post. On API 26 and above, creating a channel with an
     * existing id keeps its importance, sound and vibration, so these settings only take effect
     * when the id is first created. Below API 26 channels do not exist and the method does
     * nothing.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "📌 Kilit Ekranı Canlı Şeker Göstergesi",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Kilit ekranında ve üst bildirim çubuğunda sürekli canlı şeker ve trend takibi"
                // Default importance with vibration off and a null sound lets the notification
                // update silently on every new reading.
                enableVibration(false)
                setSound(null, null)
                // Public visibility shows the full reading on a secure lockscreen instead of a
                // redacted placeholder.
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                setShowBadge(true)
            }
            // The as? cast with ?. skips channel creation instead of throwing if the service is
            // not returned.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Stores one child's display values and refreshes every widget type. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so the providers called
     * right after it already read the new values. Null tir, battery and forecast values are stored
     * as empty strings, so readers always find the key.
     */
    @ReactMethod
    fun updateWidgetData(
        childName: String,
        glucose: String,
        trend: String,
        delta: String,
        timeAgo: String,
        colorHex: String,
        statusText: String,
        tir: String?,
        battery: String?,
        forecast: String?,
        promise: Promise
    ) {
        try {
            val context = reactApplicationContext
            // GlucoseWidgetSyncManager.parseCleanGlucose normalises the value before it is stored;
            // the notification title uses the same normalisation.
            val cleanGlucose = GlucoseWidgetSyncManager.parseCleanGlucose(glucose)

            val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("childName", childName)
                putString("glucose", cleanGlucose)
                putString("trend", trend)
                putString("delta", delta)
                putString("timeAgo", timeAgo)
                putString("colorHex", colorHex)
                putString("statusText", statusText)
                putString("tir", tir ?: "")
                putString("battery", battery ?: "")
                putString("forecast", forecast ?: "")
                // Epoch milliseconds of this write; updateMultiChildrenWidgetData stamps the same
                // key.
                putLong("lastUpdated", System.currentTimeMillis())
                apply()
            }

            // The preferences must be written before the three providers redraw. The next sync is
            // scheduled only after the refresh succeeds, and any exception on the way skips
            // scheduling and rejects the promise.
            GlucoseAppWidgetProvider.updateAllWidgets(context)
            GlucoseDualWidgetProvider.updateAllDualWidgets(context)
            GlucoseDialWidgetProvider.updateAllDialWidgets(context)

            GlucoseWidgetSyncManager.scheduleNextSync(context)

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("WIDGET_UPDATE_ERROR", e.message, e)
        }
    }

    /**
     * Stores the raw multi-child JSON without validating it, redraws all widget types, then posts
     * lockscreen notifications from the parsed array.
     */
    @ReactMethod
    fun updateMultiChildrenWidgetData(childrenJson: String, promise: Promise) {
        try {
            val context = reactApplicationContext
            val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("multiChildrenJson", childrenJson)
                putLong("lastUpdated", System.currentTimeMillis())
                apply()
            }

            GlucoseAppWidgetProvider.updateAllWidgets(context)
            GlucoseDualWidgetProvider.updateAllDualWidgets(context)
            GlucoseDialWidgetProvider.updateAllDialWidgets(context)

            // A malformed array is swallowed here, so invalid JSON still leaves the widgets
            // refreshed and the next sync scheduled, and the promise resolves true.
            try {
                val array = JSONArray(childrenJson)
                GlucoseWidgetSyncManager.updateLockscreenNotifications(context, array)
            } catch (_: Exception) {}

            GlucoseWidgetSyncManager.scheduleNextSync(context)

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("MULTI_WIDGET_UPDATE_ERROR", e.message, e)
        }
    }

    /**
     * Stores the widget auth token (and optional base URL) and triggers a sync.
     */
    @ReactMethod
    fun saveWidgetAuth(authToken: String, baseUrl: String?, promise: Promise) {
        try {
            val context = reactApplicationContext
            val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("widget_auth_token", authToken)
                // A null or empty baseUrl leaves any widget_base_url stored earlier in place
                // rather than clearing it.
                if (baseUrl != null && baseUrl.isNotEmpty()) {
                    putString("widget_base_url", baseUrl)
                }
                apply()
            }

            // Runs after apply(), so the sync sees the new token in memory even if the disk write
            // has not finished.
            GlucoseWidgetSyncManager.performSync(context)

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("WIDGET_AUTH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun isPinWidgetSupported(promise: Promise) {
        // requestPinAppWidget exists only from API 26, so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val appWidgetManager = AppWidgetManager.getInstance(reactApplicationContext)
            promise.resolve(appWidgetManager.isRequestPinAppWidgetSupported)
        } else {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun requestPinWidget(widgetType: String, promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val context = reactApplicationContext
                val appWidgetManager = AppWidgetManager.getInstance(context)
                if (appWidgetManager.isRequestPinAppWidgetSupported) {
                    // Locale.ROOT keeps matching independent of the device language. Under a
                    // Turkish locale, for example, plain lowercase would turn "DIAL" into a
                    // dotless-i form that matches no branch. Any unrecognised type falls back to
                    // the single-reading provider.
                    val providerClass = when (widgetType.lowercase(Locale.ROOT)) {
                        "dual", "multi", "cift" -> GlucoseDualWidgetProvider::class.java
                        "dial", "saat", "kadran" -> GlucoseDialWidgetProvider::class.java
                        else -> GlucoseAppWidgetProvider::class.java
                    }

                    val componentName = android.content.ComponentName(context, providerClass)

                    // The result tells whether the launcher accepted the request, not whether the
                    // user placed the widget. No configuration extras or success callback are
                    // passed.
                    val pinned = appWidgetManager.requestPinAppWidget(componentName, null, null)

                    GlucoseAppWidgetProvider.updateAllWidgets(context)
                    promise.resolve(pinned)
                } else {
                    promise.resolve(false)
                }
            } else {
                promise.resolve(false)
            }
        } catch (e: Exception) {
            promise.reject("PIN_WIDGET_ERROR", e.message, e)
        }
    }

    companion object {
        /**
         * Every notification this class builds is posted to this channel.
         */
        const val CHANNEL_ID = "gluko_lockscreen_persistent_v5"
        /**
         * Notification id used when childId is empty. The dismiss paths cancel it even when
         * activeNotificationIds no longer holds it.
         */
        const val NOTIFICATION_ID = 880011

        /**
         * Maps a child id into 880000..889999. The remainder by 10000 keeps the hash's sign, so it
         * lies in -9999..9999 before abs. For a hash of -123456 the remainder is -3456, which
         * gives 883456. The same childId always yields the same id, so a new reading replaces that
         * child's notification.
         */
        private fun getNotificationIdForChild(childId: String): Int {
            if (childId.isEmpty()) return NOTIFICATION_ID
            return kotlin.math.abs(childId.hashCode() % 10000) + 880000
        }
    }

    /**
     * Thin bridge wrapper: any failure while building or posting rejects with
     * LOCKSCREEN_NOTIFICATION_ERROR.
     */
    @ReactMethod
    fun updateLockscreenNotification(
        childId: String,
        childName: String,
        glucose: String,
        trend: String,
        timeAgo: String,
        statusText: String,
        colorHex: String,
        promise: Promise
    ) {
        try {
            updateLockscreenNotificationInternal(childId, childName, glucose, trend, timeAgo, statusText, colorHex)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("LOCKSCREEN_NOTIFICATION_ERROR", e.message, e)
        }
    }

    private fun updateLockscreenNotificationInternal(
        childId: String,
        childName: String,
        glucose: String,
        trend: String,
        timeAgo: String,
        statusText: String,
        colorHex: String
    ) {
        val context = reactApplicationContext
        // Makes sure the channel exists right before posting; calling this again leaves an
        // existing channel's settings as they are.
        createNotificationChannel(context)

        val cleanGlucose = GlucoseWidgetSyncManager.parseCleanGlucose(glucose)
        val lowercaseName = childName.trim().lowercase(Locale.ROOT)
        // Example: the name " Kid " with glucose cleaned to "120", trend "↑" and timeAgo "5 min"
        // gives "kid 120 mg/dL ↑ • 5 min".
        val notificationTitle = "$lowercaseName $cleanGlucose mg/dL $trend • $timeAgo"

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // reuses an existing MainActivity instead of stacking another one on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val notifId = getNotificationIdForChild(childId)

        // Using notifId as the request code keeps one PendingIntent per child. With a shared code,
        // FLAG_UPDATE_CURRENT would make every child's notification share one intent.
        // FLAG_IMMUTABLE is required when targeting API 31 and above.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notifId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // parseColor throws IllegalArgumentException for a malformed string such as "#12". Invalid
        // input then falls back to a fixed green instead of failing the whole post.
        val color = try {
            Color.parseColor(colorHex)
        } catch (e: Exception) {
            Color.parseColor("#10b981")
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(notificationTitle)
            .setContentText(statusText)
            .setColor(color)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(pendingIntent)

        val notificationManager = NotificationManagerCompat.from(context)
        try {
            // The id is recorded only after notify returns. A SecurityException leaves
            // activeNotificationIds unchanged, and the caller still gets a resolved promise.
            notificationManager.notify(notifId, builder.build())
            activeNotificationIds.add(notifId)
        } catch (e: SecurityException) {
            // İzin yoksa sessiz geç
        }
    }

    /**
     * Cancels the notification derived from childId and forgets its id; an empty childId cancels
     * NOTIFICATION_ID. Cancelling an id that was never posted has no effect.
     */
    @ReactMethod
    fun dismissLockscreenNotification(childId: String, promise: Promise) {
        try {
            val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
            val notifId = getNotificationIdForChild(childId)
            notificationManager.cancel(notifId)
            activeNotificationIds.remove(notifId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("DISMISS_ERROR", e.message, e)
        }
    }

    /**
     * Clears every notification this module knows of, in three groups. These are NOTIFICATION_ID,
     * the ids in activeNotificationIds, and the tagged notifications with id 0. Their tags are
     * built from the childId values in the stored multi-child JSON, plus two fixed tags.
     */
    @ReactMethod
    fun dismissAllLockscreenNotifications(promise: Promise) {
        try {
            val context = reactApplicationContext
            val notificationManager = NotificationManagerCompat.from(context)

            notificationManager.cancel(NOTIFICATION_ID)
            for (id in activeNotificationIds) {
                notificationManager.cancel(id)
            }
            activeNotificationIds.clear()

            val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
            val multiJson = prefs.getString("multiChildrenJson", null)
            if (!multiJson.isNullOrEmpty()) {
                try {
                    val array = JSONArray(multiJson)
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        // optString returns "" for a missing childId, which the next check skips.
                        // A malformed array stops the loop, but the fixed-tag cancels below still
                        // run.
                        val cid = obj.optString("childId")
                        if (cid.isNotEmpty()) {
                            notificationManager.cancel("glukofollow_persistent_status_$cid", 0)
                        }
                    }
                } catch (_: Exception) {}
            }
            notificationManager.cancel("glukofollow_persistent_status", 0)
            notificationManager.cancel("glukofollow_persistent_family", 0)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("DISMISS_ERROR", e.message, e)
        }
    }

    /**
     * The flag is saved before the cancels, so it is stored even if cancelling fails. Enabling
     * only stores the flag and posts nothing itself.
     */
    @ReactMethod
    fun setLockscreenNotificationEnabled(enabled: Boolean, promise: Promise) {
        try {
            val context = reactApplicationContext
            val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("lockscreen_notifications_enabled", enabled).apply()

            if (!enabled) {
                val notificationManager = NotificationManagerCompat.from(context)
                // The ones this module posted by id go too, as dismissAllLockscreenNotifications
                // cancels them.
                notificationManager.cancel(NOTIFICATION_ID)
                for (id in activeNotificationIds) notificationManager.cancel(id)
                activeNotificationIds.clear()
                val multiJson = prefs.getString("multiChildrenJson", null)
                if (!multiJson.isNullOrEmpty()) {
                    try {
                        val array = JSONArray(multiJson)
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            val cid = obj.optString("childId")
                            if (cid.isNotEmpty()) {
                                notificationManager.cancel("glukofollow_persistent_status_$cid", 0)
                            }
                        }
                    } catch (_: Exception) {}
                }
                notificationManager.cancel("glukofollow_persistent_status", 0)
                notificationManager.cancel("glukofollow_persistent_family", 0)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("LOCKSCREEN_PREF_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun playEmergencyAlarm(soundName: String, bypassMute: Boolean, promise: Promise) {
        try {
            val context = reactApplicationContext
            stopEmergencyAlarmInternal()

            // Limits the requested name to a fixed set of raw resource names; anything else,
            // including an empty string, plays urgent_low.
            val mappedSoundName = when (soundName) {
                "urgent_hypo_siren" -> "urgent_hypo_siren"
                "low_risk" -> "low_risk"
                "high_alert" -> "high_alert"
                "rapid_rise" -> "rapid_rise"
                else -> "urgent_low"
            }

            // getIdentifier returns 0 when no raw resource has that name. Nothing plays in that
            // case, and the promise still resolves true.
            val resId = context.resources.getIdentifier(mappedSoundName, "raw", context.packageName)

            if (resId != 0) {
                mediaPlayer = MediaPlayer().apply {
                    // With bypassMute the sound uses the alarm usage with enforced audibility, so
                    // it follows the alarm volume rather than the ringer. Otherwise it is treated
                    // as an ordinary notification sound.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(if (bypassMute) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setFlags(if (bypassMute) AudioAttributes.FLAG_AUDIBILITY_ENFORCED else 0)
                            .build()
                    )

                    // MediaPlayer allows closing the descriptor as soon as setDataSource returns,
                    // so the file is released before preparing.
                    val afd = context.resources.openRawResourceFd(resId)
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    afd.close()

                    // prepare() blocks until the local raw file is ready. The sound plays once
                    // because looping is not enabled.
                    prepare()
                    start()
                }
            }
            promise.resolve(true)
        } catch (e: Exception) {
            // Failures resolve false instead of rejecting, so JavaScript callers learn of a failed
            // alarm without an exception.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stopEmergencyAlarm(promise: Promise) {
        stopEmergencyAlarmInternal()
        promise.resolve(true)
    }

    /**
     * Only a playing player needs stop(), but release() always runs so the native resources are
     * freed. Clearing the field lets the next alarm start fresh. Exceptions are swallowed here, so
     * stopEmergencyAlarm always resolves true.
     */
    private fun stopEmergencyAlarmInternal() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
            mediaPlayer = null
        } catch (e: Exception) {}
    }

    /**
     * Resolves true when the manufacturer name contains one of three vendor strings, or else when
     * the vendor UI version property is non-empty. getprop prints an empty line for an unset
     * property, and isNullOrEmpty treats that and a null read alike.
     */
    @ReactMethod
    fun isXiaomiDevice(promise: Promise) {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        var isMiui = false

        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
            isMiui = true
        } else {
            val miuiProp = getSystemProperty("ro.miui.ui.version.name")
            if (!miuiProp.isNullOrEmpty()) {
                isMiui = true
            }
        }
        promise.resolve(isMiui)
    }

    /**
     * Runs the getprop command for one property and returns the first line of its output. An
     * IOException from exec or from reading returns null, and the reader is closed either way.
     */
    private fun getSystemProperty(propName: String): String? {
        var reader: BufferedReader? = null
        return try {
            val process = Runtime.getRuntime().exec("getprop $propName")
            reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
            reader.readLine()
        } catch (e: IOException) {
            null
        } finally {
            try {
                reader?.close()
            } catch (e: Exception) {}
        }
    }

    @ReactMethod
    fun openXiaomiPermissions(promise: Promise) {
        // Prefers the current activity and falls back to the application context. The NEW_TASK
        // flag set on each intent is what allows starting from the application context.
        val context: ContextWrapper = currentActivity ?: reactApplicationContext
        val packageName = context.packageName

        // Tries two vendor permission editors in order, then the standard app details page. Each
        // editor is guarded by resolveActivity, so a missing screen moves on instead of throwing.
        // The resolved string names the screen that opened, and only a failure of the last step
        // rejects.
        try {
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            intent.putExtra("extra_pkgname", packageName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                promise.resolve("MIUI_PERM_EDITOR")
                return
            }
        } catch (_: Exception) {}

        try {
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
            intent.putExtra("extra_pkgname", packageName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                promise.resolve("MIUI_APP_PERM_EDITOR")
                return
            }
        } catch (_: Exception) {}

        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            promise.resolve("APP_DETAILS")
        } catch (e: Exception) {
            promise.reject("OPEN_PERMISSIONS_ERROR", e.message, e)
        }
    }

    /**
     * Uses the same fallback pattern: the vendor autostart screen if it resolves, otherwise the
     * app details page. Both outcomes resolve true.
     */
    @ReactMethod
    fun openAutostartSettings(promise: Promise) {
        val context: ContextWrapper = currentActivity ?: reactApplicationContext

        try {
            val intent = Intent()
            intent.component = android.content.ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                promise.resolve(true)
                return
            }
        } catch (_: Exception) {}

        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", context.packageName, null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("OPEN_AUTOSTART_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openBatterySaverSettings(promise: Promise) {
        val context: ContextWrapper = currentActivity ?: reactApplicationContext
        val packageName = context.packageName

        try {
            // This action expects a "package:" data URI naming the app. If no activity handles it,
            // the app details page opens instead.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                promise.resolve(true)
                return
            }
        } catch (_: Exception) {}

        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("OPEN_BATTERY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        val context: ContextWrapper = currentActivity ?: reactApplicationContext
        val packageName = context.packageName

        // There is no resolveActivity check here. An ActivityNotFoundException or any other
        // exception from the first start falls through to the app details page, and only a second
        // failure rejects.
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                promise.resolve(true)
            } catch (e2: Exception) {
                promise.reject("OPEN_NOTIFICATION_SETTINGS_ERROR", e2.message, e2)
            }
        }
    }
}
