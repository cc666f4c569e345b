/*
 * Keeps home-screen widgets and a persistent lockscreen notification up to date with the latest
 * glucose readings for one or more people. performSync runs on a background thread. fetchAndStore
 * pulls a JSON array from the server using a stored bearer token, normalizes each entry and writes
 * it to the torrelix_widget_prefs SharedPreferences; then the widget providers are redrawn and
 * scheduleNextSync arms an alarm whose broadcast targets GlucoseWidgetSyncReceiver. The
 * notification path turns the entries into StatusRow values through parseRows, then colors, labels
 * and ranks them by glucose range and staleness. It posts one notification for a single person, or
 * one combined notification for two or more. The keys fetchAndStore writes must match the keys
 * parseRows reads.
 */
package com.torrelix.companion

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields; state between calls lives only in SharedPreferences, the pending alarm
 * and the posted notifications.
 */
object GlucoseWidgetSyncManager {
    private const val TAG = "GlucoseWidgetSync"
    const val ACTION_SYNC_WIDGET = "com.torrelix.companion.ACTION_SYNC_WIDGET"
    /**
     * The fixed request code plus the fixed action always yields the same PendingIntent, so each
     * scheduling replaces the pending alarm instead of adding a second one.
     */
    private const val SYNC_REQUEST_CODE = 90210
    const val DEFAULT_SYNC_INTERVAL_MS = 3L * 60L * 1000L // 180 seconds

    /**
     * 900,000 ms; staleInfo marks a reading older than this as stale.
     */
    private const val STALE_MS = 15L * 60L * 1000L

    const val LOCKSCREEN_CHANNEL_ID = "gluko_lockscreen_persistent_v5"
    /**
     * Used as the notify tag of the combined notification, and its hashCode is the request code of
     * that notification's tap intent.
     */
    const val FAMILY_NOTIF_TAG = "glukofollow_persistent_family"

    /**
     * One display row per person; value is null when the glucose text holds no usable number, and
     * stale comes from staleInfo.
     */
    private data class StatusRow(
        val childId: String,
        val name: String,
        val value: Int?,
        val trend: String,
        val delta: String,
        val time: String,
        val stale: Boolean
    )

    /**
     * Strips trailing labels/units and fractional parts from glucose values to extract a clean integer string.
     * Example parsed values: "143 mg/dL" -> "143", "1.2" -> "1", "› 143" -> "143"
     */
    fun parseCleanGlucose(raw: String?): String {
        /**
         * A null, blank or "--"-prefixed input returns the "--" placeholder before any parsing.
         */
        if (raw == null || raw.isBlank() || raw == "--" || raw.startsWith("--")) return "--"
        val trimmed = raw.trim()
        // Regex to extract leading numeric value
        val match = Regex("(\\d+([.,]\\d+)?)").find(trimmed)
        /**
         * The pattern finds the first number anywhere in the text and captures no sign, so "-5"
         * yields "5".
         */
        if (match != null) {
            // Normalizing a comma separator makes "7,8" parse as 7.8, which rounds to 8.
            val numStr = match.value.replace(',', '.')
            val num = numStr.toFloatOrNull()
            // A zero value skips to the fallback; a fraction below 0.5, such as "0.4", rounds to 0
            // and returns "0".
            if (num != null && num > 0) {
                val rounded = Math.round(num)
                // Rounded values from 501 to 4999 are divided by ten and rounded: "1430" gives 143
                // and "2455" gives 246 (245.5 rounds up). Values up to 500, or from 5000 upward,
                // pass through unchanged.
                if (rounded in 501..4999) {
                    return Math.round(rounded / 10f).toString()
                }
                return rounded.toString()
            }
        }
        
        // Fallback: strip any non-digit characters and parse cleanly
        val digitsOnly = trimmed.replace(Regex("[^0-9]"), "")
        if (digitsOnly.isEmpty()) return "--"
        /**
         * A digit run too long for an Int also ends as "--".
         */
        val intVal = digitsOnly.toIntOrNull() ?: return "--"
        return if (intVal <= 0) "--" else if (intVal in 501..4999) {
            Math.round(intVal / 10f).toString()
        } else {
            intVal.toString()
        }
    }

    fun scheduleNextSync(context: Context, intervalMs: Long = DEFAULT_SYNC_INTERVAL_MS) {
        try {
            // Without an AlarmManager, the method returns without scheduling or logging.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, GlucoseWidgetSyncReceiver::class.java).apply {
                action = ACTION_SYNC_WIDGET
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                SYNC_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // RTC_WAKEUP counts in wall-clock time and wakes the device; with the default
            // interval, the trigger falls 180,000 ms after now.
            val triggerAtMs = System.currentTimeMillis() + intervalMs
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // An exact, idle-allowed alarm is used only when exact scheduling is permitted; a
                // SecurityException falls back to an alarm clock, then to an inexact idle-allowed
                // alarm.
                if (alarmManager.canScheduleExactAlarms()) {
                    try {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerAtMs,
                            pendingIntent
                        )
                    } catch (e: SecurityException) {
                        try {
                            alarmManager.setAlarmClock(
                                AlarmManager.AlarmClockInfo(triggerAtMs, pendingIntent),
                                pendingIntent
                            )
                        } catch (e2: Exception) {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
                        }
                    }
                } else {
                    // Without exact-alarm permission, the alarm-clock form is tried first, then
                    // the inexact idle-allowed alarm.
                    try {
                        alarmManager.setAlarmClock(
                            AlarmManager.AlarmClockInfo(triggerAtMs, pendingIntent),
                            pendingIntent
                        )
                    } catch (e: Exception) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
                    }
                }
            } else {
                // Before Android 12, no exact-alarm permission check exists, so the exact call is
                // tried directly.
                try {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMs,
                        pendingIntent
                    )
                } catch (e: SecurityException) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
                }
            }
            Log.d(TAG, "Scheduled next background widget sync in ${intervalMs / 1000}s")
        } catch (e: Exception) {
            // Any other failure leaves no new alarm armed, so the cycle stalls until
            // scheduleNextSync or performSync runs again.
            Log.e(TAG, "Failed to schedule next sync", e)
        }
    }

    fun performSync(context: Context, onComplete: (() -> Unit)? = null) {
        // Each call starts its own thread. The finally block runs after a fetch error or an early
        // return, so widgets are redrawn from whatever prefs hold and the next alarm is still
        // armed.
        Thread {
            try {
                fetchAndStore(context)
            } catch (e: Exception) {
                Log.e(TAG, "Error in performSync", e)
            } finally {
                // Update widgets
                updateAllWidgetsOnDevice(context)
                
                // Reschedule next iteration on a 3-minute cycle
                scheduleNextSync(context, DEFAULT_SYNC_INTERVAL_MS)
                
                // The callback runs on the worker thread, after rescheduling, not on the main
                // thread.
                onComplete?.invoke()
            }
        }.start()
    }

    private fun fetchAndStore(context: Context) {
        val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("widget_auth_token", null)
        // The elvis operator also covers a key that is stored as null.
        val baseUrl = prefs.getString("widget_base_url", "https://sync.example") ?: "https://sync.example"

        // With no token, nothing is fetched or written, and the stored data stays as it was.
        if (authToken.isNullOrEmpty()) {
            Log.w(TAG, "No widget_auth_token found in prefs. Skipping remote fetch.")
            return
        }

        val endpoint = "$baseUrl/api/tenants"
        Log.d(TAG, "Fetching latest glucose from $endpoint")

        val url = URL(endpoint)
        // Reading responseCode sends the request; connection or timeout errors (10 s each)
        // propagate to performSync.
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Client", "mobile")
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        conn.setRequestProperty("User-Agent", "GlucoFollow-Widget/1.4.8")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        val responseCode = conn.responseCode
        // Any non-200 status leaves the prefs and notifications unchanged.
        if (responseCode != 200) {
            Log.w(TAG, "Failed to fetch /api/tenants, HTTP code: $responseCode")
            conn.disconnect()
            return
        }

        val reader = BufferedReader(InputStreamReader(conn.inputStream))
        // The connection is closed in finally even if reading the body fails.
        val response = try { reader.use { it.readText() } } finally { conn.disconnect() }

        // The body must be a JSON array; otherwise a JSONException reaches performSync.
        val rawTenantsArray = JSONArray(response)
        // An empty array leaves prefs and notifications exactly as they were.
        if (rawTenantsArray.length() > 0) {
            val parsedChildrenArray = JSONArray()
            // nowHhmm is computed once and serves as the time fallback for every entry.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            val nowHhmm = sdf.format(Date())

            for (i in 0 until rawTenantsArray.length()) {
                val tObj = rawTenantsArray.getJSONObject(i)
                val childId = tObj.optString("id", "")
                val rawName = tObj.optString("childName", childId)
                val lastGlucose = tObj.optString("lastGlucose", "--")
                val cleanGlucose = parseCleanGlucose(lastGlucose)
                val trend = tObj.optString("trend", "→")
                val direction = tObj.optString("direction", "Flat")
                // phoneBattery falls back to pumpBattery, then to an empty string.
                val phoneBattery = tObj.optString("phoneBattery", tObj.optString("pumpBattery", ""))
                val tir = tObj.optString("tir", "")
                val serverLastSyncTime = tObj.optString("lastSyncTime", nowHhmm)
                // A timestamp in seconds is scaled to milliseconds, by the rule parseRows applies.
                val lastSyncTimestamp = toEpochMs(tObj.optLong("lastSyncTimestamp", 0L))
                val delta = tObj.optString("delta", "")

                // Map known account aliases to display names; otherwise capitalize the first word
                val strippedName = when (rawName.lowercase().trim().split(" ")[0]) {
                    "cocuk1" -> "Deniz"
                    "cocuk2" -> "Ece"
                    "ecekaya" -> "Ece"
                    "denizkaya" -> "Deniz"
                    "mertt1d" -> "Mert"
                    else -> {
                        // Any other name keeps its first word with the first letter upper-cased:
                        // "ali veli" becomes "Ali".
                        var n = rawName.trim().split(" ")[0]
                        if (n.isNotEmpty()) n = n.substring(0, 1).uppercase() + n.substring(1)
                        n
                    }
                }

                // timeAgo holds a clock time, not an age. A known timestamp wins; otherwise a
                // server time of the form H:MM or HH:MM[:SS] is cut to hours and minutes
                // ("9:05:33" gives "9:05"); otherwise the current time is used.
                val timeAgo = if (lastSyncTimestamp > 0L) {
                    sdf.format(Date(lastSyncTimestamp))
                } else if (Regex("^\\d{1,2}:\\d{2}(:\\d{2})?\$").containsMatchIn(serverLastSyncTime)) {
                    // Keep hours and minutes only; the hour may have a single digit
                    serverLastSyncTime.substring(0, serverLastSyncTime.indexOf(':') + 3)
                } else {
                    nowHhmm
                }

                // These keys are the ones parseRows reads back: childName, glucose, trend, delta,
                // rawSyncTime, lastSyncTs and timeAgo.
                val pObj = JSONObject()
                pObj.put("childId", childId)
                pObj.put("childName", strippedName)
                pObj.put("glucose", cleanGlucose)
                pObj.put("trend", trend)
                pObj.put("direction", direction)
                pObj.put("timeAgo", timeAgo)
                pObj.put("tir", tir)
                pObj.put("battery", phoneBattery)
                pObj.put("delta", delta)
                pObj.put("rawSyncTime", serverLastSyncTime)
                pObj.put("lastSyncTs", lastSyncTimestamp)
                parsedChildrenArray.put(pObj)
            }

            // Update SharedPreferences multiChildrenJson
            prefs.edit().let { editor ->
                editor.putString("multiChildrenJson", parsedChildrenArray.toString())
                // lastUpdated records the time of the local write, not the time of the reading.
                editor.putLong("lastUpdated", System.currentTimeMillis())

                // The flat keys mirror only the first entry of the array.
                if (parsedChildrenArray.length() > 0) {
                    val first = parsedChildrenArray.getJSONObject(0)
                    editor.putString("childName", first.optString("childName"))
                    editor.putString("glucose", first.optString("glucose"))
                    editor.putString("trend", first.optString("trend"))
                    editor.putString("delta", first.optString("delta"))
                    editor.putString("timeAgo", first.optString("timeAgo"))
                    editor.putString("battery", first.optString("battery"))
                    editor.putString("tir", first.optString("tir"))
                }
                // apply() updates the in-memory prefs at once and writes them to disk
                // asynchronously.
                editor.apply()
            }

            // The notification refresh that follows uses the array just built, not a reread of
            // prefs.
            Log.d(TAG, "Successfully refreshed multiChildrenJson with ${parsedChildrenArray.length()} children")

            // Instantly refresh persistent lockscreen / status-bar notification
            updateLockscreenNotifications(context, parsedChildrenArray)
        }
    }

    /**
     * All three providers share one try, so an exception in one skips those after it.
     */
    fun updateAllWidgetsOnDevice(context: Context) {
        try {
            GlucoseAppWidgetProvider.updateAllWidgets(context)
            GlucoseDualWidgetProvider.updateAllDualWidgets(context)
            GlucoseDialWidgetProvider.updateAllDialWidgets(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating all widgets on device", e)
        }
    }

    // ── Lockscreen ───────────────────────────────────────────────────────

    private fun createLockscreenChannel(context: Context) {
        // An existing channel under this id is left untouched, because Android does not let an app
        // change a channel's sound or importance after creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            if (nm.getNotificationChannel(LOCKSCREEN_CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    LOCKSCREEN_CHANNEL_ID,
                    "📍 Kilit Ekranı & Üst Bar Canlı Glukoz",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Kilit ekranında ve üst bildirim çubuğunda sürekli canlı şeker ve trend takibi"
                    enableVibration(false)
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setShowBadge(true)
                }
                nm.createNotificationChannel(channel)
            }
        }
    }

    private fun rowColor(r: StatusRow): Int {
        val v = r.value
        // Missing and stale readings share the gray color regardless of value.
        if (v == null || r.stale) return Color.parseColor("#94a3b8")
        // The order of checks matters: 250 matches the >240 branch before >180, and 60 fails <55
        // and lands on <70.
        return when {
            v < 55 -> Color.parseColor("#ef4444")        // kritik düşük
            v < 70 -> Color.parseColor("#f59e0b")        // düşük
            v > 240 -> Color.parseColor("#ef4444")       // kritik yüksek
            v > 180 -> Color.parseColor("#f97316")       // yüksek
            else -> Color.parseColor("#10b981")          // hedefte
        }
    }

    private fun rowLabel(r: StatusRow): String {
        val v = r.value
        // A null value is checked before staleness, so a stale row without a value still reads as
        // waiting for data.
        return when {
            v == null -> "Veri bekleniyor"
            r.stale -> "⚠️ Eski ölçüm"
            v < 55 -> "🚨 Kritik düşük"
            v < 70 -> "🟡 Düşük"
            v > 240 -> "📈 Kritik yüksek"
            v > 180 -> "🟠 Yüksek"
            else -> "🎯 Hedefte"
        }
    }

    private fun rowLine(r: StatusRow): String {
        // A row with name A, value 143, trend →, delta +5, time 14:07 and stale set renders as "A
        // 143 → +5 · 14:07 (eski)".
        val deltaStr = if (r.delta.isNotEmpty()) " ${r.delta}" else ""
        val staleMark = if (r.stale) " (eski)" else ""
        return "${r.name} ${r.value ?: "--"} ${r.trend}$deltaStr · ${r.time}$staleMark"
    }

    private fun urgencyScore(r: StatusRow): Int {
        // Rows that are missing or stale score -1; in-range rows score 0. Lows score 1000 - v, so
        // 60 scores 940 and outranks every high below 940, such as 300.
        val v = r.value ?: return -1
        if (r.stale) return -1
        return when {
            v < 70 -> 1000 - v // düşükler öncelikli
            v > 180 -> v
            else -> 0
        }
    }

    private fun mostUrgent(rows: List<StatusRow>): StatusRow? {
        // maxByOrNull keeps the first of equal scores, so when every row is in range, the first
        // row is chosen.
        return rows.maxByOrNull { urgencyScore(it) }
    }

    private fun glucoseStatusIcon(text: String): IconCompat? {
        return try {
            // Draws the value as white bold text on a transparent 96-pixel square; three or more
            // characters get the smaller 54 px size so they fit.
            val size = 96
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
                textSize = if (text.length >= 3) 54f else 68f
            }
            val cx = size / 2f
            // ascent is negative, so subtracting half of descent+ascent shifts the baseline down
            // and centers the glyphs vertically.
            val baseline = cx - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(text, cx, baseline, paint)
            IconCompat.createWithBitmap(bmp)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Values from 1 to 99,999,999,999 count as seconds and are multiplied by 1000 (1,700,000,000
     * becomes 1,700,000,000,000); zero, negatives and larger values count as milliseconds already.
     */
    private fun toEpochMs(ts: Long): Long = if (ts in 1L..99_999_999_999L) ts * 1000L else ts

    /**
     * Whether a reading taken at ts (seconds or milliseconds) is stale, by the rule parseRows
     * applies, and how long ago it was taken, as "N dk önce". An unknown time (0) is never stale.
     */
    fun staleInfo(ts: Long): Pair<Boolean, String> {
        // A reading 20 minutes old has age 1,200,000 ms, over 900,000, so it is stale with "20 dk
        // önce". A future timestamp gives a negative age, which is never stale and shows 0.
        val epochMs = toEpochMs(ts)
        if (epochMs <= 0L) return false to ""
        val ageMs = System.currentTimeMillis() - epochMs
        return (ageMs > STALE_MS) to "${(ageMs / 60000L).coerceAtLeast(0L)} dk önce"
    }

    private fun parseRows(childrenArray: JSONArray): List<StatusRow> {
        val rows = mutableListOf<StatusRow>()
        for (i in 0 until childrenArray.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val obj = childrenArray.optJSONObject(i) ?: continue
            val childId = obj.optString("childId", "")
            val rawName = obj.optString("childName", "").trim()
            val firstName = rawName.split(" ").firstOrNull() ?: rawName
            val name = firstName.let { n ->
                if (n.isNotEmpty()) n.substring(0, 1).uppercase() + n.substring(1) else n
            }.ifEmpty { "Kişi" }
            val value = parseCleanGlucose(obj.optString("glucose", "--")).toIntOrNull()
            // lastSyncTs is preferred, and the timestamp key is read only when lastSyncTs is
            // missing or not positive.
            val ts = obj.optLong("lastSyncTs", 0L).let { if (it <= 0L) obj.optLong("timestamp", 0L) else it }
            val epochMs = toEpochMs(ts)
            val stale = staleInfo(ts).first
            // The time comes from the timestamp when known; otherwise rawSyncTime is used, and
            // timeAgo when rawSyncTime is empty or "--".
            val time = if (epochMs > 0L) {
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochMs))
            } else {
                obj.optString("rawSyncTime", "").let { if (it.isEmpty() || it == "--") obj.optString("timeAgo", "") else it }
            }
            // Zero-like deltas are blanked, so rowLine omits them and the single notification
            // shows its steady text.
            val delta = obj.optString("delta", "").let { d ->
                if (d == "0" || d == "+0" || d == "--" || d == "—") "" else d
            }
            val trend = obj.optString("trend", "→")
            rows.add(StatusRow(childId, name, value, trend, delta, time, stale))
        }
        return rows
    }

    /**
     * Rebuilds the lockscreen / status-bar live notifications.
     * - 1 kişi: mevcut tekil bildirim (tam canlı glukoz+trend).
     * - 2+ kişi: tüm aile tek bildirimde (InboxStyle) + en acil isim/değer büyük.
     */
    fun updateLockscreenNotifications(context: Context, childrenArray: JSONArray) {
        try {
            val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
            // Notifications are on unless the user has stored false.
            if (!prefs.getBoolean("lockscreen_notifications_enabled", true)) {
                Log.d(TAG, "Lockscreen notifications disabled by user settings. Skipping.")
                return
            }
            createLockscreenChannel(context)
            val notificationManager = NotificationManagerCompat.from(context)
            // When the app's notifications are blocked system-wide, nothing is posted or
            // cancelled.
            if (!notificationManager.areNotificationsEnabled()) {
                Log.w(TAG, "Notifications are disabled on system level.")
                return
            }
            // The package's launch intent is preferred; MainActivity is used only if there is
            // none.
            val launchIntent = (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, MainActivity::class.java)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Rows without a value are dropped; if none remain, existing notifications stay as
            // they are.
            val rows = parseRows(childrenArray).filter { it.value != null }
            if (rows.isEmpty()) return

            val singleNotifTag = "glukofollow_persistent_status"

            // With two or more rows, per-person notifications for the current rows and the
            // untagged one are cancelled, so only the combined notification remains.
            if (rows.size >= 2) {
                // ── Çok çocuk: tek birleşik aile bildirimi ─────────────────
                // Eski kişi-başı bildirimleri kapat
                for (r in rows) {
                    if (r.childId.isNotEmpty()) notificationManager.cancel("${singleNotifTag}_${r.childId}", 0)
                }
                notificationManager.cancel(singleNotifTag, 0)

                // The most urgent row sets the color, the icon and the summary line; the title
                // lists every row.
                val urgent = mostUrgent(rows) ?: rows[0]
                val contentTitle = rows.joinToString("  ·  ") { "${it.name} ${it.value ?: "--"}${it.trend}" }

                val inbox = NotificationCompat.InboxStyle()
                    .setBigContentTitle("GlukoFollow · Tüm Aile")
                for (r in rows) inbox.addLine(rowLine(r))

                // Tags tell the notifications apart; every one uses id 0.
                val builder = baseBuilder(context, launchIntent, urgent, FAMILY_NOTIF_TAG.hashCode())
                    .setContentTitle(contentTitle)
                    .setContentText("${rowLabel(urgent)} · ${urgent.name} · ${urgent.time}")
                    .setStyle(inbox)

                postNotification(notificationManager, FAMILY_NOTIF_TAG, builder)
                Log.d(TAG, "Updated family lockscreen notification: $contentTitle")
            } else {
                // ── Tek çocuk: tekil canlı bildirim ───────────────────────
                // Aile bildirimi varsa kapat (örn. çocuk sayısı 2→1 düştüyse)
                notificationManager.cancel(FAMILY_NOTIF_TAG, 0)

                // rows[0] has a non-null value because of the filter, so the title always shows a
                // number.
                val row = rows[0]
                // A blank delta, including a zero-like one blanked by parseRows, shows the steady
                // text.
                val deltaStr = if (row.delta.isNotEmpty()) "Δ ${row.delta} mg/dL" else "Dengeli"
                // A per-person tag is used when the id is known, so each person has their own
                // notification slot.
                val tag = if (row.childId.isNotEmpty()) "${singleNotifTag}_${row.childId}" else singleNotifTag

                // An empty childId hashes to 0, which becomes the request code of the tap intent.
                val builder = baseBuilder(context, launchIntent, row, row.childId.hashCode())
                    .setContentTitle("${row.name} ${row.value} mg/dL ${row.trend} · ${row.time}${if (row.stale) " (eski)" else ""}")
                    .setContentText("${rowLabel(row)} · $deltaStr · GlucoEcoSystem")

                postNotification(notificationManager, tag, builder)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating lockscreen notifications", e)
        }
    }

    private fun postNotification(nm: NotificationManagerCompat, tag: String, builder: NotificationCompat.Builder) {
        try {
            // Posting again with the same tag and id 0 replaces the earlier notification instead
            // of stacking a new one.
            nm.notify(tag, 0, builder.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "SecurityException posting notification for $tag", e)
        }
    }

    private fun baseBuilder(
        context: Context,
        launchIntent: Intent,
        row: StatusRow,
        requestCode: Int
    ): NotificationCompat.Builder {
        // Distinct request codes keep the tap intents of the combined and per-person notifications
        // separate.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing and not auto-cancelled, so the user cannot swipe it away; setOnlyAlertOnce keeps
        // repeated updates to the same notification silent.
        val builder = NotificationCompat.Builder(context, LOCKSCREEN_CHANNEL_ID)
            .setColor(rowColor(row))
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(pendingIntent)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())

        // Only a fresh reading gets the drawn number as its small icon; stale or missing values,
        // or a failed drawing, use the static drawable.
        val dynamicIcon = if (row.value != null && !row.stale) {
            glucoseStatusIcon(row.value.toString())
        } else null
        if (dynamicIcon != null) {
            builder.setSmallIcon(dynamicIcon)
        } else {
            builder.setSmallIcon(R.drawable.notification_icon)
        }
        return builder
    }
}
