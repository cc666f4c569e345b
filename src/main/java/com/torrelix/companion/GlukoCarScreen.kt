/*
 * Shows an Android Auto list of glucose readings, parsed from a JSON array kept in shared
 * preferences, with each entry coloured by range and data age. A lifecycle observer syncs once on
 * start and begins a 30-second repeating task; stopping clears the running flag and cancels the
 * task. The task alternates: odd ticks only invalidate, so onGetTemplate re-reads preferences and
 * recomputes minute counts, while even ticks call performSync and invalidate from its callback.
 * onGetTemplate parses entries through readChildren and turns each into a row with buildRow.
 */
package com.torrelix.companion

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.ForegroundCarColorSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONArray

/**
 * GlukoFollow Android Auto — Glukoz verilerini liste olarak gösterir.
 *
 * - Veriyi SharedPreferences'teki JSON listesinden okur (en fazla 6 satır)
 * - 30 sn'de bir sırayla UI rebuild ya da sync + UI rebuild
 * - Renk: düşük kırmızı, yüksek sarı, hedefte yeşil
 */
class GlukoCarScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Main-looper handler: scheduled ticks and sync callbacks are posted here, so invalidate runs
     * on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onStart and cleared in onStop; the task and sync callbacks check it so a callback
     * arriving after stop does not invalidate the screen.
     */
    private var running = false

    /**
     * One parsed entry; minutesAgo is -1 when the stored timestamp is missing or zero.
     */
    private data class CarChild(
        val name: String,
        val glucose: String,
        val trend: String,
        val delta: String,
        val timeText: String,
        val minutesAgo: Int
    )

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            running = true
            // Syncing right away means the first screen does not wait a full period for fresh
            // data.
            GlucoseWidgetSyncManager.performSync(carContext.applicationContext) {
                handler.post { if (running) invalidate() }
            }
            // The first scheduled tick becomes 1 (odd), so it only redraws; the next sync comes at
            // tick 2, about 60 s after start.
            handler.postDelayed(refreshTask, REFRESH_MS)
        }

        override fun onStop(owner: LifecycleOwner) {
            running = false
            // Dropping the pending task stops the chain, and onStart posts a fresh one, so
            // restarts do not stack chains.
            handler.removeCallbacks(refreshTask)
        }
    }

    private val refreshTask = object : Runnable {
        // Lives in the single task object, so the count carries over across stop and start.
        private var tick = 0
        override fun run() {
            if (!running) return
            tick++
            if (tick % 2 == 0) {
                GlucoseWidgetSyncManager.performSync(carContext.applicationContext) {
                    handler.post { if (running) invalidate() }
                }
            } else {
                invalidate()
            }
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    init {
        lifecycle.addObserver(lifecycleObserver)
    }

    override fun onGetTemplate(): Template {
        val sp: SharedPreferences = carContext.getSharedPreferences(
            "torrelix_widget_prefs", Context.MODE_PRIVATE
        )
        val json = sp.getString("multiChildrenJson", null)
        val children = readChildren(json)
        // Only chooses which empty-list message appears.
        val authed = !sp.getString("widget_auth_token", null).isNullOrEmpty()

        val itemsBuilder = ItemList.Builder()
        if (children.isEmpty()) {
            itemsBuilder.setNoItemsMessage(
                if (authed) "Veri bekleniyor…"
                else "Telefonda GlukoFollow'a giriş yapın"
            )
        } else {
            // At most six rows are shown; further entries are dropped.
            children.take(6).forEach { c ->
                itemsBuilder.addItem(buildRow(c))
            }
        }

        return ListTemplate.Builder()
            .setTitle("GlukoFollow")
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(itemsBuilder.build())
            .build()
    }

    private fun readChildren(json: String?): List<CarChild> {
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val now = System.currentTimeMillis()
            val list = ArrayList<CarChild>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val ts = o.optLong("lastSyncTs", 0L)
                // Integer division floors: a timestamp 450000 ms old gives 7 minutes, and future
                // timestamps clamp to 0.
                val mins = if (ts > 0L) ((now - ts) / 60000L).toInt().coerceAtLeast(0) else -1
                list.add(
                    CarChild(
                        name = o.optString("childName", "Birey"),
                        glucose = o.optString("glucose", "--"),
                        trend = o.optString("trend", ""),
                        delta = o.optString("delta", ""),
                        timeText = o.optString("timeAgo", ""),
                        minutesAgo = mins
                    )
                )
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun buildRow(c: CarChild): Row {
        // Non-numeric text such as "--" becomes 0 and is treated as no data.
        val glucoseInt = c.glucose.toIntOrNull() ?: 0
        val stale = c.minutesAgo > 15

        // Renk: düşük kırmızı, yüksek sarı, hedefte yeşil; eski ya da eksik veride varsayılan
        val color = when {
            // Staleness is checked first: 60 mg/dL reported 20 minutes ago gets the default colour
            // and "Veri eski", not red. Both 70 and 180 count as in range.
            stale || glucoseInt <= 0 -> CarColor.DEFAULT
            glucoseInt < 70 -> CarColor.RED
            glucoseInt > 180 -> CarColor.YELLOW
            else -> CarColor.GREEN
        }
        val state = when {
            stale -> "⚠️ Veri eski"
            glucoseInt <= 0 -> "Veri yok"
            glucoseInt < 70 -> "🚨 Düşük"
            glucoseInt > 180 -> "📈 Yüksek"
            else -> "🎯 Hedefte"
        }

        // The "--" placeholder is left out of the title.
        val deltaPart = if (c.delta.isNotEmpty() && c.delta != "--") "  ${c.delta}" else ""
        val title = "${c.name}  ${c.glucose} ${c.trend}$deltaPart"

        val timeLabel = when {
            // Without a timestamp the stored timeAgo text is used; 0 or 1 minutes shows "az önce",
            // 7 shows "7 dk önce".
            c.minutesAgo < 0 -> c.timeText
            c.minutesAgo <= 1 -> "az önce"
            else -> "${c.minutesAgo} dk önce"
        }

        val subText = SpannableString("$state · mg/dL · $timeLabel")
        // Only the state label, from index 0 to state.length, is coloured.
        subText.setSpan(
            ForegroundCarColorSpan.create(color),
            0, state.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return Row.Builder()
            .setTitle(title)
            .addText(subText)
            .build()
    }

    companion object {
        private const val REFRESH_MS = 30_000L
    }
}
