/*
 * Renders a home-screen widget that shows glucose readings for two children side by side, taken
 * from the app's private shared preferences. Each render goes through updateDualWidget. It loads
 * flat preference values as defaults for the first child and overrides both children from a stored
 * JSON array when one exists. It then cleans each field with the private formatters, applies
 * stale-data handling and click intents, and pushes the views. onUpdate, onReceive and
 * updateAllDualWidgets all loop over widget ids and call updateDualWidget, and onUpdate and
 * onReceive then start GlucoseWidgetSyncManager.performSync.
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
import java.util.Locale
import org.json.JSONArray

/**
 * The provider keeps no fields, so every render rereads the stored values. Callers only need to
 * write preferences and then trigger a render.
 */
class GlucoseDualWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Re-renders every placed instance of this widget for any caller holding a Context. Unlike
         * onUpdate and onReceive, it does not start a sync afterwards.
         */
        fun updateAllDualWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, GlucoseDualWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                for (appWidgetId in appWidgetIds) {
                    try {
                        updateDualWidget(context, appWidgetManager, appWidgetId)
                    } catch (e: Exception) {
                        // The per-widget catch lets the remaining ids still render when one of
                        // them throws.
                        Log.e("GlucoseDualWidget", "Error in updateAllDualWidgets $appWidgetId", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("GlucoseDualWidget", "Error in updateAllDualWidgets", e)
            }
        }

        // Maps known account aliases to display names, otherwise capitalizes the first word
        private fun formatChildName(rawName: String): String {
            // The lookup key is the lowercased, trimmed first space-separated word. For example,
            // "Alpha Beta" gives the key "alpha", which is not in the list and falls through to
            // the else branch.
            val key = rawName.lowercase(Locale.ROOT).trim().split(" ")[0]
            return when (key) {
                "cocuk1" -> "Emre"
                "cocuk2" -> "Ayla"
                "aylakaya" -> "Ayla"
                "emrecan" -> "Emre"
                "deryat1d" -> "Derya"
                else -> {
                    // The else branch splits the original casing, so only the first character is
                    // uppercased and the rest is kept as stored: "alpha beta" becomes "Alpha". A
                    // blank name yields an empty string.
                    val firstWord = rawName.trim().split(" ")[0]
                    if (firstWord.isNotEmpty()) {
                        firstWord[0].toString().uppercase(Locale.ROOT) + firstWord.substring(1)
                    } else {
                        firstWord
                    }
                }
            }
        }

        /**
         * Each branch accepts either the arrow symbol or a word form containing that direction.
         * Any text matching none of them, including an empty trend, shows the flat arrow "→".
         */
        private fun cleanArrow(rawTrend: String): String {
            return when {
                rawTrend.contains("⇈") || rawTrend.contains("DoubleUp") -> "⇈"
                rawTrend.contains("↑") || rawTrend.contains("SingleUp") -> "↑"
                rawTrend.contains("↗") || rawTrend.contains("FortyFiveUp") -> "↗"
                rawTrend.contains("↘") || rawTrend.contains("FortyFiveDown") -> "↘"
                rawTrend.contains("↓") || rawTrend.contains("SingleDown") -> "↓"
                rawTrend.contains("⇊") || rawTrend.contains("DoubleDown") -> "⇊"
                else -> "→"
            }
        }

        /**
         * Drops every non-digit before parsing, so "87%" becomes 87 and is shown as "🔋 %87". Zero,
         * values above 100 and text with no digits all return an empty string, which hides the
         * battery view.
         */
        private fun formatBattery(raw: String): String {
            if (raw.isEmpty()) return ""
            val clean = raw.replace(Regex("[^0-9]"), "").toIntOrNull()
            return if (clean != null && clean in 1..100) "🔋 %$clean" else ""
        }

        private fun formatTir(raw: String): String {
            // Same digit-only parse as formatBattery. "72" gives "%72 TIR", while "--", empty, 0
            // or anything over 100 give an empty string, and the caller then falls back to the
            // plain status.
            if (raw.isEmpty() || raw == "--") return ""
            val clean = raw.replace(Regex("[^0-9]"), "").toIntOrNull()
            return if (clean != null && clean in 1..100) "%$clean TIR" else ""
        }

        /**
         * A stored forecast wins only if its digits form a number from 30 to 500. Otherwise the
         * value is estimated from the current reading, and callers pass 0 for an unreadable
         * reading so that no estimate is made.
         */
        private fun formatForecast(rawAiForecast: String, glucoseClean: Int, delta: String): String {
            if (rawAiForecast.isNotEmpty()) {
                val clean = rawAiForecast.replace(Regex("[^0-9]"), "").toIntOrNull()
                if (clean != null && clean in 30..500) {
                    return "🔮 ~$clean"
                }
            }
            // Fallback: estimate from the current value and delta
            if (glucoseClean > 30) {
                // Keeps digits, dots and minus signs, so "+5" parses as 5 and "-3.5" as -3.5, and
                // missing or unparseable deltas count as 0. With a reading of 120 and a delta of
                // "+5", 120 + 5 × 2.85 = 134.25, which truncates to 134 and displays "🔮 ~134".
                val deltaVal = delta.replace(Regex("[^0-9.-]"), "").toDoubleOrNull() ?: 0.0
                val predicted = glucoseClean + (deltaVal * 2.85)
                // The result is truncated and then clamped, so a steep drop from 45 with a delta
                // of "-10" (45 - 28.5 = 16.5) displays 40.
                val clampedPredicted = predicted.toInt().coerceIn(40, 450)
                return "🔮 ~$clampedPredicted"
            }
            return ""
        }

        /**
         * Builds and pushes one complete RemoteViews for the given id. Every view is set on every
         * call, so no text or visibility is left over from an earlier render. Exceptions are
         * logged here and never reach the caller.
         */
        fun updateDualWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.torrelix_dual_widget)

                // Read defaults/latest saved values
                val prefs = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)
                // The JSON array, when present, overrides per field. Any field missing from its
                // first entry falls back to the flat keys read below.
                val multiChildrenJson = prefs.getString("multiChildrenJson", null)
                val defName = prefs.getString("childName", "") ?: ""
                val defGlucose = prefs.getString("glucose", "--") ?: "--"
                val defTrend = prefs.getString("trend", "") ?: ""
                val defDelta = prefs.getString("delta", "") ?: ""
                val defTimeAgoRaw = prefs.getString("timeAgo", "") ?: ""
                val defTir = prefs.getString("tir", "") ?: ""
                val defBattery = prefs.getString("battery", "") ?: ""
                val defForecast = prefs.getString("forecast", "") ?: ""
                // lastSyncTs defaults to 0 when never written and goes straight to staleInfo for
                // the stale check.
                val defLastSyncTs = prefs.getLong("lastSyncTs", 0L)

                var child1Name = defName
                var child1Glucose = defGlucose
                var child1Trend = defTrend
                var child1Delta = defDelta
                var child1Time = defTimeAgoRaw
                var child1Tir = defTir
                var child1Battery = defBattery
                var child1Forecast = defForecast
                var child1LastSyncTs = defLastSyncTs

                // Child 2 has no flat preference keys. It stays empty, with glucose "--",
                // whenever the JSON holds fewer than two entries.
                var child2Name = ""
                var child2Glucose = "--"
                var child2Trend = ""
                var child2Delta = ""
                var child2Time = ""
                var child2Tir = ""
                var child2Battery = ""
                var child2Forecast = ""
                var child2LastSyncTs = 0L

                // If multi-children array exists, take the first two kids
                if (!multiChildrenJson.isNullOrEmpty()) {
                    try {
                        // Only indexes 0 and 1 are read, so any further children in the array are
                        // ignored by this widget.
                        val childrenArray = JSONArray(multiChildrenJson)
                        if (childrenArray.length() > 0) {
                            val c1 = childrenArray.getJSONObject(0)
                            // optString uses the flat preference value only when the key is absent
                            // from the entry.
                            child1Name = c1.optString("childName", defName)
                            child1Glucose = c1.optString("glucose", defGlucose)
                            child1Trend = c1.optString("trend", defTrend)
                            child1Delta = c1.optString("delta", defDelta)
                            child1Time = c1.optString("timeAgo", defTimeAgoRaw)
                            child1Tir = c1.optString("tir", defTir)
                            child1Battery = c1.optString("battery", defBattery)
                            child1Forecast = c1.optString("forecast", defForecast)
                            child1LastSyncTs = c1.optLong("lastSyncTs", defLastSyncTs)
                        }

                        if (childrenArray.length() > 1) {
                            val c2 = childrenArray.getJSONObject(1)
                            child2Name = c2.optString("childName", "")
                            child2Glucose = c2.optString("glucose", "--")
                            child2Trend = c2.optString("trend", "")
                            child2Delta = c2.optString("delta", "")
                            child2Time = c2.optString("timeAgo", "")
                            child2Tir = c2.optString("tir", "")
                            child2Battery = c2.optString("battery", "")
                            child2Forecast = c2.optString("forecast", "")
                            child2LastSyncTs = c2.optLong("lastSyncTs", 0L)
                        }
                    } catch (e: Exception) {
                        // Values not read yet keep the defaults set above
                    }
                }

                // Format child 1
                val c1NameClean = formatChildName(child1Name)
                // The cleaned text is displayed as-is, and its integer form chooses the color band
                // and feeds the forecast.
                val c1GlucoseClean = GlucoseWidgetSyncManager.parseCleanGlucose(child1Glucose)
                // An unreadable value has no band and no fallback forecast, while the raw cleaned
                // text is still what gets displayed.
                val c1GlucoseInt = c1GlucoseClean.toIntOrNull()
                // Bands are checked in order with strict comparisons. For example, 54 is critical
                // low, 55 to 69 is low, 70 to 180 is in target, 181 to 240 is high and 241 or more
                // is critical high.
                val (c1Color, c1Status) = when {
                    c1GlucoseInt == null -> Pair("#94a3b8", "Veri bekleniyor")
                    c1GlucoseInt < 55 -> Pair("#ef4444", "🚨 Kritik Düşük")
                    c1GlucoseInt < 70 -> Pair("#f59e0b", "🟡 Düşük")
                    c1GlucoseInt > 240 -> Pair("#ef4444", "📈 Kritik Yüksek")
                    c1GlucoseInt > 180 -> Pair("#f97316", "🟠 Yüksek")
                    else -> Pair("#10b981", "🎯 Hedefte")
                }
                // A whole-string "h:mm:ss" or "hh:mm:ss" clock time loses its seconds, so
                // "14:05:09" becomes "14:05". Any other text only has the " önce" suffix removed
                // and is trimmed, so "5 dk önce" becomes "5 dk".
                val c1TimeClean = if (Regex("^\\d{1,2}:\\d{2}:\\d{2}$").containsMatchIn(child1Time)) {
                    child1Time.trim().substringBeforeLast(":")
                } else {
                    child1Time.replace(" önce", "").trim()
                }
                val c1ArrowClean = cleanArrow(child1Trend)
                val c1BatteryClean = formatBattery(child1Battery)
                val c1TirClean = formatTir(child1Tir)
                val c1ForecastClean = formatForecast(child1Forecast, c1GlucoseInt ?: 0, child1Delta)

                // Format child 2
                val c2NameClean = formatChildName(child2Name)
                val c2GlucoseClean = GlucoseWidgetSyncManager.parseCleanGlucose(child2Glucose)
                val c2GlucoseInt = c2GlucoseClean.toIntOrNull()
                val (c2Color, c2Status) = when {
                    c2GlucoseInt == null -> Pair("#94a3b8", "Veri bekleniyor")
                    c2GlucoseInt < 55 -> Pair("#ef4444", "🚨 Kritik Düşük")
                    c2GlucoseInt < 70 -> Pair("#f59e0b", "🟡 Düşük")
                    c2GlucoseInt > 240 -> Pair("#ef4444", "📈 Kritik Yüksek")
                    c2GlucoseInt > 180 -> Pair("#f97316", "🟠 Yüksek")
                    else -> Pair("#10b981", "🎯 Hedefte")
                }
                val c2TimeClean = if (Regex("^\\d{1,2}:\\d{2}:\\d{2}$").containsMatchIn(child2Time)) {
                    child2Time.trim().substringBeforeLast(":")
                } else {
                    child2Time.replace(" önce", "").trim()
                }
                val c2ArrowClean = cleanArrow(child2Trend)
                val c2BatteryClean = formatBattery(child2Battery)
                val c2TirClean = formatTir(child2Tir)
                val c2ForecastClean = formatForecast(child2Forecast, c2GlucoseInt ?: 0, child2Delta)

                // Populate Child 1
                views.setTextViewText(R.id.dual_child1_name, c1NameClean)
                // Battery visibility is set explicitly in both branches because the view may still
                // be visible from the previous render.
                if (c1BatteryClean.isNotEmpty()) {
                    views.setViewVisibility(R.id.dual_child1_battery, View.VISIBLE)
                    views.setTextViewText(R.id.dual_child1_battery, c1BatteryClean)
                } else {
                    views.setViewVisibility(R.id.dual_child1_battery, View.GONE)
                }
                views.setTextViewText(R.id.dual_child1_time, c1TimeClean)
                views.setTextViewText(R.id.dual_child1_glucose, c1GlucoseClean)
                views.setTextViewText(R.id.dual_child1_arrow, c1ArrowClean)
                // The delta is shown unformatted, exactly as stored.
                views.setTextViewText(R.id.dual_child1_delta, child1Delta)

                // When a TIR value exists, the status loses its leading emoji and is placed after
                // it, so a high reading with "%72 TIR" shows "🎯 %72 TIR • " followed by the high
                // label. The no-data status has no leading emoji and passes through unchanged.
                val c1StatusNoEmoji = c1Status.replace(Regex("^[🎯🚨📈🟠🟡]\\s*"), "")
                val c1TirDisplay = if (c1TirClean.isNotEmpty()) "🎯 $c1TirClean • $c1StatusNoEmoji" else c1Status

                // Check if Child 1 data is stale
                val (c1Stale, c1Freshness) = GlucoseWidgetSyncManager.staleInfo(child1LastSyncTs)
                if (c1Stale) {
                    views.setTextViewText(R.id.dual_child1_status, "⚠️ Sinyal yok · $c1Freshness")
                    views.setTextColor(R.id.dual_child1_status, Color.parseColor("#fbbf24"))
                    // Arrow and delta were set above and are cleared here, so this block must stay
                    // after them, or stale data would still show a trend.
                    views.setTextViewText(R.id.dual_child1_arrow, "")
                    views.setTextViewText(R.id.dual_child1_delta, "")
                } else {
                    views.setTextViewText(R.id.dual_child1_status, c1TirDisplay)
                    views.setTextColor(R.id.dual_child1_status, Color.parseColor("#34d399")) // Green success tint
                }

                // A forecast is hidden for stale data even when one was computed.
                if (c1ForecastClean.isNotEmpty() && !c1Stale) {
                    views.setViewVisibility(R.id.dual_child1_forecast, View.VISIBLE)
                    views.setTextViewText(R.id.dual_child1_forecast, c1ForecastClean)
                } else {
                    views.setViewVisibility(R.id.dual_child1_forecast, View.GONE)
                }

                // Set Child 1 glucose and arrow color based on value
                val safeC1Color = try {
                    // Stale readings use the same neutral color as an unreadable reading, whatever
                    // band the value falls in.
                    Color.parseColor(if (c1Stale) "#94a3b8" else c1Color)
                } catch (e: Exception) {
                    Color.parseColor("#10b981")
                }
                views.setTextColor(R.id.dual_child1_glucose, safeC1Color)
                views.setTextColor(R.id.dual_child1_arrow, safeC1Color)

                // Populate Child 2
                views.setTextViewText(R.id.dual_child2_name, c2NameClean)
                if (c2BatteryClean.isNotEmpty()) {
                    views.setViewVisibility(R.id.dual_child2_battery, View.VISIBLE)
                    views.setTextViewText(R.id.dual_child2_battery, c2BatteryClean)
                } else {
                    views.setViewVisibility(R.id.dual_child2_battery, View.GONE)
                }
                views.setTextViewText(R.id.dual_child2_time, c2TimeClean)
                views.setTextViewText(R.id.dual_child2_glucose, c2GlucoseClean)
                views.setTextViewText(R.id.dual_child2_arrow, c2ArrowClean)
                views.setTextViewText(R.id.dual_child2_delta, child2Delta)

                val c2StatusNoEmoji = c2Status.replace(Regex("^[🎯🚨📈🟠🟡]\\s*"), "")
                val c2TirDisplay = if (c2TirClean.isNotEmpty()) "🎯 $c2TirClean • $c2StatusNoEmoji" else c2Status

                // Check if Child 2 data is stale
                val (c2Stale, c2Freshness) = GlucoseWidgetSyncManager.staleInfo(child2LastSyncTs)
                if (c2Stale) {
                    views.setTextViewText(R.id.dual_child2_status, "⚠️ Sinyal yok · $c2Freshness")
                    views.setTextColor(R.id.dual_child2_status, Color.parseColor("#fbbf24"))
                    // Clears the child 2 trend and delta set a few lines above. Like child 1, this
                    // must follow them.
                    views.setTextViewText(R.id.dual_child2_arrow, "")
                    views.setTextViewText(R.id.dual_child2_delta, "")
                } else {
                    views.setTextViewText(R.id.dual_child2_status, c2TirDisplay)
                    views.setTextColor(R.id.dual_child2_status, Color.parseColor("#34d399")) // Green success tint
                }

                if (c2ForecastClean.isNotEmpty() && !c2Stale) {
                    views.setViewVisibility(R.id.dual_child2_forecast, View.VISIBLE)
                    views.setTextViewText(R.id.dual_child2_forecast, c2ForecastClean)
                } else {
                    views.setViewVisibility(R.id.dual_child2_forecast, View.GONE)
                }

                // Set Child 2 glucose and arrow color based on value
                val safeC2Color = try {
                    Color.parseColor(if (c2Stale) "#94a3b8" else c2Color)
                } catch (e: Exception) {
                    Color.parseColor("#10b981")
                }
                views.setTextColor(R.id.dual_child2_glucose, safeC2Color)
                views.setTextColor(R.id.dual_child2_arrow, safeC2Color)

                // Set click listeners to open MainActivity
                val appIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The request code is the widget id, so each placed widget gets its own
                // PendingIntent entry.
                val appPendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.dual_widget_root, appPendingIntent)

                // Intercept timestamp text view clicks to trigger a manual sync
                val syncIntent = Intent(context, GlucoseWidgetSyncReceiver::class.java).apply {
                    action = "com.torrelix.companion.ACTION_SYNC_WIDGET"
                }
                // The broadcast's request code is offset from the widget id so it stays apart from
                // the activity PendingIntent's code for the same widget.
                val syncPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId + 50000, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Both time labels send the same sync broadcast, which GlucoseWidgetSyncReceiver
                // handles.
                views.setOnClickPendingIntent(R.id.dual_child1_time, syncPendingIntent)
                views.setOnClickPendingIntent(R.id.dual_child2_time, syncPendingIntent)

                // Push update
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("GlucoseDualWidget", "Failed to updateDualWidget $appWidgetId", e)
            }
        }
    }

    /**
     * Renders from stored values first so the widget shows something at once, then starts a sync
     * whose results arrive through later renders.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            try {
                // updateDualWidget already catches its own exceptions, so this catch only matters
                // if that behaviour changes.
                updateDualWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e("GlucoseDualWidget", "Error updating dual widget $appWidgetId", e)
            }
        }
        // A sync starts once per onUpdate call, not once per widget id.
        GlucoseWidgetSyncManager.performSync(context)
    }

    /**
     * The default handler runs first so the platform's own widget broadcasts still reach onUpdate
     * and the other callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        // The custom glucose-update action, boot completion and app replacement each re-render all
        // instances and start a sync. Any other action is left to the default handler.
        if (action == "com.torrelix.companion.ACTION_UPDATE_GLUCOSE" ||
            action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, GlucoseDualWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                for (appWidgetId in appWidgetIds) {
                    try {
                        updateDualWidget(context, appWidgetManager, appWidgetId)
                    } catch (e: Exception) {
                        Log.e("GlucoseDualWidget", "Error in dual widget $appWidgetId", e)
                    }
                }
                // This sync starts once after all widgets are rendered. An exception while looking
                // up the ids skips both the rendering and the sync, and is only logged.
                GlucoseWidgetSyncManager.performSync(context)
            } catch (e: Exception) {
                Log.e("GlucoseDualWidget", "Error in onReceive", e)
            }
        }
    }
}
