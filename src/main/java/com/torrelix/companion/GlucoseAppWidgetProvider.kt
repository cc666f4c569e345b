/*
 * Renders home-screen glucose widgets from values cached in a private SharedPreferences file and
 * lets multi-child setups cycle which child each card widget shows. Broadcasts for refresh, boot,
 * package replacement and child switching arrive in onReceive, which redraws widgets and then asks
 * GlucoseWidgetSyncManager to sync. updateCardWidget reads the flat per-reading keys, overrides
 * them with one entry of the multiChildrenJson array, and formats them into a RemoteViews card.
 * The per-widget key widget_child_<id>, written by cycleChildForWidget, is the only state tying a
 * widget to a child, so cycling must write it before redrawing.
 */
package com.torrelix.companion

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray

/**
 * Card provider whose companion functions are also called for other widget types, so they work
 * from a Context alone and keep no instance state.
 */
class GlucoseAppWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Private preferences file shared by every reader and writer here; it holds both the flat
         * keys and the multiChildrenJson array.
         */
        const val PREFS_NAME = "torrelix_widget_prefs"
        const val ACTION_UPDATE_GLUCOSE = "com.torrelix.companion.ACTION_UPDATE_GLUCOSE"
        const val ACTION_SWITCH_CHILD = "com.torrelix.companion.ACTION_SWITCH_CHILD"

        // ─────────────────────────────────────────────
        // PUBLIC: Update ALL widget types at once
        // ─────────────────────────────────────────────
        fun updateAllWidgets(context: Context) {
            // Each widget id is redrawn inside its own try, so one failing widget does not stop
            // the rest of that loop or the later widget types.
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // 1. Update card widgets
            val cardIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, GlucoseAppWidgetProvider::class.java)
            )
            for (id in cardIds) {
                try { updateCardWidget(context, appWidgetManager, id) } 
                catch (e: Exception) { Log.e("GlucoseWidget", "Error in card id $id", e) }
            }

            // 2. Update dial widgets
            val dialIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, GlucoseDialWidgetProvider::class.java)
            )
            for (id in dialIds) {
                try { GlucoseDialWidgetProvider.updateDialWidget(context, appWidgetManager, id) } 
                catch (e: Exception) { Log.e("GlucoseWidget", "Error in dial id $id", e) }
            }

            // 3. Update dual widgets
            try { GlucoseDualWidgetProvider.updateAllDualWidgets(context) } 
            catch (e: Exception) { Log.e("GlucoseWidget", "Error in dual widgets", e) }
        }

        // ─────────────────────────────────────────────
        // PUBLIC: Cycle child selector for a card widget
        // ─────────────────────────────────────────────
        fun cycleChildForWidget(context: Context, appWidgetId: Int) {
            try {
                // Returns early when there is no array, an empty string, or only one child,
                // because there is nothing to cycle to.
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val multiChildrenJson = prefs.getString("multiChildrenJson", null) ?: return
                if (multiChildrenJson.isEmpty()) return

                val childrenArray = JSONArray(multiChildrenJson)
                if (childrenArray.length() <= 1) return

                val currentWidgetChildId = prefs.getString("widget_child_$appWidgetId", null)

                // When no entry matches the saved value, including when none is saved yet, the
                // index stays at 0, so the first tap selects the second child.
                var currentIndex = 0
                for (i in 0 until childrenArray.length()) {
                    val obj = childrenArray.getJSONObject(i)
                    // An entry without childId is identified by its childName, matching what
                    // updateCardWidget does when looking up the same saved value.
                    val childId = obj.optString("childId", obj.optString("childName"))
                    val childName = obj.optString("childName")
                    // A saved value also matches a child's name ignoring case, so "ABC" selects an
                    // entry named "abc".
                    if (childId == currentWidgetChildId || childName.equals(currentWidgetChildId, ignoreCase = true)) {
                        currentIndex = i
                        break
                    }
                }

                // Wraps around: with three children and the current one at index 2, (2 + 1) % 3
                // selects index 0.
                val nextIndex = (currentIndex + 1) % childrenArray.length()
                val nextObj = childrenArray.getJSONObject(nextIndex)
                val nextChildId = nextObj.optString("childId", nextObj.optString("childName"))

                // The new selection is stored before the redraw so updateCardWidget reads it;
                // apply() writes to the in-memory preferences at once, even though the disk write
                // happens later.
                prefs.edit().putString("widget_child_$appWidgetId", nextChildId).apply()
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateCardWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e("GlucoseWidget", "Error cycling child for widget $appWidgetId", e)
            }
        }

        // ─────────────────────────────────────────────
        // PUBLIC: Update a single card widget's UI
        // ─────────────────────────────────────────────
        fun updateCardWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val multiChildrenJson = prefs.getString("multiChildrenJson", null)
                // Null when this widget has never been cycled, in which case the first child in
                // the array is shown.
                val savedWidgetChildId = prefs.getString("widget_child_$appWidgetId", null)

                // Defaults from flat SharedPrefs
                var childName = prefs.getString("childName", "") ?: ""
                var glucose = prefs.getString("glucose", "--") ?: "--"
                var trend = prefs.getString("trend", "") ?: ""
                var delta = prefs.getString("delta", "") ?: ""
                var timeAgo = prefs.getString("timeAgo", "") ?: ""
                var tir = prefs.getString("tir", "") ?: ""
                var battery = prefs.getString("battery", "") ?: ""
                var forecast = prefs.getString("forecast", "") ?: ""
                // Set to true only when the array holds more than one child, and it controls
                // whether the switch badge and its tap target are wired up.
                var hasSwitcher = false

                // Override with multi-children data if available
                if (!multiChildrenJson.isNullOrEmpty()) {
                    try {
                        val childrenArray = JSONArray(multiChildrenJson)
                        hasSwitcher = childrenArray.length() > 1

                        if (childrenArray.length() > 0) {
                            var selected = childrenArray.getJSONObject(0)
                            if (!savedWidgetChildId.isNullOrEmpty()) {
                                for (i in 0 until childrenArray.length()) {
                                    val obj = childrenArray.getJSONObject(i)
                                    val childId = obj.optString("childId", obj.optString("childName"))
                                    val childNameStr = obj.optString("childName")
                                    if (childId == savedWidgetChildId || childNameStr.equals(savedWidgetChildId, ignoreCase = true)) {
                                        selected = obj
                                        break
                                    }
                                }
                            }
                            // optString keeps the flat-preference value when the selected entry
                            // lacks a key, so a partial entry still fills every field.
                            childName = selected.optString("childName", childName)
                            glucose = selected.optString("glucose", glucose)
                            trend = selected.optString("trend", trend)
                            delta = selected.optString("delta", delta)
                            timeAgo = selected.optString("timeAgo", timeAgo)
                            tir = selected.optString("tir", tir)
                            battery = selected.optString("battery", battery)
                            forecast = selected.optString("forecast", forecast)
                        }
                    } catch (e: Exception) { /* ignore parse errors */ }
                }

                // ── Child Display Mapping ──
                val cleanChildId = childName.lowercase().trim().split(" ")[0]
                // Only the first word of the name is used, matched case-insensitively against
                // fixed ids; anything else is shown with its first letter capitalised, so "test
                // user" becomes "Test", and an empty name stays empty.
                val displayChildName = when (cleanChildId) {
                    "cocuk1" -> "Deniz"
                    "cocuk2" -> "Ela"
                    "denizkaya" -> "Deniz"
                    "elakaya" -> "Ela"
                    "mertt1d" -> "Mert"
                    else -> {
                        val raw = childName.trim().split(" ")[0]
                        if (raw.isNotEmpty()) raw[0].uppercase() + raw.substring(1) else raw
                    }
                }

                // ── Status / Color Logic ──
                val numericGlucose = GlucoseWidgetSyncManager.parseCleanGlucose(glucose)
                // Unparseable glucose, such as "--" before any sync, has no value and no band.
                val gValue = numericGlucose.toIntOrNull()

                // Accepts either arrow glyphs or direction words anywhere in the string, and
                // anything else, including an empty trend, falls back to "→".
                val trendArrow = when {
                    trend.contains("⇈") || trend.contains("DoubleUp") -> "⇈"
                    trend.contains("↑") || trend.contains("SingleUp") -> "↑"
                    trend.contains("↗") || trend.contains("FortyFiveUp") -> "↗"
                    trend.contains("↘") || trend.contains("FortyFiveDown") -> "↘"
                    trend.contains("↓") || trend.contains("SingleDown") -> "↓"
                    trend.contains("⇊") || trend.contains("DoubleDown") -> "⇊"
                    else -> "→"
                }

                // Bands are checked in order, so 54 takes the first low branch, 55 to 69 the
                // second, 181 to 240 the first high branch, 241 and up the second, and 70 to 180
                // inclusive fall through to the last branch.
                val (color, statusText) = when {
                    gValue == null -> "#94a3b8" to "Veri bekleniyor"
                    gValue < 55 -> "#ef4444" to "🚨 Kritik Düşük (<55)"
                    gValue < 70 -> "#f59e0b" to "🟡 Düşük Glukoz (<70)"
                    gValue > 240 -> "#ef4444" to "📈 Kritik Yüksek (>240)"
                    gValue > 180 -> "#f97316" to "🟠 Yüksek Glukoz (>180)"
                    else -> "#10b981" to "🎯 Hedefte"
                }

                // ── Human-Readable Time ──
                // A clock time (H:mm:ss or HH:mm:ss) is shown without seconds
                val shortTimeAgo = if (Regex("^\\d{1,2}:\\d{2}:\\d{2}$").containsMatchIn(timeAgo)) {
                    // "14:05:33" becomes "14:05"; any other text, such as a relative phrase, only
                    // has the " önce" suffix removed.
                    timeAgo.substringBeforeLast(":")
                } else {
                    timeAgo.replace(" önce", "").trim()
                }

                val validTir = if (tir.isNotEmpty() && tir != "--") {
                    // All non-digits are stripped, so "85%" becomes 85 and shows as "%85 TIR";
                    // values outside 1..100, including 0, hide the figure.
                    val t = tir.replace(Regex("[^0-9]"), "").toIntOrNull()
                    if (t != null && t in 1..100) "%$t TIR" else ""
                } else ""

                val validBat = if (battery.isNotEmpty()) {
                    val b = battery.replace(Regex("[^0-9]"), "").toIntOrNull()
                    // Same digit stripping as TIR, so a 0 or unparseable battery reading hides the
                    // battery view rather than showing an empty label.
                    if (b != null && b in 1..100) "🔋 %$b" else ""
                } else ""

                val predText = if (forecast.isNotEmpty()) {
                    val f = forecast.replace(Regex("[^0-9]"), "").toIntOrNull()
                    // A parseable forecast from 30 to 500 is shown with the prefix, while any
                    // other non-empty forecast is shown as its raw text.
                    if (f != null && f in 30..500) "🔮 ~$f" else forecast
                } else {
                    if (gValue != null && gValue > 30) {
                        // Rough projection from the current delta
                        val dNum = delta.replace(Regex("[^0-9.-]"), "").toDoubleOrNull() ?: 0.0
                        // With glucose 120 and delta 5, 120 + 14.25 = 134.25 truncates to 134; the
                        // result is clamped to 40..450.
                        val pred = (gValue + dNum * 2.85).toInt().coerceIn(40, 450)
                        "🔮 ~$pred"
                    } else ""
                }

                // ── Build Remote Views ──
                val views = RemoteViews(context.packageName, R.layout.torrelix_card_widget)
                views.setTextViewText(R.id.widget_child_name, displayChildName)
                views.setTextViewText(R.id.widget_time_ago, shortTimeAgo)
                views.setTextViewText(R.id.widget_glucose_value, numericGlucose)
                views.setTextViewText(R.id.widget_trend_arrow, trendArrow)
                views.setTextViewText(R.id.widget_delta, delta)

                // Badge: only show when multi-children
                if (hasSwitcher) {
                    views.setViewVisibility(R.id.widget_switch_badge, View.VISIBLE)
                    val switchIntent = Intent(context, GlucoseAppWidgetProvider::class.java).apply {
                        action = ACTION_SWITCH_CHILD
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    }
                    // Request codes are per widget because extras do not tell PendingIntents
                    // apart; with a shared code, FLAG_UPDATE_CURRENT would replace the widget id
                    // in every widget's switch intent.
                    val switchPendingIntent = PendingIntent.getBroadcast(
                        context, 99000 + appWidgetId, switchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.widget_child_selector, switchPendingIntent)
                    views.setOnClickPendingIntent(R.id.widget_switch_badge, switchPendingIntent)
                } else {
                    // Only the badge is hidden; any click intent set on the child selector by an
                    // earlier update is not cleared here.
                    views.setViewVisibility(R.id.widget_switch_badge, View.GONE)
                }

                // Battery
                if (validBat.isNotEmpty()) {
                    views.setViewVisibility(R.id.widget_battery, View.VISIBLE)
                    views.setTextViewText(R.id.widget_battery, validBat)
                } else {
                    views.setViewVisibility(R.id.widget_battery, View.GONE)
                }

                // Status line
                val cleanStatus = statusText.replace(Regex("^[🎯🚨📈🟠🟡]\\s*"), "")
                val statusLine = if (validTir.isNotEmpty()) "🎯 $validTir • $cleanStatus" else statusText
                views.setTextViewText(R.id.widget_status_text, statusLine)

                // Forecast
                if (predText.isNotEmpty()) {
                    views.setViewVisibility(R.id.widget_forecast, View.VISIBLE)
                    views.setTextViewText(R.id.widget_forecast, predText)
                } else {
                    views.setViewVisibility(R.id.widget_forecast, View.GONE)
                }

                // Color
                val parsedColor = try { Color.parseColor(color) } catch (e: Exception) { Color.parseColor("#10b981") }
                views.setTextColor(R.id.widget_glucose_value, parsedColor)
                views.setTextColor(R.id.widget_trend_arrow, parsedColor)

                // Tap → open app
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Uses the widget id as the request code, so each widget keeps its own launch
                // PendingIntent.
                val pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_hero_section, pendingIntent)
                views.setOnClickPendingIntent(R.id.widget_status_text, pendingIntent)

                // Replaces the widget's whole view state, so every view that can be hidden is set
                // VISIBLE or GONE explicitly on each pass.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("GlucoseWidget", "Failed to updateCardWidget $appWidgetId", e)
            }
        }
    }

    // ─────────────────────────────────────────────
    // PROVIDER CALLBACKS
    // ─────────────────────────────────────────────

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Widgets are first drawn from cached preferences so they show values before the sync
        // finishes.
        for (appWidgetId in appWidgetIds) {
            try {
                updateCardWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e("GlucoseWidget", "Error updating card widget $appWidgetId", e)
            }
        }
        // Also trigger a sync
        GlucoseWidgetSyncManager.performSync(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the base class still dispatches the standard widget broadcasts, such as
        // update requests, to onUpdate.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_UPDATE_GLUCOSE,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                try {
                    updateAllWidgets(context)
                    // Widgets are redrawn from the cache before syncing, so they show data even if
                    // the sync fails or takes a while.
                    GlucoseWidgetSyncManager.performSync(context)
                } catch (e: Exception) {
                    Log.e("GlucoseWidget", "Error updating all widgets", e)
                }
            }
            ACTION_SWITCH_CHILD -> {
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // A switch broadcast without a widget id extra is ignored rather than cycling an
                // unknown widget.
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    cycleChildForWidget(context, widgetId)
                    GlucoseWidgetSyncManager.performSync(context)
                }
            }
        }
    }
}
