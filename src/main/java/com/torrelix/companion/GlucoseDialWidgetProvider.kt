/*
 * Builds the home-screen dial from string values in shared preferences, turning a glucose reading,
 * trend, delta, age, time-in-range and battery into texts, a colour and a tap action for each
 * widget instance. Refreshes arrive through onUpdate for system update requests, through onReceive
 * for the custom update action and boot completion, and through updateAllDialWidgets for direct
 * callers. All three paths funnel into updateDialWidget, which rereads the preferences each time,
 * so writers only need to save new values and then trigger one of these paths.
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
import android.widget.RemoteViews

/**
 * Renders the dial widget from values in the "torrelix_widget_prefs" preferences, read fresh on
 * every update.
 */
class GlucoseDialWidgetProvider : AppWidgetProvider() {
    /**
     * Each id is updated on its own, so a failure in one instance is logged and the rest still
     * render.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            try {
                updateDialWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e("GlucoseDialWidget", "Error updating dial widget $appWidgetId", e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call still routes standard widget broadcasts such as the update request to
        // onUpdate. The check below adds a full refresh for the custom action and after boot, when
        // the ids come from the manager rather than from the intent.
        super.onReceive(context, intent)
        if (intent.action == "com.torrelix.companion.ACTION_UPDATE_GLUCOSE" || intent.action == Intent.ACTION_BOOT_COMPLETED) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisWidget = ComponentName(context, GlucoseDialWidgetProvider::class.java)
                val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
                for (appWidgetId in allWidgetIds) {
                    try {
                        updateDialWidget(context, appWidgetManager, appWidgetId)
                    } catch (e: Exception) {
                        Log.e("GlucoseDialWidget", "Error in dial widget $appWidgetId", e)
                    }
                }
            } catch (e: Exception) {
                // Covers failures while fetching the manager or the id list. Per-widget errors are
                // handled inside the loop.
                Log.e("GlucoseDialWidget", "Error in onReceive", e)
            }
        }
    }

    companion object {
        /**
         * Every value is read with a non-null fallback, so missing keys give empty text, or "--"
         * for the glucose, rather than a crash. Any exception is logged, and the widget keeps its
         * previous look because updateAppWidget is then not reached.
         */
        fun updateDialWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                val sharedPreferences = context.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)

                val rawChildName = sharedPreferences.getString("childName", "") ?: ""
                val rawGlucose = sharedPreferences.getString("glucose", "--") ?: "--"
                val rawTrend = sharedPreferences.getString("trend", "") ?: ""
                val delta = sharedPreferences.getString("delta", "") ?: ""
                val timeAgo = sharedPreferences.getString("timeAgo", "") ?: ""

                // Known profile keys map to display names; anything else is shown capitalized
                val safeChildName = rawChildName.lowercase().trim().split(" ")[0].let { key ->
                    when (key) {
                        "cocuk1" -> "Deniz"
                        "cocuk2" -> "Mira"
                        "miraexample" -> "Mira"
                        "denizexample" -> "Deniz"
                        "lenat1d" -> "Lena"
                        else -> {
                            // Only the first word is kept, and an empty or blank name stays empty.
                            // The lookup uses the lowercased form, but the display keeps the
                            // stored casing apart from the first letter, e.g. "xYz abc" becomes
                            // "XYz".
                            rawChildName.trim().split(" ")[0].replaceFirstChar { it.uppercase() }
                        }
                    }
                }
                val safeTir = sharedPreferences.getString("tir", "") ?: ""
                val safeBattery = sharedPreferences.getString("battery", "") ?: ""

                val clean = GlucoseWidgetSyncManager.parseCleanGlucose(rawGlucose)
                // A non-numeric reading is still displayed as text, with no band: grey and
                // waiting for data.
                val numericGlucoseValue = clean.toIntOrNull()

                // Accepts either arrow glyphs or direction words, checked top to bottom so the
                // first match wins. In each direction the double arrow is tested before the single
                // one, and empty or unrecognised trends fall to the level arrow.
                val arrow = when {
                    rawTrend.contains("⇈") || rawTrend.contains("DoubleUp") -> "⇈"
                    rawTrend.contains("↑") || rawTrend.contains("SingleUp") -> "↑"
                    rawTrend.contains("↗") || rawTrend.contains("FortyFiveUp") -> "↗"
                    rawTrend.contains("↘") || rawTrend.contains("FortyFiveDown") -> "↘"
                    rawTrend.contains("↓") || rawTrend.contains("SingleDown") -> "↓"
                    rawTrend.contains("⇊") || rawTrend.contains("DoubleDown") -> "⇊"
                    else -> "→"
                }

                // Bands are checked in this order: 50 gives the critical-low pair, 62 the low
                // pair, 200 the high pair (over 180 but not over 240) and 250 the critical-high
                // pair. Values from 70 through 180 inclusive count as in range.
                val (statusColor, statusLabel) = when {
                    numericGlucoseValue == null -> Pair("#94a3b8", "Veri bekleniyor")
                    numericGlucoseValue < 55 -> Pair("#ef4444", "🚨 Kritik Düşük")
                    numericGlucoseValue < 70 -> Pair("#f59e0b", "🟡 Düşük")
                    numericGlucoseValue > 240 -> Pair("#ef4444", "📈 Kritik Yüksek")
                    numericGlucoseValue > 180 -> Pair("#f97316", "🟠 Yüksek")
                    else -> Pair("#10b981", "🎯 Hedefte")
                }

                // Clock times drop their seconds part
                val shortTimeAgo = if (Regex("^\\d{1,2}:\\d{2}:\\d{2}$").containsMatchIn(timeAgo)) {
                    timeAgo.substringBeforeLast(":")
                } else {
                    // Other texts lose the " önce" suffix and surrounding spaces, while a clock
                    // time like "14:05:33" instead becomes "14:05".
                    timeAgo.replace(" önce", "").trim()
                }

                val validTir = if (safeTir.isNotEmpty() && safeTir != "--") {
                    // All non-digits are stripped before parsing, so "72%" gives 72 and the text
                    // "%72 TIR", while "7.5" would read as 75. A value of 0, anything over 100 or
                    // no digits at all produces no TIR text.
                    val tirInt = safeTir.replace(Regex("[^0-9]"), "").toIntOrNull()
                    if (tirInt != null && tirInt in 1..100) "%$tirInt TIR" else ""
                } else {
                    ""
                }

                val validBattery = if (safeBattery.isNotEmpty()) {
                    // Uses the same digit stripping and 1..100 check as TIR, so a battery of 0 or
                    // a missing value leaves the battery part out.
                    val batInt = safeBattery.replace(Regex("[^0-9]"), "").toIntOrNull()
                    if (batInt != null && batInt in 1..100) "🔋 %$batInt" else ""
                } else {
                    ""
                }

                // Only non-empty parts are joined, so a delta of "+3" and an age of "5m" give "+3
                // • 5m", and with nothing stored the line is empty.
                val subtextList = mutableListOf<String>()
                if (delta.isNotEmpty()) subtextList.add(delta)
                if (shortTimeAgo.isNotEmpty()) subtextList.add(shortTimeAgo)
                if (validBattery.isNotEmpty()) subtextList.add(validBattery)
                val subtext = subtextList.joinToString(" • ")

                // A valid TIR value replaces the band label entirely; the band then shows only
                // through the colour set on the value and the arrow.
                val statusText = if (validTir.isNotEmpty()) "🎯 $validTir" else statusLabel

                val remoteViews = RemoteViews(context.packageName, R.layout.torrelix_dial_widget)
                remoteViews.setTextViewText(R.id.dial_child_name, safeChildName)
                remoteViews.setTextViewText(R.id.dial_glucose_value, clean)
                remoteViews.setTextViewText(R.id.dial_trend_arrow, arrow)
                remoteViews.setTextViewText(R.id.dial_subtext, subtext)
                remoteViews.setTextViewText(R.id.dial_status_label, statusText)

                // Every statusColor is a literal from the band table, so the fallback only guards
                // against a parse failure.
                val safeColor = try {
                    Color.parseColor(statusColor)
                } catch (e: Exception) {
                    Color.parseColor("#10b981")
                }
                remoteViews.setTextColor(R.id.dial_glucose_value, safeColor)
                remoteViews.setTextColor(R.id.dial_trend_arrow, safeColor)

                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Using the widget id as the request code keeps one distinct PendingIntent per
                // instance. FLAG_UPDATE_CURRENT refreshes an existing one, and an explicit
                // mutability flag is required from Android 12.
                val pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                remoteViews.setOnClickPendingIntent(R.id.widget_dial_root, pendingIntent)

                // Pushes the full view set, replacing the earlier one, so every text, colour and
                // click target must be set above on each call.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            } catch (e: Exception) {
                Log.e("GlucoseDialWidget", "Failed to updateDialWidget $appWidgetId", e)
            }
        }

        /**
         * Runs the same per-id loop as the broadcast path but needs only a context, so it can be
         * called outside any widget broadcast.
         */
        fun updateAllDialWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisWidget = ComponentName(context, GlucoseDialWidgetProvider::class.java)
                val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
                for (appWidgetId in allWidgetIds) {
                    try {
                        updateDialWidget(context, appWidgetManager, appWidgetId)
                    } catch (e: Exception) {
                        Log.e("GlucoseDialWidget", "Error in dial widget $appWidgetId", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("GlucoseDialWidget", "Error in updateAllDialWidgets", e)
            }
        }
    }
}
